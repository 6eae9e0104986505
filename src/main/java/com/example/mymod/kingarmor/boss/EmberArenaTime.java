package com.example.mymod.kingarmor.boss;

import net.minecraft.Util;

/**
 * Server tick slowdown around arena falls, plus short full freezes.
 */
public final class EmberArenaTime {
    /** Slowdown kinds. */
    public static final int FALL = 0, FINAL = 1;
    /**
     * Ramp lengths are in ticks.
     */
    private static final int RAMP_IN = 3, RAMP_OUT = 6;
    // Hold length and lowest speed factor per kind.
    private static final int[] HOLD = {12, 22};
    private static final double[] LOW = {0.25, 0.20};

    private EmberArenaTime() {}

    /**
     * FALL lasts 3+12+6=21 ticks, and FINAL lasts 3+22+6=31.
     */
    public static int length(int kind) { return RAMP_IN + HOLD[clampKind(kind)] + RAMP_OUT; }

    /** Speed factor at time t into a slowdown; 1 outside it. */
    public static double factor(int kind, double t) {
        int k = clampKind(kind);
        if (t < 0 || t >= length(k)) return 1;
        double low = LOW[k];
        // Smoothstep easing. At t=1.5, x=0.5 eases to 0.5, giving 1+(0.25-1)*0.5=0.625.
        if (t < RAMP_IN) return lerp(1, low, smooth(t / RAMP_IN));
        double held = t - RAMP_IN;
        if (held < HOLD[k]) return low;
        return lerp(low, 1, smooth((held - HOLD[k]) / RAMP_OUT));
    }

    /**
     * Any unknown kind is treated as FALL.
     */
    private static int clampKind(int kind) { return kind == FINAL ? FINAL : FALL; }

    private static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    // State of the running slowdown on the server.
    private static long serverStart = Long.MIN_VALUE, serverNow;
    private static int serverKind;
    private static long frozenUntil;

    static void start(int kind, long gameTime) {
        // A fall does not replace a running final slowdown.
        if (active() && kind == FALL && serverKind == FINAL) return;
        serverKind = kind; serverStart = gameTime; serverNow = gameTime;
    }

    /** Holds server ticks back for the given milliseconds. */
    static void freeze(long millis) { frozenUntil = Util.m_137550_() + millis; }

    static void stop() { serverStart = Long.MIN_VALUE; frozenUntil = 0; }

    static void now(long gameTime) {
        serverNow = gameTime;
        // This must be called each tick or a slowdown never ends. It ends once its full length has
        // passed.
        if (serverStart != Long.MIN_VALUE && gameTime - serverStart >= length(serverKind)) serverStart = Long.MIN_VALUE;
    }

    static boolean active() { return serverStart != Long.MIN_VALUE; }

    /**
     * The tick length to use: the remaining freeze time if longer than vanilla, otherwise vanilla
     * stretched by the current slowdown factor.
     */
    public static long tickMillis(long vanillaMs) {
        // Zero means no freeze.
        if (frozenUntil != 0) {
            long left = frozenUntil - Util.m_137550_();
            // A freeze with no more than a vanilla tick left is dropped.
            if (left > vanillaMs) return left;
            frozenUntil = 0;
        }
        if (serverStart == Long.MIN_VALUE) return vanillaMs;
        double f = factor(serverKind, serverNow - serverStart);
        // Vanilla 50 at factor 0.25 gives 200 ms. The 0.05 floor caps the stretch at 20 times.
        return f >= 0.999 ? vanillaMs : Math.round(vanillaMs / Math.max(0.05, f));
    }
}
