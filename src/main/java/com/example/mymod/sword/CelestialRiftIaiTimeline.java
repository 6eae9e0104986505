package com.example.mymod.sword;

/**
 * Tick timeline for Celestial Rift's Iai release.
 */
public final class CelestialRiftIaiTimeline {
    /** Held-tick window accepted as a perfect release. */
    public static final int PERFECT_FROM = 13, PERFECT_AT = 17, PERFECT_TO = 21;
    /** Held ticks after which use stops on its own. */
    public static final int AUTO_RELEASE = 60;
    public static final float PERFECT_BONUS = 1.2f;
    public static final int DRAW = 3, ZANSHIN = 2, SHEATHE = 14, RIPPLE = 3, BURST_DELAY = 8;

    private CelestialRiftIaiTimeline() {
    }

    public static boolean perfect(int held) {
        // Both ends are inclusive, so held ticks 13 through 21 count as perfect.
        return held >= PERFECT_FROM && held <= PERFECT_TO;
    }

    /** Ticks between cuts: one at 3 or more energy, otherwise two. */
    public static int interval(int energy) {
        return energy >= 3 ? 1 : 2;
    }

    public static int cutAt(int index, int interval) {
        // At interval 1, three cuts land on ticks 3, 4 and 5; at interval 2 they land on 3, 5 and
        // 7.
        return DRAW + index * interval;
    }

    public static int lastCut(int cuts, int interval) {
        // Zero cuts are treated as a single cut at DRAW.
        return cutAt(Math.max(0, cuts - 1), interval);
    }

    public static int sheatheFrom(int cuts, int interval) {
        return lastCut(cuts, interval) + ZANSHIN;
    }

    public static int resolveAt(int cuts, int interval) {
        // With three cuts at interval 2, the last cut is on tick 7, sheathing starts at 9 and the
        // release resolves at 23.
        return sheatheFrom(cuts, interval) + SHEATHE;
    }
}
