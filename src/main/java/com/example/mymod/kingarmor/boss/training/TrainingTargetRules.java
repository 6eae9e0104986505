package com.example.mymod.kingarmor.boss.training;

import net.minecraft.world.entity.LivingEntity;

/** How a training target is measured by rules that look at its health. */
public final class TrainingTargetRules {
    private TrainingTargetRules() {}

    /**
     * A dummy in an owned, unfinished trial reports the configured reference health; anything
     * else its own maximum health.
     */
    public static float maxHealth(LivingEntity target) {
        return TrainingGroundManager.referenceMaxHealth(target);
    }
}
