/*
 * Runs the King boss's duel AI, one mutable State per encounter kept in a static map keyed by
 * encounter id. During the LONE_KING phase, tick picks a target, samples its movement, scores and
 * starts moves, and paths the King between moves; in the field phases, callers start strikes
 * through fieldStrike and tickField only advances the move in progress. Each move goes through
 * begin (commit and draw delay), then tickMove (actual start, major reservation, per-hit strikes,
 * release), then finish, abandon, veto or cancel, which hand motion control back and end the duel
 * presentation. Telegraph answers, feints and blade clashes make two rival Kings read and change
 * each other's State through the shared map.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so all per-fight data lives in the State objects inside STATES and
 * survives between ticks until cancel removes it.
 */
final class LoneKingAbilityDirector {
    /**
     * One entry per encounter id, looked up both by e.id() and by boss.getEncounterId(). Most
     * accessors also compare the stored boss with the entity passed in, so a State made for one
     * King entity is not used to drive another. Entries are removed only by cancel.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Used both as the search radius for candidates and as the range beyond which a held target is
     * dropped; that second check compares a squared distance against 196 * 196 = 38416.
     */
    private static final double TARGET_RADIUS = 196.0D;

    private LoneKingAbilityDirector() {}

    /**
     * Called once per server tick. Field phases are handed to tickField. Any other phase except
     * LONE_KING drops the State, as does a missing boss or one that fails the m_6084_ check, so a
     * State exists here only while the lone-king duel can actually run.
     */
    static void tick(NewKingEncounter e) {
        if (field(e)) {
            tickField(e);
            return;
        }
        if (e.phase() != NewKingEncounterPhase.LONE_KING) {
            cancel(e.id());
            return;
        }
        NewKingBossEntity b = e.boss();
        if (b == null || !b.m_6084_()) {
            cancel(e.id());
            return;
        }
        // A State left over from a field phase has field set, which would keep usable limited to
        // FIELD_MOVES, so it is cancelled and a fresh lone-king State is built below with a new
        // budget, entry health and opening-meteor roll.
        long now = e.level().m_46467_();
        State old = STATES.get(e.id());
        if (old != null && old.field) {
            cancel(e.id());
        }
        // A new State starts ready at once (readyAt = now). In the arena, the opening meteor is
        // rolled at 30%; elsewhere the field keeps its default of true, so the fight opens by
        // trying METEOR.
        State s = STATES.computeIfAbsent(e.id(), id -> {
            State fresh = new State(b, now);
            if (e.isSandbox()) {
                fresh.openingMeteorPending = b.m_217043_().m_188501_() < 0.30F;
            }
            return fresh;
        });
        // While pinned, an internal move ends as a failed move (forcing a rest), but an external
        // move is left to its own handler. The path is halted and no decision is made this tick.
        if (DuelReads.pinned(b)) {
            if (s.move != RoyalDuelMove.NONE && !s.move.external) finish(e, s, now, false);
            b.m_21573_().m_26573_();
            return;
        }
        // A running move is advanced every tick, and target sampling continues during it so the
        // memory stays current for the next choice.
        if (s.move != RoyalDuelMove.NONE) {
            observe(s, now);
            tickMove(e, s, now);
            return;
        }
        // No new decision is taken while super armour is up.
        if (NewKingAbilityRuntime.hasSuperArmor(b)) return;
        // A rest is opened once when a budget window has begun and is no longer active; restUntil
        // of zero stands for no rest scheduled, so this fires only once per window.
        s.budget.refresh(now);
        if (s.budget.began != Long.MIN_VALUE && !s.budget.active(now)
                && s.budget.restUntil == 0L) {
            s.budget.rest(now);
        }

        // The held target is re-selected when it fails the liveness or removal checks, is in
        // another level, may not be harmed, is out of range, or when retargetAt is reached. This
        // last case means targets are re-weighed at least every 20 ticks, though selectTarget may
        // keep the same one.
        LivingEntity t = s.target;
        if (t == null || !t.m_6084_() || t.m_213877_() || t.m_9236_() != e.level()
                || !NewKingCombatRules.canBossHarm(b, t, e.participantIds()) || b.m_20280_(t) > TARGET_RADIUS * TARGET_RADIUS
                || now >= s.retargetAt) {
            t = selectTarget(e, s, now);
            s.retargetAt = now + 20L;
        }
        // With nobody to fight, pathing stops and the rest of the tick is skipped.
        if (t == null) { b.m_21573_().m_26573_(); return; }
        if (t != s.target) {   // a new target: plans made for the old one are dropped
            s.prepared = RoyalDuelMove.NONE;
            s.followup = RoyalDuelMove.NONE;
        }
        // The target is set on the entity and in the State before observe runs, because observe
        // samples s.target.
        b.m_6710_(t); s.target = t;
        observe(s, now);
        face(b, t, 5F);
        // While the opening meteor is pending, no other move is chosen. The King only repositions
        // until METEOR is usable and begins; the flag is cleared in tickMove once the meteor
        // really starts.
        if (s.openingMeteorPending) {
            if (usable(e, s, RoyalDuelMove.METEOR, now) && begin(e, s, RoyalDuelMove.METEOR, now)) return;
            reposition(e, s, now, false);
            return;
        }
        // During recovery or a budget rest, a move is pre-chosen every fifth tick outside the
        // rest. It is scored at readyAt, so cooldowns that will have run out by then already
        // count. Pathing uses the slower recovery speed.
        if (now < s.readyAt || now < s.budget.restUntil) {
            if (now >= s.budget.restUntil && now % 5L == 0L) {
                s.prepared = choose(e, s, s.readyAt, false);
            }
            reposition(e, s, now, true);
            return;
        }
        // Decisions run at most every 5 ticks, in this order: arena guard answer, then King arts,
        // then a scored choice. A prepared move wins over the fresh choice only if it is still
        // usable now, and it is consumed either way.
        if (now >= s.nextDecision) {
            // In the arena, a raised guard is answered before choosing a move.
            if (e.isSandbox() && respectGuard(e, s, now)) return;
            if (ChampionArts.tryKingArts(e, b, t, now)) {
                s.nextDecision = now + 5L;
                s.prepared = RoyalDuelMove.NONE;
                return;
            }
            RoyalDuelMove chosen = choose(e, s, now, false);
            if (s.prepared != RoyalDuelMove.NONE && usable(e, s, s.prepared, now)) {
                chosen = s.prepared;
            }
            s.prepared = RoyalDuelMove.NONE;
            s.nextDecision = now + 5L;
            // If no move is chosen, or begin refuses (only a LEAP with no landing), the King falls
            // through to repositioning.
            if (chosen != RoyalDuelMove.NONE && begin(e, s, chosen, now)) return;
        }
        reposition(e, s, now, false);
    }

    // Move set and cadence for the field phases (Three Armies, Throne Unsteady).
    static final Set<RoyalDuelMove> FIELD_MOVES = EnumSet.of(
            RoyalDuelMove.SWORD, RoyalDuelMove.AXE, RoyalDuelMove.SWORD_LUNGE,
            RoyalDuelMove.SPEAR_DRIVE, RoyalDuelMove.AXE_BREAKER);
    /**
     * Attacks allowed in one field-phase budget chain. nextStep stops proposing follow-ups at this
     * count, and finish passes on a follow-up only while the count is below it.
     */
    static final int FIELD_CHAIN = 2;
    /**
     * Extra ticks of rest added to a move's recovery when a field chain ends, for example recovery
     * 10 gives readyAt = now + 60.
     */
    static final int FIELD_REST = 50;
    /**
     * Scales the base damage of every field-phase strike, so a panel value of 10 deals 8 before
     * move multipliers.
     */
    static final float FIELD_DAMAGE = 0.8F;
    /**
     * Floor for major cooldowns in the arena: a major move with cooldown 300 waits 800 ticks
     * there, but keeps 300 elsewhere.
     */
    static final int ARENA_MAJOR_COOLDOWN = 800;

    static boolean field(NewKingEncounter e) {
        return e.phase() == NewKingEncounterPhase.THREE_ARMIES
                || e.phase() == NewKingEncounterPhase.THRONE_UNSTEADY;
    }

    /**
     * Only advances a move already running; field moves are started from outside through
     * fieldStrike. A State that is not a field State, or that belongs to another boss entity, is
     * dropped. When pinned, any move is finished as failed, external moves included, unlike in
     * tick.
     */
    private static void tickField(NewKingEncounter e) {
        NewKingBossEntity b = e.boss();
        State s = STATES.get(e.id());
        if (b == null || !b.m_6084_()) { cancel(e.id()); return; }
        if (s == null) return;   // no field strike has started yet
        if (!s.field || s.boss != b) { cancel(e.id()); return; }
        long now = e.level().m_46467_();
        if (DuelReads.pinned(b)) {
            if (s.move != RoyalDuelMove.NONE) finish(e, s, now, false);
            return;
        }
        if (s.move != RoyalDuelMove.NONE) {
            observe(s, now);
            tickMove(e, s, now);
        }
    }

    /**
     * Starts a field-phase strike on the given target when the King is free
     * to swing; returns whether a move began.
     */
    static boolean fieldStrike(NewKingEncounter e, NewKingBossEntity b,
            LivingEntity target, long now) {
        // Refuses during super armour or pinning. It creates a field State on first use, with the
        // opening meteor turned off so field strikes start straight away.
        if (!field(e) || NewKingAbilityRuntime.hasSuperArmor(b)
                || DuelReads.pinned(b)) return false;
        State s = STATES.computeIfAbsent(e.id(), id -> {
            State fresh = new State(b, now);
            fresh.field = true;
            fresh.openingMeteorPending = false;
            return fresh;
        });
        // A State of the other kind, another King's State, or a move already in progress blocks
        // the strike; tick cancels a non-field State on the next field tick.
        if (!s.field || s.boss != b || s.move != RoyalDuelMove.NONE) return false;
        s.budget.refresh(now);
        // Field strikes obey the same recovery and rest timing as the duel, so callers may call
        // this every tick and get false until the King is ready.
        if (now < s.readyAt || now < s.budget.restUntil) return false;
        if (s.target != target) {   // a new target: old plans are dropped
            s.prepared = RoyalDuelMove.NONE;
            s.followup = RoyalDuelMove.NONE;
        }
        s.target = target;
        observe(s, now);
        // A follow-up prepared by finish after a connecting cut is preferred while it is still
        // usable; otherwise a fresh choice is scored.
        RoyalDuelMove chosen = s.prepared != RoyalDuelMove.NONE
                && usable(e, s, s.prepared, now)
                ? s.prepared : choose(e, s, now, false);
        s.prepared = RoyalDuelMove.NONE;
        return chosen != RoyalDuelMove.NONE && begin(e, s, chosen, now);
    }

    /** True while a field-phase move is in progress. */
    static boolean fieldBusy(NewKingBossEntity b) {
        // Used by callers to tell whether the King is mid-swing in a field phase; a lone-king
        // State answers false here.
        State s = STATES.get(b.getEncounterId());
        return s != null && s.field && s.boss == b && s.move != RoyalDuelMove.NONE;
    }

    /**
     * Returns the best-scoring harmable candidate in range, or null when there is none. Threat
     * entries older than 600 ticks are pruned first, and remembered threat halves every 100 ticks:
     * 40 threat recorded 200 ticks ago scores as 10.
     */
    private static LivingEntity selectTarget(NewKingEncounter e, State s, long now) {
        NewKingBossEntity b = s.boss;
        List<LivingEntity> candidates = e.validTargets(b.m_20182_(), TARGET_RADIUS).stream()
                .filter(candidate -> NewKingCombatRules.canBossHarm(b, candidate, e.participantIds()))
                .toList();
        if (candidates.isEmpty()) return null;
        s.threat.entrySet().removeIf(entry -> now - entry.getValue().tick > 600L);
        // Counts non-player candidates within 7 blocks (squared 49), which feeds the swarm bonus
        // for every candidate.
        int swarm = (int) candidates.stream()
                .filter(c -> !(c instanceof ServerPlayer) && c.m_20280_(b) <= 7 * 7)
                .count();
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double incumbentScore = Double.NEGATIVE_INFINITY;
        for (LivingEntity candidate : candidates) {
            Threat memory = s.threat.get(candidate.m_20148_());
            double recent = memory == null ? 0 : memory.value
                    * Math.pow(0.5D, (now - memory.tick) / 100.0D);
            boolean player = candidate instanceof ServerPlayer;
            double score = RoyalTargeting.score(player, b.m_142582_(candidate),
                    b.m_20270_(candidate), recent, candidate == s.target)
                    + RoyalTargeting.swarmBonus(player, b.m_20270_(candidate), swarm);
            // In the arena, another King draws an extra 2 plus 2.5 times this King's aggression,
            // for example 3.25 at aggression 0.5.
            if (e.isSandbox() && candidate instanceof NewKingBossEntity) {
                score += 2.0 + 2.5 * DuelReads.temper(b).aggression();
            }
            // The focused foe draws a strong bonus.
            if (candidate == DuelReads.focusOf(b)) score += 8.0;
            // The incumbent's score is kept apart so RoyalTargeting.shouldSwitch can hold the
            // current target against a slightly better one.
            if (candidate == s.target) incumbentScore = score;
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        // If the incumbent is no longer among the candidates, its score stays at negative infinity
        // and the best candidate is returned.
        return s.target != null && incumbentScore > Double.NEGATIVE_INFINITY
                && !RoyalTargeting.shouldSwitch(incumbentScore, bestScore) ? s.target : best;
    }

    /** Records damage dealt to the King as threat. */
    static void recordThreat(NewKingBossEntity boss, LivingEntity attacker, float amount, UUID ownerId) {
        State s = STATES.get(boss.getEncounterId());
        if (s == null || s.boss != boss || amount <= 0) return;
        long now = boss.m_9236_().m_46467_();
        addThreat(s, attacker.m_20148_(), amount * (ownerId != null
                && !ownerId.equals(attacker.m_20148_()) ? 0.7 : 1), now);
        // The owner of a summoned attacker shares part of the threat.
        if (ownerId != null && !ownerId.equals(attacker.m_20148_())) {
            addThreat(s, ownerId, amount * 0.3, now);
        }
    }

    /**
     * Decays the stored value to now at a half-life of 100 ticks, adds the new amount and caps the
     * result at 80. For example, 60 stored 100 ticks ago becomes 30, plus 10 gives 40. A negative
     * elapsed time is clamped so old threat is never inflated.
     */
    private static void addThreat(State s, UUID id, double amount, long now) {
        Threat previous = s.threat.get(id);
        double old = previous == null ? 0 : previous.value
                * Math.pow(0.5D, Math.max(0, now - previous.tick) / 100.0D);
        s.threat.put(id, new Threat(Math.min(80, old + amount), now));
    }

    /**
     * Repaths at most every 10 ticks. Recovery mode moves at speed 0.8 instead of 1.15. The target
     * must be non-null here; both callers reach this only with a target set.
     */
    private static void reposition(NewKingEncounter e, State s, long now, boolean recovery) {
        if (now < s.nextPath) return;
        s.nextPath = now + 10L;
        NewKingBossEntity b = s.boss;
        LivingEntity t = s.target;
        double stand = RoyalTactics.range(s.intent);
        // A sample counts as stalled when the destination is still over 2 blocks away (squared 4),
        // a path is still under way, and the King moved under 0.2 blocks horizontally (squared
        // 0.04) since the last sample. Two stalled samples in a row, about 20 ticks, drop the path
        // and flip the orbit side.
        if (s.pathSample != null && s.pathDestination != null
                && b.m_20182_().m_82557_(s.pathDestination) > 4.0
                && !b.m_21573_().m_26571_() && b.m_20182_().m_82546_(s.pathSample)
                        .m_82542_(1, 0, 1).m_82556_() < 0.04) s.stalledSamples++;
        else s.stalledSamples = 0;
        s.pathSample = b.m_20182_();
        if (s.stalledSamples >= 2) {
            b.m_21573_().m_26573_();
            s.pathDestination = null;
            s.orbitSide = -s.orbitSide;
            s.stalledSamples = 0;
        }
        // A refuge from TeamTactics takes priority over any duel position while it is over 2
        // blocks away and a path to it can be started.
        Vec3 refuge = TeamTactics.refuge(b);
        if (refuge != null && b.m_20238_(refuge) > 4.0
                && b.m_21573_().m_26519_(refuge.f_82479_, refuge.f_82480_, refuge.f_82481_, 1.15D)) {
            s.pathDestination = refuge;
            s.pathFocus = t.m_20182_();
            s.pathIssued = now;
            return;
        }
        // The current path is kept if it was issued under 30 ticks ago and the target has moved
        // less than 3 blocks (squared 9) from where it stood when the path was issued. This avoids
        // replanning every 10 ticks.
        if (s.pathDestination != null && !b.m_21573_().m_26571_()
                && now - s.pathIssued < 30L && s.pathFocus != null
                && t.m_20182_().m_82557_(s.pathFocus) < 9) return;
        Path bestPath = null; Vec3 bestDestination = null; double bestCost = Double.POSITIVE_INFINITY;
        // Each candidate is dropped onto the floor by a ray from 4 blocks above to 7 below. It is
        // skipped if no block is hit, if the drop is more than 3.5 blocks from the King's height,
        // or if the King's box would collide there.
        for (Vec3 candidate : RoyalNavigation.candidates(b.m_20182_(), t.m_20182_(),
                Vec3.m_82539_(e.center()), stand, s.orbitSide, recovery)) {
            HitResult floor = e.level().m_45547_(new ClipContext(candidate.m_82520_(0, 4, 0),
                    candidate.m_82520_(0, -7, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, b));
            if (floor.m_6662_() != HitResult.Type.BLOCK) continue;
            Vec3 dest = floor.m_82450_().m_82520_(0, 0.02D, 0);
            if (Math.abs(dest.f_82480_ - b.m_20186_()) > 3.5D
                    || e.level().m_186434_(b, b.m_20191_().m_82383_(dest.m_82546_(b.m_20182_())))
                            .iterator().hasNext()) continue;
            Path path = b.m_21573_().m_7864_(BlockPos.m_274446_(dest), 0);
            if (path == null || !path.m_77403_()) continue;
            // Cost is the path's m_77398_ value, plus 4 per valid target within 2.5 blocks of the
            // spot, plus 2 per block of error from the stand range. For example, stand 5, a spot 8
            // blocks from the target and two foes nearby add 8 + 6.
            double cost = path.m_77398_()
                    + e.validTargets(dest, 2.5).size() * 4
                    + Math.abs(dest.m_82554_(t.m_20182_()) - stand) * 2;
            if (cost < bestCost) { bestCost = cost; bestPath = path; bestDestination = dest; }
        }
        if (bestPath != null && b.m_21573_().m_26536_(bestPath, recovery ? 0.8D : 1.15D)) {
            s.pathDestination = bestDestination;
            s.pathFocus = t.m_20182_();
            s.pathIssued = now;
            return;
        }
        // When no candidate can be pathed, the orbit side flips so the next try, 10 ticks later,
        // searches the other side.
        s.pathDestination = null;
        s.orbitSide = -s.orbitSide;
    }

    /**
     * True only while an internal move has started, since only those set ownsMotion.
     */
    static boolean hasPoise(NewKingBossEntity b) {
        State s = STATES.get(b.getEncounterId());
        return s != null && s.started && s.ownsMotion && s.move != RoyalDuelMove.NONE;
    }

    /** True while the Victory move is within its active window. */
    static boolean isVictoryActive(NewKingBossEntity b) {
        State s = STATES.get(b.getEncounterId());
        return s != null && s.boss == b && s.move == RoyalDuelMove.VICTORY
                && b.m_9236_().m_46467_() - s.start - 6 <= 72L;
    }

    /**
     * Counts only contact with the current target during a started move.
     */
    static void recordHit(NewKingBossEntity boss, LivingEntity target) {
        State s = STATES.get(boss.getEncounterId());
        if (s == null || !s.started || s.move == RoyalDuelMove.NONE || s.target != target) return;
        s.hit = true;
        // Ignore retreat readings for a moment after the contact.
        s.ignoreRetreatUntil = boss.m_9236_().m_46467_() + 15L;
    }

    /**
     * The flag feeds lastBlocked in finish, set when a move was blocked and never hit, which
     * raises the MOON weight on the next choice.
     */
    static void recordBlock(NewKingBossEntity boss, LivingEntity target) {
        State s = STATES.get(boss.getEncounterId());
        if (s != null && s.started && s.target == target) s.blocked = true;
    }

    /**
     * Samples only every fifth tick. The memory restarts when the target changes or when more than
     * 10 ticks have passed since the last sample, so a gap is not read as one long movement.
     */
    private static void observe(State s, long now) {
        LivingEntity t = s.target;
        if (now % 5L != 0L || t == null || !t.m_6084_() || t.m_213877_()
                || t.m_9236_() != s.boss.m_9236_()) return;
        if (!t.m_20148_().equals(s.observedTarget) || now - s.lastSample > 10L) {
            s.memory = new RoyalCombatMemory();
            s.observedTarget = t.m_20148_();
            s.observed = t.m_20182_();
        }
        Vec3 delta = t.m_20182_().m_82546_(s.observed);
        // Unit horizontal direction from the King to the target. Displacement along it is radial
        // motion (positive when moving away); the perpendicular part, (-z, x), is strafing.
        Vec3 toward = t.m_20182_().m_82546_(s.boss.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (delta.m_82556_() > 25) delta = Vec3.f_82478_;   // a jump this large is not movement
        // Radial motion is zeroed during the post-hit window and while the target's f_20916_ is
        // positive, so knockback is not remembered as retreat.
        double radial = now >= s.ignoreRetreatUntil && t.f_20916_ <= 0 ? delta.m_82526_(toward) : 0;
        s.memory.observe(s.boss.m_20270_(t),
                delta.f_82479_ * -toward.f_82481_ + delta.f_82481_ * toward.f_82479_, radial);
        s.observed = t.m_20182_(); s.lastSample = now;
    }

    static RoyalDuelMove currentMove(NewKingBossEntity king) {
        State s = STATES.get(king.getEncounterId());
        return s != null && s.boss == king ? s.move : RoyalDuelMove.NONE;
    }

    static boolean moving(NewKingBossEntity king) {
        State s = STATES.get(king.getEncounterId());
        return s != null && s.boss == king && s.move != RoyalDuelMove.NONE;
    }

    /**
     * Makes the King take up the given foe at once: a leap from afar, or a
     * prepared lunge up close.
     */
    static boolean seize(NewKingEncounter e, NewKingBossEntity king, LivingEntity foe, long now) {
        State s = STATES.get(e.id());
        if (s == null || s.boss != king || s.move != RoyalDuelMove.NONE
                || NewKingAbilityRuntime.hasSuperArmor(king) || DuelReads.pinned(king)
                || !foe.m_6084_()) return false;
        s.target = foe;
        king.m_6710_(foe);
        s.retargetAt = now + 40L;
        s.intent = RoyalTactics.Intent.PRESS;
        double d = king.m_20270_(foe);
        if (d > 8.0D && usable(e, s, RoyalDuelMove.LEAP, now)
                && begin(e, s, RoyalDuelMove.LEAP, now)) return true;
        // 7.2 is the SWORD_LUNGE reach in usable. Beyond that, nothing is prepared and the next
        // decision scores freely.
        s.prepared = d <= 7.2D ? RoyalDuelMove.SWORD_LUNGE : RoyalDuelMove.NONE;
        // Making the King ready now and zeroing nextPath lets the very next tick decide and path
        // without waiting out recovery.
        s.readyAt = Math.min(s.readyAt, now);
        s.nextDecision = now;
        s.nextPath = 0L;
        return true;
    }

    /**
     * evadeUntil is set by an unguarded feint. strike skips such a rival until it passes, so a
     * King that feinted away takes no damage from the cut it dodged.
     */
    private static boolean evading(NewKingBossEntity king) {
        State s = STATES.get(king.getEncounterId());
        return s != null && s.boss == king && king.m_9236_().m_46467_() <= s.evadeUntil;
    }

    /**
     * Feints are rolled only in hardcore arena fights against a rival King or a champion legion
     * member.
     */
    private static boolean canGuard(NewKingEncounter e, LivingEntity target) {
        return e.isSandbox() && ChampionArts.hardcore(e)
                && DuelReads.rivals(e.boss(), target) && (target instanceof NewKingBossEntity
                || (target instanceof OldKingdomLegionEntity legion
                && legion.isChampion()));
    }

    /** Announces the given hit of the current move to duel readers. */
    private static void showStrike(NewKingEncounter e, State s, int index) {
        if (!e.isSandbox() || index >= s.move.hitCount()) return;
        RoyalDuelMove m = s.move;
        boolean great = m == RoyalDuelMove.VICTORY && index == 1;
        double reach = great ? 33.0 : m == RoyalDuelMove.VICTORY ? 14.2 : RoyalMeleeProfile.reach(m, index);
        DuelReads.strike(s.boss, s.target, s.start + 6 + m.hitTick(index), reach, great);
    }

    /** Reacts to the target's raised guard: breaks it with the axe or waits it out. */
    private static boolean respectGuard(NewKingEncounter e, State s, long now) {
        DuelReads.Tell guard = DuelReads.guardOf(s.target, now);
        if (guard == null || s.boss.m_20270_(s.target) > 9.0F
                || guard.hitAt <= s.waitedGuard) return false;
        s.waitedGuard = guard.hitAt;
        DuelReads.Temper temper = DuelReads.temper(s.boss);
        if (usable(e, s, RoyalDuelMove.AXE_BREAKER, now) && guard.hitAt - now > 12
                && s.boss.m_217043_().m_188501_() < 0.45F + 0.35F * temper.aggression()) {
            DuelReads.log("KING axe for {}'s guard", DuelReads.name(s.target));
            s.nextDecision = now + 5L;
            s.prepared = RoyalDuelMove.NONE;
            // waitedGuard is already set, so if begin refuses, this guard is not reconsidered and
            // the normal choice runs instead.
            if (!begin(e, s, RoyalDuelMove.AXE_BREAKER, now)) return false;
            s.feint = false;   // the guard break is never a feint
            return true;
        }
        DuelReads.log("KING waits out {}'s guard", DuelReads.name(s.target));
        // Otherwise the King holds its strike until the tick after the guard and circles the other
        // way, repathing at once.
        s.readyAt = Math.max(s.readyAt, guard.hitAt + 1);   // strike once the guard has passed
        s.nextDecision = s.readyAt;
        s.orbitSide = -s.orbitSide;
        s.nextPath = 0L;
        reposition(e, s, now, false);
        return true;
    }

    /**
     * Ends the move without the recovery, budget rest or history updates that finish applies.
     * Cooldowns charged when the move started stay charged, and a started major move gives its
     * reservation back.
     */
    private static void abandon(NewKingEncounter e, State s) {
        RoyalDuelMove old = s.move;
        restore(s);
        s.boss.endDuelPresentation();
        DuelReads.clear(s.boss.m_20148_());
        if (old.major() && s.started) e.releaseMajor(s.boss);
        s.move = RoyalDuelMove.NONE;
        s.feint = false;
        s.meetFrom = null;
        s.nextPath = 0L; s.pathDestination = null;
    }

    /**
     * Abandons the current move, hops back along the reverse of the strike direction (0.6
     * horizontally, 0.1 up), and prepares a follow-up timed against the tick until.
     */
    private static void feint(NewKingEncounter e, State s, long now, long until, boolean guarded) {
        NewKingBossEntity b = s.boss;
        RoyalDuelMove old = s.move;
        abandon(e, s);
        Vec3 back = s.direction.m_82490_(-1);
        b.m_20334_(back.f_82479_ * 0.6, 0.1, back.f_82481_ * 0.6);
        b.f_19812_ = true; b.f_19864_ = true;
        // An afterimage and sounds mark the feint.
        ModMessages.sendToAllAround(
                new TriggerAfterimageEffectPacket(b.m_19879_(), 10),
                b.m_9236_().m_46472_(), b.m_20185_(), b.m_20186_(), b.m_20189_(), 96.0D);
        b.m_5496_(SoundEvents.f_12315_, 1.1F, 0.7F);
        b.m_5496_(SoundEvents.f_11677_, 0.9F, 1.3F);
        // Against a held guard the axe breaker follows when there is time;
        // otherwise a sword cut.
        long guardLeft = until - now;
        RoyalDuelMove follow;
        // The axe breaker needs more than 22 ticks of guard left, its cooldown clear, and the
        // target within 5.5 blocks; it then comes 3 ticks later.
        if (guarded && guardLeft > 22 && s.cooldowns.getOrDefault(
                RoyalDuelMove.AXE_BREAKER, 0L) <= now
                && b.m_20270_(s.target) <= 5.5) {
            follow = RoyalDuelMove.AXE_BREAKER;
            s.readyAt = now + 3L;
        } else {
            follow = s.cooldowns.getOrDefault(RoyalDuelMove.SWORD_LUNGE, 0L) <= now
                    ? RoyalDuelMove.SWORD_LUNGE : RoyalDuelMove.SWORD;
            // Time the follow-up's first hit just after the avoided moment.
            s.readyAt = Math.max(now + 3L, until + 2L - 6L - follow.hitTick(0));
        }
        // Only the counter-cut case marks evasion, which makes the rival's strike skip this King
        // until two ticks past its landing.
        if (!guarded) s.evadeUntil = until + 2L;
        s.prepared = follow;
        s.nextDecision = s.readyAt;
        s.feinted = true;   // the next move is not a feint
        if (guarded) s.waitedGuard = until;   // this guard is answered
        DuelReads.log("feint KING {} on {} ({}) -> {}", old, DuelReads.name(s.target),
                guarded ? "guard" : "counter-cut", follow);
    }

    /**
     * When two rival Kings' melee hits land together, the blades clash
     * instead: both moves end, and the pair either trade again at once or
     * break apart and circle.
     */
    private static boolean meetBlades(NewKingEncounter e, State s, int index, long now) {
        if (!e.isSandbox() || !RoyalMeleeProfile.melee(s.move)
                || !(s.target instanceof NewKingBossEntity other)
                || !other.m_6084_() || !DuelReads.rivals(s.boss, other)) return false;
        State o = STATES.get(other.getEncounterId());
        if (o == null || o.boss != other || !o.started
                || o.target != s.boss || !RoyalMeleeProfile.melee(o.move)) return false;
        // The other's next hit must land within a few ticks.
        int oAge = (int) (now - o.start) - 6;
        int next = o.move.nextHit(oAge);
        if (next < 0 || next - oAge > 4) return false;
        double reach = Math.max(RoyalMeleeProfile.reach(s.move, index),
                RoyalMeleeProfile.reach(o.move, o.move.hitIndex(next)));
        if (s.boss.m_20270_(other) > reach + 0.5D) return false;

        NewKingEncounter oe = NewKingEncounterManager.encounter(other.getEncounterId()).orElse(null);
        if (oe == null) return false;
        // Contact point is the midpoint of the two m_146892_ positions, lowered by 0.3.
        Vec3 contact = s.boss.m_146892_().m_82549_(other.m_146892_())
                .m_82490_(0.5D).m_82520_(0, -0.3D, 0);
        abandon(e, s); abandon(oe, o);
        DuelReads.clash(s.boss, other, contact);

        // Temper decides once for both.
        float heat = (DuelReads.temper(s.boss).aggression()
                + DuelReads.temper(other).aggression()) * 0.5F;
        // Trading again needs fewer than two clashes so far on both sides and a roll below 0.35 +
        // 0.35 × mean aggression, for example 52.5% at mean 0.5.
        boolean again = Math.max(s.clashes, o.clashes) < 2
                && s.boss.m_217043_().m_188501_() < 0.35F + 0.35F * heat;
        RoyalDuelMove[] quick = {RoyalDuelMove.SWORD, RoyalDuelMove.AXE, RoyalDuelMove.SWORD_LUNGE};
        // Both States are changed here, the other King's included, so the pair leave the clash in
        // step.
        for (State st : new State[]{s, o}) {
            st.clashes++;
            st.target = st == s ? other : s.boss;
            if (again) {
                st.prepared = quick[st.boss.m_217043_().m_188503_(quick.length)];
                // A renewed trade picks a random quick move ready in 5 ticks plus a draw below 3;
                // breaking apart waits 22 ticks plus a draw below 22.
                st.readyAt = now + 5L + st.boss.m_217043_().m_188503_(3);
            } else {
                st.prepared = RoyalDuelMove.NONE;
                st.intent = RoyalTactics.Intent.SPACE;
                st.clashes = 0;   // the next meeting opens fresh
                st.readyAt = now + 22L + st.boss.m_217043_().m_188503_(22);
                st.orbitSide = st == s ? 1 : -1;   // circle each other, apart
            }
            st.nextDecision = st.readyAt;
        }
        DuelReads.log("blades met, {}", again ? "again" : "apart");
        return true;
    }

    /** The duelists' reading of a telegraph: what to do about it, and when. */
    static DuelReads.Plan answer(NewKingEncounter e, NewKingBossEntity king,
            DuelReads.Tell tell, LivingEntity source, long now) {
        State s = STATES.get(e.id());
        if (s == null || s.boss != king || tell.kind == DuelReads.Kind.CHANNEL) return DuelReads.Plan.none();
        DuelReads.Temper temper = DuelReads.temper(king);
        RandomSource random = king.m_217043_();

        if (s.move != RoyalDuelMove.NONE) {
            // Committed: the one answer is to time onto the other's cut when
            // already swinging at them.
            if (tell.kind == DuelReads.Kind.STRIKE && !tell.great
                    && source instanceof NewKingBossEntity && s.target == source
                    && RoyalMeleeProfile.melee(s.move)
                    && random.m_188501_() < 0.45F + 0.4F * temper.aggression()) {
                // For example, if my next hit is due at now + 8 and theirs at now + 5, the shift
                // is -3 and start moves three ticks earlier. The shift is allowed only within 6
                // ticks and when both hits are at least 3 ticks away.
                int age = (int) (now - s.start) - 6;
                int next = s.move.nextHit(Math.max(0, age));
                if (next >= 0) {
                    long mine = s.start + 6 + next;
                    long shift = tell.hitAt - mine;
                    if (Math.abs(shift) <= 6 && mine - now >= 3 && tell.hitAt - now >= 3) {
                        s.start += shift;   // shift my swing onto theirs
                        s.boss.beginDuelPresentation(s.move, s.start, s.target.m_19879_());
                        s.feint = false;   // a timed meeting is never a feint
                        s.meetFrom = source.m_20148_();
                        DuelReads.log("KING times his cut onto the other's ({} ticks)", shift);
                        DuelReads.Plan plan = new DuelReads.Plan(DuelReads.Answer.MEET, now); plan.done = true; return plan;
                    }
                }
            }
            return DuelReads.Plan.none();
        }
        // The King reacts with chance 0.75 + (caution - 0.5) × 0.2, which is 0.85 at caution 1 and
        // 0.65 at caution 0.
        if (NewKingAbilityRuntime.hasSuperArmor(king)
                || random.m_188501_() >= 0.75F + (temper.caution() - 0.5F) * 0.2F) return DuelReads.Plan.none();
        EnumMap<DuelReads.Answer, Float> weights = new EnumMap<>(DuelReads.Answer.class);
        s.meet = RoyalDuelMove.NONE;
        long meetAt = now;
        if (tell.kind == DuelReads.Kind.STRIKE && !tell.great
                && source instanceof NewKingBossEntity && king.m_20270_(source) <= 7.0F) {
            // The first listed move whose start tick, hitAt - 6 - its first hit tick, falls within
            // the next 8 ticks with its cooldown clear by then becomes the meeting cut. It is
            // stored in s.meet for act.
            for (RoyalDuelMove m : new RoyalDuelMove[]{RoyalDuelMove.SWORD, RoyalDuelMove.SWORD_LUNGE,
                    RoyalDuelMove.AXE, RoyalDuelMove.AXE_PURSUIT, RoyalDuelMove.SPEAR_DRIVE,
                    RoyalDuelMove.AXE_BREAKER}) {
                long start = tell.hitAt - 6 - m.hitTick(0);
                if (start >= now && start <= now + 8
                        && s.cooldowns.getOrDefault(m, 0L) <= start) {
                    s.meet = m; meetAt = start; break;
                }
            }
            if (s.meet != RoyalDuelMove.NONE) weights.put(DuelReads.Answer.MEET, 1F + 1.3F * temper.aggression());
        }
        if (ChampionArts.hardcore(e) && ChampionArts.parryReady(king, now)) {
            weights.put(DuelReads.Answer.PARRY, 0.6F + temper.caution());
        }
        // Leaping needs at least 16 ticks of warning and mobility ready. Line tells and great
        // strikes weigh 1, others 0.35, plus 0.6 × caution.
        if (tell.hitAt - now >= 16 && now >= s.mobilityReady) {
            weights.put(DuelReads.Answer.LEAP, (tell.kind == DuelReads.Kind.LINE || tell.great ? 1F : 0.35F)
                    + 0.6F * temper.caution());
        }
        weights.put(DuelReads.Answer.NONE, 0.5F);
        DuelReads.Answer answer = DuelReads.pick(weights, random.m_188501_());
        return switch (answer) {
            case MEET -> new DuelReads.Plan(answer, meetAt);
            // The parry is timed 5 ticks plus a draw below 8 before the hit, but never earlier
            // than now.
            case PARRY -> new DuelReads.Plan(answer, Math.max(now, tell.hitAt - 5 - random.m_188503_(8)));
            case LEAP -> new DuelReads.Plan(answer, now);
            default -> DuelReads.Plan.none();
        };
    }

    /** Commits the King's answer to what he read. */
    static void act(NewKingEncounter e, NewKingBossEntity king, DuelReads.Tell tell,
            LivingEntity source, DuelReads.Plan plan, long now) {
        State s = STATES.get(e.id());
        boolean done = false;
        if (s != null && s.boss == king && s.move == RoyalDuelMove.NONE
                && !NewKingAbilityRuntime.hasSuperArmor(king) && source.m_6084_()) {
            switch (plan.answer) {
                case LEAP -> {
                    s.target = source; king.m_6710_(source);
                    s.intent = RoyalTactics.Intent.SPACE;
                    done = usable(e, s, RoyalDuelMove.LEAP, now)
                            && begin(e, s, RoyalDuelMove.LEAP, now);
                }
                case MEET -> {
                    if (s.meet != RoyalDuelMove.NONE && s.budget.allows(s.meet, now)
                            && s.cooldowns.getOrDefault(s.meet, 0L) <= now) {
                        s.target = source; king.m_6710_(source);
                        s.prepared = RoyalDuelMove.NONE;   // drop any held plan
                        done = begin(e, s, s.meet, now);
                        s.feint = false;   // a meeting cut is never a feint
                        if (done) s.meetFrom = source.m_20148_();
                    }
                }
                case PARRY -> done = ChampionArts.readParry(e, king, source, now);
                default -> {}
            }
        }
        DuelReads.log("answer KING {} {}", plan.answer, done ? "ok" : "unable");
    }

    /**
     * Cancels the current move and holds the King for a while. Pose and
     * movement ownership are restored, but cooldowns stay charged.
     */
    static void veto(NewKingBossEntity boss, long now, int hold) {
        State s = STATES.get(boss.getEncounterId());
        if (s == null) return;
        restore(s);
        s.boss.endDuelPresentation();
        s.boss.clearDuelEffects();
        DuelReads.clear(boss.m_20148_());
        s.move = RoyalDuelMove.NONE;
        s.prepared = RoyalDuelMove.NONE;
        s.followup = RoyalDuelMove.NONE;
        s.readyAt = Math.max(s.readyAt, now + hold);
        s.nextDecision = s.readyAt;
    }

    /**
     * Readiness for any move returns at once; readyAt and the budget are left as they are.
     */
    static void refresh(NewKingBossEntity boss, long now) {
        State s = STATES.get(boss.getEncounterId());
        if (s == null) return;
        s.cooldowns.clear();
        s.majorReady = Math.min(s.majorReady, now);
        s.mobilityReady = Math.min(s.mobilityReady, now);
    }

    /**
     * Removes the whole State, so the next tick starts over with fresh memory, cooldowns and
     * budget.
     */
    static void cancel(UUID id) {
        State s = STATES.remove(id);
        if (s != null) {
            restore(s);
            s.boss.endDuelPresentation();
            s.boss.clearDuelEffects();
            DuelReads.clear(s.boss.m_20148_());
        }
    }

    /**
     * The result is stored in tickMove as the tick the move is next free.
     */
    static int cooldown(NewKingEncounter e, RoyalDuelMove m) {
        return e.isSandbox() && m.major() ? Math.max(m.cooldown, ARENA_MAJOR_COOLDOWN) : m.cooldown;
    }

    /**
     * Rules in order: field moves only in field phases; the budget must allow the move; a move on
     * cooldown passes only through the budget's repeat allowance, and never as an arena major; no
     * two mounted moves in a row; majors wait for majorReady and, outside the arena, the
     * encounter's major slot. Then range and height limits apply per move.
     */
    private static boolean usable(NewKingEncounter e, State s, RoyalDuelMove m, long now) {
        boolean arena = e.isSandbox() && m.major();
        if (s.field && !FIELD_MOVES.contains(m)) return false;
        if (m == RoyalDuelMove.NONE || !s.budget.allows(m, now)
                || s.cooldowns.getOrDefault(m, 0L) > now && (arena || !s.budget.canRepeat(m, now)))
            return false;
        if (RoyalTactics.mounted(m) && RoyalTactics.mounted(s.last)) return false;
        if (m.major() && (now < s.majorReady || !e.isSandbox() && !e.majorAvailable())) return false;
        double d = s.boss.m_20270_(s.target);
        double dy = Math.abs(s.boss.m_20186_() - s.target.m_20186_());
        return switch (m) {
            case AXE, AXE_PURSUIT, AXE_BREAKER -> d <= 5 && dy < 3;
            case SWORD -> d <= 6.5 && dy < 4;
            case SWORD_LUNGE -> d <= 7.2 && dy < 3.5;
            case SPEAR_DRIVE -> d <= 8 && dy < 3.5;
            case MOON -> d <= 8 && dy < 4;
            // In SPACE intent a leap may start at any distance up to 42; otherwise it needs 5
            // blocks, or 3 right after an axe pursuit.
            case LEAP -> (s.intent == RoyalTactics.Intent.SPACE
                    || d >= (s.last == RoyalDuelMove.AXE_PURSUIT ? 3 : 5))
                    && d <= 42 && dy < 7 && now >= s.mobilityReady;
            case HEAVY_LEAP -> d >= 8 && d <= 29 && dy < 7 && now >= s.mobilityReady;
            case VICTORY -> d <= 32 && dy < 7;
            // The meteor also needs the King's box, widened 1.2 horizontally, to be free of
            // collisions.
            case METEOR -> d <= 70 && !s.boss.m_20159_()
                    && MountedUltimateLock.isReady(s.boss)
                    && !e.level().m_186434_(s.boss,
                    s.boss.m_20191_().m_82377_(1.2, 0, 1.2)).iterator().hasNext();
            // Cavalry asks whether another mobility move is usable. Those cases do not ask about
            // cavalry, so the recursion ends.
            case CAVALRY -> d >= 24 && d <= 52 && dy < 6
                    && RoyalDuelFlow.cavalryReady(now, s.entered, s.cavalryEnded,
                            s.memory.sustainedRetreat(),
                            usable(e, s, RoyalDuelMove.LEAP, now)
                                    || usable(e, s, RoyalDuelMove.HEAVY_LEAP, now)
                                    || usable(e, s, RoyalDuelMove.FOX, now))
                    && s.boss.m_142582_(s.target)
                    && MountedUltimateLock.isReady(s.boss);
            case FOX -> d >= 9 && d <= 48 && s.boss.m_142582_(s.target);
            case WAR_STOMP -> d <= 26 && dy < 12
                    && NewKingWarStompAbility.canStartRoyal(s.boss);
            default -> false;
        };
    }

    /**
     * Scores every usable move and draws one through RoyalRepertoire.pick with a random double;
     * NONE comes back only if the pick yields it. For example, SWORD starts at 6 but drops to 0.9
     * after use as the last move, before the other factors apply.
     */
    private static RoyalDuelMove choose(NewKingEncounter e, State s, long now, boolean majorsOnly) {
        EnumMap<RoyalDuelMove, Double> scores = new EnumMap<>(RoyalDuelMove.class);
        int crowd = e.validTargets(s.boss.m_20182_(), 7.0).size();
        for (RoyalDuelMove m : RoyalDuelMove.values()) {
            if (majorsOnly && !m.major() || !usable(e, s, m, now)) continue;
            double w = switch (m) {
                // The axe gains up to 2 more as the target spends more of its time close.
                case AXE -> 4 + 2 * s.memory.closeFraction();
                case AXE_PURSUIT -> 4;
                case AXE_BREAKER -> 5;
                case SWORD -> 6;
                case SWORD_LUNGE -> 5;
                case SPEAR_DRIVE -> 5;
                case MOON -> 3 + (s.memory.repeatedStrafe() ? 3 : 0)
                        + (s.target.m_21254_() ? 2 : 0) + (s.lastBlocked ? 2 : 0);
                case LEAP -> (s.intent == RoyalTactics.Intent.SPACE ? 5
                        : s.boss.m_20270_(s.target) > 24 ? 7 : 3) + (s.memory.retreating() ? 2 : 0);
                case HEAVY_LEAP -> 6;
                case VICTORY -> 6;
                case METEOR -> s.boss.m_20270_(s.target) > 28 ? 8 : 5;
                case CAVALRY -> RoyalDuelMove.cavalryWeight(s.memory.retreating());
                case FOX -> s.target.m_6117_() ? 5 : 3;
                case WAR_STOMP -> RoyalDuelMove.stompWeight(
                        s.target instanceof ServerPlayer player
                                && PlayerMeteorFallHandler.isActive(player));
                default -> 0.0;
            };
            // Cavalry and War Stomp skip the intent preference.
            if (m != RoyalDuelMove.CAVALRY && m != RoyalDuelMove.WAR_STOMP)
                w *= Math.min(2.0D, RoyalTactics.preference(s.intent, m));
            // A major gets ×1.5 when the pressure cadence says one is due.
            if (m.major() && s.cadence.majorDue(now)) w *= 1.5D;
            // Repetition is a tax, not a veto.
            if (m == s.last) w *= 0.15D; if (m == s.older) w *= 0.45D;
            // Below 45% of the health the King had when this State was made, leaps and axe
            // pursuits weigh 1.5 times as much.
            if (s.boss.m_21223_() < s.entryHealth * 0.45D
                    && (m == RoyalDuelMove.LEAP || m == RoyalDuelMove.AXE_PURSUIT)) w *= 1.5D;
            // A one-ply lookahead rewards moves that set up a good next step;
            // a dead-end move gets no bonus.
            w *= continuationFactor(e, s, m, now);
            // Situational utility adds a small, capped bonus.
            w *= 0.75D + 0.25D * Math.min(4.0D, RoyalTactics.utility(s.intent, m,
                    s.boss.m_20270_(s.target), s.memory.retreating(), crowd));
            if (m == s.followup) w *= 1.25D;
            // The repertoire weighs what the King favours.
            w *= s.repertoire.multiplier(m);
            if (e.isSandbox()) {
                DuelReads.Temper temper = DuelReads.temper(s.boss);
                // Temper tilts the arena score: at aggression 0.5, melee gets ×1.05 and mobility
                // ×1.0.
                if (RoyalMeleeProfile.melee(m)) {
                    w *= 0.8 + 0.5 * temper.aggression();
                } else if (RoyalTactics.mobility(m)) {
                    w *= 1.2 - 0.4 * temper.aggression();
                } else if (m == RoyalDuelMove.FOX || m == RoyalDuelMove.MOON) {
                    w *= 0.85 + 0.3 * temper.cunning();
                }
            }
            // The grand ultimates are showpieces, not staples: after one,
            // show the rest of the kit before dealing the next.
            if ((m == RoyalDuelMove.METEOR || m == RoyalDuelMove.VICTORY)
                    && s.otherSinceShowpiece < 2) w *= 0.45D;
            scores.put(m, w);
        }
        return RoyalRepertoire.pick(scores, s.boss.m_217043_().m_188500_());
    }

    /**
     * Gives 1 when no next step exists; otherwise 1 + 0.18 × min(4, utility) at the distance the
     * first move is expected to leave, so at most 1.72. A utility of 2 gives 1.36.
     */
    private static double continuationFactor(NewKingEncounter e, State s,
            RoyalDuelMove first, long now) {
        RoyalDuelMove next = nextStep(e, s, first, now);
        if (next == RoyalDuelMove.NONE) return 1;
        double projected = RoyalTactics.projectedDistance(first,
                s.boss.m_20270_(s.target), s.intent);
        return 1 + 0.18D * Math.min(4.0D, RoyalTactics.utility(s.intent, next,
                projected, s.memory.retreating(), 0));
    }

    /**
     * Projects the budget after first and stops the chain at 3 attacks (FIELD_CHAIN in the field),
     * or when the next start would be 600 ticks past the window's start. Only a strictly positive
     * utility can win, because best starts at 0.
     */
    private static RoyalDuelMove nextStep(NewKingEncounter e, State s,
            RoyalDuelMove first, long now) {
        int attacks = s.budget.attacks + (RoyalTactics.mobility(first) ? 0 : 1);
        int moves = s.budget.moves + (RoyalTactics.mobility(first) ? 1 : 0);
        // Next start estimate: now + 6 + the first move's duration + its gap.
        long nextAt = now + 6 + first.duration + RoyalDuelFlow.gap(first, false, true);
        if (attacks >= (s.field ? FIELD_CHAIN : 3)
                || s.budget.began != Long.MIN_VALUE
                && nextAt - s.budget.began >= 600L) return RoyalDuelMove.NONE;
        double projected = RoyalTactics.projectedDistance(first,
                s.boss.m_20270_(s.target), s.intent);
        RoyalDuelMove result = RoyalDuelMove.NONE;
        double best = 0;
        for (RoyalDuelMove next : RoyalDuelMove.values()) {
            // Candidates must reach from the projected distance and be off cooldown by the
            // projected start. Cavalry, repeats, a third mobility move, back-to-back mounts, early
            // majors and a Fox without sight are skipped.
            if (next == RoyalDuelMove.NONE || next == first || next == RoyalDuelMove.CAVALRY
                    || s.field && !FIELD_MOVES.contains(next)
                    || !RoyalTactics.reaches(next, projected)
                    || s.cooldowns.getOrDefault(next, 0L) > nextAt
                    || RoyalTactics.mobility(next) && moves >= 2
                    || RoyalTactics.mounted(first) && RoyalTactics.mounted(next)
                    || next.major() && nextAt < e.majorReadyTick()
                    || next == RoyalDuelMove.FOX && !s.boss.m_142582_(s.target)) continue;
            double value = RoyalTactics.utility(s.intent, next, projected,
                    s.memory.retreating(), 0);
            if (value > best) { best = value; result = next; }
        }
        return result;
    }

    /**
     * Commits to a move without charging its cooldown; tickMove does that when the move truly
     * starts. A LEAP with no landing puts LEAP on a 20-tick cooldown and returns false; every
     * other move returns true.
     */
    private static boolean begin(NewKingEncounter e, State s, RoyalDuelMove move, long now) {
        if (move == RoyalDuelMove.LEAP) {
            s.leapStart = s.boss.m_20182_();
            s.leapEnd = landing(e, s);
            if (s.leapEnd == null) { s.cooldowns.put(move, now + 20L); return false; }
        }
        // Moves legal at this moment are kept so the repertoire can tell what was chosen over
        // what.
        s.legalAtCommit = EnumSet.noneOf(RoyalDuelMove.class);
        for (RoyalDuelMove candidate : RoyalDuelMove.values()) {
            if (usable(e, s, candidate, now)) s.legalAtCommit.add(candidate);
        }
        s.followup = nextStep(e, s, move, now);
        s.castOrigin = s.boss.m_20182_();
        int draw = RoyalDuelFlow.drawTicks(s.last, move, s.budget.active(now));
        // Age in tickMove is now - start - 6, so start = now - 6 + draw makes age reach 0 after
        // the draw. For example, with draw 4 the age is -4 now and 0 four ticks later.
        s.move = move; s.start = now - 6 + draw; s.started = false; s.hit = false;
        s.lastHit = false; s.blocked = false; s.pathDestination = null;
        // The two flags are saved before the move may change them, so restore can put them back.
        s.savedNoAi = s.boss.m_21525_();
        s.savedGravity = s.boss.m_20068_();
        s.boss.m_21573_().m_26573_();
        NewKingWeapons.equip(s.boss, move);
        s.direction = horizontal(s.boss, s.target);
        s.boss.beginDuelPresentation(move, s.start, s.target.m_19879_());
        s.feint = false;
        // Melee and Victory announce their first hit; a melee move may be a feint.
        if (RoyalMeleeProfile.melee(move) || move == RoyalDuelMove.VICTORY) {
            showStrike(e, s, 0);
            // The feint roll is 0.2 + 0.45 × cunning, skipped for the move that follows a feint.
            if (!s.feinted && RoyalMeleeProfile.melee(move) && canGuard(e, s.target)) {
                s.feint = s.boss.m_217043_().m_188501_()
                        < 0.2F + 0.45F * DuelReads.temper(s.boss).cunning();
                if (s.feint) DuelReads.log("KING means {} at {} as a feint",
                        move, DuelReads.name(s.target));
            }
        }
        s.feinted = false;   // the no-feint mark covers one move only
        if (draw > 0) {
            s.boss.m_5496_(SoundEvents.f_11677_, 0.6F, 0.75F);
        }
        return true;
    }

    /**
     * Age below 0 is the draw, when the King only turns. At age 0 the move really starts: checks
     * are made again, cooldowns are charged and motion is taken. After that, hit ticks call strike
     * until the release tick finishes the move.
     */
    private static void tickMove(NewKingEncounter e, State s, long now) {
        NewKingBossEntity b = s.boss; RoyalDuelMove m = s.move;
        int age = (int) (now - s.start) - 6;
        if (age < 0) {
            if (s.target.m_6084_()) face(b, s.target, 5F);
            return;
        }
        if (!s.started) {
            // The budget or cooldown may have changed during the draw, for example after refresh
            // or another move's start, so both are checked again before committing.
            if (!s.budget.allows(m, now) || s.cooldowns.getOrDefault(m, 0L) > now
                    && !s.budget.canRepeat(m, now)) {
                finish(e, s, now, false); return;
            }
            // The target may have been lost during the draw; look for a replacement.
            if (!s.target.m_6084_() || s.target.m_213877_()
                    || s.target.m_9236_() != b.m_9236_()
                    || !NewKingCombatRules.canBossHarm(b, s.target,
                            e.participantIds())) {
                // A lost target is replaced with anyone valid within 80 blocks before the move is
                // given up.
                LivingEntity replacement = NewKingCombatAi.selectTarget(e,
                        b.m_20182_(), 80.0D, null);
                if (replacement != null) {
                    s.target = replacement;
                    b.m_6710_(replacement);
                    b.beginDuelPresentation(m, s.start, replacement.m_19879_());
                }
            }
            if (!s.target.m_6084_() || s.target.m_213877_()
                    || s.target.m_9236_() != b.m_9236_()
                    || !NewKingCombatRules.canBossHarm(b, s.target,
                            e.participantIds())) {
                finish(e, s, now, false); return;
            }
            boolean ok;
            // The static override is on only around this one call; the finally resets it even if a
            // handler throws.
            NewKingEncounter.kingOverride = e.isSandbox() && m.major();
            try {
                ok = m.external ? startExternal(e, s) : !m.major()
                        || e.tryReserveMajor(b, m.duration + m.recovery);
            } finally {
                NewKingEncounter.kingOverride = false;
            }
            // A refused start holds the move off for at least 40 ticks and ends the attempt as
            // failed, forcing a rest.
            if (!ok) {
                s.cooldowns.put(m, Math.max(s.cooldowns.getOrDefault(m, 0L), now + 40L));
                finish(e, s, now, false);
                return;
            }
            // Read before the cooldown is charged below, so it tells whether this start used the
            // budget's repeat allowance.
            boolean repeat = s.cooldowns.getOrDefault(m, 0L) > now;
            s.budget.started(m, now, repeat);
            s.repertoire.committed(m, s.legalAtCommit);
            if (m == RoyalDuelMove.METEOR || m == RoyalDuelMove.VICTORY) {
                s.otherSinceShowpiece = 0;
            } else if (!RoyalTactics.mobility(m)) {
                s.otherSinceShowpiece = Math.min(2, s.otherSinceShowpiece + 1);
            }
            s.started = true;
            s.cooldowns.put(m, now + cooldown(e, m));
            if (m == RoyalDuelMove.METEOR) s.openingMeteorPending = false;
            if (m == RoyalDuelMove.LEAP || m == RoyalDuelMove.HEAVY_LEAP) {
                s.mobilityReady = now + 70L;
            }
            // Internal moves take over motion here; restore gives it back on any end.
            if (!m.external) { s.ownsMotion = true; b.m_21557_(true); }
        }
        // External moves run in their own handler; the move ends as completed once super armour
        // drops.
        if (m.external) {
            if (!NewKingAbilityRuntime.hasSuperArmor(b)) finish(e, s, now, true);
            return;
        }
        b.m_21573_().m_26573_();
        int next = m.nextHit(age);
        // Victory tracks the target before age 12 and between 25 and 61; other moves track until 6
        // ticks before their next hit.
        boolean track = m == RoyalDuelMove.VICTORY ? age < 12 || age > 24 && age < 62
                : next >= 0 && age < next - 6;
        if (track && s.target.m_6084_() && s.target.m_9236_() == b.m_9236_()) {
            face(b, s.target, m == RoyalDuelMove.VICTORY ? 7F : 5F);
            s.direction = Vec3.m_82498_(0, b.m_146908_());
        }
        // The axe pursuit drifts back 0.09 per tick over ages 41 to 48.
        if (m == RoyalDuelMove.AXE_PURSUIT && age >= 41 && age < 49)
            b.m_6478_(MoverType.SELF, s.direction.m_82490_(-0.09D));
        // In the six ticks before a hit, the King steps forward by the increase of the smooth
        // curve over one sixth, times the move's stride, but never within 1.8 of the target. With
        // next - age = 6, p is 0, and the six steps together add up to smooth(1) - smooth(0) times
        // the stride.
        if (!m.external && m != RoyalDuelMove.LEAP && next >= 0 && next - age <= 6 && next - age > 0
                && !(m == RoyalDuelMove.VICTORY && next == 72)
                && s.target.m_9236_() == b.m_9236_() && b.m_20270_(s.target) > 1.8D) {
            double p = (age - next + 6) / 6.0;
            int nextIndex = m.hitIndex(next);
            double stride = Math.min(b.m_20270_(s.target) - 1.8D,
                    (RoyalDuelMove.smooth(p + 1.0 / 6.0)
                            - RoyalDuelMove.smooth(p)) * RoyalMeleeProfile.stride(m, nextIndex));
            b.m_6478_(MoverType.SELF, s.direction.m_82490_(stride));
        }
        // The leap flies on the arc from ages 8 to 22, with gravity off and velocity zeroed each
        // tick. If the King ends over 0.4 blocks (squared 0.16) from the arc, the flight was
        // blocked and the leap fails.
        if (m == RoyalDuelMove.LEAP && age >= 8 && age <= 22) {
            b.m_20242_(true);
            Vec3 desired = leapPosition(s.leapStart, s.leapEnd, (age - 8) / 14.0);
            b.m_6478_(MoverType.SELF, desired.m_82546_(b.m_20182_()));
            b.m_20256_(Vec3.f_82478_); b.f_19789_ = 0;
            if (b.m_20182_().m_82557_(desired) > 0.16D) {
                finish(e, s, now, false);
                return;
            }
            if (age == 22) b.m_20242_(s.savedGravity);
        }
        if (m == RoyalDuelMove.VICTORY) {
            if (age == 26) b.m_5496_(SoundEvents.f_12376_, 1.0F, 0.85F);
            // A rising chime at each of the four tier ticks.
            for (int k = 1; k <= 4; k++) {
                // Pitches rise with tier k; the array is indexed by k from 1 to 4, and slot 0 goes
                // unused.
                if (age == RoyalDuelMove.victoryTierTick(k)) {
                    b.m_5496_(SoundEvents.f_12316_, 1.1F, 0.55F + 0.08F * k);
                    b.m_5496_(SoundEvents.f_11699_, 0.7F + 0.08F * k,
                            new float[]{0, 0.75F, 0.9F, 1.06F, 1.26F}[k]);
                    b.m_5496_(SoundEvents.f_144050_, 0.8F, 0.8F + 0.12F * k);
                    if (k == 4) {
                        b.m_5496_(SoundEvents.f_12521_, 0.6F, 1.25F);
                        b.m_5496_(SoundEvents.f_11739_, 0.8F, 1.3F);
                    }
                }
            }
            if (age == 62) b.setDuelStrikeYaw(b.m_146908_());
            if (age == 66) {
                b.m_5496_(SoundEvents.f_12518_, 1.2F, 0.8F);
            }
        }
        if (m == RoyalDuelMove.AXE_BREAKER && age == 38) {
            b.m_5496_(SoundEvents.f_12057_, 0.7F, 0.5F);
        }

        // A planned feint is dropped within 4 ticks of the first hit. Before that, a raised guard
        // or a rival timing his cut onto this one triggers it.
        if (s.feint && !s.hit && m.hitCount() > 0) {
            if (age > m.hitTick(0) - 4) {
                s.feint = false;   // too close to the hit to feint now
            } else {
                // A raised guard is answered first.
                DuelReads.Tell guard = DuelReads.guardOf(s.target, now);
                if (guard != null) {
                    feint(e, s, now, guard.hitAt, true);
                    return;
                }
                // A rival timing his cut onto mine gets a feint and a counter.
                if (age >= Math.min(5, m.hitTick(0) - 6)
                        && s.target instanceof NewKingBossEntity other) {
                    State o = STATES.get(other.getEncounterId());
                    if (o != null && o.boss == other && o.move != RoyalDuelMove.NONE
                            && b.m_20148_().equals(o.meetFrom)) {
                        int oAge = (int) (now - o.start) - 6;
                        int theirs = o.move.nextHit(Math.max(0, oAge));
                        if (theirs >= 0) {
                            feint(e, s, now, o.start + 6 + theirs, false);
                            return;
                        }
                    }
                }
            }
        }
        // lastHit is reset before each hit, so it reports only whether this hit reached the
        // target.
        int hit = m.hitIndex(age);
        if (hit >= 0) {
            s.lastHit = false;
            b.setDuelStrikeYaw(b.m_146908_());
            if (meetBlades(e, s, hit, now)) return;   // a clash, not a hit
            strike(e, s, hit);
            // The strike may have killed the King or ended this state.
            if (!b.m_6084_() || STATES.get(e.id()) != s) return;
            showStrike(e, s, hit + 1);   // announce the next hit
            // A connected great Victory strike ends the move at once.
            if (m == RoyalDuelMove.VICTORY && hit == 1) {
                b.captureVictoryEcho();
                if (s.lastHit) {
                    finish(e, s, now, true);
                    return;
                }
            }
        }
        if (age >= RoyalDuelFlow.releaseTick(m, s.lastHit)) {
            finish(e, s, now, true);
        }
    }

    /**
     * Starts the handler for an external move and reports whether it began. War Stomp reserves the
     * major slot itself for its duration and gives it back if the stomp does not begin.
     */
    private static boolean startExternal(NewKingEncounter e, State s) {
        return switch (s.move) {
            case MOON -> NewKingChampionAbilityRuntime.tryStartLoneKing(e, s.boss, s.target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.MOON_RITE);
            case HEAVY_LEAP -> BlazingSunLeapHandler.tryStartNewKing(s.boss, s.target);
            case METEOR -> DungeonMeteorFallAbility.tryStartRoyal(e, s.boss, s.target);
            case CAVALRY -> IronCavalryHandler.tryStartBoss(e, s.boss, s.target);
            case FOX -> NewKingChampionAbilityRuntime.tryStartLoneKing(e, s.boss, s.target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.BLINK_ASSAULT);
            case WAR_STOMP -> {
                if (!e.tryReserveMajor(s.boss, RoyalDuelMove.WAR_STOMP.duration)) yield false;
                boolean started = NewKingWarStompAbility.tryStart(e, s.boss, s.target);
                if (!started) e.releaseMajor(s.boss);
                yield started;
            }
            default -> false;
        };
    }

    /**
     * Hits each harmable, visible target in the move's shape, splitting damage into physical and
     * magic parts. State identity and the King's liveness are checked again after every damage
     * call, because damage can end both.
     */
    private static void strike(NewKingEncounter e, State s, int index) {
        NewKingBossEntity b = s.boss; RoyalDuelMove m = s.move;
        boolean great = m == RoyalDuelMove.VICTORY && index == 1;
        boolean slam = RoyalMeleeProfile.slam(m, index);
        double reach = great ? 33.0 : m == RoyalDuelMove.VICTORY ? 14.2
                : RoyalMeleeProfile.reach(m, index);
        if (m != RoyalDuelMove.VICTORY) {
            b.captureDuelSlash(m, index);
        }
        float base = RoyalDamage.panel(b) * (s.field ? FIELD_DAMAGE : 1.0F);
        for (LivingEntity t : e.validTargets(b.m_20182_(), reach + 1.0)) {
            if (!b.m_6084_() || STATES.get(e.id()) != s) return;
            // Skip evading rivals, foes the King may not harm, and those out of sight.
            if (t instanceof NewKingBossEntity r && evading(r)
                    || !NewKingCombatRules.canBossHarm(b, t, e.participantIds())) continue;
            if (!b.m_142582_(t)) continue;
            Vec3 delta = t.m_20191_().m_82399_().m_82546_(b.m_20182_());
            double f = delta.f_82479_ * s.direction.f_82479_ + delta.f_82481_ * s.direction.f_82481_;
            double side = delta.f_82479_ * -s.direction.f_82481_ + delta.f_82481_ * s.direction.f_82479_;
            // Without a shape profile, a target must be within reach horizontally and 3.5 blocks
            // vertically, and for non-slams at least slightly in front: its forward part must be
            // at least 5% of its horizontal distance. A target 4 blocks straight to the side gives
            // 0 against 0.2 and is missed.
            if (great ? !RoyalDuelMove.insideVictory(f, side,
                    t.m_20186_() - b.m_20186_(), t.m_20191_().f_82292_ - b.m_20186_())
                    : RoyalMeleeProfile.variant(m)
                    ? !RoyalMeleeProfile.inside(m, index, f, side,
                    t.m_20186_() - b.m_20186_())
                    : delta.m_165924_() > reach || Math.abs(t.m_20186_() - b.m_20186_()) > 3.5
                    || !slam && f < delta.m_165924_() * 0.05) continue;
            // The guard breaks before the damage resolves.
            if (m == RoyalDuelMove.AXE_BREAKER) {
                // The second axe-breaker hit breaks a guard for 30; other hits break it for 22.
                DuelReads.breakGuard(t, b, index == 1 ? 30 : 22);
            }
            float physical = base * (great ? 5F : RoyalMeleeProfile.multiplier(m, index));
            float magic = great ? base * 2F : 0F;
            // Moon shifts its hits toward magic: hit 0 all physical, hit 1 half and half (10
            // becomes 5 and 5), later hits all magic.
            if (m == RoyalDuelMove.MOON) {
                magic = index == 0 ? 0F : index == 1 ? physical * 0.5F : physical;
                physical -= magic;
            }
            // RoyalDamage.madePhysical decides how much of the magic part is dealt as physical
            // instead.
            float moved = RoyalDamage.madePhysical(b, magic);
            physical += moved;
            magic -= moved;
            boolean hit = false;
            if (physical > 0) {
                // The target's f_19802_ is zeroed before each damage call, including the second
                // call in the same strike.
                t.f_19802_ = 0;
                float amount = physical;
                // Victory's strikes meet only half the armour.
                hit = m == RoyalDuelMove.VICTORY
                        ? RoyalDamage.withHalfArmor(t, () -> t.m_6469_(
                                b.m_269291_().m_269333_(b), amount))
                        : t.m_6469_(b.m_269291_().m_269333_(b), amount);
            }
            if (!b.m_6084_() || STATES.get(e.id()) != s) return;
            if (magic > 0) {
                t.f_19802_ = 0;
                hit = t.m_6469_(b.m_269291_().m_269104_(b, b), magic) || hit;
            }
            if (!hit) continue;
            // Contact with others does not count toward this move's hit flags; only the current
            // target does.
            if (t == s.target) {
                s.hit = true; s.lastHit = true;
                s.ignoreRetreatUntil = e.level().m_46467_() + 15L;
            }
            Vec3 out = t.m_20182_().m_82546_(b.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // Knockback strength is 1.1 for the great strike, 0.85 for slams and 0.3 otherwise.
            t.m_147240_(great ? 1.1D : slam ? 0.85D : 0.30D,
                    -out.f_82479_, -out.f_82481_);
        }
        if (slam) b.captureDuelImpact(m, b.m_20182_(), reach);
        if (RoyalMeleeProfile.thrust(m, index)) {
            b.m_5496_(SoundEvents.f_12520_, 0.85F,
                    m == RoyalDuelMove.SPEAR_DRIVE ? 0.8F : 1.25F);
        }
        if (m == RoyalDuelMove.AXE_BREAKER && index == 1) {
            b.m_5496_(SoundEvents.f_11668_, 0.7F, 0.65F);
        }
        b.m_5496_(slam || great ? SoundEvents.f_12057_
                : SoundEvents.f_12317_, great ? 1.8F : 1.1F,
                great ? 0.65F : index == 1 ? 0.9F : 1.05F);
        if (great) b.m_5496_(SoundEvents.f_11913_, 1.2F, 0.65F);
    }

    /**
     * A failed move rests 20 ticks, forces a budget rest and switches to SPACE intent. A completed
     * move updates history, intent, budget and cadence, then sets readyAt from the flow gap,
     * replacing the recovery value set first. Clash streaks end only on completion.
     */
    private static void finish(NewKingEncounter e, State s, long now, boolean completed) {
        RoyalDuelMove old = s.move; restore(s);
        s.boss.endDuelPresentation(); DuelReads.clear(s.boss.m_20148_());
        if (completed) s.clashes = 0;   // a completed move ends any clash streak
        s.meetFrom = null;
        if (old.major() && s.started) e.releaseMajor(s.boss);
        if (old == RoyalDuelMove.CAVALRY && s.started) s.cavalryEnded = now;
        s.move = RoyalDuelMove.NONE;
        s.readyAt = now + (completed ? old.recovery : 20);
        if (!completed) {
            s.budget.rest(now);   // a failed move forces a rest
            s.intent = RoyalTactics.Intent.SPACE;
            return;
        }
        // Counts as movement only if the King ended at least 1 block from where the move was cast.
        s.budget.completedMovement(old, s.castOrigin != null
                && s.castOrigin.m_82557_(s.boss.m_20182_()) >= 1.0D);
        s.lastBlocked = s.blocked && !s.hit;
        s.older = s.last;
        s.last = old;
        if (Boolean.getBoolean("fantasyweapons.royalAiTrace")) {
            LoggerFactory.getLogger("RoyalDuel").info(
                    "encounter={} move={} duration={} hit={} blocked={} sight={} intent={} attacks={} moves={}",
                    e.id(), old, now - s.start, s.hit, s.blocked,
                    s.boss.m_142582_(s.target), s.intent,
                    s.budget.attacks, s.budget.moves);
        }
        s.cadence.completed(old, now);
        // After a spacing leap the King turns to ranged intent.
        s.intent = old == RoyalDuelMove.LEAP && s.intent == RoyalTactics.Intent.SPACE
                ? RoyalTactics.Intent.RANGED
                : RoyalTactics.intent(old, s.hit, s.boss.m_20270_(s.target), s.memory.retreating());
        if (!s.budget.active(now) || !s.target.m_6084_()) s.budget.rest(now);
        // External moves report their success through hit, set by recordHit; internal moves use
        // lastHit from their own final strike.
        int gap = RoyalDuelFlow.gap(old, old.external ? s.hit : s.lastHit,
                s.budget.active(now));
        s.readyAt = now + gap;
        if (old.major()) s.majorReady = now + gap;
        s.nextPath = 0L;
        s.nextDecision = s.readyAt;
        s.prepared = RoyalDuelMove.NONE;
        // A field chain continues only while attacks stay under FIELD_CHAIN and the last cut
        // connected. Otherwise the King rests for recovery plus FIELD_REST, and the weapon is
        // unequipped either way.
        if (s.field) {
            // A connecting cut earns the follow-up; otherwise the King rests.
            if (s.budget.attacks < FIELD_CHAIN && s.lastHit) {
                s.prepared = s.followup;
            } else {
                s.budget.rest(now);
                s.readyAt = now + old.recovery + FIELD_REST;
            }
            NewKingWeapons.equip(s.boss, RoyalDuelMove.NONE);
        }
    }

    /**
     * Does nothing unless this State took motion, so calling it twice, or for external moves,
     * changes nothing.
     */
    private static void restore(State s) {
        if (!s.ownsMotion) return;
        s.boss.m_21557_(s.savedNoAi);
        s.boss.m_20242_(s.savedGravity);
        s.boss.m_20256_(Vec3.f_82478_);
        s.boss.f_19864_ = true;
        s.ownsMotion = false;
    }

    /**
     * When the target is within 0.1 blocks horizontally (squared 0.01), the direction falls back
     * to the King's own yaw to avoid normalising a near-zero vector.
     */
    private static Vec3 horizontal(NewKingBossEntity b, LivingEntity t) {
        Vec3 v = t.m_20182_().m_82546_(b.m_20182_()).m_82542_(1, 0, 1);
        return v.m_82556_() < 0.01 ? Vec3.m_82498_(0, b.m_146908_()) : v.m_82541_();
    }

    /**
     * Yaw comes from atan2(-dx, dz) in degrees. The body turns toward it by at most speed per
     * call, and the result is copied to the two further rotation setters.
     */
    private static void face(NewKingBossEntity b, LivingEntity t, float speed) {
        Vec3 d = t.m_20182_().m_82546_(b.m_20182_());
        float yaw = (float) (Math.atan2(-d.f_82479_, d.f_82481_) * 180.0 / Math.PI);
        b.m_146922_(Mth.m_14148_(b.m_146908_(), yaw, speed)); b.m_5616_(b.m_146908_()); b.m_5618_(b.m_146908_());
    }

    /**
     * The path eases along the smooth curve and rises in a sine arc, 3.4 blocks high at progress
     * 0.5; progress is clamped to 0 to 1.
     */
    static Vec3 leapPosition(Vec3 a, Vec3 b, double progress) {
        double p = Mth.m_14008_(progress, 0, 1);
        return a.m_165921_(b, RoyalDuelMove.smooth(p)).m_82520_(0, Math.sin(Math.PI * p) * 3.4, 0);
    }

    /**
     * Each candidate is dropped by a ray from 4 above to 12 below, must lie within 6 blocks of the
     * King's height, and the arc is tested for collision at 60 points. Cost adds crowding, error
     * from the stand range (12 in SPACE, else 1.8) and 0.08 per block of leap. Returns null when
     * no spot passes.
     */
    private static Vec3 landing(NewKingEncounter e, State s) {
        double stand = s.intent == RoyalTactics.Intent.SPACE ? 12 : 1.8;
        Vec3 best = null; double cost = Double.POSITIVE_INFINITY;
        for (Vec3 desired : RoyalNavigation.candidates(s.boss.m_20182_(),
                s.target.m_20182_(), Vec3.m_82539_(e.center()), stand, s.orbitSide, false)) {
            HitResult hit = e.level().m_45547_(new ClipContext(desired.m_82520_(0, 4, 0),
                    desired.m_82520_(0, -12, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.boss));
            if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
            Vec3 end = hit.m_82450_().m_82520_(0, 0.02D, 0);
            if (Math.abs(end.f_82480_ - s.boss.m_20186_()) > 6) continue;
            boolean clear = true;
            for (int i = 1; i <= 60; i++) {
                Vec3 p = leapPosition(s.leapStart, end, i / 60.0);
                if (!e.level().m_186434_(s.boss, s.boss.m_20191_().m_82383_(
                        p.m_82546_(s.boss.m_20182_()))).iterator().hasNext()) continue;
                clear = false; break;
            }
            if (!clear) continue;
            double candidateCost = e.validTargets(end, 2.5).size() * 4
                    + Math.abs(end.m_82554_(s.target.m_20182_()) - stand) * 2
                    + s.leapStart.m_82554_(end) * 0.08;
            if (candidateCost < cost) { cost = candidateCost; best = end; }
        }
        return best;
    }

    /**
     * All per-encounter duel data. Tick fields are absolute game times.
     */
    private static final class State {
        final NewKingBossEntity boss; final float entryHealth;
        final EnumMap<RoyalDuelMove, Long> cooldowns = new EnumMap<>(RoyalDuelMove.class);
        final RoyalPressureCadence cadence = new RoyalPressureCadence();
        final RoyalRepertoire repertoire = new RoyalRepertoire();
        /**
         * otherSinceShowpiece counts started non-mobility moves since the last meteor or Victory
         * and stays between 0 and 2.
         */
        Set<RoyalDuelMove> legalAtCommit = Set.of(); int otherSinceShowpiece;
        final RoyalTactics.Budget budget = new RoyalTactics.Budget();
        final Map<UUID, Threat> threat = new HashMap<>();
        RoyalTactics.Intent intent = RoyalTactics.Intent.PRESS;
        RoyalCombatMemory memory = new RoyalCombatMemory(); LivingEntity target;
        UUID observedTarget; Vec3 observed = Vec3.f_82478_;
        Vec3 direction = Vec3.f_82478_;
        RoyalDuelMove move = RoyalDuelMove.NONE; RoyalDuelMove last = RoyalDuelMove.NONE;
        RoyalDuelMove older = RoyalDuelMove.NONE;
        RoyalDuelMove prepared = RoyalDuelMove.NONE;
        RoyalDuelMove followup = RoyalDuelMove.NONE;
        /**
         * cavalryEnded stays at Long.MIN_VALUE until a cavalry charge has run.
         */
        final long entered; long cavalryEnded = Long.MIN_VALUE; long ignoreRetreatUntil;
        /**
         * start is set so that age = now - start - 6; readyAt and nextDecision gate new moves and
         * decisions.
         */
        long nextDecision; long start; long readyAt; long mobilityReady; long majorReady;
        long lastSample; long retargetAt; long nextPath; long pathIssued;
        Vec3 leapStart; Vec3 leapEnd; Vec3 pathDestination; Vec3 pathFocus; Vec3 pathSample; Vec3 castOrigin;
        /**
         * orbitSide is 1 or -1 and picks which side of the target the path candidates circle.
         */
        int orbitSide = 1; int stalledSamples; int clashes;
        /**
         * feint marks the current move as a planned feint; feinted bars the next move from being
         * one.
         */
        boolean feint; boolean feinted;
        /**
         * Set by answer and read by act, so the meeting cut chosen during the plan is the one
         * begun.
         */
        RoyalDuelMove meet = RoyalDuelMove.NONE;
        /**
         * waitedGuard holds the hitAt of the last guard answered; evadeUntil ends the dodge after
         * a counter-cut feint.
         */
        long waitedGuard = Long.MIN_VALUE, evadeUntil = Long.MIN_VALUE;
        /**
         * The rival whose cut this move is timed onto; the rival's feint check reads it.
         */
        UUID meetFrom;
        boolean started; boolean hit; boolean lastHit; boolean blocked; boolean lastBlocked;
        /**
         * savedNoAi and savedGravity hold the flags taken at begin for restore.
         */
        boolean ownsMotion; boolean savedNoAi; boolean savedGravity; boolean openingMeteorPending = true;
        boolean field;

        /**
         * readyAt = now lets the King act on its first tick; entryHealth is the base for the
         * low-health weighting in choose.
         */
        State(NewKingBossEntity boss, long now) { this.boss = boss; entered = now; entryHealth = boss.m_21223_();
            readyAt = now; }
    }

    /**
     * A threat value and the tick it was recorded, decayed on read by a half-life of 100 ticks.
     */
    private record Threat(double value, long tick) {}
}
