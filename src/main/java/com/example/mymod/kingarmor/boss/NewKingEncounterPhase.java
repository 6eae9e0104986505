package com.example.mymod.kingarmor.boss;

/**
 * Phases of a New King encounter in the order they are reached. The ordinal is synched to the
 * client with the boss, so the order is part of the wire format.
 */
public enum NewKingEncounterPhase {
    INTRO,
    THREE_ARMIES,
    THRONE_UNSTEADY,
    LONE_KING_TRANSITION,
    LONE_KING,
    VICTORY,
    RESETTING;

    /** Phases in which the armies and the king fight. */
    public boolean isCombatActive() {
        return this == THREE_ARMIES || this == THRONE_UNSTEADY || this == LONE_KING;
    }

    public static NewKingEncounterPhase byIndex(int index) {
        NewKingEncounterPhase[] values = values();
        return index >= 0 && index < values.length ? values[index] : INTRO;
    }
}
