package com.example.mymod.kingarmor.boss;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** The King's dash: a quick start easing into the stop, checked for room along the way. */
public final class RoyalDashMotion {
    /** Points checked per block of dash. */
    static final double SAMPLES_PER_BLOCK = 2.0;

    private RoyalDashMotion() {}

    /** Position at progress (0..1) from start to end, easing out. */
    public static Vec3 position(Vec3 start, Vec3 end, double progress) {
        double p = Math.max(0.0, Math.min(1.0, progress));
        double eased = 1.0 - (1.0 - p) * (1.0 - p);
        return start.m_165921_(end, eased);
    }

    /** Whether every point along the dash passes the room check. */
    public static boolean clear(Vec3 from, Vec3 to, Predicate<Vec3> roomAt) {
        int samples = Math.max(1, (int) Math.ceil(from.m_82554_(to) * SAMPLES_PER_BLOCK));
        for (int i = 1; i <= samples; i++) {
            if (!roomAt.test(from.m_165921_(to, i / (double) samples))) return false;
        }
        return true;
    }
}
