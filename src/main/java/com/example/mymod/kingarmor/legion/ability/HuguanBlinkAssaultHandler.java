/*
 * Runs one blink strike for a leader. It checks a ready time kept in the leader's persistent data,
 * picks a mark (the council's focus, else the leader's own target), moves the leader behind it,
 * hits it for DAMAGE, and records it as the council's focus so other guards turn on it. Any failed
 * check returns false before anything moves or is hit.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;

/**
 * A king's Huguan leader blinks behind its mark (the council's focus, else its own target) and
 * strikes it, exposing it for the other guards.
 */
public final class HuguanBlinkAssaultHandler {
    static final String READY_KEY = "fantasyweapons:huguan_blink_ready_at";
    static final long COOLDOWN = 300L;
    static final double RANGE = 16.0;
    static final float DAMAGE = 6.0F;

    private HuguanBlinkAssaultHandler() {}

    public static boolean tryStart(ServerPlayer owner, Skeleton leader) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        // READY_KEY holds the game time from which the next blink may start.
        if (now < leader.getPersistentData().m_128454_(READY_KEY)) return false;
        LivingEntity mark = LegionWarCouncil.focus(owner.m_20148_(), level, now);
        // A focus farther than RANGE falls back to the leader's own target. That target then has
        // to pass the same range check and the owner's targeting rules.
        if (mark == null || leader.m_20270_(mark) > RANGE) mark = leader.m_5448_();
        if (mark == null || !mark.m_6084_() || leader.m_20270_(mark) > RANGE
                || !LegionRelations.canTarget(owner.m_20148_(), mark)) return false;
        // The leader lands 1.5 blocks past the mark on the line from where it stood, so behind the
        // mark as seen from the leader. When the two stand almost on the same spot, a fixed
        // direction is used instead.
        Vec3 away = mark.m_20182_().m_82546_(leader.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0e-4) away = new Vec3(0, 0, 1);
        Vec3 behind = mark.m_20182_().m_82549_(away.m_82541_().m_82490_(1.5));
        level.m_8767_(ParticleTypes.f_123762_, leader.m_20185_(), leader.m_20186_() + 1.0, leader.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
        leader.m_6021_(behind.f_82479_, mark.m_20186_(), behind.f_82481_);
        leader.m_6710_(mark);
        mark.f_19802_ = 0;
        mark.m_6469_(leader.m_269291_().m_269333_(leader), DAMAGE);
        LegionWarCouncil.expose(owner.m_20148_(), mark, now);
        level.m_5594_(null, leader.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.0F, 1.5F);
        // The cooldown is set only after a strike lands, so a failed attempt may be retried on the
        // next call.
        leader.getPersistentData().m_128356_(READY_KEY, now + COOLDOWN);
        return true;
    }
}
