/*
 * Delays the fox ambush through DelayedTaskScheduler. Scheduling keeps only the level and the two
 * UUIDs. After AMBUSH_DELAY ticks, ambush looks both entities up again, sends the strike effect to
 * clients within 96 blocks of the target and deals magic damage to the target.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Spirit Fox bow's mark: a target struck by its arrows is ambushed a moment later by spirit
 * foxes leaping at it from behind, for a burst of magic damage.
 */
public final class SpiritFoxBowHandler {
    static final long AMBUSH_DELAY = 20L;
    static final float AMBUSH_DAMAGE = 4.0F;
    static final int FOXES = 3;

    private SpiritFoxBowHandler() {}

    public static void scheduleAmbush(LivingEntity actor, LivingEntity target) {
        if (!(actor.m_9236_() instanceof ServerLevel level)) return;
        UUID actorId = actor.m_20148_();
        UUID targetId = target.m_20148_();
        // The task captures UUIDs rather than entities, so if either entity is gone or dead by
        // then, the ambush does nothing.
        DelayedTaskScheduler.scheduleTask(AMBUSH_DELAY, () -> ambush(level, actorId, targetId));
    }

    private static void ambush(ServerLevel level, UUID actorId, UUID targetId) {
        Entity actorEntity = level.m_8791_(actorId);
        Entity targetEntity = level.m_8791_(targetId);
        if (!(actorEntity instanceof LivingEntity actor) || !(targetEntity instanceof LivingEntity target)
                || !actor.m_6084_() || !target.m_6084_()) return;
        // The horizontal direction from the actor through the target. When both share x and z it
        // is zero, and +z is used instead.
        Vec3 behind = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1, 0, 1);
        if (behind.m_82556_() < 1.0e-4) behind = new Vec3(0, 0, 1);
        // The foxes start 3 blocks beyond the target on that line and 1 block up, so from the
        // actor's side they strike from behind.
        Vec3 from = target.m_20182_().m_82549_(behind.m_82541_().m_82490_(3.0)).m_82520_(0, 1.0, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        ModMessages.sendToAllAround(new PlayEffectPacket(PlayEffectPacket.EffectType.SPIRIT_FOX_STRIKE,
                        from, to, new Vec3(FOXES, 0, 0), 1.0F),
                level.m_46472_(), to.f_82479_, to.f_82480_, to.f_82481_, 96.0);
        // Resets the invulnerability ticks so the ambush damage is not skipped after the arrow's
        // own hit.
        target.f_19802_ = 0;
        target.m_6469_(actor.m_269291_().m_269104_(actor, actor), AMBUSH_DAMAGE);
    }
}
