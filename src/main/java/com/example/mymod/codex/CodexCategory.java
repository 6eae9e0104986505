package com.example.mymod.codex;

/**
 * The shelves of the codex. Every entry sits on exactly one.
 */
public enum CodexCategory {
    WEAPON,
    EQUIPMENT,
    ITEM
}
