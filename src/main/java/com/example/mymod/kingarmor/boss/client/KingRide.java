package com.example.mymod.kingarmor.boss.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The rider's keyframes: an upright seat at a walk, the halberd couched at the gallop, the body
 * rocking with the stride. Each sample eases from the last one, so the ride never snaps.
 */
final class KingRide {

    private KingRide() {}

    /** Sitting tall, the halberd upright at the side. */
    private static final KingChoreo.Pose SEAT =
            KingChoreo.p(7, -6, 4, 0, 80, 0).left(-4, -6, 6).body(0, -2).nod(-2);
    /** Leaning in, the halberd levelled forward under the arm. */
    private static final KingChoreo.Pose COUCH =
            KingChoreo.p(6, -5, 6, 4, 6, 90).left(-3, -6, 7).body(-6, 14).nod(8);

    /** Horizontal speed (blocks per tick) from which the halberd is fully couched. */
    private static final double GALLOP = 0.32;
    /** How much of the way to the new keyframe one sample goes. */
    private static final float FOLLOW = 0.25f;

    static KingChoreo.Pose sample(LivingEntity entity, float partial, KingChoreo.Pose last) {
        Entity mount = entity.m_20202_();
        Entity mover = mount != null ? mount : entity;
        double speed = mover.m_20184_().m_165924_();
        float gallop = (float) Mth.m_14008_(speed / GALLOP, 0.0, 1.0);
        KingChoreo.Pose key = SEAT.lerp(COUCH, gallop);
        // The stride rocks the rider back and forth, faster and deeper at speed.
        float phase = (entity.f_19797_ + partial) * (0.25f + 0.35f * gallop);
        float rock = Mth.m_14031_(phase) * (1f + 5f * gallop);
        key = key.body(key.twist(), key.lean() + rock)
                .grip(key.x(), key.y() + Mth.m_14031_(phase) * 0.8f * gallop, key.z());
        return last == null ? key : last.lerp(key, FOLLOW);
    }
}
