package com.example.mymod.title;

/**
 * What the title page of the codex asks the server to do.
 */
public enum TitleScreenAction {
    /** Opens the catalog, announcing unlocks earned meanwhile. */
    OPEN,
    /** Lets the highest-priority matching title be worn. */
    ENABLE_AUTO,
    /** Wears no title. */
    HIDE,
    /** Wears the named title, if unlocked. */
    EQUIP
}
