package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Where the King may go to stand at a wanted range from his target. */
public final class RoyalNavigation {
    /** Arena radius the spots are kept inside. */
    static final double ARENA_LIMIT = 90.0;

    private RoyalNavigation() {}

    /**
     * Candidate spots at the wanted range around the target: straight between him and it, then
     * stepping round the orbit side first. In recovery the King keeps further off and backs away
     * rather than closing. Spots beyond the arena are dropped.
     */
    public static List<Vec3> candidates(Vec3 from, Vec3 target, Vec3 center, double stand, int orbitSide, boolean recovery) {
        Vec3 away = from.m_82546_(target).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0e-4) away = new Vec3(0, 0, 1);
        away = away.m_82541_();
        double range = recovery ? Math.max(stand, 5.0) + 2.0 : stand;
        int side = orbitSide >= 0 ? 1 : -1;
        double[] angles = recovery
                ? new double[] { 0, 25, -25, 50, -50 }
                : new double[] { 0, 20, 40, 65, -20, -40, 90 };
        List<Vec3> out = new ArrayList<>();
        for (double angle : angles) {
            double radians = Math.toRadians(angle * side);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            Vec3 direction = new Vec3(away.f_82479_ * cos - away.f_82481_ * sin, 0, away.f_82479_ * sin + away.f_82481_ * cos);
            Vec3 spot = target.m_82549_(direction.m_82490_(range));
            double dx = spot.f_82479_ - center.f_82479_;
            double dz = spot.f_82481_ - center.f_82481_;
            if (dx * dx + dz * dz > ARENA_LIMIT * ARENA_LIMIT) continue;
            out.add(new Vec3(spot.f_82479_, from.f_82480_, spot.f_82481_));
        }
        return out;
    }
}
