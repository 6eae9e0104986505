package com.example.mymod.trident;

/**
 * The pure combat mathematics of the trident:
 *
 * <ul>
 *   <li><b>The sequence</b>: four ordered attacks, each with its own hit delay,
 *       range, recovery, multiplier, target cap and knockback.</li>
 *   <li><b>The spin blow</b>: a held attack that strikes periodically around
 *       the wielder.</li>
 *   <li><b>The Judgment</b>: a charged eruption whose duration, radius, lift,
 *       pulse and bolts all derive from charge.</li>
 * </ul>
 *
 * Everything here is side-effect free.
 */
public final class JudgmentRules {

    private JudgmentRules() {
    }

    // ---- Judgment sequence -------------------------------------------------

    public static final int STEPS = 4;

    /** Hit delay within the swing animation, ticks (1..4). */
    public static final int[] HIT_DELAY = {2, 4, 5, 9};
    /** Recovery after the step's hit returns to idle, ticks. */
    public static final int[] RECOVERY = {8, 11, 13, 22};
    /** Click inside this many ticks after recovery ends to extend the chain. */
    public static final int CHAIN_GRACE = 12;

    /** Buffer window before recovery completes, ticks. */
    public static final int BUFFER = 6;

    /** Damage multiplier per step. */
    public static final float[] MULTIPLIER = {0.6F, 0.55F, 0.85F, 1.25F};
    /** Forward reach per step, blocks. */
    public static final double[] RANGE = {6.2, 5.4, 8.0, 3.8};
    /** Forward-ray hit half width. */
    public static final double LINE_HALF_WIDTH = 0.75;
    public static final double SWEEP_HALF_ARC = 70.0;
    /** Verdict's forward strike. */
    public static final double VERDICT_AHEAD = 1.45;
    public static final double VERDICT_BOLT_RADIUS = 4.2;
    public static final float VERDICT_BOLT = 0.5F;
    public static final int[] MAX_TARGETS = {3, 8, 6, 10};
    /** Per-step knockback (blocks-per-tick-ish). */
    public static final float[] KNOCKBACK = {0.25F, 0.6F, 0.35F, 0.15F};
    /** Forward drift per step, blocks. */
    public static final double LUNGE = 1.0;

    /** Hold->iaijutsu glow linger, ticks. */
    public static final int GLOW_TICKS = 400;

    /** Hold cadence: after this many ticks, a held attack becomes a spin blow. */
    public static final int HOLD_TO_CHARGE = 7;
    /** Minimum charge before release counts as iaijutsu instead of a normal step. */
    public static final int MIN_CHARGE = 8;
    /** Visible charge slowdown, capped. */
    public static final double CHARGE_SLOW = 0.35;

    // ---- Spin blow (hold to charge at the weapon) --------------------------
    /** Periodic spin strike cadence once charged, ticks. */
    public static final int SPIN_EVERY = 6;
    public static final double SPIN_RADIUS = 2.8;
    public static final float SPIN = 0.15F;

    /** Extra reach allowance for hit checks, blocks. */
    public static final double REACH = 1.25;

    // ---- Judgment eruption -------------------------------------------------

    public static final double EYE_RING = 0.42;
    public static final int PULSE_EVERY = 8;
    public static final float PLANT = 0.4F;
    public static final int BOLT_FROM = 6;
    public static final int BOLT_EVERY = 10;
    public static final float BOLT = 0.45F;
    public static final int PRECISE_BOLTS = 2;
    public static final int RISE = 8;
    public static final int FADE = 14;

    // ---- Static mathematics ------------------------------------------------

    /**
     * The step a click at {@code now} starts: the next one in order, or the
     * first if no chain is active or the last step's recovery plus
     * {@link #CHAIN_GRACE} has passed.
     */
    public static int nextStep(int last, long lastAt, long now) {
        // A negative last step means no chain is active, so the click always starts step 0.
        if (last < 0) return 0;
        long since = now - lastAt;
        // The gap is measured from the step's own tick, not from the end of recovery. For example,
        // after step 3 (recovery 22) the chain resets once more than 34 ticks have passed.
        if (since > RECOVERY[last] + CHAIN_GRACE) return 0;
        // Step 3 wraps back to step 0, so a chain continued past the last step starts over.
        return (last + 1) % STEPS;
    }

    /** The tick at which one step's recovery ends — the moment the next may begin. */
    public static long readyAt(int last, long lastAt) {
        // With no previous step, the minimum value makes any tick count as ready, and buffers()
        // never buffers against it.
        return last < 0 ? Long.MIN_VALUE : lastAt + RECOVERY[last];
    }

    /** Whether a click at {@code now} buffers the next step ahead of a recovery ending at {@code readyAt}. */
    public static boolean buffers(long now, long readyAt) {
        // With readyAt 100, clicks at ticks 94 to 99 buffer. A click at 93 is too early, and one
        // at 100 or later needs no buffer.
        return now < readyAt && readyAt - now <= BUFFER;
    }

    /** Knockback a spin strike imposes, scaling with charge. */
    public static float spinKnockback(float charge) {
        return 0.6F + 0.5F * clamp(charge);
    }

    public static boolean spinStrikes(int held) {
        // Strikes are offset by half a period, so they fall at held 3, 9, 15 and so on, never at
        // 0.
        return held > 0 && held % SPIN_EVERY == SPIN_EVERY / 2;
    }

    // ---- Judgment charge ---------------------------------------------------

    public static int chargeTicks(boolean godform) {
        return godform ? 20 : 40;
    }

    /** -1 below the minimum charge, otherwise the charge fraction, capped at 1. */
    public static float power(int held, boolean godform) {
        if (held < MIN_CHARGE) return -1F;
        // For example, held 10 gives 0.25 normally or 0.5 in godform. The cap of 1 is reached at
        // 40 or 20 ticks.
        return Math.min(1F, (float) held / chargeTicks(godform));
    }

    public static int cooldown(boolean godform) {
        return godform ? 160 : 240;
    }

    /**
     * This takes the unclamped power, so only a power of 1 or more earns the full-charge bonuses.
     */
    private static boolean full(float power) {
        return power >= 1F;
    }

    // ---- Judgment scaling --------------------------------------------------

    public static int duration(float power) {
        // Power 0.5 gives 90 ticks, while power 1 gives 60 + 60 + 20 = 140.
        return 60 + Math.round(60 * clamp(power)) + (full(power) ? 20 : 0);
    }

    public static double radius(float power) {
        // Power 1 gives 9.0 blocks, and the extra block makes it jump from under 8.0 just below
        // full.
        return 4.5 + 3.5 * clamp(power) + (full(power) ? 1.0 : 0.0);
    }

    public static double liftHeight(float power) {
        return 0.8 + 0.9 * clamp(power);
    }

    public static float pulse(float power) {
        return 0.20F + 0.10F * clamp(power);
    }

    public static int bolts(float power) {
        // Math.round rounds halves up, so power 0.25 gives 3 bolts and power 0.2 gives 2. The
        // range is 2 to 4.
        return 2 + Math.round(2 * clamp(power));
    }

    /** Whether a radial bolt wave sweeps the ring at this tick of the blaze. */
    public static boolean boltWave(int age, int duration) {
        // With duration 60, waves fall at ages 6, 16, 26, 36 and 46, stopping at least 4 ticks
        // before the end.
        return age >= BOLT_FROM && age < duration - 4 && (age - BOLT_FROM) % BOLT_EVERY == 0;
    }

    public static float close(float power) {
        return 1.2F + 0.8F * clamp(power);
    }

    /**
     * This also maps the -1 from power() to 0, so a sub-minimum power yields the base values.
     */
    private static float clamp(float v) {
        return Math.max(0F, Math.min(1F, v));
    }
}
