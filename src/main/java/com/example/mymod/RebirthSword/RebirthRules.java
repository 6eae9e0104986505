package com.example.mymod.RebirthSword;

/** The Rebirth Sword's tuning numbers and the pure rules built on them. */
public final class RebirthRules {

    private RebirthRules() {}

    // --- Strike chain ---------------------------------------------------------

    /** Number of strokes in the chain. */
    public static final int STEPS = 4;
    /** Ticks from a stroke to the moment it lands. */
    public static final int[] HIT_DELAY = {1, 1, 4, 6};
    /** Ticks from a stroke to the moment another may follow. */
    public static final int[] RECOVERY = {5, 5, 9, 16};
    /** Ticks past recovery before the chain resets. */
    public static final int CHAIN_GRACE = 10;
    /** Ticks before readiness inside which an early click is remembered. */
    public static final int BUFFER = 6;
    /** The damage multiplier of each stroke, by chain step. */
    public static final float[] MULTIPLIER = {0.35f, 0.42f, 0.55f, 0.85f};
    /** The reach of each stroke, in blocks. */
    public static final double[] RANGE = {3.4, 3.8, 4.2, 4.8};
    /** Half the swing angle of each stroke, in degrees. */
    public static final double[] HALF_ARC = {35.0, 50.0, 75.0, 60.0};
    public static final int SHEATHE_CLICK = 18;

    /** The chain step that follows {@code last}; the chain restarts after a long pause. */
    public static int nextStep(int last, long lastAt, long now) {
        if (last < 0) return 0;
        long since = now - lastAt;
        // Worked: after step 2 at tick 100, a stroke up to tick 119 (9 + 10 ticks later) goes on
        // to step 3; from tick 120 the chain restarts at 0.
        if (since > RECOVERY[last] + CHAIN_GRACE) return 0;
        // After the fourth stroke the chain wraps to step 0.
        return (last + 1) % STEPS;
    }

    public static long readyAt(int last, long lastAt) {
        // Long.MIN_VALUE means ready at any tick when no stroke has been made.
        return last < 0 ? Long.MIN_VALUE : lastAt + RECOVERY[last];
    }

    /** Whether a click this early is buffered rather than dropped. */
    public static boolean buffers(long now, long readyAt) {
        // Worked: ready at tick 50, clicks from 44 to 49 are buffered; earlier ones are dropped.
        return now < readyAt && readyAt - now <= BUFFER;
    }

    // --- Grief gauge and marks ------------------------------------------------

    public static final int GRIEF_MAX = 9;
    public static final int MARKS_MAX = 9;
    /** Mark lifetime in ticks. */
    public static final int MARK_LIFE = 400;
    public static final double DEBUFF_RADIUS = 16.0;
    public static final int DEBUFF_COOLDOWN = 40;

    // --- Cast -----------------------------------------------------------------

    /** Ticks the input must be held to cast. */
    public static final int HOLD_TO_CAST = 8;
    /** Most grief that can be held beyond the gauge. */
    public static final int OVERFLOW_MAX = 3;

    public static int addGrief(int grief, int amount) {
        // Clamped to 0 through GRIEF_MAX.
        return Math.max(0, Math.min(GRIEF_MAX, grief + amount));
    }

    /** Splits grief plus overflow plus {@code amount} into {gauge, overflow}. */
    public static int[] fill(int grief, int overflow, int amount) {
        // Worked: grief 8, overflow 0 and amount 5 give 13, capped at 12 and split {9, 3}; a
        // negative total gives {0, 0}.
        int total = Math.max(0, Math.min(GRIEF_MAX + OVERFLOW_MAX, grief + overflow + amount));
        int gauge = Math.min(GRIEF_MAX, total);
        return new int[]{gauge, Math.min(OVERFLOW_MAX, total - gauge)};
    }

    public static int addMarks(int marks, int amount) {
        return Math.max(0, Math.min(MARKS_MAX, marks + amount));
    }

    // --- Cast timeline --------------------------------------------------------

    /** Ticks into the cast at which each rain falls. */
    public static final int[] RAIN = {16, 26, 36};
    public static final int SHEATHE_FROM = 44;
    public static final int RETURN = 58;
    public static final int END = 62;
    /** Duration of the fade into the void. */
    public static final int COLOUR_IN = 10;
    /** Duration of the fade back after RETURN. */
    public static final int COLOUR_BACK = 16;
    public static final double RADIUS = 12.0;
    public static final double DOMAIN = 24.0;
    /** Most marks spent by one rain. */
    public static final int SPEND_PER_RAIN = 3;
    public static final float RAIN_MULTIPLIER = 3.6f;
    public static final float MARK_MULTIPLIER = 0.5f;
    /** Base damage multiplier of the return. */
    public static final float RETURN_MULTIPLIER = 1.5f;
    /** Extra return multiplier per mark remaining. */
    public static final float RETURN_PER_MARK = 0.2f;

    // --- Guard and parry ------------------------------------------------------

    public static final float GUARD = 0.5f;
    /** First tick after raising the guard that counts as a perfect parry. */
    public static final int PARRY_FROM = 5;
    /** Length of the perfect parry window, in ticks. */
    public static final int PARRY_WINDOW = 6;
    public static final int PARRY_COOLDOWN = 30;
    public static final int REVEALED_LIFE = 60;
    public static final float REVEALED_BONUS = 1.3f;

    /** Marks spent by one rain, capped at SPEND_PER_RAIN. */
    public static int spent(int marks) {
        // Negative marks spend none.
        return Math.min(SPEND_PER_RAIN, Math.max(0, marks));
    }

    public static float rainSplash(int spent) {
        // Worked: spending 3 marks gives 1.5.
        return 0.5f * spent;
    }

    /** The return's damage multiplier, given the marks remaining. */
    public static float returnMultiplier(int marksRemaining) {
        // Worked: 4 marks remaining give 1.5 + 0.8 = 2.3.
        return RETURN_MULTIPLIER + RETURN_PER_MARK * Math.max(0, marksRemaining);
    }

    // --- Void easing ----------------------------------------------------------

    /** How much of the void is shown, in [0, 1], at an age since the cast began:
     *  eases in over COLOUR_IN, holds until RETURN, then eases out over COLOUR_BACK. */
    public static float voidAmount(double age) {
        // NaN or a negative age shows no void.
        if (Double.isNaN(age) || age < 0) return 0f;
        if (age < COLOUR_IN) return smooth(age / COLOUR_IN);
        if (age < RETURN) return 1f;
        // Worked: at age 66, 8 ticks past RETURN, half the void shows; from 74 none does.
        return 1f - smooth((age - RETURN) / (double) COLOUR_BACK);
    }

    /** Whether the cast is still visible at an age. */
    public static boolean castShowing(double age) {
        // Ends at 74, where voidAmount reaches 0.
        return age >= 0 && age < RETURN + COLOUR_BACK;
    }

    /** Whether raising the guard for this many ticks makes a perfect parry. */
    public static boolean perfectParry(int raiseTicks) {
        // The start is inclusive and the end exclusive, so ticks 5 to 10 qualify.
        return raiseTicks >= PARRY_FROM && raiseTicks < PARRY_FROM + PARRY_WINDOW;
    }

    /** Smoothstep of t clamped to [0, 1]. */
    static float smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        // Gives 0 at t = 0, 0.5 at t = 0.5 and 1 at t = 1.
        return (float) (t * t * (3 - 2 * t));
    }
}
