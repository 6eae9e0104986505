/*
 * Runs the lone King's war stomp as a 210-tick timeline, kept per King in a static map that all
 * encounters share. enterLoneKing writes the first ready time into the King's persistent data.
 * tryStart checks that time, records a Stomp and moves the ready time on by the move's cooldown.
 * Each tick, the encounter's director calls tick, which holds the King still and grows each
 * stamp's ring.
 */
package com.example.mymod.kingarmor.boss;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The lone King's war stomp: he gathers himself, then stamps twice, and each stamp sends a
 * shockwave ring racing out to 26 blocks that strikes every foe it passes once and throws it
 * back. While a ring runs the King is "stomping" and stands his ground.
 */
public final class NewKingWarStompAbility {
    /**
     * Timeline in ticks: the two rings run at ticks 60-89 and 140-169, and the stomp is dropped
     * when its counter reaches 210.
     */
    static final int DURATION = 210;
    static final int FIRST_STAMP = 60;
    static final int SECOND_STAMP = 140;
    static final int RING_TICKS = 30;
    static final double RING_RADIUS = 26.0;
    static final float RING_DAMAGE = 10.0F;
    /** After the lone King appears, his first stomp waits this long; then the move's cooldown applies. */
    static final long FIRST_READY = 200L;
    /**
     * Game time from which canStartRoyal allows a stomp; until enterLoneKing or tryStart writes
     * it, no stomp can start.
     */
    static final String READY_KEY = "fantasyweapons:war_stomp_ready_at";

    private static final class Stomp {
        final UUID encounterId;
        final NewKingBossEntity king;
        final Vec3 origin;
        /**
         * Targets already hit by the current ring; it is cleared at each stamp, so a foe can be
         * struck once per stamp and twice per stomp.
         */
        final Set<UUID> struck = new HashSet<>();
        int tick;

        Stomp(UUID encounterId, NewKingBossEntity king) {
            this.encounterId = encounterId;
            this.king = king;
            this.origin = king.m_20182_();
        }
    }

    /**
     * Keyed by the King's UUID, so a King has at most one stomp; tick skips entries of other
     * encounters.
     */
    private static final Map<UUID, Stomp> ACTIVE = new HashMap<>();

    private NewKingWarStompAbility() {}

    /** The lone King arrives: his stomp becomes ready a little later. */
    public static void enterLoneKing(NewKingBossEntity king, long gameTime) {
        king.getPersistentData().m_128356_(READY_KEY, gameTime + FIRST_READY);
    }

    public static boolean canStartRoyal(NewKingBossEntity king) {
        return !isActive(king) && king.m_20096_()
                && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING
                && king.getPersistentData().m_128441_(READY_KEY)
                && king.m_9236_().m_46467_() >= king.getPersistentData().m_128454_(READY_KEY);
    }

    public static boolean tryStart(NewKingEncounter encounter, NewKingBossEntity king, LivingEntity target) {
        if (!canStartRoyal(king)) return false;
        ACTIVE.put(king.m_20148_(), new Stomp(encounter.id(), king));
        // The cooldown is counted from the start, so it includes the stomp's own 210 ticks.
        king.getPersistentData().m_128356_(READY_KEY,
                king.m_9236_().m_46467_() + RoyalDuelMove.WAR_STOMP.cooldown);
        king.m_21573_().m_26573_();
        return true;
    }

    public static boolean isActive(LivingEntity king) {
        return ACTIVE.containsKey(king.m_20148_());
    }

    /** Whether a shockwave of the King's stomp is running. */
    public static boolean stomping(NewKingBossEntity king) {
        Stomp stomp = ACTIVE.get(king.m_20148_());
        return stomp != null && ringAge(stomp) >= 0;
    }

    /** Age of the running ring, or -1 between rings. */
    private static int ringAge(Stomp stomp) {
        if (stomp.tick >= FIRST_STAMP && stomp.tick < FIRST_STAMP + RING_TICKS) return stomp.tick - FIRST_STAMP;
        if (stomp.tick >= SECOND_STAMP && stomp.tick < SECOND_STAMP + RING_TICKS) return stomp.tick - SECOND_STAMP;
        return -1;
    }

    public static void cancelEncounter(UUID encounterId) {
        ACTIVE.values().removeIf(stomp -> stomp.encounterId.equals(encounterId));
    }

    /** Advances the stomps of an encounter; the battle director calls it each tick. */
    static void tick(NewKingEncounter encounter) {
        Iterator<Stomp> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Stomp stomp = iterator.next();
            if (!stomp.encounterId.equals(encounter.id())) continue;
            NewKingBossEntity king = stomp.king;
            // The counter is raised before it is used, so the first tick handled is 1; a dead King
            // ends the stomp at once.
            if (!king.m_6084_() || ++stomp.tick >= DURATION) {
                iterator.remove();
                continue;
            }
            // Navigation and motion are stopped on every tick of the stomp, not only while a ring
            // runs.
            king.m_21573_().m_26573_();
            king.m_20256_(Vec3.f_82478_);
            ServerLevel level = encounter.level();
            if (stomp.tick == FIRST_STAMP || stomp.tick == SECOND_STAMP) {
                stomp.struck.clear();
                level.m_5594_(null, king.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0F, 0.5F);
            }
            int age = ringAge(stomp);
            if (age < 0) continue;
            // The radius grows linearly: age 0 gives 26*1/30, about 0.87 blocks; age 14 gives 13;
            // age 29 gives 26.
            double radius = RING_RADIUS * (age + 1) / RING_TICKS;
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0 * i / 24;
                level.m_8767_(ParticleTypes.f_123812_, stomp.origin.f_82479_ + Math.cos(angle) * radius,
                        stomp.origin.f_82480_ + 0.2, stomp.origin.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.05, 0, 0);
            }
            for (LivingEntity target : encounter.validTargets(stomp.origin, radius + 1.0)) {
                double dx = target.m_20185_() - stomp.origin.f_82479_;
                double dz = target.m_20189_() - stomp.origin.f_82481_;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Only a band about 1.87 blocks wide inside the edge counts, one ring step plus a
                // block, so a target between two ticks' edges is not missed; at age 0 the band
                // reaches the centre.
                if (distance > radius || distance < radius - RING_RADIUS / RING_TICKS - 1.0
                        || !stomp.struck.add(target.m_20148_())) continue;
                // Invulnerability ticks are cleared so the ring lands even on a target that was
                // just hurt.
                target.f_19802_ = 0;
                // Knockback follows only a hit that landed; the distance check avoids dividing by
                // a near-zero length, and the negated direction throws the target away from the
                // origin.
                if (target.m_6469_(king.m_269291_().m_269333_(king), RoyalDamage.fixed(king, RING_DAMAGE))
                        && distance > 1.0e-3) {
                    target.m_147240_(1.0, -dx / distance, -dz / distance);
                }
            }
        }
    }
}
