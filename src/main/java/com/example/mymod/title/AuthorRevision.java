package com.example.mymod.title;

/**
 * Timing of the author title's strike-and-rewrite animation, computed purely
 * from the time since the title was first seen and a shared clock.
 */
public final class AuthorRevision {

    private AuthorRevision() {}

    /**
     * One visual state of the animation. {@code nib} is the nib's position
     * from 0 to 1, or -1 when it is not drawn.
     */
    public record Frame(float underline, float strikeTo, float rewrite, float pale, float nib) {

        /**
         * Ink of a glyph at {@code letterFrac} (0 = left, 1 = right): pale once
         * the strike has passed it and before the rewrite has reached it, full
         * ink otherwise.
         */
        public float letter(float letterFrac) {
            // No strike yet, or the rewrite has already passed this glyph: full ink. A glyph
            // exactly at strikeTo counts as struck.
            if (strikeTo <= 0f || letterFrac < rewrite) {
                return 1f;
            }
            return letterFrac <= strikeTo ? pale : 1f;
        }
    }

    static final double WRITE = 1.4;
    static final double STRIKE = 0.35;
    static final double PALE = 0.35;
    static final double REWRITE = 1.0;
    public static final double STRIKE_AT = 9.0;
    static final double REWRITE_AT = 9.9;
    static final double END = 11.2;
    public static final double CYCLE = 16.0;
    /** Ink a struck letter fades down to. */
    static final float PALE_TO = 0.4f;

    public static Frame at(double sinceSeen, double serverTick) {
        float underline = ease((float) (sinceSeen / WRITE));
        float nib = underline < 1f ? underline : -1f;

        // Wraps into [0, CYCLE) even for negative ticks, e.g. -1 gives 15.0, so every player sees
        // the same phase.
        double phase = ((serverTick % CYCLE) + CYCLE) % CYCLE;
        // The strike waits until the underline is fully written. Outside 9.0 to 11.2 of each
        // 16-unit cycle, no strike is shown.
        if (sinceSeen < WRITE || phase < STRIKE_AT || phase >= END) {
            return new Frame(underline, 0f, 0f, 1f, nib);
        }
        float strikeTo = ease((float) ((phase - STRIKE_AT) / STRIKE));
        // Fading starts only once the strike ends (9.35) and reaches PALE_TO at 9.7. At 9.525,
        // ease(0.5) = 0.75, so pale = 1 - 0.6 * 0.75 = 0.55.
        float pale = 1f - (1f - PALE_TO) * ease((float) ((phase - STRIKE_AT - STRIKE) / STRIKE));
        float rewrite = ease((float) ((phase - REWRITE_AT) / REWRITE));
        // The nib tracks the strike, is hidden from 9.35 to 9.9 (the underline is done, so it
        // stays -1), then tracks the rewrite until that completes.
        if (phase < STRIKE_AT + STRIKE) {
            nib = strikeTo;
        } else if (phase >= REWRITE_AT && rewrite < 1f) {
            nib = rewrite;
        }
        return new Frame(underline, strikeTo, rewrite, pale, nib);
    }

    private static float ease(float u) {
        // Quadratic ease-out clamped to [0, 1], e.g. 0.5 gives 0.75.
        return u <= 0f ? 0f : u >= 1f ? 1f : 1f - (1f - u) * (1f - u);
    }
}
