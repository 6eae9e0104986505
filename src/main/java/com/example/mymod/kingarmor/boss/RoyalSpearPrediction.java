package com.example.mymod.kingarmor.boss;

import net.minecraft.world.phys.Vec3;

/** Leads the King's thrown spear onto a moving target. */
public final class RoyalSpearPrediction {
    /** The spear flies this many blocks per tick; the lead is capped at this many ticks. */
    static final double SPEAR_SPEED = 3.0;
    static final double MAX_LEAD_TICKS = 12.0;

    private RoyalSpearPrediction() {}

    /**
     * Where to aim: the target's position moved on by its observed velocity for the spear's
     * flight time from the release point, blended with the aim anchor while the target stands
     * still.
     */
    public static Vec3 lock(Vec3 release, Vec3 aimAnchor, Vec3 targetPosition, Vec3 velocity) {
        Vec3 flat = new Vec3(velocity.f_82479_, 0, velocity.f_82481_);
        double flight = Math.min(MAX_LEAD_TICKS, release.m_82554_(targetPosition) / SPEAR_SPEED);
        Vec3 led = targetPosition.m_82549_(flat.m_82490_(flight));
        if (aimAnchor == null || flat.m_82556_() > 0.01) return led;
        return led.m_165921_(aimAnchor, 0.5);
    }
}
