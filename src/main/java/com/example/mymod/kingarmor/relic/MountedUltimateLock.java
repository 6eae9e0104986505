package com.example.mymod.kingarmor.relic;

import net.minecraft.world.entity.LivingEntity;

/**
 * One mounted ultimate at a time per rider: after a meteor or cavalry charge the rider must wait
 * before mounting for the next one.
 */
public final class MountedUltimateLock {
    static final String KEY = "fantasyweapons:mounted_ultimate_ready_at";
    /** Ticks after a finished mounted ultimate before the next may start. */
    static final long LOCK_TICKS = 200L;

    private MountedUltimateLock() {}

    public static boolean isReady(LivingEntity rider) {
        return rider.m_9236_().m_46467_() >= rider.getPersistentData().m_128454_(KEY);
    }

    public static void markFinished(LivingEntity rider) {
        rider.getPersistentData().m_128356_(KEY, rider.m_9236_().m_46467_() + LOCK_TICKS);
    }
}
