package com.example.mymod.kingarmor.boss;

/**
 * The replay timing: the footage runs at full speed, eases into slow motion
 * over {@link #RAMP} ticks and holds at {@link #SLOW}x from {@link #SLOW_FROM}
 * ticks before the fall. A {@link #STING} lead-in and tail bracket the footage.
 */
public final class EmberArenaReplay {

    private EmberArenaReplay() {}

    /** Ticks of footage before the fall. */
    public static final int BEFORE = 50;
    /** Ticks of footage after the fall. */
    public static final int AFTER = 15;
    /** Ticks before the fall at which slow motion is at full depth. */
    public static final int SLOW_FROM = 10;
    /** Ticks of easing into the slowdown. */
    public static final int RAMP = 6;
    /** Playback speed while slowed. */
    public static final double SLOW = 0.4;

    /** Milliseconds of sting before and after the footage. */
    public static final long STING = 950;

    /** How fast simulation time runs at a given point along the footage.
     *  {@code t} is a tick index (it may rest between ticks). The three
     *  segments — full tilt, the smoothstep ramp in, the held slow stretch —
     *  are continuous at every joint. */
    public static double speed(double t, int fall) {
        // For example, with fall = 50 speed is 1 until t = 34, eases over 34..40, and holds 0.4
        // from 40.
        double slowAt = fall - SLOW_FROM;
        double eased = slowAt - RAMP;
        if (t < eased) return 1;
        if (t >= slowAt) return SLOW;
        double k = (t - eased) / RAMP;
        // Smoothstep has zero slope at both ends, so speed has no kink at either joint. At k = 0.5
        // it gives 0.7.
        return 1 + (SLOW - 1) * (k * k * (3 - 2 * k));
    }

    /** Milliseconds one tick of footage plays for: its 50 ms stretched by the
     *  speed at the middle of the tick. */
    private static double tickMs(int t, int fall) { return 50 / speed(t + 0.5, fall); }

    public static long footageMs(int length, int fall) {
        double ms = 0;
        for (int t = 0; t < length; t++) ms += tickMs(t, fall);
        // Rounded once, after summing, so per-tick fractions don't accumulate error.
        return Math.round(ms);
    }

    /** Start to finish: the lead-in, the footage, the tail. */
    public static long totalMs(int length, int fall) {
        return STING + footageMs(length, fall) + STING;
    }

    /** The fractional tick the footage is at after {@code ms} milliseconds of
     *  playback; past the end it rests at {@code length}. */
    public static double tickAt(double ms, int length, int fall) {
        double at = 0;
        for (int t = 0; t < length; t++) {
            double d = tickMs(t, fall);
            // Inside a tick progress is linear in time. This walks the same tickMs steps as
            // footageMs, so the two agree.
            if (ms < at + d) return t + (ms - at) / d;
            at += d;
        }
        return length;
    }
}
