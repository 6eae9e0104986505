package com.example.mymod.gentleman.lance;

/**
 * The geometry of one sweep: how far round the lance has turned at a given
 * tick, and on which round it passes a given angle.
 */
public final class LanceSweep {

    /** A sweep's shape: ticks of wind-up, ticks of turning, and full circles turned. */
    public record Timing(int windup, int turn, int rounds) {
        /** The tick halfway through the first round. */
        public int aimTick() { return windup + (turn / (2 * rounds)); }
        /**
         * This is the last tick of the turn, 13 for NORMAL.
         */
        public int end() { return windup + turn; }
    }

    public static final Timing NORMAL = new Timing(5, 8, 1);

    /** The finale: a longer wind-up and two full circles. */
    public static final Timing FINALE = new Timing(12, 16, 2);

    public static final int WINDUP = NORMAL.windup();
    public static final int TURN = NORMAL.turn();

    public static final int COUNTER = 8;

    /** Flag bit marking the finale. */
    public static final int FINALE_FLAG = 1 << 4;

    /** Position of the three haste bits in the flags. */
    public static final int HASTE_SHIFT = 5;

    static final double WHIP = 0.6;

    /** Speed factor from the haste bits in {@code flags}: 5% per step, up to seven steps. */
    public static double haste(int flags) {
        // The haste steps are bits 5 to 7. For example, flags 0b0110_0000 gives 3 steps and a
        // factor of 1.15. The most is 7 steps, a factor of 1.35.
        return 1.0 + 0.05 * (flags >> HASTE_SHIFT & 7);
    }

    private LanceSweep() { }

    /** Yaw to the first wave's start. */
    public static double startFromYaw(float bodyYawDeg) {
        return bodyYawDeg + 270D;
    }

    /** Every second wave turns the other way. */
    public static int direction(int wave) {
        // Java's % keeps the sign, so wave -1 gives -1 % 2 = -1 and turns by -1 as well.
        return (wave % 2) == 0 ? 1 : -1;
    }

    /**
     * The eased fraction of the turn completed {@code into} ticks in, in rounds:
     * the whole part is the round in progress, and each round is eased by
     * {@link #WHIP} so it starts and ends slowly.
     */
    public static double progress(Timing timing, double into) {
        double x = (into - timing.windup()) / (double) timing.turn();
        // Clamping keeps progress at 0 before the wind-up and at rounds after the end.
        double u = Math.max(0D, Math.min(1D, x)) * timing.rounds();
        // Capping k means x = 1 yields f = 1 in the last round, so the result is exactly rounds
        // and not rounds plus an eased extra.
        int k = Math.min(timing.rounds() - 1, (int) Math.floor(u));
        double f = u - k;
        // The sine term is 0 at f = 0 and f = 1, so consecutive rounds join without a jump. The
        // slope 1 - WHIP·cos(2πf) is 0.4 at the ends and 1.6 mid-round. WHIP must stay below 1 or
        // the angle would run backwards.
        return k + f - WHIP * Math.sin(2D * Math.PI * f) / (2D * Math.PI);
    }

    public static double progress(double into) { return progress(NORMAL, into); }

    public static double angle(Timing timing, double start, int dir, double into) {
        return start + dir * 360D * progress(timing, into);
    }

    public static double angle(double start, int dir, double into) {
        return angle(NORMAL, start, dir, into);
    }

    /**
     * The round on which the sweep passes {@code alpha} between {@code from} and
     * {@code to} (the start of the first round included), or -1.
     */
    public static int round(Timing timing, double start, int dir, double from, double to, double alpha) {
        double f0 = progress(timing, from), f1 = progress(timing, to);
        // With no progress between from and to, for example wholly before the wind-up or after the
        // end, nothing is passed.
        if (f1 <= f0) return -1;
        double along = dir > 0 ? alpha - start : start - alpha;
        // Adding 360 after % keeps negative offsets in 0..360. The result is then a fraction of
        // one circle.
        double target = (((along % 360D) + 360D) % 360D) / 360D;
        for (int k = 0; k < timing.rounds(); k++) {
            double at = k + target;
            // The starting angle counts only on round 0, and only when the window opens at or
            // before the wind-up. Otherwise the angle must lie strictly past f0, so a pass on the
            // shared edge of back-to-back windows is counted once.
            if ((from - timing.windup() <= 0D && k == 0 ? at >= f0 : at > f0) && at <= f1) return k;
        }
        return -1;
    }

    public static boolean passes(double start, int dir, double from, double to, double alpha) {
        return round(NORMAL, start, dir, from, to, alpha) >= 0;
    }

    public static boolean sweeping(Timing timing, double into) {
        // Both ends are inclusive.
        return into >= timing.windup() && into <= timing.end();
    }

    public static boolean sweeping(double into) { return sweeping(NORMAL, into); }

    public static int aimTick() { return NORMAL.aimTick(); }
}
