package com.example.mymod.dungeon;

/** The sides in a dungeon fight. */
public enum DungeonFaction {
    /** Players and what they own. */
    PLAYERS,
    /** The mod's own creatures, the dungeons' keepers. */
    DUNGEON,
    /** Everything else, which takes no side. */
    NONE;

    public enum Relation {
        ALLIED,
        NEUTRAL,
        HOSTILE
    }

    public Relation relationTo(DungeonFaction other) {
        if (this == NONE || other == NONE) {
            return Relation.NEUTRAL;
        }
        return this == other ? Relation.ALLIED : Relation.HOSTILE;
    }
}
