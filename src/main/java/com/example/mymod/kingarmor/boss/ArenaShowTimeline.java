/*
 * Holds fixed timing marks for the opening, after-round and closing segments of the arena show as
 * public constants. The class has no logic and cannot be instantiated, so other code reads these
 * values directly.
 */
package com.example.mymod.kingarmor.boss;

/**
 * timing marks for the arena show's opening, after-round and closing segments.
 **/
public final class ArenaShowTimeline {

    public static final int OPEN_TITLE = 0;
    public static final int OPEN_CROWD = 270;
    /**
     * This has the same value as OPEN_CROWD, so the two marks fall at the same moment.
     */
    public static final int OPEN_BOX = 270;
    public static final int OPEN_FANS = 410;
    public static final int OPEN_SPONSORS = 560;
    public static final int OPEN_LEFT = 820;
    public static final int OPEN_RIGHT = 1060;
    public static final int OPEN_TALK_LEFT = 1320;
    public static final int OPEN_TALK_RIGHT = 1440;
    public static final int OPENING = 1680;

    public static final int OPEN_CARD = 160;
    public static final int AFTER_SHEET = 495;
    public static final int AFTER_LOSER = 605;
    public static final int AFTER = 675;

    /**
     * Unlike the int marks, the two _MS values are longs counted in milliseconds.
     */
    public static final long CLOSE_CARD_MS = 4500;
    public static final long CLOSE_COACH_MS = 14_000;
    public static final int CLOSING = 900;
    public static final int CLOSE_SIGNOFF = 700;

    private ArenaShowTimeline() {
    }
}
