/*
 * Chooses movement targets and follow-up moves for allied champions in a king encounter. refuge
 * picks a retreat point: first a nearby ally's veil, then a nearby moon healer. openGround,
 * veilSpot and towardWarden score or blend candidate positions and clamp them to the arena. Two
 * static maps carry state between server ticks. FOLLOWS holds the action queued by a leap until
 * follow consumes it, and FINISH records which units have already rolled to finish which
 * low-health foe. clearAll empties both maps.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TeamTactics {

    private TeamTactics() {}

    /**
     * Returns null when neither a veil nor a healer qualifies, so callers must handle that case.
     */
    static Vec3 refuge(LivingEntity unit) {
        Vec3 veil = veilCall(unit);
        if (veil != null) return veil;
        return healerCall(unit);
    }

    /**
     * Considers only veils kept by some other ally within 20 horizontal blocks. A unit already
     * within 8.5 blocks of the centre is skipped. So is a unit already listed as sheltered unless
     * its health is below 60%. Among the remaining veils it picks the nearest one that is not
     * overrun by foes.
     */
    private static Vec3 veilCall(LivingEntity unit) {
        if (!(unit.m_9236_() instanceof ServerLevel level)) return null;
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (ChampionArts.VeilView veil : ChampionArts.veils(level)) {
            if (!DuelReads.allies(veil.keeper(), unit) || veil.keeper() == unit) continue;
            double d = ChampionArts.horizontalDistance(unit.m_20182_(), veil.centre());
            if (d > 20.0) continue;
            boolean inside = d <= 8.5;
            boolean worn = unit.m_21223_() < unit.m_21233_() * 0.6F;
            boolean wants = !veil.sheltered().contains(unit.m_20148_()) || worn;
            if (!wants || inside) continue;
            int foes = 0;
            int friends = 0;
            // The box query reaches 10 blocks out and 5 up or down, and the next check trims it to
            // a 10-block horizontal circle. Living players count as foes even when rivals is
            // false.
            for (Entity e : level.m_45933_((Entity) null,
                    new AABB(veil.centre(), veil.centre()).m_82377_(10.0, 5.0, 10.0))) {
                if (!(e instanceof LivingEntity living) || !living.m_6084_()) continue;
                if (ChampionArts.horizontalDistance(living.m_20182_(), veil.centre()) > 10.0) continue;
                if (DuelReads.allies(veil.keeper(), living)) friends++;
                else if (DuelReads.rivals(veil.keeper(), living)
                        || living instanceof ServerPlayer) foes++;
            }
            // With 2 friends, 3 foes is still accepted (3 > 3 is false), but 4 foes drops this
            // veil.
            if (foes > friends + 1) continue;
            if (d < bestD) {
                bestD = d;
                Vec3 from = unit.m_20182_().m_82546_(veil.centre());
                Vec3 in = NewKingChampionAbilityRuntime.horizontal(from);
                // The target lies 7 blocks from the centre on the unit's side, inside the 8.5
                // radius. For a unit 15 blocks east, the point is 7 blocks east of the centre.
                best = veil.centre().m_82549_(in.m_82490_(7.0));
            }
        }
        return best;
    }

    /**
     * Only the boss or a HUGUAN champion qualifies, and only below 35% health. The search covers
     * YUESHEN champions within 30 blocks, drawn from side units in a sandbox encounter and from
     * faction legion entities otherwise. The nearest one is kept.
     */
    private static Vec3 healerCall(LivingEntity unit) {
        boolean frail = unit instanceof NewKingBossEntity
                || unit instanceof OldKingdomLegionEntity legion
                && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.HUGUAN;
        if (!frail) return null;
        if (unit.m_21223_() >= unit.m_21233_() * 0.35F) return null;
        NewKingEncounter own = NewKingEncounterManager.encounter(unit).orElse(null);
        if (own == null) return null;
        LivingEntity moon = null;
        for (LivingEntity ally : own.isSandbox() ? own.sideUnits()
                : List.copyOf(own.factionLegionEntities())) {
            if (ally instanceof OldKingdomLegionEntity champion
                    && champion.isChampion() && champion.m_6084_()
                    && champion.getLegionKind() == OldKingdomLegionKind.YUESHEN
                    && champion.m_20270_(unit) <= 30.0
                    && (moon == null || champion.m_20280_(unit) < moon.m_20280_(unit))) {
                moon = champion;
            }
        }
        // Already within 3.5 blocks of the healer means no move is needed.
        if (moon == null || moon.m_20270_(unit) < 3.5) return null;
        var into = NewKingChampionAbilityRuntime.horizontal(unit.m_20182_().m_82546_(moon.m_20182_()));
        // The point is 2.5 blocks from the healer on the unit's side, so the unit stops short of
        // the healer rather than on it.
        return moon.m_20182_().m_82549_(into.m_82490_(2.5));
    }

    /**
     * Tests 24 candidates on two rings, at half reach and full reach, spaced 30 degrees apart.
     * Each candidate is clamped to the arena and kept at the mover's height. The result is null if
     * every candidate has a foe closer than 5 blocks.
     */
    static Vec3 openGround(NewKingEncounter encounter, Vec3 near, double reach, LivingEntity mover) {
        ArtStage stage = ArtStage.of(encounter);
        Vec3 best = null;
        double bestScore = -1.0;
        for (double r : new double[]{reach * 0.5, reach}) {
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI * 2.0 / 12.0;
                Vec3 at = NewKingChampionAbilityRuntime.clampToArena(encounter,
                        near.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r));
                at = new Vec3(at.f_82479_, mover.m_20186_(), at.f_82481_);
                // 99 stands in as the foe distance when no foe is returned within radius 9, so
                // empty spots score highest.
                double nearest = 99.0;
                for (LivingEntity foe : stage.foes(at, 9.0)) {
                    nearest = Math.min(nearest, ChampionArts.horizontalDistance(foe.m_20182_(), at));
                }
                if (nearest < 5.0) continue;
                // Score is the foe distance minus a travel penalty. A spot 8 blocks from a foe and
                // 10 from the mover scores 8 − 1.5 = 6.5.
                double score = nearest - 0.15 * ChampionArts.horizontalDistance(at, mover.m_20182_());
                if (score > bestScore) {
                    bestScore = score;
                    best = at;
                }
            }
        }
        return best;
    }

    /**
     * Averages the horizontal positions of living allies within 14 blocks. The boss and champions
     * get weight 2, others weight 1. A keeper at x=0 with one champion at x=6 gives (0 + 12) / 3 =
     * 4.
     */
    static Vec3 veilSpot(NewKingEncounter encounter, LivingEntity keeper) {
        ArtStage stage = ArtStage.of(encounter);
        double x = 0.0;
        double z = 0.0;
        double w = 0.0;
        for (LivingEntity ally : stage.allies(keeper, keeper.m_20182_(), 14.0)) {
            if (!ally.m_6084_()) continue;
            double weight = ally instanceof NewKingBossEntity
                    || ally instanceof OldKingdomLegionEntity legion && legion.isChampion() ? 2 : 1;
            // The keeper always counts once, even when it is itself a champion.
            if (ally == keeper) weight = 1.0;
            x += ally.m_20185_() * weight;
            z += ally.m_20189_() * weight;
            w += weight;
        }
        if (w <= 0.0) return null;
        Vec3 at = NewKingChampionAbilityRuntime.clampToArena(encounter,
                new Vec3(x / w, keeper.m_20186_(), z / w));
        // Clamping may alter height, so the keeper's own Y is restored.
        return new Vec3(at.f_82479_, keeper.m_20186_(), at.f_82481_);
    }

    private enum Then { SWAP, VEIL }

    private record Follow(Then then, UUID ally, long until) { }

    /**
     * Holds one pending entry per leaper UUID. A second leap overwrites the first, and entries
     * expire 40 ticks after the leap.
     */
    private static final Map<UUID, Follow> FOLLOWS = new HashMap<>();

    static boolean leapThenSwap(NewKingEncounter encounter, LivingEntity moon, LivingEntity ally,
            Vec3 to, long now) {
        if (!NewKingChampionAbilityRuntime.leapTo(encounter, moon, to)) return false;
        FOLLOWS.put(moon.m_20148_(), new Follow(Then.SWAP, ally.m_20148_(), now + 40L));
        DuelReads.log("leap {} to open ground before the swap", DuelReads.name(moon));
        return true;
    }

    static boolean leapThenVeil(NewKingEncounter encounter, LivingEntity moon, Vec3 to, long now) {
        if (!NewKingChampionAbilityRuntime.leapTo(encounter, moon, to)) return false;
        FOLLOWS.put(moon.m_20148_(), new Follow(Then.VEIL, null, now + 40L));
        DuelReads.log("leap {} among her own before the veil", DuelReads.name(moon));
        return true;
    }

    /**
     * Returns false and keeps the entry while the moon is still casting. Once no cast is active,
     * the entry is removed whatever happens next. An expired entry yields false.
     */
    static boolean follow(NewKingEncounter encounter, OldKingdomLegionEntity moon, long now) {
        Follow follow = FOLLOWS.get(moon.m_20148_());
        if (follow == null || NewKingChampionAbilityRuntime.activeCast(moon) != null) return false;
        FOLLOWS.remove(moon.m_20148_());
        if (now > follow.until) return false;
        if (follow.then == Then.VEIL) {
            ChampionArts.raiseVeil(encounter, moon);
            return true;
        }
        if (!(moon.m_9236_() instanceof ServerLevel level)) return false;
        // A swap needs the recorded ally to be found in this level, alive and within 18 blocks.
        if (!(level.m_8791_(follow.ally) instanceof LivingEntity ally)
                || !ally.m_6084_() || ally.m_20270_(moon) > 18.0) return false;
        return ChampionManeuvers.swapNow(encounter, moon, ally);
    }

    /**
     * Maps each foe's UUID to the UUIDs of units that have already rolled to finish it.
     */
    private static final Map<UUID, Set<UUID>> FINISH
            = new HashMap<>();

    static void finishing(NewKingEncounter encounter,
            List<LivingEntity> own, long now) {
        // Runs only on ticks divisible by 10.
        if (now % 10L != 0L) return;
        // Entries clear when the foe is gone, dead or back above 35% health. Finishing starts
        // below 25%, so a foe must recover past 35% before units can roll on it again.
        FINISH.entrySet().removeIf(e -> {
            Entity holder = encounter.level().m_8791_(e.getKey());
            return !(holder instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_21223_() > living.m_21233_() * 0.35F;
        });
        for (LivingEntity unit : own) {
            if (!unit.m_6084_() || DuelReads.pinned(unit)) continue;
            if (FoxSniper.committed(unit)) continue;
            for (LivingEntity foe : encounter.validTargets(unit.m_20182_(), 24.0)) {
                boolean weighty = foe instanceof NewKingBossEntity
                        || foe instanceof OldKingdomLegionEntity legion && legion.isChampion();
                if (!weighty || foe.m_21223_() > foe.m_21233_() * 0.25F) continue;
                // set.add is false for a repeat, so each unit gets one roll per foe while the
                // entry lasts. A failed roll also uses that chance.
                if (!FINISH.computeIfAbsent(foe.m_20148_(), id -> new HashSet<>())
                        .add(unit.m_20148_())) continue;
                boolean fox = unit instanceof OldKingdomLegionEntity legionUnit
                        && legionUnit.getLegionKind() == OldKingdomLegionKind.HUGUAN;
                // A fox with aggression 0.5 gets 0.5 + 0.1 = 0.6. The boss starts at 0.25 and
                // other units at 0.2.
                float chance = (fox ? 0.5F
                        : unit instanceof NewKingBossEntity ? 0.25F : 0.2F)
                        + 0.2F * DuelReads.temper(unit).aggression();
                if (unit.m_217043_().m_188501_() >= chance) continue;
                DuelReads.focus(unit, foe, now + 60L);
                String how = "focus";
                // The zigzag is tried only from 4 or more blocks away. Otherwise the boss may try
                // its own seize. The focus set above stands either way for 60 ticks.
                if (fox && unit.m_20270_(foe) >= 4.0
                        && ChampionManeuvers.seizeZig(encounter, unit, foe, now)) {
                    how = "zigzag";
                } else if (unit instanceof NewKingBossEntity king
                        && LoneKingAbilityDirector.seize(encounter, king, foe, now)) {
                    how = "king";
                }
                DuelReads.log("finish {} on {} -> {}",
                        DuelReads.name(unit), DuelReads.name(foe), how);
            }
        }
    }

    /**
     * Acts only in sandbox encounters, for a BossFactionEntity holding at least two targets. It
     * picks one held target at random, and the first side unit within 30 blocks whose callMoon
     * succeeds ends the loop.
     */
    static void onRoar(LivingEntity guard, List<LivingEntity> held) {
        if (held.size() < 2 || !(guard instanceof BossFactionEntity)) return;
        NewKingEncounter own = NewKingEncounterManager.encounter(guard).orElse(null);
        if (own == null || !own.isSandbox()) return;
        LivingEntity mark = held.get(guard.m_217043_().m_188503_(held.size()));
        for (LivingEntity ally : own.sideUnits()) {
            if (!ally.m_6084_() || ally.m_20270_(guard) > 30.0) continue;
            NewKingEncounter theirs = NewKingEncounterManager.encounter(ally).orElse(null);
            if (theirs == null) continue;
            if (ChampionArts.callMoon(theirs, ally, mark)) {
                DuelReads.log("roar {} calls the moon of {}",
                        DuelReads.name(guard), DuelReads.name(ally));
                return;
            }
        }
    }

    static Vec3 towardWarden(NewKingEncounter encounter, LivingEntity fox, Vec3 destination) {
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity guard = null;
        for (LivingEntity ally : stage.allies(fox, fox.m_20182_(), 16.0)) {
            if (ally instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.JINJUN
                    && legion.m_6084_()
                    && (guard == null || legion.m_20280_(fox) < guard.m_20280_(fox))) guard = legion;
        }
        // Keeps the original destination when no JINJUN champion is within 16 blocks, or when the
        // guard is already within 3.
        if (guard == null || guard.m_20270_(fox) < 3.0) return destination;
        int aroundHim = stage.foes(guard.m_20182_(), 5.0).size();
        int aroundHer = stage.foes(fox.m_20182_(), 5.0).size();
        // Keeps the original destination when the guard has more foes within 5 blocks than the fox
        // does.
        if (aroundHim > aroundHer) return destination;
        var side = NewKingChampionAbilityRuntime.horizontal(fox.m_20182_().m_82546_(guard.m_20182_()));
        Vec3 beside = guard.m_20182_().m_82549_(side.m_82490_(2.5));
        // Blends between the destination and a spot 2.5 blocks off the guard on the fox's side,
        // using factor 0.65.
        Vec3 blended = destination.m_165921_(beside, 0.65);
        Vec3 step = blended.m_82546_(fox.m_20182_());
        // Caps the horizontal step at 10 blocks from the fox, keeping its direction.
        if (step.m_165924_() > 10.0) {
            blended = fox.m_20182_().m_82549_(step.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(10.0));
        }
        Vec3 clamped = NewKingChampionAbilityRuntime.clampToArena(encounter, blended);
        DuelReads.log("flip {} toward {}", DuelReads.name(fox), DuelReads.name(guard));
        // Keeps the destination's height, taking only X and Z from the clamped point.
        return new Vec3(clamped.f_82479_, destination.f_82480_, clamped.f_82481_);
    }

    static void clearAll() {
        FOLLOWS.clear();
        FINISH.clear();
    }
}
