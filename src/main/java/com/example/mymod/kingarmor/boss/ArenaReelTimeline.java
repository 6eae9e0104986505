package com.example.mymod.kingarmor.boss;

/**
 * the reel's length, computed from the footage length rather than hardcoded.
 **/
public final class ArenaReelTimeline {

    /**
     * Reels longer than MAX bouts are cut to MAX.
     */
    public static final int MAX = 5;

    public static final long INTRO_MS = 1400;
    public static final long CARD_MS = 1500;
    public static final long OUTRO_MS = 1100;

    private ArenaReelTimeline() {
    }

    /**
     * length of ONE recorded bout.
     **/
    public static long clipMs() {
        return EmberArenaReplay.footageMs(65, 50);
    }

    /**
     * total length of a reel of this many bouts, capped to the reel that will actually play.
     **/
    public static long totalMs(int rounds) {
        // Negative counts become 0 and counts above 5 become 5. With 0 rounds the result is 1400 +
        // 1100 = 2500 ms.
        int n = Math.min(MAX, Math.max(0, rounds));
        return INTRO_MS + n * (CARD_MS + clipMs()) + OUTRO_MS;
    }

    /**
     * the same length in ticks, rounded up, plus four ticks of slack.
     **/
    public static int ticks(int rounds) {
        // One tick is 50 ms. For example, 2500 ms gives 50 ticks, plus 4 makes 54.
        return (int) Math.ceil(totalMs(rounds) / 50.0) + 4;
    }
}
