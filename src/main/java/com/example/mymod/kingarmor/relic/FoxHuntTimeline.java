package com.example.mymod.kingarmor.relic;

/** Timing of the Spirit Fox hunt: each dash quicker than the last, and the pauses between. */
public final class FoxHuntTimeline {
    private FoxHuntTimeline() {}

    /** Ticks of the dash for the given cut: 6, 5, 4, then 3 from the fourth on. */
    public static int dashTicks(int cut) {
        return Math.max(3, 6 - cut);
    }

    /** Ticks between the end of one dash and the next: 4, shrinking to 2. */
    public static int gap(int cut) {
        return Math.max(2, 4 - cut / 2);
    }

    /** The tick of a dash at which the fox passes the target, the share of the way it lies along it. */
    public static int passDelay(double share, int dashTicks) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, share)) * dashTicks);
    }

    /** Height of a champion's backstep vault at progress (0..1): an arc peaking at 2 blocks. */
    public static double vaultHeight(double progress) {
        double p = Math.max(0.0, Math.min(1.0, progress));
        return Math.sin(p * Math.PI) * 2.0;
    }
}
