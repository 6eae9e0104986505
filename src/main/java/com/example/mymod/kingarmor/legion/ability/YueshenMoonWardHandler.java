package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.KingGuardTracker;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;

/**
 * A king's Yueshen leader raises the moon ward when its king is in a fight: the king and the
 * guards near the leader are shielded (resistance) and mended (regeneration) for a while.
 */
public final class YueshenMoonWardHandler {
    static final String READY_KEY = "fantasyweapons:moon_ward_ready_at";
    static final long COOLDOWN = 600L;
    static final double RADIUS = 16.0;
    static final int DURATION = 160;

    private YueshenMoonWardHandler() {}

    /** Only while the king or a guard near the leader is in a fight (has a target or was hurt lately). */
    public static boolean tryStart(ServerPlayer owner, Skeleton leader) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        if (now < leader.getPersistentData().m_128454_(READY_KEY) || owner.m_9236_() != level
                || owner.m_20280_(leader) > RADIUS * RADIUS) return false;
        boolean fighting = owner.m_21188_() != null;
        for (Skeleton guard : KingGuardTracker.ownedGuards(owner.m_20148_())) {
            if (guard.m_5448_() != null && guard.m_20280_(leader) <= RADIUS * RADIUS) fighting = true;
        }
        if (!fighting) return false;
        leader.getPersistentData().m_128356_(READY_KEY, now + COOLDOWN);
        ward(owner);
        for (Skeleton guard : KingGuardTracker.ownedGuards(owner.m_20148_())) {
            if (guard.m_9236_() == level && guard.m_20280_(leader) <= RADIUS * RADIUS) ward(guard);
        }
        level.m_8767_(ParticleTypes.f_123810_, leader.m_20185_(), leader.m_20186_() + 1.0, leader.m_20189_(),
                30, RADIUS * 0.3, 0.5, RADIUS * 0.3, 0.02);
        level.m_5594_(null, leader.m_20183_(), SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.2F, 0.7F);
        return true;
    }

    private static void ward(LivingEntity entity) {
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, DURATION, 0, true, true, true));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, DURATION / 2, 0, true, true, true));
    }
}
