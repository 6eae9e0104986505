package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.LivingEntity;

/**
 * Chooses between the two mounted ultimates, the iron cavalry charge and the meteor fall, when
 * either may start. Selecting iron tells the meteor caller to stand aside.
 */
public final class MountedUltimateSelector {
    private MountedUltimateSelector() {}

    /** Iron when only iron is ready, never when iron is not ready, and by a coin toss when both are. */
    public static boolean selectsIron(LivingEntity rider, boolean ironReady, boolean meteorReady) {
        if (!ironReady) return false;
        if (!meteorReady) return true;
        return rider.m_217043_().m_188499_();
    }
}
