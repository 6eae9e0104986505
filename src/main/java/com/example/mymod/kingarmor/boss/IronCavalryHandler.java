/*
 * Runs three-pass charges for many actors at once, keyed in a static map by the actor's UUID and
 * advanced at the end of each server tick. A charge starts either inside an encounter, where it
 * must first reserve the encounter's major slot, or for a legion owner. Starting fixes a flat line
 * from the actor through the target to 10 blocks past it and sets a 600-tick cooldown. Each tick
 * moves the actor 1.2 blocks along the line and hits every foe in reach once per pass; at the end
 * of a pass the two ends swap. Finishing marks the mounted ultimate lock finished and releases the
 * major slot.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Iron Cavalry: the rider charges straight through the target's position and on past it,
 * turns and charges back, three passes in all. Each pass strikes every foe within reach of the
 * line once and throws it aside. Champions and the King use it in an encounter (holding the
 * major slot), a king's Jinjun leader for its owner.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryHandler {
    /**
     * Persistent-data key holding the game tick at which the cooldown ends; an actor that has
     * never charged reads 0 and is ready.
     */
    static final String READY_KEY = "fantasyweapons:iron_cavalry_ready_at";
    static final long COOLDOWN = 600L;
    static final int PASSES = 3;
    static final double SPEED = 1.2;
    static final double OVERRUN = 10.0;
    static final double REACH = 2.5;
    static final float DAMAGE = 9.0F;
    /** A pass that has not reached its end after this many ticks ends anyway. */
    static final int PASS_LIMIT = 80;

    /**
     * Per-charge state: from and to swap on each turn, struck is emptied for each new pass, pass
     * counts finished passes and tick counts ticks within the current pass.
     */
    private static final class Charge {
        final UUID actorId;
        final ServerLevel level;
        final UUID encounterId;
        final UUID ownerId;
        final Set<UUID> struck = new HashSet<>();
        Vec3 from;
        Vec3 to;
        int pass;
        int tick;

        Charge(UUID actorId, ServerLevel level, UUID encounterId, UUID ownerId, Vec3 from, Vec3 to) {
            this.actorId = actorId; this.level = level; this.encounterId = encounterId; this.ownerId = ownerId;
            this.from = from; this.to = to;
        }
    }

    /**
     * Shared by all levels; each charge carries its own level, so its actor is looked up in the
     * right one.
     */
    private static final Map<UUID, Charge> ACTIVE = new HashMap<>();

    private IronCavalryHandler() {}

    public static boolean isActive(LivingEntity actor) {
        return ACTIVE.containsKey(actor.m_20148_());
    }

    public static boolean isSkillCooldownReady(LivingEntity actor) {
        return actor.m_9236_().m_46467_() >= actor.getPersistentData().m_128454_(READY_KEY);
    }

    /** A king's leader may charge when its cooldown is over and it is not riding another ultimate. */
    public static boolean isReadyForLegion(LivingEntity leader) {
        return !isActive(leader) && isSkillCooldownReady(leader) && MountedUltimateLock.isReady(leader);
    }

    /** A charge in an encounter: it holds the encounter's major slot for its length. */
    public static boolean tryStartBoss(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
        // The cheap checks run first and the major slot is reserved last, so the slot is taken
        // only when the charge really starts; it is held for the length of the cavalry duel move.
        if (target == null || !target.m_6084_() || isActive(actor) || !isSkillCooldownReady(actor)
                || !MountedUltimateLock.isReady(actor)
                || !encounter.tryReserveMajor(actor, RoyalDuelMove.CAVALRY.duration)) return false;
        start(actor, encounter.level(), encounter.id(), null, target);
        return true;
    }

    /** A king's Jinjun leader charges for its owner. */
    public static boolean tryStartLegion(UUID ownerId, LivingEntity leader, LivingEntity target) {
        // The pattern binding also supplies the server level that start needs; a leader on the
        // client side never charges.
        if (target == null || !target.m_6084_() || !isReadyForLegion(leader)
                || !(leader.m_9236_() instanceof ServerLevel level)) return false;
        start(leader, level, null, ownerId, target);
        return true;
    }

    private static void start(LivingEntity actor, ServerLevel level, UUID encounterId, UUID ownerId, LivingEntity target) {
        Vec3 from = actor.m_20182_();
        Vec3 line = target.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
        // An actor standing on the target gives a zero line, which cannot be normalised, so it
        // charges along +z instead.
        if (line.m_82556_() < 1.0e-4) line = new Vec3(0, 0, 1);
        // Example: actor at (0,64,0), target at (6,64,8). The line (6,0,8) has length 10, its unit
        // vector is (0.6,0,0.8), so the end point is (12,64,16), kept at the actor's height.
        Vec3 to = target.m_20182_().m_82549_(line.m_82541_().m_82490_(OVERRUN));
        ACTIVE.put(actor.m_20148_(), new Charge(actor.m_20148_(), level, encounterId, ownerId, from,
                new Vec3(to.f_82479_, from.f_82480_, to.f_82481_)));
        // The cooldown runs from the start of the charge, not from its end.
        actor.getPersistentData().m_128356_(READY_KEY, level.m_46467_() + COOLDOWN);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 1.6F);
    }

    public static void cancelActor(LivingEntity actor) {
        // The charge leaves the map before finish runs, so the tick loop cannot step it again.
        Charge charge = ACTIVE.remove(actor.m_20148_());
        if (charge != null) finish(charge, actor);
    }

    private static void finish(Charge charge, LivingEntity actor) {
        MountedUltimateLock.markFinished(actor);
        if (charge.encounterId != null) {
            NewKingEncounterManager.encounter(charge.encounterId).ifPresent(encounter -> encounter.releaseMajor(charge.actorId));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so each charge advances once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Charge> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Charge charge = iterator.next();
            Entity entity = charge.level.m_8791_(charge.actorId);
            // When the actor is gone or dead, its charge is dropped and only the major slot is
            // released; the mounted lock is not marked, since there is no live entity to mark.
            if (!(entity instanceof LivingEntity actor) || !actor.m_6084_()) {
                iterator.remove();
                if (charge.encounterId != null) {
                    NewKingEncounterManager.encounter(charge.encounterId).ifPresent(e -> e.releaseMajor(charge.actorId));
                }
                continue;
            }
            if (!step(charge, actor)) {
                iterator.remove();
                finish(charge, actor);
            }
        }
    }

    /** One tick of the charge; false once the last pass is run. */
    private static boolean step(Charge charge, LivingEntity actor) {
        charge.tick++;
        // Stopping the mob's navigation keeps pathfinding from pulling it off the line while it is
        // moved by hand.
        if (actor instanceof Mob mob) mob.m_21573_().m_26573_();
        Vec3 at = actor.m_20182_();
        Vec3 toward = charge.to.m_82546_(at).m_82542_(1, 0, 1);
        double left = toward.m_82553_();
        // The last step snaps onto the end point. Example: a 20-block pass takes 16 steps of 1.2
        // (19.2 blocks), leaving 0.8, and the snap comes on tick 17.
        Vec3 next = left <= SPEED ? charge.to : at.m_82549_(toward.m_82490_(SPEED / left));
        // Only x and z change; the actor keeps its current height.
        actor.m_6021_(next.f_82479_, at.f_82480_, next.f_82481_);
        // The heading from atan2 is turned into degrees and moved back by 90 to give the yaw
        // facing along the line.
        actor.m_146922_((float) (Math.atan2(toward.f_82481_, toward.f_82479_) * 180.0 / Math.PI) - 90.0F);
        charge.level.m_8767_(ParticleTypes.f_123762_, next.f_82479_, at.f_82480_ + 0.1, next.f_82481_, 3, 0.4, 0.05, 0.4, 0.02);
        AABB reach = actor.m_20191_().m_82400_(REACH);
        for (LivingEntity target : charge.level.m_6443_(LivingEntity.class, reach,
                e -> e != actor && e.m_6084_() && foe(charge, actor, e))) {
            // An entity already hit in this pass is skipped, so each pass strikes each foe at most
            // once.
            if (!charge.struck.add(target.m_20148_())) continue;
            // Clearing the invulnerability timer lets the hit land even when the target was hurt a
            // moment ago.
            target.f_19802_ = 0;
            if (target.m_6469_(actor.m_269291_().m_269333_(actor), DAMAGE)) {
                // side is at right angles to the line in the horizontal plane. Knockback pushes
                // away from the vector it is given, so the sign throws the target out on whichever
                // side of the line it stands.
                Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
                double sign = target.m_20182_().m_82546_(next).m_82526_(side) >= 0 ? -1 : 1;
                target.m_147240_(1.2, side.f_82479_ * sign, side.f_82481_ * sign);
            }
        }
        // The pass goes on while more than one step is left and fewer than 80 ticks have passed.
        if (left > SPEED && charge.tick < PASS_LIMIT) return true;
        // After the third pass ends this returns false, and the tick loop finishes the charge.
        if (++charge.pass >= PASSES) return false;
        // turn about: the next pass runs back the way it came
        Vec3 back = charge.from;
        charge.from = charge.to;
        charge.to = back;
        charge.tick = 0;
        charge.struck.clear();
        return true;
    }

    /**
     * Boss-faction riders follow the encounter's harm rules; others, such as a king's leader,
     * follow the legion rules.
     */
    private static boolean foe(Charge charge, LivingEntity actor, LivingEntity target) {
        if (actor instanceof BossFactionEntity faction) return NewKingCombatRules.canBossHarm(faction, target);
        return LegionRelations.canTarget(actor, target);
    }
}
