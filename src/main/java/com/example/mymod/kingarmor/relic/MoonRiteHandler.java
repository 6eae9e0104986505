package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Moon Rite's sweep: the charge cues, the three slash waves with their split damage, and the
 * follow-up a killing sweep earns (the next rite skips its charge).
 */
public final class MoonRiteHandler {
    static final String FOLLOW_UP_KEY = "fantasyweapons:moon_rite_follow_up";
    static final double VISUAL_RANGE = 96.0;

    private MoonRiteHandler() {}

    /** Whether a follow-up was earned; it is spent by asking. */
    public static boolean consumeFollowUp(LivingEntity actor) {
        boolean ready = actor.getPersistentData().m_128471_(FOLLOW_UP_KEY);
        if (ready) actor.getPersistentData().m_128473_(FOLLOW_UP_KEY);
        return ready;
    }

    /** A kill on the finishing wave (wave index finisher - 1) earns a follow-up. */
    public static void recordSlashKill(LivingEntity actor, LivingEntity target, int finisher) {
        if (!target.m_6084_()) actor.getPersistentData().m_128379_(FOLLOW_UP_KEY, true);
    }

    /** The physical part as a mob attack, then the magic part while the target still stands. */
    public static boolean applySlashDamage(LivingEntity actor, LivingEntity target, MoonRiteDamageProfile profile) {
        boolean hit = false;
        if (profile.physical() > 0.0F) {
            target.f_19802_ = 0;
            hit = target.m_6469_(actor.m_269291_().m_269333_(actor), profile.physical());
        }
        if (profile.magic() > 0.0F && target.m_6084_()) {
            target.f_19802_ = 0;
            hit |= target.m_6469_(actor.m_269291_().m_269104_(actor, actor), profile.magic());
        }
        return hit;
    }

    /** Charge level 1..3: a rising chime and the gathering light around the caster. */
    public static void playChargeCue(ServerLevel level, LivingEntity actor, int chargeLevel, SoundSource source, float volume) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_, source, volume, 0.8F + 0.2F * chargeLevel);
        ModMessages.sendToAllAround(new PlayEffectPacket(PlayEffectPacket.EffectType.MOON_RITE_CHARGE,
                        actor.m_20182_(), Vec3.f_82478_, actor.m_20154_(), chargeLevel),
                level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), VISUAL_RANGE);
    }

    /** The crescent of one wave, and its sound. */
    public static void playSlashVisual(ServerLevel level, LivingEntity actor, Vec3 forward, int wave, int finisher, SoundSource source) {
        ModMessages.sendToAllAround(PlayEffectPacket.createMoonRiteSlash(actor.m_20182_(), forward, wave, finisher),
                level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), VISUAL_RANGE);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, source, 1.0F, 1.2F + 0.15F * wave);
    }

    /** Moonlit sparks on a struck target. */
    public static void spawnSlashImpact(ServerLevel level, LivingEntity target, int wave) {
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 6 + 2 * wave, 0.35, 0.4, 0.35, 0.08);
    }
}
