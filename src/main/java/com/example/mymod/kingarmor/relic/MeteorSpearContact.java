package com.example.mymod.kingarmor.relic;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The thrown war spear's path from the rider's hand to the impact point, flown over a few ticks.
 * The first harmable entity it passes through is its direct target; a lone King's spear has a
 * wider head.
 */
public final class MeteorSpearContact {
    private final Vec3 release;
    private final Vec3 impact;
    private final int flightTicks;
    private final double radius;
    private LivingEntity target;

    public MeteorSpearContact(Vec3 release, Vec3 impact, int flightTicks, boolean loneRoyal) {
        this.release = release;
        this.impact = impact;
        this.flightTicks = Math.max(1, flightTicks);
        this.radius = loneRoyal ? 1.2 : 0.8;
    }

    /** Sweeps the stretch flown in this step (0 at release) for the first harmable entity. */
    public void tick(ServerLevel level, LivingEntity actor, int step, Predicate<LivingEntity> harmable) {
        if (target != null || step < 0 || step >= flightTicks) return;
        Vec3 from = release.m_165921_(impact, step / (double) flightTicks);
        Vec3 to = release.m_165921_(impact, (step + 1) / (double) flightTicks);
        AABB swept = new AABB(from, to).m_82400_(radius);
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, swept,
                e -> e != actor && e.m_6084_() && harmable.test(e))) {
            double distance = entity.m_20182_().m_82557_(from);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        target = nearest;
    }

    /** The entity the spear struck directly, or null. */
    public LivingEntity target() {
        return target;
    }
}
