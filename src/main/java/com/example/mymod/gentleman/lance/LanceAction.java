package com.example.mymod.gentleman.lance;

/**
 * What a lance bearer (a player or the arena knight) is performing. Sent by ordinal in
 * LancePackets.Visual, so reordering changes what clients play.
 */
public enum LanceAction {
    NONE,
    /** Calls the court: the dais rises. */
    COURT_CALL,
    /** Leaps onto the dais. */
    COURT_LEAP,
    /** Stands on the dais. */
    COURT_STAND,
    /** A wave of the lance from the dais. */
    COURT_WAVE,
    /** The closing wave. */
    COURT_FINALE,
    /** Steps down; the court ends. */
    COURT_EXIT
}
