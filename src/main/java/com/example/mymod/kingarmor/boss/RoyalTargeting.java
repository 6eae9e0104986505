package com.example.mymod.kingarmor.boss;

/** How the King weighs a foe as his target. */
public final class RoyalTargeting {
    /** A new target must beat the current one by this much before the King turns. */
    static final double SWITCH_MARGIN = 3.0;

    private RoyalTargeting() {}

    /**
     * Players first, then foes he can see, near ones over far ones, and those who hurt him lately
     * (recent threat, decaying); the current target gets a small hold bonus.
     */
    public static double score(boolean player, boolean visible, double distance, double recentThreat, boolean current) {
        double score = (player ? 6.0 : 2.0) + (visible ? 3.0 : 0.0);
        score -= Math.min(distance, 96.0) / 8.0;
        score += Math.min(recentThreat, 80.0) / 8.0;
        if (current) score += 1.5;
        return score;
    }

    /** A player close to the King while others crowd him is a better pick than the crowd. */
    public static double swarmBonus(boolean player, double distance, int swarm) {
        if (!player || swarm <= 0 || distance > 12.0) return 0.0;
        return Math.min(swarm, 5) * 0.6;
    }

    public static boolean shouldSwitch(double incumbent, double best) {
        return best > incumbent + SWITCH_MARGIN;
    }
}
