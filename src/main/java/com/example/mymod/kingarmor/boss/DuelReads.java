package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class DuelReads {
    enum Kind { STRIKE, LINE, CHANNEL, GUARD }

    enum Answer { NONE, PARRY, FLIP, MIRROR, STEP, BRACE, CHARGE, MEET, LEAP, COVER, SNAP }

    /**
     * One telegraphed action. TELLS holds at most one per source, so a new tell replaces the old
     * one. For GUARD, `hitAt` is the guard's end tick and `to` is the facing vector, not a point.
     * `plans` latches each reader's decision by uuid.
     */
    static final class Tell {
        final Kind kind;
        final UUID source;
        final UUID target;
        final long hitAt;
        final Vec3 from;
        final Vec3 to;
        final double reach;
        final boolean great;
        final Map<UUID, Plan> plans = new HashMap<>();

        Tell(Kind kind, UUID source, UUID target, long hitAt, Vec3 from, Vec3 to, double reach, boolean great) {
            this.kind = kind;
            this.source = source;
            this.target = target;
            this.hitAt = hitAt;
            this.from = from;
            this.to = to;
            this.reach = reach;
            this.great = great;
        }
    }

    /**
     * What one unit will do about one tell, and on which tick. `done` makes `act` run at most
     * once. `none()` is born done, so it is never acted on, yet it still blocks a second `decide`.
     */
    static final class Plan {
        final Answer answer;
        final long at;
        boolean done;

        Plan(Answer answer, long at) {
            this.answer = answer;
            this.at = at;
        }

        static Plan none() {
            Plan plan = new Plan(Answer.NONE, 0L);
            plan.done = true;
            return plan;
        }
    }

    // Personality is DERIVED from the unit's uuid, never persisted: the same
    // champion duels the same way every time, and nothing has to be saved.
    record Temper(float aggression, float cunning, float caution) {}

    private static final Map<UUID, Tell> TELLS = new HashMap<>();

    private record Hold(UUID cast, long until) {}

    private static final Map<UUID, Hold> PINS = new HashMap<>();

    private static final class Opening {
        final long until;
        final Set<UUID> decided = new HashSet<>();

        Opening(long until) {
            this.until = until;
        }
    }

    private static final Map<UUID, Opening> OPENINGS = new HashMap<>();

    // Who each champion is currently hunting, and until when.
    private record Focus(UUID target, long until) {}

    private static final Map<UUID, Focus> FOCUS = new HashMap<>();

    /** One virtual shot in flight, landing at tick `at` within its encounter. */
    private record Shot(UUID scope, UUID foxId, UUID targetId, long at, ServerLevel level) {}

    private static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * Cooldown keys for ChampionArts.ready/arm.
     */
    private static final String NEXT_SNAP = "fantasyweapons:duel_snap_ready_at";
    private static final String NEXT_COVER = "fantasyweapons:duel_cover_ready_at";
    /**
     * Read once when the class loads.
     */
    static final boolean CHECK = System.getenv("FW_EMBER_ARENA_CHECK") != null;
    /**
     * Starts at Long.MIN_VALUE so the very first tick always sweeps.
     */
    private static long swept = Long.MIN_VALUE;

    private DuelReads() {}

    /** The duel's whole trace. Only writes when FW_EMBER_ARENA_CHECK is set. */
    static void log(String message, Object... args) {
        if (CHECK) {
            LogUtils.getLogger().info("ARENA DUEL " + message, args);
        }
    }

    /**
     * Three separate bytes of the mixed bits (bits 8-15, 24-31, 40-47), each scaled to 0..1. A
     * byte of 0xFF gives 1.0; 0x80 gives 128/255 ≈ 0.502.
     */
    static Temper temper(LivingEntity unit) {
        long bits = unit.m_20148_().getLeastSignificantBits() * 0x9E3779B97F4A7C15L
                ^ unit.m_20148_().getMostSignificantBits();
        return new Temper(
                ((bits >>> 8) & 0xFF) / 255.0f,
                ((bits >>> 24) & 0xFF) / 255.0f,
                ((bits >>> 40) & 0xFF) / 255.0f);
    }

    /**
     * Null for anything that is not a faction entity, has no encounter id, or names an unknown
     * encounter. Callers treat null as "not dueling".
     */
    private static NewKingEncounter encounterOf(Entity entity) {
        return entity instanceof BossFactionEntity faction
                && faction.getEncounterId() != null
                ? NewKingEncounterManager.encounter(faction.getEncounterId()).orElse(null)
                : null;
    }

    /** Opposing sandbox crews — the rivals between which duels happen. */
    static boolean rivals(Entity a, Entity b) {
        NewKingEncounter ea = encounterOf(a);
        NewKingEncounter eb = encounterOf(b);
        return ea != null && eb != null
                && ea.isSandbox() && eb.isSandbox()
                && ea.sandboxSide() != null && eb.sandboxSide() != null
                && !ea.sandboxSide().equals(eb.sandboxSide());
    }

    /** Our own side: the same encounter, or the same side of a sandbox pit. */
    static boolean allies(Entity a, Entity b) {
        NewKingEncounter ea = encounterOf(a);
        NewKingEncounter eb = encounterOf(b);
        if (ea == null || eb == null) return false;
        // The same encounter instance counts as allied even outside a sandbox.
        if (ea == eb) return true;
        return ea.isSandbox() && eb.isSandbox()
                && ea.sandboxSide() != null
                && ea.sandboxSide().equals(eb.sandboxSide());
    }

    // ---- tells ----

    static void strike(LivingEntity source, LivingEntity target, long hitAt, double reach, boolean great) {
        // A null target aims the tell at the caster's own position. `incoming` and `greatComing`
        // then never match it; only bystanders within reach can read it.
        if (!(source.m_9236_() instanceof ServerLevel)) return;
        TELLS.put(source.m_20148_(), new Tell(Kind.STRIKE, source.m_20148_(),
                target == null ? null : target.m_20148_(), hitAt,
                source.m_20182_(), target == null ? source.m_20182_() : target.m_20182_(),
                reach, great));
    }

    static void line(LivingEntity source, LivingEntity target, Vec3 from, Vec3 to, long hitAt) {
        Tell tell = new Tell(Kind.LINE, source.m_20148_(),
                target == null ? null : target.m_20148_(), hitAt, from, to, 1.8, false);
        // A re-cast line keeps the reads already made against it rather than
        // re-rolling them.
        Tell old = TELLS.get(source.m_20148_());
        // Only a previous LINE passes its plans on; a different kind is replaced with an empty
        // latch, and units read afresh.
        if (old != null && old.kind == Kind.LINE) {
            tell.plans.putAll(old.plans);
        }
        TELLS.put(source.m_20148_(), tell);
    }

    static void channel(LivingEntity source, LivingEntity target, long hitAt) {
        // `target` must not be null; unlike `strike`, it is used directly.
        TELLS.put(source.m_20148_(), new Tell(Kind.CHANNEL, source.m_20148_(),
                target.m_20148_(), hitAt, source.m_20182_(), target.m_20182_(), 0.0, false));
    }

    static void guard(LivingEntity source, Vec3 facing, long until) {
        TELLS.put(source.m_20148_(), new Tell(Kind.GUARD, source.m_20148_(), null,
                until, source.m_20182_(), facing, 0.0, false));
    }

    static void clear(UUID source) {
        TELLS.remove(source);
    }

    /**
     * Leaves a tell of another kind in place, so ending one action cannot wipe the newer tell that
     * replaced it.
     */
    static void clear(LivingEntity source, Kind kind) {
        Tell tell = TELLS.get(source.m_20148_());
        if (tell != null && tell.kind == kind) {
            TELLS.remove(source.m_20148_());
        }
    }

    static Tell guardOf(LivingEntity unit, long now) {
        Tell tell = TELLS.get(unit.m_20148_());
        // Needs both a live GUARD tell and the runtime's cast reporting guarding; either alone
        // gives null.
        if (tell == null || tell.kind != Kind.GUARD || now > tell.hitAt) return null;
        NewKingChampionAbilityRuntime.AbilityCast cast =
                NewKingChampionAbilityRuntime.activeCast(unit);
        return cast instanceof NewKingChampionAbilityRuntime.Guarding g && g.guarding()
                ? tell : null;
    }

    // ---- stagger & breaks ----

    /** Hold a unit until `until` under the given cast. */
    static void pin(LivingEntity target, UUID cast, long until) {
        // Replaces any earlier hold; the newest cast owns the pin.
        PINS.put(target.m_20148_(), new Hold(cast, until));
        // Whatever it was winding up or channeling comes undone.
        NewKingChampionAbilityRuntime.AbilityCast current =
                NewKingChampionAbilityRuntime.activeCast(target);
        // A running StaggerCast is left alone, so pinning a staggered unit does not cut its
        // stagger short.
        if (current != null && !(current instanceof StaggerCast)) {
            NewKingChampionAbilityRuntime.cancel(target);
        }
        clear(target.m_20148_()); // ambushed: the warning dies with the blow
        // The King and legion units are open to a pile-on for the pin's
        // whole duration.
        if (target instanceof NewKingBossEntity
                || target instanceof OldKingdomLegionEntity) {
            // Other entities can be pinned but never become an opening.
            opening(target, until);
        }
        log("pinned {}", name(target));
    }

    static boolean pinnedBy(LivingEntity target, UUID cast) {
        Hold hold = PINS.get(target.m_20148_());
        return hold != null && hold.cast.equals(cast)
                && target.m_9236_().m_46467_() <= hold.until;
    }

    static boolean pinned(LivingEntity unit) {
        Hold hold = PINS.get(unit.m_20148_());
        // Inclusive of `until`.
        return hold != null && unit.m_9236_().m_46467_() <= hold.until;
    }

    static void unpin(LivingEntity unit) {
        // Closes the opening only if a pin existed; an opening from a stagger alone stays until it
        // expires.
        if (PINS.remove(unit.m_20148_()) != null) {
            OPENINGS.remove(unit.m_20148_());
            log("freed {}", name(unit));
        }
    }

    /**
     * Frees only a hold still owned by `cast`, so a stale release cannot end a newer cast's pin.
     */
    static void unpin(LivingEntity unit, UUID cast) {
        Hold hold = PINS.get(unit.m_20148_());
        if (hold != null && hold.cast.equals(cast)) {
            PINS.remove(unit.m_20148_());
            OPENINGS.remove(unit.m_20148_());
        }
    }

    // ---- the open beat ----
    // A pinned or staggered unit is open to a pile-on until `until`; each
    // punisher decides once per opening (mirrors a read's `plans` latch).
    // `unpin` closes the opening.
    static void opening(LivingEntity unit, long until) {
        // Replaces any existing opening, which also empties `decided`: re-opening a unit lets
        // every nearby champion decide again, even one that declined a moment ago.
        OPENINGS.put(unit.m_20148_(), new Opening(until));
    }

    static void focus(LivingEntity unit, LivingEntity target, long until) {
        FOCUS.put(unit.m_20148_(), new Focus(target.m_20148_(), until));
    }

    /** Who this champion is hunting right now, if the hunt has not expired
     * and the target still stands within 40 blocks. */
    static LivingEntity focusOf(LivingEntity unit) {
        Focus focus = FOCUS.get(unit.m_20148_());
        if (focus == null || !(unit.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // Reading the focus drops it when it has expired, or the target is gone, dead or beyond 40
        // blocks.
        Entity raw = level.m_8791_(focus.target);
        if (level.m_46467_() > focus.until
                || !(raw instanceof LivingEntity target)
                || !target.m_6084_()
                || target.m_20270_(unit) > 40.0) {
            FOCUS.remove(unit.m_20148_());
            return null;
        }
        return target;
    }

    /** The soonest strike or line aimed at THIS unit that lands within
     * [min, max] ticks. */
    static Tell incoming(LivingEntity unit, long now, int min, int max) {
        // `min` and `max` are inclusive. Ties keep whichever tell the map yields first.
        Tell best = null;
        for (Tell tell : TELLS.values()) {
            if (!unit.m_20148_().equals(tell.target)) continue;
            if (tell.kind != Kind.STRIKE && tell.kind != Kind.LINE) continue;
            long left = tell.hitAt - now;
            if (left < min || left > max) continue;
            if (best == null || tell.hitAt < best.hitAt) best = tell;
        }
        return best;
    }

    static boolean channeling(LivingEntity unit, long now) {
        Tell tell = TELLS.get(unit.m_20148_());
        // True through the tick `hitAt` itself.
        return tell != null && tell.kind == Kind.CHANNEL && tell.hitAt >= now;
    }

    /** A great swing (or a line) aimed at us lands within 6..22 ticks.
     * Strikes and lines only; guards and channels don't count. */
    static boolean greatComing(LivingEntity unit, long now) {
        for (Tell tell : TELLS.values()) {
            if (!unit.m_20148_().equals(tell.target)) continue;
            if (tell.kind == Kind.GUARD || tell.kind == Kind.CHANNEL) continue;
            long left = tell.hitAt - now;
            if (left < 6 || left > 22) continue;
            if (tell.great || tell.kind == Kind.LINE) return true;
        }
        return false;
    }

    static boolean breakGuard(LivingEntity victim, LivingEntity breaker, int stagger) {
        // Returns false with no effect outside an encounter or when the victim is not guarding.
        // True means the guard was cancelled and a stagger applied.
        if (encounterOf(victim) == null) return false;
        NewKingChampionAbilityRuntime.AbilityCast cast =
                NewKingChampionAbilityRuntime.activeCast(victim);
        if (!(cast instanceof NewKingChampionAbilityRuntime.Guarding g) || !g.guarding()) {
            return false;
        }
        NewKingChampionAbilityRuntime.cancel(victim);
        Vec3 dir = NewKingChampionAbilityRuntime.horizontal(
                victim.m_20182_().m_82546_(breaker.m_20182_()));
        // `dir` points from breaker to victim, so −0.7 moves the contact 0.7 from the eye toward
        // the breaker and 0.35 lower.
        Vec3 contact = victim.m_146892_()
                .m_82549_(dir.m_82490_(-0.7)).m_82520_(0.0, -0.35, 0.0);
        ServerLevel level = (ServerLevel) victim.m_9236_();
        // The shield shattering, with a hard ring under it.
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12347_,
                SoundSource.HOSTILE, 1.4f, 0.8f);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11668_,
                SoundSource.HOSTILE, 0.8f, 0.75f);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11983_,
                SoundSource.HOSTILE, 0.9f, 0.7f);
        stagger(victim, stagger, contact, dir, false);
        log("break {} by {}", name(victim), name(breaker));
        return true;
    }

    /** Freeze a unit and throw away what it was doing: its cast is cancelled,
     * its tell cleared, and a StaggerCast takes over. */
    static void stagger(LivingEntity unit, int ticks, Vec3 contact, Vec3 dir, boolean interrupted) {
        // Does nothing off the server or outside an encounter. Any running cast is cancelled
        // first, so the StaggerCast is the only cast. The tell is cleared, so rivals stop reading
        // a swing that will not land.
        if (!(unit.m_9236_() instanceof ServerLevel level)) return;
        NewKingEncounter encounter = encounterOf(unit);
        if (encounter == null) return;
        if (NewKingChampionAbilityRuntime.activeCast(unit) != null) {
            NewKingChampionAbilityRuntime.cancel(unit);
        }
        clear(unit.m_20148_());
        NewKingChampionAbilityRuntime.put(new StaggerCast(
                encounter, unit, ticks, contact, dir, interrupted));
    }

    /** Is this unit frozen in a stagger? */
    static boolean staggered(LivingEntity unit) {
        return NewKingChampionAbilityRuntime.activeCast(unit)
                instanceof StaggerCast;
    }

    /** A cast that holds a unit still and does nothing for `ticks` ticks. */
    static final class StaggerCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final int ticks;
        private final Vec3 contact;
        private final Vec3 dir;
        private final boolean interrupted;

        StaggerCast(NewKingEncounter encounter, LivingEntity actor, int ticks,
                Vec3 contact, Vec3 dir, boolean interrupted) {
            super(encounter, actor);
            this.ticks = ticks;
            this.contact = contact;
            this.dir = dir;
            this.interrupted = interrupted;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            // The opening lasts exactly as long as the stagger: 18 ticks from tick 1000 closes at
            // 1018.
            lock(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.GUARD_BREAK,
                    ticks, interrupted ? 1 : 0, contact, dir);
            // The SAME freeze that stands the unit still opens it to a
            // pile-on.
            opening(actor, level.m_46467_() + ticks);
            actor.m_20334_(
                    dir.f_82479_ * 0.45, 0.12, dir.f_82481_ * 0.45);
            actor.f_19864_ = true;
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_()) return false;
            // The count starts at 1, so a stagger of `ticks` runs `ticks` tick calls; a value of 1
            // or less ends after the first. It also ends at once if the actor dies.
            tick++;
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
            return tick < ticks;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END,
                        0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /** Two blades meet: a clash cue, ringing sounds and sparks, and both
     * units are thrown back from the contact point. */
    static void clash(LivingEntity a, LivingEntity b, Vec3 contact) {
        ServerLevel level = (ServerLevel) a.m_9236_();
        // The arena feed records the clash for the first unit's side.
        if (a instanceof BossFactionEntity duelist) {
            EmberArenaFeed.clash(a, b, EmberArena.sideIndex(duelist.getEncounterId()));
        }
        Vec3 along = NewKingChampionAbilityRuntime.horizontal(b.m_20182_().m_82546_(a.m_20182_()));
        ChampionArts.cue(a, LegionArtPacket.Cue.CLASH, 0, 0, contact, along,
                new int[]{ b.m_19879_() });
        level.m_5594_(null, BlockPos.m_274446_(contact), SoundEvents.f_11669_,
                SoundSource.HOSTILE, 1.1f, 1.7f);
        level.m_5594_(null, BlockPos.m_274446_(contact), SoundEvents.f_11668_,
                SoundSource.HOSTILE, 0.7f, 1.25f);
        level.m_5594_(null, BlockPos.m_274446_(contact), SoundEvents.f_12514_,
                SoundSource.HOSTILE, 1.2f, 0.7f);
        level.m_5594_(null, BlockPos.m_274446_(contact), SoundEvents.f_11699_,
                SoundSource.HOSTILE, 0.5f, 1.6f);
        level.m_8767_(ParticleTypes.f_123797_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                24, 0.2, 0.2, 0.2, 0.6);
        // Each unit is pushed horizontally away from the contact point, so two units with the
        // contact between them separate.
        for (LivingEntity unit : List.of(a, b)) {
            Vec3 back = NewKingChampionAbilityRuntime.horizontal(unit.m_20182_().m_82546_(contact));
            unit.m_20334_(back.f_82479_ * 0.75, 0.18, back.f_82481_ * 0.75);
            unit.f_19864_ = true;
            unit.f_19812_ = true;
            // A quick afterimage on each unit thrown back.
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(unit.m_19879_(), 8),
                    level.m_46472_(), unit.m_20185_(), unit.m_20186_(), unit.m_20189_(), 96.0);
        }
        log("clash {} {}", name(a), name(b));
    }

    static String name(LivingEntity unit) {
        // Champion kinds print in upper case and ordinary legion units in lower case, so the log
        // tells them apart.
        if (unit instanceof NewKingBossEntity) return "KING";
        if (unit instanceof OldKingdomLegionEntity legion) {
            return legion.isChampion()
                    ? legion.getLegionKind().name()
                    : legion.getLegionKind().name().toLowerCase(Locale.ROOT);
        }
        return unit.m_6095_().m_147048_();
    }

    // ---- the per-encounter sweep ----

    static void tickEncounter(NewKingEncounter encounter) {
        ServerLevel level = encounter.level();
        long now = level.m_46467_();

        // Tables are global: one sweep per game tick, whichever encounter
        // ticks first. Stale tells, openings, pins and focus drop out here.
        if (swept != now) {
            swept = now;
            TELLS.values().removeIf(tell -> now > tell.hitAt + 4);
            OPENINGS.values().removeIf(open -> now > open.until);
            PINS.values().removeIf(hold -> now > hold.until + 2);
            FOCUS.values().removeIf(focus -> now > focus.until);
        }

        // This encounter's shots land once they are due.
        Iterator<Shot> shots = SHOTS.iterator();
        while (shots.hasNext()) {
            Shot shot = shots.next();
            // Shots of other encounters wait for their own tick. A shot whose encounter never
            // ticks stays until `forget` or `clearAll`.
            if (!shot.scope.equals(encounter.id()) || now < shot.at) continue;
            shots.remove();
            landShot(encounter, shot);
        }

        // Only a live sandbox pit is fought over.
        if (!encounter.isSandbox() || !encounter.phase().isCombatActive()) return;

        // Living champions and the King are the ones who read.
        List<LivingEntity> own = new ArrayList<>();
        for (OldKingdomLegionEntity unit : encounter.factionLegionEntities()) {
            if (unit.isChampion() && unit.m_6084_()) own.add(unit);
        }
        NewKingBossEntity king = encounter.boss();
        if (king != null && king.m_6084_()) own.add(king);
        if (own.isEmpty()) return;

        // Every pending tell from a rival: threatened units read it once and
        // answer when their plan comes due; the others may help.
        for (Tell tell : List.copyOf(TELLS.values())) {
            if (tell.kind == Kind.GUARD) continue;
            long left = tell.hitAt - now;
            // A tell that lands this tick or already has landed is left alone; it is no longer
            // readable.
            if (left < 1) continue; // resolves on its own
            Entity caster = level.m_8791_(tell.source);
            if (!(caster instanceof LivingEntity source) || !source.m_6084_()) continue;
            // Every unit in `own` belongs to this one encounter, so testing rivalry against the
            // first one covers all of them.
            if (!rivals(source, own.get(0))) continue;

            for (LivingEntity unit : own) {
                if (!unit.m_6084_()) continue;
                if (threatened(tell, unit)) {
                    // `decide` runs at most once per unit per tell; later sweeps only wait for the
                    // plan's `at` tick. A `Plan.none()` result is already done, so it latches "no
                    // answer" for the rest of the tell.
                    Plan plan = tell.plans.computeIfAbsent(unit.m_20148_(),
                        ignored -> decide(encounter, unit, tell, source, now));
                    // A plan whose tick has already passed still fires once, on the next sweep
                    // that sees it.
                    if (!plan.done && now >= plan.at) {
                        plan.done = true;
                        act(encounter, unit, tell, source, plan, now);
                    }
                } else {
                    help(encounter, unit, tell, source, now);
                }
            }
        }

        // Then the hunt: champions whose foe is opened for a pile-on swarm in.
        seizeOpenings(encounter, own, now);
        ChampionManeuvers.tickTriumphs(encounter, own, now);
        TeamTactics.finishing(encounter, own, now);
    }

    /** Pile onto foes that are opened — pinned or mid-stagger. Runs below
     * the reads; each unit decides once per opening. */
    private static void seizeOpenings(NewKingEncounter encounter, List<LivingEntity> own, long now) {
        if (OPENINGS.isEmpty()) return;
        ServerLevel level = encounter.level();
        for (Map.Entry<UUID, Opening> entry : List.copyOf(OPENINGS.entrySet())) {
            Opening open = entry.getValue();
            // No point starting a hunt the window cannot outlast.
            if (open.until - now < 6) continue;
            Entity raw = level.m_8791_(entry.getKey());
            if (!(raw instanceof LivingEntity foe) || !foe.m_6084_()) continue;
            if (!rivals(foe, own.get(0))) continue;
            for (LivingEntity unit : own) {
                if (!unit.m_6084_() || unit.m_20270_(foe) > 22.0) continue;
                // Already decided on this opening.
                if (open.decided.contains(unit.m_20148_())) continue;
                // Committed to a volley: skipped, and not yet recorded.
                if (com.example.mymod.kingarmor.boss.FoxSniper.committed(unit)) continue;
                // The decision is recorded here, so a unit that said no is
                // not asked again for this opening.
                open.decided.add(unit.m_20148_());
                // Aggression 0 gives a 45% chance to seize; aggression 1 gives 85%. A pinned unit
                // always lets the foe be.
                float link = 0.45F + 0.4F * temper(unit).aggression();
                boolean free = pinned(unit)
                        || unit.m_217043_().m_188501_() >= link;
                if (free) {
                    log("seize {} lets {} be", name(unit), name(foe));
                    continue;
                }
                // The hunt outlasts the opening by 20 ticks.
                focus(unit, foe, open.until + 20);
                String move = seize(encounter, unit, foe, now);
                log("seize {} on {} -> {}", name(unit), name(foe), move);
            }
        }
    }

    /** Try the unit's own finisher on an opened foe; without one it only
     * focuses the foe. */
    private static String seize(NewKingEncounter encounter, LivingEntity unit,
            LivingEntity foe, long now) {
        // Returns a label for the log only. "focus" means no finisher started; the focus was set
        // before the call.
        if (unit instanceof NewKingBossEntity king) {
            return LoneKingAbilityDirector.seize(encounter, king, foe, now) ? "king" : "focus";
        }
        if (unit instanceof OldKingdomLegionEntity legion && free(unit)) {
            double gap = unit.m_20270_(foe);
            switch (legion.getLegionKind()) {
                case HUGUAN -> {
                    if (gap >= 5.0 && gap <= 18.0
                            && ChampionArts.readShadow(encounter, unit, foe, now)) {
                        return "shadow";
                    }
                    if (gap >= 4.0 && ChampionManeuvers.seizeZig(encounter, unit, foe, now)) {
                        return "zigzag";
                    }
                }
                case JINJUN -> {
                    if (gap >= 4.0 && gap <= 13.0
                            && ChampionGuardArts.readCharge(encounter, unit, foe, now)) {
                        return "charge";
                    }
                }
                case YUESHEN -> {
                    if (gap >= 3.0 && gap <= 10.0
                            && ChampionManeuvers.seizeWheel(encounter, unit, foe, now)) {
                        return "wheel";
                    }
                }
            }
        }
        return "focus";
    }

    // ---- the read ----

    private static boolean threatened(Tell tell, LivingEntity unit) {
        // The named target is always threatened, however far away. Bystanders are threatened only
        // by strikes and lines.
        if (unit.m_20148_().equals(tell.target)) return true;
        return switch (tell.kind) {
            case STRIKE -> {
                Entity caster = unit.m_9236_() instanceof ServerLevel level
                        ? level.m_8791_(tell.source) : null;
                // A bystander counts only within reach + 0.5 and with a dot product above 0.35
                // against the caster's forward direction. Units beside or behind the swing are
                // ignored.
                if (caster == null || caster.m_20270_(unit) > tell.reach + 0.5) yield false;
                // Only a swing in front of the caster, inside its reach,
                // threatens a bystander.
                Vec3 fwd = Vec3.m_82498_(0.0f, caster.m_146908_());
                Vec3 to = NewKingChampionAbilityRuntime.horizontal(
                        unit.m_20182_().m_82546_(caster.m_20182_()));
                yield fwd.m_82526_(to) > 0.35;
            }
            // Horizontal projection onto the segment, clamped to its ends. For a line from (0,0,0)
            // to (10,0,0), a unit at (5,0,2) projects to (5,0,0), 2 away, and is threatened. A
            // unit at (12,0,0) clamps to the end, also 2 away, and is threatened. At (13,0,0) it
            // is 3 away and is not. A line shorter than 0.001 threatens no bystander.
            case LINE -> {
                Vec3 path = tell.to.m_82546_(tell.from).m_82542_(1.0, 0.0, 1.0);
                double length = path.m_82553_();
                if (length < 0.001) yield false;
                Vec3 rel = unit.m_20182_().m_82546_(tell.from).m_82542_(1.0, 0.0, 1.0);
                double along = Mth.m_14008_(rel.m_82526_(path) / (length * length), 0.0, 1.0);
                yield ChampionArts.horizontalDistance(unit.m_20182_(),
                        tell.from.m_82549_(path.m_82490_(along))) <= 2.2;
            }
            default -> false;
        };
    }

    /**
     * Act `late`..`early` ticks before the blow, never before `now`. With early 12 and late 5, the
     * roll covers 0..7, so the lead is 5..12. With `hitAt` 100 that means acting on tick 88..95.
     * If `early` < `late`, the lead is always `late`.
     */
    private static long within(LivingEntity unit, long hitAt, long now, int early, int late) {
        // Answer a random `late..early` ticks before the blow, never before now.
        int lead = late + unit.m_217043_().m_188503_(Math.max(1, early - late + 1));
        return Math.max(now, hitAt - lead);
    }

    private static Plan decide(NewKingEncounter encounter, LivingEntity unit,
            Tell tell, LivingEntity source, long now) {
        // A unit pinned when it first reads latches NONE for the whole tell, even if it is freed
        // before the blow.
        if (pinned(unit)) {
            log("read {} {} {} -> pinned", name(unit), tell.kind, name(source));
            return Plan.none();
        }
        if (unit instanceof NewKingBossEntity boss) {
            Plan plan = LoneKingAbilityDirector.answer(encounter, boss, tell, source, now);
            log("read KING {} {} -> {}", tell.kind, name(source), plan.answer);
            return plan;
        }
        // Only legion units read further, and never a channel; a Hu-Guan can still snap at a
        // channel through `help`.
        if (!(unit instanceof OldKingdomLegionEntity legion) || tell.kind == Kind.CHANNEL) {
            return Plan.none();
        }
        Temper temper = temper(unit);
        RandomSource random = unit.m_217043_();
        // A champion sees only a fraction of the tells it faces, depending on
        // its kind; when the read misses, the swing lands like a normal one.
        float sight = switch (legion.getLegionKind()) {
            case HUGUAN -> 0.62F;
            case JINJUN -> 0.55F;
            case YUESHEN -> 0.58F;
        };
        // Caution sees a little more.
        sight += (temper.caution() - 0.5F) * 0.25F;
        if (random.m_188501_() >= sight) {
            log("read {} {} {} -> missed", legion.getLegionKind(), tell.kind, name(source));
            return Plan.none();
        }
        boolean hardcore = ChampionArts.hardcore(encounter);
        boolean line = tell.kind == Kind.LINE;
        // EnumMap, so `pick` walks the answers in declaration order and the same roll always maps
        // to the same answer.
        Map<Answer, Float> weights = new EnumMap<>(Answer.class);
        switch (legion.getLegionKind()) {
            case HUGUAN -> {
                // Parry needs the hardcore arts and a ready move; the flip is
                // always available as the fallback dodge.
                if (hardcore && ChampionArts.parryReady(unit, now)) {
                    weights.put(Answer.PARRY, (line ? 0.6F : 1.0F) + temper.aggression());
                }
                if (ChampionGuardArts.dodgeReady(unit, now)) {
                    weights.put(Answer.FLIP, (line ? 1.0F : 0.5F) + temper.caution());
                }
            }
            case JINJUN -> {
                if (hardcore && ChampionGuardArts.braceReady(unit, now)) {
                    weights.put(Answer.BRACE, 1.0F + temper.caution());
                }
                if (hardcore && line && ChampionGuardArts.chargeReady(unit, now)
                        && unit.m_20270_(source) <= 13.0
                        && unit.m_20270_(source) >= 4.0) {
                    weights.put(Answer.CHARGE, 0.6F + temper.aggression());
                }
            }
            case YUESHEN -> {
                if (hardcore && ChampionGuardArts.mirrorReady(unit, now)) {
                    weights.put(Answer.MIRROR, (line ? 0.6F : 1.0F) + temper.caution());
                }
                if (hardcore && ChampionGuardArts.stepReady(unit, now)) {
                    weights.put(Answer.STEP, (line ? 1.2F : 0.8F) + 0.5F * temper.aggression());
                }
            }
        }
        // With nothing ready the map is empty and `pick` gives NONE. The unit still latches
        // `Plan.none()` and does not re-read this tell.
        Answer chosen = pick(weights, random.m_188501_());
        long at = switch (chosen) {
            // Parry, mirror and brace answer late so the blow is close enough
            // to meet; the dodges answer a little later still.
            case PARRY -> within(unit, tell.hitAt, now, 12, 5);
            case MIRROR -> within(unit, tell.hitAt, now, 12, 4);
            case BRACE -> within(unit, tell.hitAt, now, 14, 4);
            case FLIP, STEP -> within(unit, tell.hitAt, now, 8, 3);
            // CHARGE and anything else act on the same tick they are read.
            default -> now;
        };
        log("read {} {} {} -> {}", legion.getLegionKind(), tell.kind, name(source), chosen);
        return chosen == Answer.NONE ? Plan.none() : new Plan(chosen, at);
    }

    /**
     * `roll` is in [0,1). Negative weights count as zero. Take PARRY 1.5 and FLIP 0.5, total 2.0.
     * A roll of 0.7 gives 1.4, and 1.4 − 1.5 < 0 picks PARRY. A roll of 0.8 gives 1.6, leaves 0.1
     * after PARRY, and picks FLIP. The EnumMap walks in declaration order, so the mapping is
     * stable. Falling out of the loop returns the last entry.
     */
    static Answer pick(Map<Answer, Float> weights, float roll) {
        float total = 0.0f;
        for (float weight : weights.values()) total += Math.max(0.0f, weight);
        if (total <= 0.0f) return Answer.NONE;
        float at = roll * total;
        Answer last = Answer.NONE;
        for (Map.Entry<Answer, Float> entry : weights.entrySet()) {
            last = entry.getKey();
            at -= Math.max(0.0f, entry.getValue());
            if (at < 0.0f) return last;
        }
        return last;
    }

    private static boolean free(LivingEntity unit) {
        return unit.m_6084_()
                && !NewKingAbilityRuntime.hasSuperArmor(unit)
                && !unit.m_20159_()
                && !pinned(unit);
    }

    // ---- the answer ----

    private static void act(NewKingEncounter encounter, LivingEntity unit, Tell tell,
            LivingEntity source, Plan plan, long now) {
        if (unit instanceof NewKingBossEntity boss) {
            LoneKingAbilityDirector.act(encounter, boss, tell, source, plan, now);
            return;
        }
        // A unit that is no longer free when its plan comes due drops it silently; the plan is
        // already marked done.
        if (!free(unit)) return;
        // Against a line, the threat is the line's nearest point and the direction is the line's;
        // for other tells, the caster's position and no direction.
        Vec3 threat = tell.kind == Kind.LINE ? closestOnLine(tell, unit) : source.m_20182_();
        Vec3 lineDir = tell.kind == Kind.LINE
                ? NewKingChampionAbilityRuntime.horizontal(tell.to.m_82546_(tell.from))
                : null;
        boolean ok = switch (plan.answer) {
            case PARRY -> ChampionArts.readParry(encounter, unit, source, now);
            case MIRROR -> ChampionGuardArts.readMirror(encounter, unit, source, now);
            case BRACE -> ChampionGuardArts.readBrace(encounter, unit, source, now);
            case FLIP -> ChampionGuardArts.readFlip(encounter, unit, source, threat, lineDir, now);
            case STEP -> ChampionGuardArts.readStep(encounter, unit, threat, lineDir, now);
            case CHARGE -> ChampionGuardArts.readCharge(encounter, unit, source, now);
            default -> false;
        };
        log("answer {} {} {}", name(unit), plan.answer, ok ? "ok" : "unable");
    }

    private static Vec3 closestOnLine(Tell tell, LivingEntity unit) {
        Vec3 path = tell.to.m_82546_(tell.from).m_82542_(1.0, 0.0, 1.0);
        double length = path.m_82553_();
        if (length < 0.001) return tell.from;
        double along = Mth.m_14008_(unit.m_20182_().m_82546_(tell.from)
                .m_82542_(1.0, 0.0, 1.0).m_82526_(path) / (length * length), 0.0, 1.0);
        return tell.from.m_82549_(path.m_82490_(along));
    }

    // ---- helping out ----

    private static void help(NewKingEncounter encounter, LivingEntity unit,
            Tell tell, LivingEntity source, long now) {
        if (!(unit instanceof OldKingdomLegionEntity me) || !me.isChampion()) return;
        long left = tell.hitAt - now;
        // A Jinjun may cover a nearby ally that a strike or line is aimed at,
        // 7..30 ticks before the blow.
        if (me.getLegionKind() == OldKingdomLegionKind.JINJUN
                && (tell.kind == Kind.STRIKE || tell.kind == Kind.LINE)
                && left >= 7 && left <= 30 && tell.target != null
                && !tell.plans.containsKey(unit.m_20148_())) {
            Entity raw = encounter.level().m_8791_(tell.target);
            if (raw instanceof LivingEntity ally && ally != unit
                    && allies(unit, ally) && unit.m_20270_(ally) <= 10.0) {
                Temper temper = temper(unit);
                // Cover only what is worth covering: the King, a hurt ally,
                // a champion, a line or a great swing.
                boolean worth = tell.great || ally instanceof NewKingBossEntity
                        || ally.m_21223_() < ally.m_21233_() * 0.5F
                        || tell.kind == Kind.LINE
                        || (ally instanceof OldKingdomLegionEntity stander
                                && stander.isChampion());
                Plan plan = Plan.none();
                if (worth && ChampionArts.hardcore(encounter) && free(unit)
                        && ChampionGuardArts.braceReady(unit, now)
                        && ChampionArts.ready(unit, NEXT_COVER, now)
                        && unit.m_217043_().m_188501_()
                                < 0.3F + 0.4F * temper.caution()) {
                    boolean started = ChampionGuardArts.startCover(
                            encounter, unit, ally, source, now);
                    if (started) {
                        // The 260-tick cooldown is armed only when the cover actually starts.
                        ChampionArts.arm(unit, NEXT_COVER, now + 260);
                    }
                    log("cover {} for {} from {} -> {}", name(unit), name(ally),
                            name(source), started ? "ok" : "unable");
                }
                // The decision is latched as a finished plan, so later scans
                // do not ask again for this tell.
                tell.plans.put(unit.m_20148_(), plan);
                return;
            }
        }
        // A Hu-Guan may snap a shot at a legion caster of a line or channel.
        if (me.getLegionKind() == OldKingdomLegionKind.HUGUAN
                && (tell.kind == Kind.LINE || tell.kind == Kind.CHANNEL)
                && left >= 5 && source instanceof OldKingdomLegionEntity
                && !tell.plans.containsKey(unit.m_20148_())) {
            Plan plan = Plan.none();
            Temper temper = temper(unit);
            if (free(unit) && !com.example.mymod.kingarmor.boss.FoxSniper.committed(unit) && unit.m_20270_(source) <= 26.0
                    && unit.m_142582_(source)
                    && ChampionArts.ready(unit, NEXT_SNAP, now)
                    && unit.m_217043_().m_188501_()
                            < 0.25F + 0.35F * temper.aggression()) {
                // The 240-tick cooldown is armed before the shot is queued.
                ChampionArts.arm(unit, NEXT_SNAP, now + 240);
                snap(encounter, unit, source, now);
            }
            tell.plans.put(unit.m_20148_(), plan);
        }
    }

    // ---- the snap ----
    // A virtual shot: the cue and sounds play now, and the hit lands 3 ticks
    // later through SHOTS.

    private static void snap(NewKingEncounter encounter, LivingEntity fox,
            LivingEntity at, long now) {
        NewKingChampionAbilityRuntime.face(fox, at);
        ChampionArts.cue(fox, LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0,
                fox.m_146892_(), fox.m_146892_(), new int[]{ at.m_19879_() });
        encounter.level().m_5594_(null, fox.m_20183_(), SoundEvents.f_11687_,
                SoundSource.HOSTILE, 1.3f, 1.5f);
        encounter.level().m_5594_(null, fox.m_20183_(), SoundEvents.f_11949_,
                SoundSource.HOSTILE, 0.6f, 1.7f);
        SHOTS.add(new Shot(encounter.id(), fox.m_20148_(), at.m_20148_(), now + 3,
                encounter.level()));
        log("snap {} at {}", name(fox), name(at));
    }

    private static void landShot(NewKingEncounter encounter, Shot shot) {
        // The shot fizzles if either entity cannot be found or the target is dead; the fox need
        // not be alive.
        if (!(shot.level.m_8791_(shot.foxId) instanceof LivingEntity fox)
                || !(shot.level.m_8791_(shot.targetId) instanceof LivingEntity at)
                || !at.m_6084_()) return;
        // Chip damage, credited to the fox and labelled for the stats.
        EmberArenaStats.label("snap", () ->
                NewKingChampionAbilityRuntime.hurtSplit(encounter, fox, at, 3.0F, 1.0F));
        // A target caught winding up is interrupted.
        NewKingChampionAbilityRuntime.AbilityCast cast =
                NewKingChampionAbilityRuntime.activeCast(at);
        // Only a target caught winding up is staggered, for 18 ticks, marked as interrupted.
        if (cast instanceof NewKingChampionAbilityRuntime.Windup w && w.winding()) {
            Vec3 dir = NewKingChampionAbilityRuntime.horizontal(at.m_20182_().m_82546_(fox.m_20182_()));
            stagger(at, 18, at.m_146892_().m_82549_(dir.m_82490_(-0.4)), dir, true);
            shot.level.m_5594_(null, at.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 1.0f, 1.4f);
            log("interrupt {} by {}", name(at), name(fox));
        }
    }

    // ---- lifecycle ----

    static void forget(UUID encounterId) {
        // Only shots are scoped to an encounter; tells, pins, openings and focus are keyed by unit
        // and age out in the sweep.
        SHOTS.removeIf(shot -> shot.scope.equals(encounterId));
    }

    static void clearAll() {
        TELLS.clear();
        SHOTS.clear();
        PINS.clear();
        OPENINGS.clear();
        FOCUS.clear();
    }
}
