package com.example.mymod.kingarmor.boss;

/**
 * What the King has seen of his target lately, sampled every fifth tick: how often it stood
 * close, whether it keeps backing away, and whether it keeps strafing.
 */
public final class RoyalCombatMemory {
    // samples are weighed with this decay, so the last few seconds count most
    private static final double DECAY = 0.85;

    private double weight;
    private double close;
    private double retreat;
    private double strafe;
    private int retreatStreak;
    private int samples;

    /**
     * Takes one sample: the distance, the target's sideways movement and its movement along the
     * line to the King (negative when it closes in, positive when it backs away).
     */
    public void observe(double distance, double sideways, double radial) {
        weight = weight * DECAY + 1.0;
        close = close * DECAY + (distance <= 5.0 ? 1.0 : 0.0);
        retreat = retreat * DECAY + (radial > 0.15 ? 1.0 : 0.0);
        strafe = strafe * DECAY + (Math.abs(sideways) > 0.25 ? 1.0 : 0.0);
        retreatStreak = radial > 0.15 ? retreatStreak + 1 : 0;
        samples++;
    }

    /** Share of recent samples the target spent within 5 blocks (0..1). */
    public double closeFraction() {
        return weight <= 0 ? 0.0 : close / weight;
    }

    public boolean retreating() {
        return samples >= 2 && weight > 0 && retreat / weight > 0.5;
    }

    /** Backing away for at least 8 samples in a row (40 ticks). */
    public boolean sustainedRetreat() {
        return retreatStreak >= 8;
    }

    public boolean repeatedStrafe() {
        return samples >= 3 && weight > 0 && strafe / weight > 0.5;
    }
}
