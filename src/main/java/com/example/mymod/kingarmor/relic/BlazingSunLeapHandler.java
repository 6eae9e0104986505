/*
 * Runs the Blazing Sun leap as a flight spread over server ticks. start checks the target and the
 * range, then stores a Leap for the actor in ACTIVE. The server tick's end phase moves each stored
 * actor one step along an arc toward the spot the target held at the start. On the last step, land
 * hurts and throws back the living entities there. An actor that is dead or can no longer be found
 * is dropped mid-flight without landing.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Blazing Sun's heavy leap: the bearer bounds high onto the target's spot and lands in a
 * burst of flame that hurts and throws back the foes around. The New King leaps farther and
 * lands harder than the Jinjun champion.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunLeapHandler {
    /**
     * One flight in progress. from and to are fixed at start, so the leap lands where the target
     * stood then, not where it has moved since.
     */
    private static final class Leap {
        final UUID actorId;
        final ServerLevel level;
        final Vec3 from;
        final Vec3 to;
        final int duration;
        final double height;
        final double radius;
        final float damage;
        /**
         * Ticks flown so far. It is raised before each position is computed, so the first step
         * already covers 1/duration of the way.
         */
        int tick;

        Leap(UUID actorId, ServerLevel level, Vec3 from, Vec3 to, int duration, double height, double radius, float damage) {
            this.actorId = actorId; this.level = level; this.from = from; this.to = to;
            this.duration = duration; this.height = height; this.radius = radius; this.damage = damage;
        }
    }

    /**
     * Holds at most one leap per actor UUID; isActive checks it so a second start is refused.
     */
    private static final Map<UUID, Leap> ACTIVE = new HashMap<>();

    private BlazingSunLeapHandler() {}

    public static boolean isActive(LivingEntity actor) {
        return ACTIVE.containsKey(actor.m_20148_());
    }

    /** The Jinjun champion's leap, 6 to 22 blocks. */
    public static boolean tryStartBoss(OldKingdomLegionEntity legion, LivingEntity target) {
        // The numbers are the minimum and maximum range, the duration in ticks, the peak height,
        // the landing radius and the damage.
        return start(legion, target, 6.0, 22.0, 24, 5.0, 4.0, 8.0F);
    }

    /** The New King's heavy leap, 8 to 29 blocks. */
    public static boolean tryStartNewKing(NewKingBossEntity king, LivingEntity target) {
        return start(king, target, 8.0, 29.0, 28, 7.0, 5.0, 12.0F);
    }

    private static boolean start(LivingEntity actor, LivingEntity target, double min, double max,
                                 int duration, double height, double radius, float damage) {
        if (target == null || !target.m_6084_() || isActive(actor) || actor.m_20159_()
                || !(actor.m_9236_() instanceof ServerLevel level)) return false;
        double distance = actor.m_20270_(target);
        // Both bounds are inclusive: the champion leaps at exactly 6 or 22 blocks, but not at 5.9.
        if (distance < min || distance > max) return false;
        ACTIVE.put(actor.m_20148_(), new Leap(actor.m_20148_(), level, actor.m_20182_(), target.m_20182_(),
                duration, height, radius, damage));
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 1.4F);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Leap> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Leap leap = iterator.next();
            Entity entity = leap.level.m_8791_(leap.actorId);
            if (!(entity instanceof LivingEntity actor) || !actor.m_6084_()) {
                iterator.remove();
                continue;
            }
            leap.tick++;
            // At the champion's 24 ticks and height 5, tick 12 gives progress 0.5: the point
            // halfway from from to to, raised sin(π/2)×5 = 5 blocks. At tick 24 the sine is about
            // 0, so the actor ends on the landing spot.
            double progress = Math.min(1.0, leap.tick / (double) leap.duration);
            Vec3 at = leap.from.m_165921_(leap.to, progress).m_82520_(0, Math.sin(progress * Math.PI) * leap.height, 0);
            actor.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            // Velocity and fall distance are cleared every tick, so only the arc moves the actor
            // and the landing deals no fall damage.
            actor.m_20256_(Vec3.f_82478_);
            actor.f_19789_ = 0.0F;
            if (leap.tick >= leap.duration) {
                land(leap, actor);
                // Removed through the iterator because the map is being walked.
                iterator.remove();
            }
        }
    }

    private static void land(Leap leap, LivingEntity actor) {
        ServerLevel level = leap.level;
        level.m_8767_(ParticleTypes.f_123812_, leap.to.f_82479_, leap.to.f_82480_ + 0.2, leap.to.f_82481_,
                40, leap.radius * 0.5, 0.2, leap.radius * 0.5, 0.05);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.4F, 0.7F);
        // The box reaches the radius sideways but only 3 blocks up and down from the landing
        // point.
        AABB area = new AABB(leap.to, leap.to).m_82377_(leap.radius, 3.0, leap.radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e != actor && e.m_6084_())) {
            if (actor instanceof BossFactionEntity faction && !NewKingCombatRules.canBossHarm(faction, target)) continue;
            // Resets the target's invulnerability ticks so a recent hit does not swallow the
            // landing damage.
            target.f_19802_ = 0;
            if (target.m_6469_(actor.m_269291_().m_269333_(actor), leap.damage)) {
                // The horizontal offset from the landing point is negated for the knockback, which
                // throws the target away from the centre; a target standing on the centre has no
                // direction and is only hurt and set burning.
                Vec3 push = target.m_20182_().m_82546_(leap.to).m_82542_(1, 0, 1);
                if (push.m_82556_() > 1.0e-4) target.m_147240_(0.9, -push.f_82479_, -push.f_82481_);
                target.m_20254_(3);
            }
        }
    }
}
