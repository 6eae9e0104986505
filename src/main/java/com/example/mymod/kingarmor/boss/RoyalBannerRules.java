package com.example.mymod.kingarmor.boss;

/**
 * Reinforcement rules of the three armies. In royal banner mode the armies are larger, come
 * faster, bring banner officers and sometimes march in from outside the gates.
 */
public final class RoyalBannerRules {
    static final int SOLDIER_CAP = 36;
    static final int BANNER_SOLDIER_CAP = 54;
    /** Every third completed gate wave of a kind brings an officer, while fewer than 3 live. */
    static final int OFFICER_EVERY = 3;
    static final int OFFICER_LIMIT = 3;

    private RoyalBannerRules() {}

    public static int soldierCap(boolean royalBanner) {
        return royalBanner ? BANNER_SOLDIER_CAP : SOLDIER_CAP;
    }

    /** Soldiers per wave: more while the field is thin. */
    public static int waveSize(boolean royalBanner, int livingSoldiers) {
        int base = royalBanner ? 6 : 4;
        return livingSoldiers < 12 ? base + 2 : base;
    }

    /** Ticks between automatic reinforcements: faster while the field is thin. */
    public static int interval(boolean royalBanner, int livingSoldiers) {
        int base = royalBanner ? 320 : 400;
        return livingSoldiers < 12 ? base - 80 : livingSoldiers > 24 ? base + 120 : base;
    }

    /** In royal banner mode a quarter of the waves march in from outside (roll is 0..1). */
    public static boolean outerReinforcement(boolean royalBanner, float roll) {
        return royalBanner && roll < 0.25F;
    }

    public static boolean officerDue(int completedWaves, int livingOfficers) {
        return completedWaves > 0 && completedWaves % OFFICER_EVERY == 0 && livingOfficers < OFFICER_LIMIT;
    }
}
