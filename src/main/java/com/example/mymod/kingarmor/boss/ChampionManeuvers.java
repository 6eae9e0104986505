/*
 * Runs the champion maneuvers of a boss encounter. The try* and seize* entry points gate each art
 * by a tick-counter rhythm, per-unit cooldown keys, distance, sight and random rolls, then queue a
 * cast object with NewKingChampionAbilityRuntime.put. Each cast captures its geometry in begin and
 * plays out as a fixed tick script in tick, which returns false once finished; cleanupCast then
 * resets movement flags and, for most casts, sends an END cue. The onDeath listener fills the
 * shared TRIUMPHS map, tickTriumphs later drains it into TriumphCast, and onAttack cancels hits
 * during the swap transit and the wheel glide.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ControlEscapeRules;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Manœuvres des champions : échange, roue de lune, interception, provocation,
 * balayage, crochet, zigzag et triomphe.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
final class ChampionManeuvers {
    /**
     * Key names under which ChampionArts stores each unit's next-ready tick; arm writes now plus
     * the matching cooldown, and readyAt, ready and restless read these keys back.
     */
    private static final String NEXT_WHEEL = "fantasyweapons:art_moon_wheel_ready_at";
    private static final String NEXT_SWAP = "fantasyweapons:art_moon_swap_ready_at";
    private static final String NEXT_SWEEP = "fantasyweapons:art_iron_sweep_ready_at";
    private static final String NEXT_HOOK = "fantasyweapons:art_iron_hook_ready_at";
    private static final String NEXT_ZIG = "fantasyweapons:art_fox_zig_ready_at";
    private static final String NEXT_INTERCEPT = "fantasyweapons:art_iron_intercept_ready_at";
    private static final String NEXT_TAUNT = "fantasyweapons:art_iron_taunt_ready_at";
    /**
     * Cooldowns are added to the caller's now value; the damage constants pass through stage.scale
     * before each strike.
     */
    private static final long INTERCEPT_COOLDOWN = 200L;
    private static final long TAUNT_COOLDOWN = 400L;
    private static final float INTERCEPT_PHYSICAL = 4.0F;
    private static final long WHEEL_COOLDOWN = 360L;
    private static final float WHEEL_PHYSICAL = 2.0F;
    private static final float WHEEL_MAGIC = 4.0F;
    private static final long SWAP_COOLDOWN = 600L;
    private static final long SWEEP_COOLDOWN = 280L;
    private static final long HOOK_COOLDOWN = 360L;
    private static final long ZIG_COOLDOWN = 240L;
    private static final float SWEEP_PHYSICAL = 5.0F;
    private static final float HOOK_BASH = 5.0F;
    private static final float ZIG_PHYSICAL = 2.5F;
    private static final float ZIG_MAGIC = 1.0F;
    /**
     * Maps a champion's UUID to the last tick at which its earned triumph may still start. Only
     * onDeath writes it, with now + 100; tickTriumphs removes entries on use or expiry, and
     * clearAll empties it. Being static, it is shared by every encounter.
     */
    private static final Map<UUID, Long> TRIUMPHS = new HashMap<>();

    private ChampionManeuvers() {
    }

    /**
     * Drops every pending triumph at once, whichever encounter earned it.
     */
    static void clearAll() {
        TRIUMPHS.clear();
    }

    // ===== Triomphe : le vainqueur d'un champion pose =====

    static void tickTriumphs(NewKingEncounter encounter, List<LivingEntity> own, long now) {
        // Entries exist only after a champion kill, so this check skips the loop over own on most
        // calls.
        if (TRIUMPHS.isEmpty()) {
            return;
        }
        // Only units in own are examined; an entry whose unit is not in this list stays in the map
        // until a later call handles it or clearAll runs.
        for (LivingEntity unit : own) {
            Long until = TRIUMPHS.get(unit.m_20148_());
            if (until == null) {
                continue;
            }
            // Expiry is strict: an entry stamped 1100 can still fire at now 1100 and is dropped
            // without a cast at 1101. A unit that fails the m_6084_ check also loses its entry.
            if (now > until || !unit.m_6084_()) {
                TRIUMPHS.remove(unit.m_20148_());
                continue;
            }
            // Any of these busy states only postpones the pose: the entry is kept, so the next
            // call retries while the window is open. A foe within 2.5 of the unit also blocks it.
            if (NewKingAbilityRuntime.hasSuperArmor(unit) || unit.m_20159_() || DuelReads.pinned(unit)
                    || FoxSniper.committed(unit) || (unit instanceof NewKingBossEntity king && LoneKingAbilityDirector.moving(king))
                    || !ArtStage.of(encounter).foes(unit.m_20182_(), 2.5).isEmpty()) {
                continue;
            }
            // The entry is removed before queuing, so one kill can start at most one TriumphCast.
            TRIUMPHS.remove(unit.m_20148_());
            NewKingChampionAbilityRuntime.put(new TriumphCast(encounter, unit));
            DuelReads.log("triumph {}", DuelReads.name(unit));
        }
    }

    /**
     * Shared gate for the maneuvers: the encounter must pass ChampionArts.hardcore and not be
     * practice, and the unit must fail both the m_20159_ check and DuelReads.pinned.
     */
    private static boolean able(NewKingEncounter encounter, LivingEntity unit) {
        return ChampionArts.hardcore(encounter) && !encounter.isPractice() && !unit.m_20159_() && !DuelReads.pinned(unit);
    }

    /**
     * Casts a block ray from one unit above the actor's position to one unit above the target,
     * against collision shapes and ignoring fluids. The line counts as clear only when nothing is
     * hit; entities are not part of the test.
     */
    private static boolean clearLine(LivingEntity actor, Vec3 to) {
        BlockHitResult hit = actor.m_9236_().m_45547_(new ClipContext(
                actor.m_20182_().m_82520_(0.0, 1.0, 0.0), to.m_82520_(0.0, 1.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Picks a target through NewKingCombatAi.selectTarget around the unit. A Mob passes its
     * current m_5448_ target as the preferred choice; any other entity passes null.
     */
    private static LivingEntity markOf(NewKingEncounter encounter, LivingEntity unit, double radius) {
        return NewKingCombatAi.selectTarget(encounter, unit.m_20182_(), radius,
                unit instanceof Mob mob ? mob.m_5448_() : null);
    }

    /**
     * Turns a horizontal direction into the yaw used by face, SwapCast and WheelCast: Mth.m_14136_
     * of the z and x parts, multiplied by the fixed factor, minus 90.
     */
    private static float yaw(Vec3 along) {
        return (float) (Mth.m_14136_(along.f_82481_, along.f_82479_) * 57.2957763671875) - 90.0F;
    }

    /**
     * Writes the same yaw through three setters so the values agree before a cue is sent.
     */
    private static void face(LivingEntity actor, Vec3 along) {
        float y = yaw(along);
        actor.m_146922_(y);
        actor.m_5618_(y);
        actor.m_5616_(y);
    }

    // ===== Échange & Roue de lune =====

    static boolean tryMoon(NewKingEncounter encounter, OldKingdomLegionEntity moon, long now) {
        // Work happens only when the tick counter f_19797_ is a multiple of 5, so at most one call
        // in five does anything.
        if (!able(encounter, moon) || moon.f_19797_ % 5 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);

        // Swap is tried first. It needs its own cooldown ready, a troubled ally and a 70% roll; if
        // there is no ally or the roll fails, the code falls through to the wheel check.
        if (ChampionArts.readyAt(moon, NEXT_SWAP, now, 200L)) {
            LivingEntity ally = troubled(encounter, stage, moon, now);
            if (ally != null && moon.m_217043_().m_188501_() < 0.7F) {
                // The cooldown is armed before the leap is attempted, so the leap path and the
                // direct swap both consume it.
                ChampionArts.arm(moon, NEXT_SWAP, now + SWAP_COOLDOWN);
                Vec3 open = TeamTactics.openGround(encounter, ally.m_20182_(), 9.0, moon);
                // A leap is used only when open ground near the ally lies more than 3.5 and at
                // most 18 horizontal units from the moon and leapThenSwap accepts; otherwise
                // startSwap trades places directly.
                if (open != null && ChampionArts.horizontalDistance(open, moon.m_20182_()) > 3.5
                        && ChampionArts.horizontalDistance(open, moon.m_20182_()) <= 18.0
                        && TeamTactics.leapThenSwap(encounter, moon, ally, open, now)) {
                    return true;
                }
                startSwap(encounter, stage, moon, ally);
                return true;
            }
        }

        // The earlier check already required a multiple of 5, so this one halves the rate to
        // multiples of 10.
        if (moon.f_19797_ % 10 != 0 || !ChampionArts.readyAt(moon, NEXT_WHEEL, now, 120L)) {
            return false;
        }
        LivingEntity mark = markOf(encounter, moon, 14.0);
        if (mark == null) {
            return false;
        }
        double d = moon.m_20270_(mark);
        boolean eager = ChampionArts.restless(encounter, moon, NEXT_WHEEL, now, 200L);
        // The wheel needs a target 3 to 10 away, in sight by m_142582_, with a clear block line,
        // and a roll below 0.35, or 0.7 when restless. Example: at distance 6 a roll of 0.5 fails
        // normally but passes when restless.
        if (d < 3.0 || d > 10.0 || !moon.m_142582_(mark) || !clearLine(moon, mark.m_20182_())
                || moon.m_217043_().m_188501_() >= (eager ? 0.7F : 0.35F)) {
            return false;
        }
        ChampionArts.arm(moon, NEXT_WHEEL, now + WHEEL_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new WheelCast(stage, moon, mark));
        return true;
    }

    /** Allié en difficulté autour de la lune, candidat à l'échange. */
    private static LivingEntity troubled(NewKingEncounter encounter, ArtStage stage, LivingEntity moon, long now) {
        // Scores allies within 16. Pinned adds 3, a running stagger adds 2, m_21223_ under 35% of
        // m_21233_ with a foe within 3.5 adds 1.5, and a great attack coming adds 2. Example:
        // pinned and staggered scores 5 and beats a low-health ally at 1.5.
        LivingEntity best = null;
        // Because scoring starts at 0 and the comparison is strict, an ally with no trouble is
        // never chosen and ties keep the earlier ally.
        double bestScore = 0.0;
        for (LivingEntity ally : stage.allies(moon, moon.m_20182_(), 16.0)) {
            if (ally == moon || !ally.m_6084_() || ally.m_20159_()) {
                continue;
            }
            // Only the king and champion legions can be swapped with.
            boolean weighty = ally instanceof NewKingBossEntity
                    || (ally instanceof OldKingdomLegionEntity legion && legion.isChampion());
            if (!weighty) {
                continue;
            }
            NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(ally);
            // An ally already running any cast other than a stagger, or a king mid-move, is
            // skipped. A stagger is allowed because startSwap cancels it.
            if (cast != null && !(cast instanceof DuelReads.StaggerCast)
                    || (ally instanceof NewKingBossEntity king && LoneKingAbilityDirector.moving(king))) {
                continue;
            }
            double score = 0.0;
            if (DuelReads.pinned(ally)) {
                score += 3.0;
            }
            if (cast instanceof DuelReads.StaggerCast) {
                score += 2.0;
            }
            if (ally.m_21223_() < ally.m_21233_() * 0.35F && !stage.foes(ally.m_20182_(), 3.5).isEmpty()) {
                score += 1.5;
            }
            if (DuelReads.greatComing(ally, now)) {
                score += 2.0;
            }
            if (score > bestScore) {
                bestScore = score;
                best = ally;
            }
        }
        return best;
    }

    /** Allié menacé : {protégé, agresseur} s'il faut s'intercaler. */
    static LivingEntity[] pressed(ArtStage stage, LivingEntity guard, double reach) {
        // Returns a new two-element array, ward then foe, for the best-scoring pair, or null when
        // no pair scores above 0.
        LivingEntity[] best = null;
        double bestScore = 0.0;
        for (LivingEntity ally : stage.allies(guard, guard.m_20182_(), reach)) {
            if (ally == guard || !ally.m_6084_()) {
                continue;
            }
            // Wards are the king, champion legions other than JINJUN, or any ally whose m_21223_
            // is under 40% of m_21233_.
            boolean ward = ally instanceof NewKingBossEntity
                    || (ally instanceof OldKingdomLegionEntity legion
                    && (legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN))
                    || ally.m_21223_() < ally.m_21233_() * 0.4F;
            if (!ward) {
                continue;
            }
            for (LivingEntity foe : stage.foes(ally.m_20182_(), 5.0)) {
                // This keeps only foes within 5 by m_20270_, whatever the area query returned.
                double d = foe.m_20270_(ally);
                if (d > 5.0) {
                    continue;
                }
                // Closer foes score higher, a Mob targeting this very ally adds 2, and a legion
                // ward adds 1. Example: a Mob 2 away targeting a legion ally scores 4 + 2 + 1 = 7.
                double score = (6.0 - d)
                        + (foe instanceof Mob mob && mob.m_5448_() == ally ? 2.0 : 0.0)
                        + (ally instanceof OldKingdomLegionEntity ? 1.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = new LivingEntity[]{ally, foe};
                }
            }
        }
        return best;
    }

    // ===== Intercepter & Provocation =====

    static boolean tryWarden(NewKingEncounter encounter, OldKingdomLegionEntity guard, long now) {
        // A guard that passes the m_20159_ check or is pinned does nothing, not even the focus
        // step.
        if (guard.m_20159_() || DuelReads.pinned(guard)) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        // On multiples of 10 the pressed scan runs before the able gate. The guard therefore fixes
        // its focus on the aggressor for 40 ticks even when hardcore or practice rules block the
        // arts.
        LivingEntity[] pressed = guard.f_19797_ % 10 == 0 ? pressed(stage, guard, 14.0) : null;
        if (pressed != null) {
            DuelReads.focus(guard, pressed[1], now + 40L);
        }
        if (!able(encounter, guard) || guard.f_19797_ % 5 != 0) {
            return false;
        }
        RandomSource random = guard.m_217043_();
        // On ticks that end in 5 the scan runs after the gate instead, so every five-tick
        // evaluation has a pressed result to work with.
        if (pressed == null && guard.f_19797_ % 10 == 5) {
            pressed = pressed(stage, guard, 14.0);
        }
        if (pressed != null && ChampionArts.readyAt(guard, NEXT_INTERCEPT, now, 60L)) {
            LivingEntity foe = pressed[1];
            double d = guard.m_20270_(foe);
            // Interception wants the aggressor 2.5 to 8 away, in sight, with a clear line, and a
            // 60% roll.
            if (d >= 2.5 && d <= 8.0 && guard.m_142582_(foe) && clearLine(guard, foe.m_20182_())
                    && random.m_188501_() < 0.6F) {
                ChampionArts.arm(guard, NEXT_INTERCEPT, now + INTERCEPT_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new InterceptCast(stage, guard, foe, pressed[0]));
                DuelReads.log("intercept {} for {} on {}", DuelReads.name(guard), DuelReads.name(pressed[0]), DuelReads.name(foe));
                return true;
            }
        }
        // Taunt is still tried in the same call when an interception was possible but failed its
        // checks.
        if (ChampionArts.readyAt(guard, NEXT_TAUNT, now, 160L)) {
            // Counts foes within 7 by m_20270_ after the area query. The taunt qualifies with two
            // or more near, or when a pressed ally's aggressor is within 10 of the guard; the roll
            // is 50% when guarding and 30% otherwise.
            long near = stage.foes(guard.m_20182_(), 7.0).stream()
                    .filter(foe -> guard.m_20270_(foe) <= 7.0).count();
            boolean guarding = pressed != null && pressed[1].m_20270_(guard) <= 10.0;
            if ((near >= 2L || guarding) && random.m_188501_() < (guarding ? 0.5F : 0.3F)) {
                ChampionArts.arm(guard, NEXT_TAUNT, now + TAUNT_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new TauntCast(stage, guard));
                return true;
            }
        }
        return false;
    }

    /** Intercepter : ruée vers l'agresseur d'un allié, puis coup qui le repousse loin du protégé. */
    private static final class InterceptCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * from and to are set in begin. tick refuses to run while from is null, so a begin that
         * found no foe ends the cast at once.
         */
        private final ArtStage stage;
        private final UUID foeId;
        private final UUID wardId;
        private Vec3 from;
        private Vec3 to;
        private boolean struck;

        InterceptCast(ArtStage stage, LivingEntity actor, LivingEntity foe, LivingEntity ward) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.foeId = foe.m_20148_();
            this.wardId = ward.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (!(level.m_8791_(foeId) instanceof LivingEntity foe) || actor == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            Vec3 along = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(from));
            // The dash stops 1.4 short of the foe and never runs backwards. Example: a foe 6 away
            // gives a run of 4.6.
            double run = Math.max(0.0, ChampionArts.horizontalDistance(foe.m_20182_(), from) - 1.4);
            Vec3 end = stage.clamp(from.m_82549_(along.m_82490_(run)));
            // After stage.clamp the end point keeps the start height, so the dash is level.
            to = new Vec3(end.f_82479_, from.f_82480_, end.f_82481_);
            ChampionManeuvers.face(actor, along);
            ChampionArts.cue(actor, LegionArtPacket.Cue.INTERCEPT, 4, 0, from, to, new int[]{foe.m_19879_()});
            // Sends the afterimage trigger to clients within 96 of the actor.
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 10),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.4F, 1.0F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.9F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            // The dash covers ticks 1 to 4 with ease-out 1 - (1 - u)^2, so the fractions of the
            // path covered are 0.4375, 0.75, 0.9375 and 1.
            if (tick <= 4) {
                double u = tick / 4.0;
                Vec3 at = from.m_165921_(to, 1.0 - (1.0 - u) * (1.0 - u));
                // f_19794_ is held true only while moving. It is cleared at tick 4 and again in
                // cleanupCast, so an early end does not leave it set.
                actor.f_19794_ = true;
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, actor.m_146908_(), 0.0F);
                actor.f_19864_ = true;
                // settle takes the start point as its reference before slam measures the 3-unit
                // reach.
                if (tick == 4) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    slam(actor);
                }
            }
            // The cast lasts 16 ticks; ticks 5 to 15 only keep the actor locked.
            return tick < 16;
        }

        private void slam(LivingEntity actor) {
            // A foe that is gone, fails m_6084_, or ends more than 3 away counts as a whiff: dust
            // particles only, with no sound and no strike.
            if (!(level.m_8791_(foeId) instanceof LivingEntity foe) || !foe.m_6084_() || foe.m_20270_(actor) > 3.0) {
                level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1, actor.m_20189_(), 8, 0.4, 0.05, 0.4, 0.03);
                return;
            }
            Entity ward = level.m_8791_(wardId);
            // away points from the ward to the foe, or from the actor when the ward entity is not
            // found. Adding it to the actor-to-foe direction pushes the foe off the line between
            // guard and ward.
            Vec3 away = ward != null
                    ? NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(ward.m_20182_()))
                    : NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(actor.m_20182_()));
            Vec3 shove = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(actor.m_20182_())).m_82549_(away).m_82541_();
            // The guard break comes before the strike, so it applies even if the strike fails.
            if (DuelReads.rivals(actor, foe)) {
                DuelReads.breakGuard(foe, actor, 16);
            }
            struck = stage.strike(actor, foe, stage.scale(INTERCEPT_PHYSICAL), 0.0F);
            if (struck) {
                // Resistance from attribute f_22278_ is clamped to 0..1 and removes at most 60% of
                // the push. Example: at 0.5, resist is 0.7, so a non-boss gets 1.3 × 0.7 = 0.91
                // horizontally per shove unit and 0.21 upward.
                double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                double force = foe instanceof NewKingBossEntity ? 0.6 : 1.3;
                // The foe keeps 20% of its current horizontal speed and loses its vertical speed
                // before the shove is added.
                foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                        .m_82520_(shove.f_82479_ * force * resist, 0.3 * resist, shove.f_82481_ * force * resist));
                foe.f_19812_ = true;
                foe.f_19864_ = true;
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, true));
                // Stagger skips foes that are already staggered and a king mid-move, so staggers
                // do not stack and a move is not cut.
                if (DuelReads.rivals(actor, foe) && !(NewKingChampionAbilityRuntime.activeCast(foe) instanceof DuelReads.StaggerCast)
                        && !(foe instanceof NewKingBossEntity king && LoneKingAbilityDirector.moving(king))) {
                    DuelReads.stagger(foe, 10, foe.m_146892_(), shove, true);
                }
                // L'intercepteur garde la cible en ligne de mire quelques instants.
                DuelReads.focus(actor, foe, level.m_46467_() + 60L);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.4F, 0.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.0F, 1.2F);
            level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1, actor.m_20189_(), 12, 0.5, 0.05, 0.5, 0.04);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /** Provocation : rugissement, les ennemis proches se retournent vers le lanceur. */
    private static final class TauntCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;

        TauntCast(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.7F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            // Tick 1 sends the wind-up cue with phase 0 and duration 70, tick 8 roars with phase
            // 1, and the cast ends after 24 ticks.
            if (tick == 1) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.TAUNT, 70, 0, actor.m_20182_(), actor.m_20182_());
            }
            if (tick == 8) {
                roar(actor);
            }
            return tick < 24;
        }

        private void roar(LivingEntity actor) {
            long now = level.m_46467_();
            List<Integer> held = new ArrayList<>();
            List<LivingEntity> gathered = new ArrayList<>();
            // The area query uses 8, but only foes within 7 by m_20270_ are held.
            for (LivingEntity foe : stage.foes(actor.m_20182_(), 8.0)) {
                if (foe.m_20270_(actor) > 7.0) {
                    continue;
                }
                // Every held foe gets f_19597_ for 30 ticks at amplifier 0.
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true));
                if (foe instanceof ServerPlayer) {
                    // Joueurs : un effet plutôt qu'un changement de cible.
                    foe.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true));
                } else {
                    // Non-players keep their focus on the taunter for 70 ticks, and a Mob also
                    // gets it as its target through m_6710_.
                    DuelReads.focus(foe, actor, now + 70L);
                    if (foe instanceof Mob mob) {
                        mob.m_6710_(actor);
                    }
                }
                // The held ids go to the phase-1 cue and the entity list to TeamTactics.onRoar;
                // both are sent even when empty.
                held.add(foe.m_19879_());
                gathered.add(foe);
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.TAUNT, 70, 1, actor.m_20182_(), actor.m_20182_(),
                    held.stream().mapToInt(Integer::intValue).toArray());
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.6F, 0.8F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 0.6F, 1.3F);
            level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1, actor.m_20189_(), 20, 1.4, 0.05, 1.4, 0.05);
            DuelReads.log("taunt {} holds {}", DuelReads.name(actor), held.size());
            TeamTactics.onRoar(actor, gathered);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===== Balayage & Crochet =====

    static boolean tryGuard(NewKingEncounter encounter, OldKingdomLegionEntity guard, long now) {
        // Same five-tick rhythm and able gate as tryMoon.
        if (!able(encounter, guard) || guard.f_19797_ % 5 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        RandomSource random = guard.m_217043_();

        if (ChampionArts.readyAt(guard, NEXT_SWEEP, now, 100L)) {
            // Foes within 3.5 by m_20270_ decide the sweep: two or more trigger it half the time,
            // a single one only 8% of the time, and none never.
            long close = stage.foes(guard.m_20182_(), 3.8).stream()
                    .filter(foe -> guard.m_20270_(foe) <= 3.5).count();
            if ((close >= 2L && random.m_188501_() < 0.5F)
                    || (close == 1L && random.m_188501_() < 0.08F)) {
                ChampionArts.arm(guard, NEXT_SWEEP, now + SWEEP_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new SweepCast(stage, guard));
                return true;
            }
        }

        // Hook checks run only on multiples of 10 and need their own cooldown.
        if (guard.f_19797_ % 10 != 0 || !ChampionArts.readyAt(guard, NEXT_HOOK, now, 160L)) {
            return false;
        }
        LivingEntity best = null;
        double bestScore = 0.0;
        for (LivingEntity foe : stage.foes(guard.m_20182_(), 16.0)) {
            double d = guard.m_20270_(foe);
            // Hook candidates are 5 to 15 away, are not the king, are in sight and have a clear
            // block line.
            if (d < 5.0 || d > 15.0 || foe instanceof NewKingBossEntity || !guard.m_142582_(foe)
                    || !clearLine(guard, foe.m_20182_())) {
                continue;
            }
            boolean keeper = (foe instanceof OldKingdomLegionEntity legion
                    && (legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN))
                    || foe instanceof ServerPlayer;
            // Players and champion legions other than JINJUN score 2.0 and others 0.6; the guard's
            // current target adds 0.5. Example: an ordinary mob already targeted scores 1.1 and
            // clears the 1.0 bar, while an untargeted one at 0.6 needs the restless state.
            double score = (keeper ? 2.0 : 0.6) + (guard.m_5448_() == foe ? 0.5 : 0.0);
            if (score > bestScore) {
                bestScore = score;
                best = foe;
            }
        }
        boolean eager = ChampionArts.restless(encounter, guard, NEXT_HOOK, now, 200L);
        // A roll below 0.3, or 0.6 when restless, starts the hook.
        if (best == null || (bestScore < 1.0 && !eager)
                || random.m_188501_() >= (eager ? 0.6F : 0.3F)) {
            return false;
        }
        ChampionArts.arm(guard, NEXT_HOOK, now + HOOK_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new HookCast(stage, guard, best));
        return true;
    }

    /**
     * Two-hit spin around the spot where it began. winding reports true while tick is below 8, the
     * hits fall on ticks 11 and 16, and the cast ends after 28 ticks.
     */
    private static final class SweepCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private Vec3 at;

        SweepCast(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public boolean winding() {
            return tick < 8;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            at = actor.m_20182_();
            // Faces the nearest foe within 6 if there is one, otherwise keeps the actor's m_20154_
            // direction.
            LivingEntity near = stage.nearest(actor, 6.0);
            Vec3 facing = near != null
                    ? NewKingChampionAbilityRuntime.horizontal(near.m_20182_().m_82546_(at))
                    : actor.m_20154_();
            ChampionManeuvers.face(actor, facing);
            ChampionArts.cue(actor, LegionArtPacket.Cue.SWEEP, 8, 0, at, facing);
            if (near != null) {
                // Warns the nearest foe with a strike read at reach 3.8, timed 11 ticks ahead to
                // match the first hit.
                DuelReads.strike(actor, near, level.m_46467_() + 11L, 3.8, false);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || at == null) {
                return false;
            }
            tick++;
            lock(actor);
            // Deux coups circulaires autour du lanceur, le second repousse plus fort.
            if (tick == 11 || tick == 16) {
                boolean second = tick == 16;
                // The query radius is 4.8, but a hit needs 3.8 horizontal and 2.5 vertical from
                // the fixed point at, not from where the actor now stands.
                for (LivingEntity foe : stage.foes(at, 4.8)) {
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), at) > 3.8
                            || Math.abs(foe.m_20186_() - at.f_82480_) > 2.5) {
                        continue;
                    }
                    if (second && DuelReads.rivals(actor, foe)) {
                        // Le second coup brise la garde des rivaux.
                        DuelReads.breakGuard(foe, actor, 18);
                    }
                    // Only foes the strike lands on are knocked back.
                    if (!stage.strike(actor, foe, stage.scale(SWEEP_PHYSICAL), 0.0F)) {
                        continue;
                    }
                    Vec3 out = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(at));
                    double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                    // The first hit pushes 0.7 outward and 0.2 up, the second 1.35 and 0.45, both
                    // multiplied by resist. Example: with no resistance the second hit adds 1.35
                    // horizontally.
                    double force = second ? 1.35 : 0.7;
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(out.f_82479_ * force * resist, (second ? 0.45 : 0.2) * resist, out.f_82481_ * force * resist));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                }
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.4F, second ? 0.7F : 0.9F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12057_, SoundSource.HOSTILE, 0.8F, second ? 0.7F : 1.0F);
                level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 6, 1.6, 0.1, 1.6, 0.0);
                if (second) {
                    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 18, 1.6, 0.05, 1.6, 0.05);
                }
            }
            return tick < 28;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // DuelReads.clear runs for this actor however the cast ends.
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Hook throw: aim until tick 7, the throw at tick 8, the catch check at tick 12, a 6-tick pull
     * on ticks 13 to 18, and a bash at tick 23. The cast ends after 30 ticks when caught and after
     * 20 otherwise.
     */
    private static final class HookCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final UUID markId;
        private Vec3 from;
        private Vec3 aim;
        private Vec3 hand;
        private Vec3 pullFrom;
        private Vec3 pullTo;
        private boolean caught;

        HookCast(ArtStage stage, LivingEntity actor, LivingEntity mark) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.markId = mark.m_20148_();
        }

        @Override
        public boolean winding() {
            return tick < 8;
        }

        /**
         * Returns null when the mark's UUID no longer resolves or the mark fails m_6084_, so every
         * step below must cope with a vanished mark.
         */
        private LivingEntity mark() {
            return level.m_8791_(markId) instanceof LivingEntity living && living.m_6084_() ? living : null;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            LivingEntity mark = mark();
            if (actor == null || mark == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            aim = mark.m_20182_();
            ChampionManeuvers.face(actor, aim.m_82546_(from));
            ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK, 8, 0, from, aim);
            // The danger line lasts until 12 ticks after begin: the 8-tick wind-up plus 4 ticks of
            // flight.
            DuelReads.line(actor, mark, from, aim, level.m_46467_() + 8L + 4L);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11745_, SoundSource.HOSTILE, 1.4F, 0.7F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11672_, SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            LivingEntity mark = mark();
            // During the wind-up the aim tracks the mark through tick 6 and freezes at tick 7,
            // which leaves one tick to sidestep before the throw.
            if (tick < 8) {
                if (mark != null && tick <= 6) {
                    aim = mark.m_20182_();
                }
                ChampionManeuvers.face(actor, aim.m_82546_(from));
                return true;
            }
            // dir is fixed from the start point toward the frozen aim and sets the hand position,
            // the pull end and the bash direction.
            Vec3 dir = NewKingChampionAbilityRuntime.horizontal(aim.m_82546_(from));
            if (tick == 8) {
                // The hook leaves 1.3 above the start point and 0.6 ahead along dir.
                hand = from.m_82520_(0.0, 1.3, 0.0).m_82549_(dir.m_82490_(0.6));
                ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK_THROW, 4, 0, hand, aim.m_82520_(0.0, 1.0, 0.0));
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 1.2F, 0.7F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11743_, SoundSource.HOSTILE, 1.2F, 1.0F);
            }
            if (tick == 12) {
                // The mark counts as there within 1.9 horizontal and 6 vertical of the aim. A
                // catch also needs 2.5 vertical and holdable; holdable rejects moon runners, so
                // caught and moon never hold together.
                boolean there = mark != null
                        && ChampionArts.horizontalDistance(mark.m_20182_(), aim) <= 1.9
                        && Math.abs(mark.m_20186_() - aim.f_82480_) <= 6.0;
                caught = there && Math.abs(mark.m_20186_() - aim.f_82480_) <= 2.5 && holdable(mark);
                boolean moon = there && ChampionArts.moonRunning(mark);
                pullFrom = caught ? mark.m_20182_() : aim;
                // The pull ends 1.8 in front of the start point, clamped by the stage and kept at
                // the start height.
                Vec3 end = stage.clamp(from.m_82549_(dir.m_82490_(1.8)));
                pullTo = new Vec3(end.f_82479_, from.f_82480_, end.f_82481_);
                if (moon) {
                    pullFrom = mark.m_20182_();
                }
                // Phase code: 1 caught, 3 moon strike, 2 miss. The mark's id is sent only in the
                // first two cases.
                ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK_THROW, 6, caught ? 1 : (moon ? 3 : 2),
                        hand, moon ? mark.m_146892_()
                                : pullFrom.m_82520_(0.0, 1.0, 0.0), List.of(pullTo),
                        caught || moon ? new int[]{mark.m_19879_()} : new int[0]);
                if (moon) {
                    // Cible en pleine course lunaire : le crochet frappe sans attirer.
                    stage.strike(actor, mark, stage.scale(HOOK_BASH), 0.0F);
                    level.m_5594_(null, mark.m_20183_(), SoundEvents.f_11744_, SoundSource.HOSTILE, 1.4F, 1.2F);
                    level.m_5594_(null, mark.m_20183_(), SoundEvents.f_144052_, SoundSource.HOSTILE, 1.2F, 0.9F);
                    DuelReads.log("hook {} strikes the full moon of {}", DuelReads.name(actor), DuelReads.name(mark));
                }
                if (caught) {
                    level.m_5594_(null, mark.m_20183_(), SoundEvents.f_11744_, SoundSource.HOSTILE, 1.4F, 0.8F);
                    level.m_5594_(null, mark.m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE, 1.2F, 0.8F);
                    DuelReads.log("hook {} catches {}", DuelReads.name(actor), DuelReads.name(mark));
                    if (mark instanceof ServerPlayer player) {
                        // Players are not moved by position. They get a velocity of one eighth of
                        // the gap to pullTo, with 0.32 upward; for example, a player 8 away is
                        // sent 1.0 horizontally.
                        Vec3 v = pullTo.m_82546_(player.m_20182_()).m_82490_(0.125);
                        player.m_20334_(v.f_82479_, 0.32, v.f_82481_);
                        player.f_19864_ = true;
                    }
                } else {
                    level.m_5594_(null, BlockPos.m_274446_(aim), SoundEvents.f_11794_, SoundSource.HOSTILE, 1.0F, 1.2F);
                }
            }
            // Traction du crochet.
            int pull = tick - 8 - 4;
            // pull counts ticks after the catch check at 12. On ticks 13 to 18 a non-player mark
            // is dragged from pullFrom to pullTo along an arc 0.8 × sin(u·π) high, with its
            // velocity zeroed and its navigation stopped at each step.
            if (caught && mark != null && pull > 0 && pull <= 6 && !(mark instanceof ServerPlayer)) {
                double u = ChampionArtTimeline.easeOut(pull / 6.0);
                Vec3 at = pullFrom.m_165921_(pullTo, u).m_82520_(0.0, Math.sin(u * Math.PI) * 0.8, 0.0);
                mark.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, mark.m_146908_(), mark.m_146909_());
                mark.m_20256_(Vec3.f_82478_);
                mark.f_19864_ = true;
                if (mark instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                }
                // At the last pull step settle uses pullFrom as its reference, and a rival is
                // staggered for 14 ticks with a push back toward the hooker (minus dir).
                if (pull == 6) {
                    ChampionArts.settle(mark, pullFrom);
                    // Arrivé au bout de la chaîne : un rival trébuche.
                    if (DuelReads.rivals(actor, mark)) {
                        DuelReads.stagger(mark, 14, mark.m_146892_(), dir.m_82490_(-1.0), true);
                    }
                }
            }
            // pull 11 is tick 23, which only a caught cast reaches because an uncaught one ends at
            // 20. The bash needs the mark within 3.2 and a landed strike, then throws it out along
            // dir with 1.2 horizontal and 0.35 up.
            if (pull == 6 + 5) {
                if (caught && mark != null && mark.m_20270_(actor) <= 3.2
                        && stage.strike(actor, mark, stage.scale(HOOK_BASH), 0.0F)) {
                    mark.m_20256_(mark.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(dir.f_82479_ * 1.2, 0.35, dir.f_82481_ * 1.2));
                    mark.f_19812_ = true;
                    mark.f_19864_ = true;
                    mark.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                }
                if (caught) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.0F, 1.3F);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.2F, 0.7F);
                }
            }
            return tick < (caught ? 30 : 20);
        }

        /** Cible attrapable : ni le roi, ni déjà clouée, ni en course lunaire, ni résistante, ni en garde. */
        private boolean holdable(LivingEntity mark) {
            // Catch rules in order: the king, a pinned mark or a moon runner is never caught; a
            // player passing ControlEscapeRules.resistsPin escapes; an active Guarding cast blocks
            // the catch only while guarding() is true.
            if (mark instanceof NewKingBossEntity || DuelReads.pinned(mark) || ChampionArts.moonRunning(mark)) {
                return false;
            }
            if (mark instanceof ServerPlayer player && ControlEscapeRules.resistsPin(player)) {
                return false;
            }
            NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(mark);
            return !(cast instanceof NewKingChampionAbilityRuntime.Guarding guarding) || !guarding.guarding();
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===== Zigzag du renard =====

    static boolean tryFox(NewKingEncounter encounter, OldKingdomLegionEntity fox, long now) {
        // Checks run only on multiples of 10 and need the zig cooldown ready.
        if (!able(encounter, fox) || fox.f_19797_ % 10 != 0
                || !ChampionArts.readyAt(fox, NEXT_ZIG, now, 100L)) {
            return false;
        }
        LivingEntity mark = markOf(encounter, fox, 26.0);
        if (mark == null) {
            return false;
        }
        double d = fox.m_20270_(mark);
        ArtStage stage = ArtStage.of(encounter);
        boolean eager = ChampionArts.restless(encounter, fox, NEXT_ZIG, now, 160L);
        // Zig wants the mark 6 to 24 away and in sight, no foe within 3 of the fox, and a roll
        // below 0.35, or 0.7 when restless. It does not use clearLine.
        if (d < 6.0 || d > 24.0 || !fox.m_142582_(mark) || !stage.foes(fox.m_20182_(), 3.0).isEmpty()
                || fox.m_217043_().m_188501_() >= (eager ? 0.7F : 0.35F)) {
            return false;
        }
        ChampionArts.arm(fox, NEXT_ZIG, now + ZIG_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ZigCast(stage, fox, mark));
        return true;
    }

    /**
     * Plain cooldown checks for callers outside this class, without the extra argument that
     * readyAt takes.
     */
    static boolean wheelReady(LivingEntity unit, long now) {
        return ChampionArts.ready(unit, NEXT_WHEEL, now);
    }

    static boolean zigReady(LivingEntity unit, long now) {
        return ChampionArts.ready(unit, NEXT_ZIG, now);
    }

    /**
     * Forced wheel for outside callers. It skips the rhythm, distance and random checks but keeps
     * the able gate, the cooldown and the block line to the mark, and it arms the cooldown when it
     * fires.
     */
    static boolean seizeWheel(NewKingEncounter encounter, LivingEntity moon, LivingEntity mark, long now) {
        if (!able(encounter, moon) || !wheelReady(moon, now) || !clearLine(moon, mark.m_20182_())) {
            return false;
        }
        ChampionArts.arm(moon, NEXT_WHEEL, now + WHEEL_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new WheelCast(ArtStage.of(encounter), moon, mark));
        return true;
    }

    /**
     * Forced zig: like seizeWheel, but with no line check.
     */
    static boolean seizeZig(NewKingEncounter encounter, LivingEntity fox, LivingEntity mark, long now) {
        if (!able(encounter, fox) || !zigReady(fox, now)) {
            return false;
        }
        ChampionArts.arm(fox, NEXT_ZIG, now + ZIG_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ZigCast(ArtStage.of(encounter), fox, mark));
        return true;
    }

    /** Zigzag : trois sauts latéraux alternés, une flèche après chaque saut. */
    private static final class ZigCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID markId;
        /**
         * side is set randomly to 1 or -1 in begin and flips after each hop, so the three hops
         * alternate sides.
         */
        private int side;
        private Vec3 hopFrom;
        private Vec3 hopTo;
        private Vec3 start;
        /**
         * Each entry holds the tick at which one queued arrow resolves.
         */
        private final List<long[]> arrows = new ArrayList<>(); // [tick d'impact]

        ZigCast(ArtStage stage, LivingEntity actor, LivingEntity mark) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.markId = mark.m_20148_();
        }

        private LivingEntity mark() {
            return level.m_8791_(markId) instanceof LivingEntity living && living.m_6084_() ? living : null;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            start = actor.m_20182_();
            side = actor.m_217043_().m_188499_() ? 1 : -1;
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11944_, SoundSource.HOSTILE, 1.0F, 1.4F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || start == null) {
                return false;
            }
            tick++;
            lock(actor);
            LivingEntity mark = mark();
            // Trois sauts de 7 ticks chacun.
            final int period = 7;
            // Ticks 1 to 21 split into three hops of 7: hop = (tick - 1) / 7 and into = (tick - 1)
            // % 7, so hops start at ticks 1, 8 and 15.
            int hop = (tick - 1) / period;
            int into = (tick - 1) % period;
            if (hop < 3) {
                if (into == 0) {
                    hopFrom = actor.m_20182_();
                    Vec3 toward = mark != null
                            ? NewKingChampionAbilityRuntime.horizontal(mark.m_20182_().m_82546_(hopFrom))
                            : actor.m_20154_();
                    // aside is toward rotated 90 degrees in the horizontal plane and scaled to 3
                    // on the current side; -0.9 along toward also steps back from the mark.
                    Vec3 aside = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_).m_82490_(side * 3.0);
                    Vec3 end = stage.clamp(hopFrom.m_82549_(aside).m_82549_(toward.m_82490_(-0.9)));
                    hopTo = new Vec3(end.f_82479_, hopFrom.f_82480_, end.f_82481_);
                    side = -side;
                    ChampionArts.cue(actor, LegionArtPacket.Cue.ZIG_HOP, 4, 0, hopFrom, hopTo);
                    // Brève invulnérabilité au départ du saut.
                    ArenaModifiers.untouchable(actor, 2);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE, 0.9F, 1.5F);
                }
                // Movement uses into 0 to 3 with u = 0.25, 0.5, 0.75 and 1 on an arc 0.9 high;
                // into 4 to 6 are a rest before the next hop.
                if (into < 4 && hopFrom != null) {
                    double u = (into + 1) / 4.0;
                    Vec3 at = hopFrom.m_165921_(hopTo, ChampionArtTimeline.easeOut(u))
                            .m_82520_(0.0, Math.sin(u * Math.PI) * 0.9, 0.0);
                    actor.f_19794_ = true;
                    actor.m_20242_(true);
                    if (mark != null) {
                        NewKingChampionAbilityRuntime.face(actor, mark);
                    }
                    actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, actor.m_146908_(), actor.m_146909_());
                    actor.f_19864_ = true;
                    // On landing the cast clears the movement flags and f_19789_, settles, and
                    // queues an arrow 4 ticks later if a mark exists. Example: hops land at ticks
                    // 4, 11 and 18, so arrows resolve at 8, 15 and 22.
                    if (into == 3) {
                        actor.f_19794_ = false;
                        actor.m_20242_(false);
                        actor.f_19789_ = 0.0F;
                        ChampionArts.settle(actor, hopFrom);
                        if (mark != null) {
                            ChampionArts.cue(actor, LegionArtPacket.Cue.ESCAPE_VOLLEY, 4, 0, actor.m_146892_(),
                                    actor.m_146892_(), new int[]{mark.m_19879_()});
                            arrows.add(new long[]{tick + 3 + 1});
                            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 1.2F, 1.4F);
                        }
                    }
                }
            }
            Iterator<long[]> it = arrows.iterator();
            while (it.hasNext()) {
                long[] a = it.next();
                // A due arrow is removed whether or not it hits; if the mark is gone, the arrow is
                // used up without a strike.
                if (tick < a[0]) {
                    continue;
                }
                it.remove();
                if (mark != null && stage.strike(actor, mark, stage.scale(ZIG_PHYSICAL), stage.scale(ZIG_MAGIC))) {
                    // Flèche touchée : embuscade programmée.
                    SpiritFoxBowHandler.scheduleAmbush(actor, mark);
                }
            }
            // The cast ends when tick reaches 27, after the last arrow at 22 has resolved.
            return tick < 3 * period + 6;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===== Triomphe =====

    private static final class TriumphCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * Unlike the other casts, it is built from the encounter itself rather than an ArtStage.
         */
        TriumphCast(NewKingEncounter encounter, LivingEntity actor) {
            super(encounter, actor);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.TRIUMPH, 26, 0, actor.m_20182_(), actor.m_20182_());
            // The king and JINJUN legions share one sound, HUGUAN and YUESHEN each have their own,
            // and any other actor gets a fallback. The switch expression has no default, so it
            // names every constant of the kind enum.
            SoundEvent sound = actor instanceof NewKingBossEntity ? SoundEvents.f_12363_
                    : actor instanceof OldKingdomLegionEntity legion ? switch (legion.getLegionKind()) {
                        case JINJUN -> SoundEvents.f_12363_;
                        case HUGUAN -> SoundEvents.f_11949_;
                        case YUESHEN -> SoundEvents.f_276532_;
                    } : SoundEvents.f_12275_;
            level.m_5594_(null, actor.m_20183_(), sound, SoundSource.HOSTILE, 1.2F, 0.9F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.0F, 1.1F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            // A 26-tick pose, matching the duration sent in the cue.
            return tick < 26;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===== Événements =====

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Events for which the level's m_5776_ check is true are ignored.
        if (victim.m_9236_().m_5776_()) {
            return;
        }
        // During the swap transit the attack is cancelled with no feedback; the wheel glide below
        // also plays a sound to mark the dodge.
        if (unseen(victim)) {
            event.setCanceled(true);
            return;
        }
        // Intouchable pendant la glissade de la roue.
        if (NewKingChampionAbilityRuntime.activeCast(victim) instanceof WheelCast wheel && wheel.gliding()) {
            event.setCanceled(true);
            victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_144245_, SoundSource.HOSTILE, 0.7F, 1.8F);
        }
    }

    /** Pendant le transit de l'échange, les deux corps sont intouchables. */
    static boolean unseen(LivingEntity entity) {
        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(entity);
        // The same tick window, 5 to 11, is read from either the mover's SwapCast or the partner's
        // SwapHeld; both set their flags at tick 5 and clear them at tick 12. Any other cast gives
        // -1, which never matches.
        int t = cast instanceof SwapCast s ? s.tick : (cast instanceof SwapHeld h ? h.tick : -1);
        return t >= 5 && t < 12;
    }

    private static final class SwapCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID allyId;
        /**
         * Both positions are snapshots taken in begin; the exchange at tick 9 uses them even if
         * either unit has moved since.
         */
        private Vec3 mine;
        private Vec3 theirs;

        SwapCast(ArtStage stage, LivingEntity actor, LivingEntity ally) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.allyId = ally.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            Entity ally = level.m_8791_(allyId);
            if (actor == null || ally == null) {
                return;
            }
            lock(actor);
            mine = actor.m_20182_();
            theirs = ally.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_SWAP, 12, 0, mine, theirs, new int[]{ally.m_19879_()});
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.4F, 1.1F);
            level.m_5594_(null, ally.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.0F, 1.2F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || mine == null) {
                return false;
            }
            tick++;
            lock(actor);
            Entity raw = level.m_8791_(allyId);
            LivingEntity ally = raw instanceof LivingEntity living && living.m_6084_() ? living : null;
            if (tick == 5) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 9) {
                // look points from the partner's old spot back to the moon's old spot, so after
                // the swap each unit faces where the other now stands.
                Vec3 look = mine.m_82546_(theirs);
                actor.m_7678_(theirs.f_82479_, theirs.f_82480_, theirs.f_82481_, ChampionManeuvers.yaw(look), 0.0F);
                actor.f_19864_ = true;
                if (ally != null) {
                    ally.m_7678_(mine.f_82479_, mine.f_82480_, mine.f_82481_,
                            ChampionManeuvers.yaw(look.m_82490_(-1.0)), 0.0F);
                    // The partner's velocity is zeroed so it carries no momentum into its new
                    // spot.
                    ally.m_20256_(Vec3.f_82478_);
                    ally.f_19864_ = true;
                }
            }
            if (tick == 12) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.settle(actor, mine);
                // The ally is included only if it still resolves and passes m_6084_.
                for (LivingEntity one : ally != null ? List.of(actor, ally) : List.<LivingEntity>of(actor)) {
                    // f_19617_ is removed before it is added again, so both bodies leave with a
                    // new 140-tick instance at amplifier 1.
                    one.m_21195_(MobEffects.f_19617_);
                    one.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 140, 1, false, true));
                }
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.2F, 1.4F);
                level.m_8767_(ParticleTypes.f_123810_, mine.f_82479_, mine.f_82480_ + 1.0, mine.f_82481_, 12, 0.3, 0.6, 0.3, 0.02);
            }
            // Ends after 18 ticks.
            return tick < 18;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Cast placed on the swap partner. It locks the partner for the exchange and keeps the same
     * tick 5 to 12 flag window as SwapCast, which unseen reads; it ends after 13 ticks.
     */
    private static final class SwapHeld extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;

        SwapHeld(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick == 5) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 12) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
            return tick < 13;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
        }
    }

    /**
     * Curved moon dash: a wind-up while tick is below 6, a 16-step glide on ticks 6 to 22 along a
     * bent path, and recovery until tick 30. gliding marks the window in which onAttack cancels
     * hits.
     */
    private static final class WheelCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final UUID markId;
        private Vec3 from;
        private Vec3 bend;
        private Vec3 to;
        /**
         * UUIDs of foes already sealed and struck during this wheel, so each foe is hit at most
         * once.
         */
        private final Set<UUID> sealed = new HashSet<>();

        boolean gliding() {
            return tick >= 6 && tick <= 22;
        }

        WheelCast(ArtStage stage, LivingEntity actor, LivingEntity mark) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.markId = mark.m_20148_();
        }

        @Override
        public boolean winding() {
            return tick < 6;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            Entity mark = level.m_8791_(markId);
            if (actor == null || mark == null) {
                return;
            }
            lock(actor);
            // Trajectoire en arc : point de courbure décalé sur le côté, au milieu du trajet.
            from = actor.m_20182_();
            Vec3 along = NewKingChampionAbilityRuntime.horizontal(mark.m_20182_().m_82546_(from));
            // The path overshoots the mark by 3 but never exceeds 10. Example: a mark 5 away gives
            // 8, and one 9 away gives 10, not 12.
            double length = Math.min(10.0, ChampionArts.horizontalDistance(mark.m_20182_(), from) + 3.0);
            Vec3 end = stage.clamp(from.m_82549_(along.m_82490_(length)));
            to = new Vec3(end.f_82479_, from.f_82480_, end.f_82481_);
            // The bend point is the path midpoint shifted 2.6 to a random side, perpendicular to
            // the path.
            Vec3 side = new Vec3(-along.f_82481_, 0.0, along.f_82479_)
                    .m_82490_(actor.m_217043_().m_188499_() ? 2.6 : -2.6);
            bend = from.m_165921_(to, 0.5).m_82549_(side);
            ChampionManeuvers.face(actor, along);
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_WHEEL, 6, 0, from, to,
                    List.of(bend), new int[0]);
            // The danger line lasts 14 ticks: the 6-tick wind-up plus 8.
            DuelReads.line(actor, mark instanceof LivingEntity living ? living : null,
                    from, to, level.m_46467_() + 6L + 8L);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.3F, 1.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.8F, 1.6F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick < 6) {
                return true; // préparation
            }
            // into runs from 0 to 16 over ticks 6 to 22, the same span that gliding reports.
            int into = tick - 6;
            if (into == 0) {
                // The afterimage trigger goes to clients within 96 at the start of the glide.
                ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 14),
                        level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12518_, SoundSource.HOSTILE, 0.9F, 1.5F);
            }
            if (into <= 16) {
                // q is the position on the bent path at eased progress u; r is a point 0.05
                // further on, used only to face the direction of travel. At u = 1 the two
                // coincide.
                double u = ChampionArtTimeline.smooth(into / 16.0);
                double[] q = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_, bend.f_82479_, bend.f_82481_, to.f_82479_, to.f_82481_, u);
                double[] r = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_, bend.f_82479_, bend.f_82481_, to.f_82479_, to.f_82481_,
                        Math.min(1.0, u + 0.05));
                actor.f_19794_ = true;
                actor.m_7678_(q[0], from.f_82480_, q[1],
                        ChampionManeuvers.yaw(new Vec3(r[0] - q[0], 0.0, r[1] - q[1])), 0.0F);
                actor.f_19864_ = true;
                // Chaque ennemi traversé n'est touché qu'une fois : sceau puis frappe.
                Vec3 at = new Vec3(q[0], from.f_82480_, q[1]);
                // Hits take foes within 2.2 horizontal and 2.5 vertical of the current point.
                // sealed.add returns false for a repeat, which skips that foe.
                for (LivingEntity foe : stage.foes(at, 3.2)) {
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), at) > 2.2
                            || Math.abs(foe.m_20186_() - at.f_82480_) > 2.5 || !sealed.add(foe.m_20148_())) {
                        continue;
                    }
                    // The seal is laid before the strike, whether or not the strike lands.
                    NewKingChampionAbilityRuntime.laySeal(actor, foe, 0.6F);
                    stage.strike(actor, foe, stage.scale(WHEEL_PHYSICAL), stage.scale(WHEEL_MAGIC));
                    level.m_5594_(null, foe.m_20183_(), SoundEvents.f_144052_, SoundSource.HOSTILE, 1.0F, 1.5F);
                }
                if (into % 4 == 0) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.6F, 1.8F);
                }
                // Landing at into 16 clears the f_19794_ flag that each glide step sets, and
                // settles relative to the start point.
                if (into == 16) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.4F, 1.2F);
                }
            }
            // 8 ticks de récupération après la glissade.
            return tick < 30;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Clears a stagger cast and a pin on the ally, then queues SwapHeld on the ally before
     * SwapCast on the moon.
     */
    private static void startSwap(NewKingEncounter encounter, ArtStage stage, LivingEntity moon, LivingEntity ally) {
        if (NewKingChampionAbilityRuntime.activeCast(ally) instanceof DuelReads.StaggerCast) {
            NewKingChampionAbilityRuntime.cancel(ally);
        }
        DuelReads.unpin(ally);
        SwapCast swap = new SwapCast(stage, moon, ally);
        NewKingChampionAbilityRuntime.put(new SwapHeld(stage, ally));
        NewKingChampionAbilityRuntime.put(swap);
        DuelReads.log("swap {} with {}", DuelReads.name(moon), DuelReads.name(ally));
    }

    /**
     * Direct swap for outside callers. It refuses an ally busy with a non-stagger cast and a king
     * mid-move, but skips the cooldown, the able gate and the scoring that tryMoon applies.
     */
    static boolean swapNow(NewKingEncounter encounter, LivingEntity moon, LivingEntity ally) {
        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(ally);
        if (cast != null && !(cast instanceof DuelReads.StaggerCast)) {
            return false;
        }
        if (ally instanceof NewKingBossEntity king && LoneKingAbilityDirector.moving(king)) {
            return false;
        }
        startSwap(encounter, ArtStage.of(encounter), moon, ally);
        return true;
    }

    // ===== Mort d'un champion =====

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity fallen = event.getEntity();
        // Only deaths of BossFactionEntity units where the level's m_5776_ check is false count.
        if (fallen.m_9236_().m_5776_() || !(fallen instanceof BossFactionEntity faction)) {
            return;
        }
        boolean weighty = fallen instanceof NewKingBossEntity
                || (fallen instanceof OldKingdomLegionEntity legion && legion.isChampion());
        // The fallen unit must be the king or a champion legion, and the source's m_7639_ must be
        // a living rival.
        if (!weighty || !(event.getSource().m_7639_() instanceof LivingEntity killer)
                || !DuelReads.rivals(fallen, killer)) {
            return;
        }
        // The fallen unit's encounter comes from its stored id and the killer's from its own
        // lookup; both must resolve, otherwise nothing happens.
        NewKingEncounter own = NewKingEncounterManager.encounter(faction.getEncounterId()).orElse(null);
        NewKingEncounter theirs = NewKingEncounterManager.encounter(killer).orElse(null);
        if (own == null || theirs == null) {
            return;
        }
        long now = fallen.m_9236_().m_46467_();
        // Vengeance : les champions alliés proches ciblent le tueur.
        for (LivingEntity ally : own.sideUnits()) {
            if (ally == fallen || !ally.m_6084_() || ally.m_20270_(fallen) > 24.0) {
                continue;
            }
            boolean champ = ally instanceof NewKingBossEntity
                    || (ally instanceof OldKingdomLegionEntity l && l.isChampion());
            if (!champ) {
                continue;
            }
            DuelReads.focus(ally, killer, now + 160L);
            if (ally instanceof NewKingBossEntity king) {
                LoneKingAbilityDirector.seize(own, king, killer, now);
            }
            DuelReads.log("vengeance {} on {}", DuelReads.name(ally), DuelReads.name(killer));
        }
        // Un champion vainqueur pose parfois en triomphe.
        boolean champKiller = killer instanceof NewKingBossEntity
                || (killer instanceof OldKingdomLegionEntity l && l.isChampion());
        // A champion killer earns a triumph when its roll is below 0.7, about 70% of kills. A
        // later kill by the same unit overwrites the window.
        if (champKiller && !(killer.m_217043_().m_188501_() >= 0.7F)) {
            TRIUMPHS.put(killer.m_20148_(), now + 100L); // fenêtre pour lancer le triomphe
            DuelReads.log("triumph earned {} over {}", DuelReads.name(killer), DuelReads.name(fallen));
        }
    }
}
