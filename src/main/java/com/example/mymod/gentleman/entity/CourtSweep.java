package com.example.mymod.gentleman.entity;

/**
 * Timing and geometry of the court sweeps, shared by the server's hit test (KnightCourt) and the
 * renderer. Times are court ticks (ticks since the court began). The leap takes the first 24
 * ticks; sweep n winds up for WINDUP ticks and then turns a full circle around the dais in LENGTH
 * ticks, starting at startAngle and turning by direction (+1 counter-clockwise, -1 clockwise).
 */
public final class CourtSweep {

    /** Court tick at which the first sweep starts: the 24-tick leap plus the first wind-up. */
    public static final int FIRST = 24 + 16;
    public static final int WINDUP = 16;
    public static final int LENGTH = 8;
    /** Ticks from one sweep start to the next. */
    public static final int PERIOD = 30;
    /** A foot at least this high above the court floor clears the blade. */
    public static final double SAFE_HEIGHT = 2.0;

    private CourtSweep() {}

    public static int sweepStart(int n) {
        return FIRST + n * PERIOD;
    }

    /** Tick after the last sweep's final band, where the raze follows. */
    public static int sweepsEnd(int count) {
        return sweepStart(count - 1) + LENGTH + 1;
    }

    /** Whole court length: the sweeps, 20 ticks to the pick and the 20-tick closing leap. */
    public static int totalTicks(int count) {
        return sweepsEnd(count) + 40;
    }

    /** The sweep running at court tick t (into 0..LENGTH-1), or -1. A count of 0 leaves the sweeps open-ended. */
    public static int sweepAt(double t, int count) {
        if (t < FIRST) return -1;
        int n = (int) Math.floor((t - FIRST) / PERIOD);
        if (count > 0 && n >= count) return -1;
        return t - sweepStart(n) < LENGTH ? n : -1;
    }

    /** The sweep winding up at court tick t (the WINDUP ticks before its start), or -1. */
    public static int windupAt(double t, int count) {
        if (t < FIRST - WINDUP) return -1;
        int n = (int) Math.floor((t - (FIRST - WINDUP)) / PERIOD);
        if (count > 0 && n >= count) return -1;
        return t < sweepStart(n) ? n : -1;
    }

    /** Each sweep starts a quarter turn on from the last. */
    public static double startAngle(double theta0, int n) {
        return theta0 + 90.0 * n;
    }

    /** Sweeps alternate their turning direction. */
    public static int direction(double theta0, int n) {
        return n % 2 == 0 ? 1 : -1;
    }

    /** Blade angle in degrees into ticks after sweep n started, held at the full turn once done. */
    public static double angle(double theta0, int n, double into) {
        double k = Math.max(0.0, Math.min(1.0, into / LENGTH));
        return startAngle(theta0, n) + direction(theta0, n) * 360.0 * k;
    }

    /** Whether the blade of sweep n passed angle deg between into ticks from and to. */
    public static boolean passes(double theta0, int n, double from, double to, double deg) {
        double a = angle(theta0, n, from);
        double b = angle(theta0, n, to);
        double lo = Math.min(a, b), hi = Math.max(a, b);
        if (hi - lo >= 360.0) return true;
        double d = lo + Math.floorMod((long) Math.floor((deg - lo) * 1000.0), 360_000L) / 1000.0;
        return d <= hi;
    }

    public static boolean safe(double heightAboveFloor) {
        return heightAboveFloor >= SAFE_HEIGHT;
    }
}
