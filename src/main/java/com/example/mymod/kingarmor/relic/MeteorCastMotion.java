package com.example.mymod.kingarmor.relic;

/** Easing of the mounted meteor cast's flights. */
public final class MeteorCastMotion {
    private MeteorCastMotion() {}

    /** The first arc across the field: smooth start and stop. */
    public static double traverse(double progress) {
        double p = clamp(progress);
        return p * p * (3.0 - 2.0 * p);
    }

    /** The final climb to the apex: fast off the ground, slowing to hang at the top. */
    public static double ascent(double progress) {
        double v = 1.0 - clamp(progress);
        return 1.0 - v * v * v;
    }

    private static double clamp(double p) {
        return p < 0.0 ? 0.0 : Math.min(p, 1.0);
    }
}
