/*
 * Runs the guard and movement arts of legion champions as tick-driven cast objects. Startup
 * methods (tryMoonGuard, tryIronWall, startCover and the read* answers) check a per-art cooldown,
 * arm it, and pass a cast to NewKingChampionAbilityRuntime.put; each cast's begin sets it up, tick
 * advances it and returns false when done, and cleanupCast undoes its flags and registrations. The
 * casts share static state with the rest of the class: MoonStepCast queues delayed bursts,
 * BraceCast registers cover braces, ChargeCast registers live rushes so two can clash, and ranged
 * hits on Yueshen champions are timestamped. tickEncounter fires due bursts and lets sandbox
 * champions dodge dangers announced by rival encounters, while onAttack cancels hits during a
 * step, a mirror stance or a facing brace. onServerStopped empties every static collection.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Encounter-owned defensive and movement arts of the legion champions:
 * Yueshen's moon step and mirror, Jinjun's brace and charge, and the
 * dodge. Every strike routes through ArtStage.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ChampionGuardArts {

    /**
     * Timer keys handed to ChampionArts, one per art, so each art's cooldown runs independently of
     * the others.
     */
    private static final String NEXT_STEP = "fantasyweapons:art_moon_step_ready_at";
    private static final String NEXT_MIRROR = "fantasyweapons:art_moon_mirror_ready_at";
    private static final String NEXT_BRACE = "fantasyweapons:art_iron_brace_ready_at";
    private static final String NEXT_CHARGE = "fantasyweapons:art_iron_charge_ready_at";
    private static final String NEXT_DODGE = "fantasyweapons:art_dodge_ready_at";

    /**
     * Cooldowns in game ticks, added to the current game time when an art is armed; at 20 ticks
     * per second the step waits 16 seconds and the dodge 8.
     */
    private static final long STEP_COOLDOWN = 320;
    private static final long MIRROR_COOLDOWN = 280;
    private static final long BRACE_COOLDOWN = 300;
    private static final long CHARGE_COOLDOWN = 240;
    private static final long DODGE_COOLDOWN = 160;

    /**
     * Base damage values, always passed through stage.scale before a strike; the *_MAGIC values go
     * in strike's fourth argument and the physical ones in its third.
     */
    private static final float STEP_BURST_MAGIC = 5.0f;
    private static final float MIRROR_SHOVE_MAGIC = 3.0f;
    private static final float MIRROR_BEAM_MAGIC = 4.0f;
    private static final float BASH_PHYSICAL = 6.0f;
    private static final float CHARGE_PASS = 5.0f;
    private static final float CHARGE_SLAM = 4.0f;

    /** Game time each Yueshen champion was last hit from range. */
    private static final Map<UUID, Long> SHOT_AT = new HashMap<>();
    /**
     * Crescent bursts queued by finished moon steps; only the tickEncounter of the encounter named
     * in each burst's scope fires and removes it, once its fireAt time is reached.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /** Announced area threats that sandbox champions may dodge. */
    private static final List<Danger> DANGERS = new ArrayList<>();
    /** Active braces standing as covers for allies (see startCover). */
    private static final Set<BraceCast> COVERS = new HashSet<>();
    /** Live charge casts -- two crossing mid-lunge clash into a standoff. */
    private static final Set<ChargeCast> RUNNING = new HashSet<>();

    /** Dodge verdicts, decided once per (danger, unit): clean (leaves
     *  early), late (leaves at the last moment), or caught (stays). */
    private static final int CLEAN = 0, LATE = 1, CAUGHT = 2;

    /**
     * A delayed moon-step burst: the encounter it belongs to (scope), the caster, where it breaks
     * and the game time it fires.
     */
    private record Burst(UUID scope, UUID actorId, ServerLevel level, Vec3 at, long fireAt, ArtStage stage) {}

    /** An announced area threat: where, how wide, when it lands, and each
     *  unit's verdict on it. */
    private record Danger(UUID casterEncounter, Vec3 at, double radius, long impactAt,
                          Map<UUID, Integer> verdicts) {}

    /**
     * Rolls one dodge verdict. A draw below the kind's clean chance gives CLEAN, otherwise a coin
     * flip picks LATE or CAUGHT. For HUGUAN that is 60% clean, 20% late and 20% caught; for JINJUN
     * 42% clean and 29% for each of the others.
     */
    private static int judge(OldKingdomLegionEntity guard) {
        // The switch must cover every legion kind or it will not compile; a new kind needs its own
        // clean chance here.
        float clean = switch (guard.getLegionKind()) {
            case HUGUAN -> 0.6f; case YUESHEN -> 0.52f; case JINJUN -> 0.42f;
        };
        RandomSource random = guard.m_217043_();
        if (random.m_188501_() < clean) return CLEAN;
        return random.m_188499_() ? LATE : CAUGHT;
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ChampionGuardArts() {}

    /**
     * Finds the nearest foe pressing the champion: candidates come from a query one block wider
     * than the radius, then only those within radius and passing the m_142582_ check are kept, and
     * the one with the smallest m_20280_ value wins. Returns null when none qualify.
     */
    private static LivingEntity presser(ArtStage stage, LivingEntity champion, double radius) {
        return stage.foes(champion.m_20182_(), radius + 1.0).stream()
                .filter(foe -> champion.m_20270_(foe) <= radius && champion.m_142582_(foe))
                .min(Comparator.comparingDouble(champion::m_20280_))
                .orElse(null);
    }

    // ===================================================================
    // Startups -- each picks an art when its cooldown allows.
    // ===================================================================

    static boolean tryMoonGuard(NewKingEncounter encounter, OldKingdomLegionEntity guard, long now) {
        // Only runs in hardcore encounters and only on every fourth value of the guard's f_19797_
        // counter, which keeps the random rolls below from firing every tick.
        if (!(ChampionArts.hardcore(encounter) && guard.f_19797_ % 4 == 0)) return false;
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity presser = presser(stage, guard, 3.5);
        // Tracked means a ranged hit was recorded under 20 ticks ago; the large negative default
        // makes the difference far exceed 20, so a guard never shot at is never tracked.
        boolean tracked = now - SHOT_AT.getOrDefault(guard.m_20148_(), -4611686018427387904L) < 20;
        boolean mirror = ChampionArts.readyAt(guard, NEXT_MIRROR, now, 80);
        boolean step = ChampionArts.readyAt(guard, NEXT_STEP, now, 100);
        RandomSource random = guard.m_217043_();
        // In sandbox encounters a close foe is kept only 30% of the time, so sandbox champions
        // react to pressure less often.
        if (presser != null && encounter.isSandbox() && random.m_188501_() >= 0.30f) presser = null;

        // && binds tighter than ||: the mirror fires when it is ready and either the guard was
        // just shot, or a presser exists and the step is unavailable or a 50% roll passes.
        if (mirror && (tracked || presser != null && (!step || random.m_188501_() < 0.5f))) {
            // With no presser the mirror faces m_21188_ instead, which may be null; MirrorCast
            // then falls back to the actor's own facing.
            LivingEntity target = presser != null ? presser : guard.m_21188_();
            ChampionArts.arm(guard, NEXT_MIRROR, now + MIRROR_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new MirrorCast(stage, guard, target));
            return true;
        }
        // The step is the fallback: needs a presser, a ready step and a 60% roll, and lands 7
        // blocks' worth away from the presser (see stepAway).
        if (presser != null && step && random.m_188501_() < 0.60f) {
            Vec3 to = stepAway(encounter, guard, presser.m_20182_(), 7.0);
            ChampionArts.arm(guard, NEXT_STEP, now + STEP_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new MoonStepCast(stage, guard, to));
            return true;
        }
        return false;
    }

    static boolean tryIronWall(NewKingEncounter encounter, OldKingdomLegionEntity guard, long now) {
        // Same gating as tryMoonGuard but on every fifth counter value.
        if (!(ChampionArts.hardcore(encounter) && guard.f_19797_ % 5 == 0)) return false;
        ArtStage stage = ArtStage.of(encounter);
        RandomSource random = guard.m_217043_();
        LivingEntity presser = presser(stage, guard, 3.5);
        // The brace is tried first against a foe within 3.5 blocks; sandbox encounters brace far
        // less often (16% against 55%).
        if (presser != null && ChampionArts.readyAt(guard, NEXT_BRACE, now, 80)
                && random.m_188501_() < (encounter.isSandbox() ? 0.16f : 0.55f)) {
            ChampionArts.arm(guard, NEXT_BRACE, now + BRACE_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new BraceCast(stage, guard, presser, false));
            return true;
        }
        // The charge is considered only when the brace did not start; in sandbox any foe in range
        // may be the mark (desperate), and the roll passes 60% of the time there versus 40%
        // elsewhere.
        if (!ChampionArts.readyAt(guard, NEXT_CHARGE, now, 120)) return false;
        LivingEntity mark = chargeMark(stage, guard, encounter.isSandbox());
        if (mark == null || random.m_188501_() >= (encounter.isSandbox() ? 0.60f : 0.40f)) return false;
        ChampionArts.arm(guard, NEXT_CHARGE, now + CHARGE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ChargeCast(stage, guard, mark));
        return true;
    }

    /**
     * Only the dodge cooldown is checked here; callers that start a dodge arm it themselves.
     */
    static boolean dodgeReady(LivingEntity guard, long now) {
        return ChampionArts.ready(guard, NEXT_DODGE, now);
    }

    /** Cooldown checks, one timer per art. */
    static boolean mirrorReady(LivingEntity guard, long now) { return ChampionArts.ready(guard, NEXT_MIRROR, now); }
    /**
     * Unlike readyAt, these take no extra argument and are what the read* answers use to gate
     * their casts.
     */
    static boolean stepReady(LivingEntity guard, long now) { return ChampionArts.ready(guard, NEXT_STEP, now); }
    static boolean braceReady(LivingEntity guard, long now) { return ChampionArts.ready(guard, NEXT_BRACE, now); }
    static boolean chargeReady(LivingEntity guard, long now) { return ChampionArts.ready(guard, NEXT_CHARGE, now); }

    /** Sidesteps across the threat's line, or steps straight away when no
     *  line is given. */
    private static Vec3 clear(NewKingEncounter encounter, LivingEntity guard, Vec3 threat, Vec3 cross, double steps) {
        // With a line of travel, the guard steps perpendicular to it on whichever side it already
        // stands, plus a fifth of the distance back against the line. For steps 8 that is 8 blocks
        // sideways and 1.6 back; the result is clamped to the arena and kept at the guard's
        // current height.
        if (cross != null) {
            // Rotating (x, z) to (-z, x) gives a horizontal vector at right angles to cross.
            Vec3 side = new Vec3(-cross.f_82481_, 0.0, cross.f_82479_);
            // A negative dot product means the guard stands on the other side of the threat, so
            // the side vector is flipped to keep it moving away from the line.
            if (guard.m_20182_().m_82546_(threat).m_82526_(side) < 0) side = side.m_82490_(-1.0);
            Vec3 to = guard.m_20182_().m_82549_(side.m_82490_(steps))
                    .m_82549_(cross.m_82490_(-steps * 0.20));
            to = NewKingChampionAbilityRuntime.clampToArena(encounter, to);
            return new Vec3(to.f_82479_, guard.m_20186_(), to.f_82481_);
        }
        return stepAway(encounter, guard, threat, steps);
    }

    /** Answers to a read threat: each arms its art's cooldown and starts
     *  the cast. */
    static boolean readFlip(NewKingEncounter encounter, LivingEntity champion, LivingEntity threat,
            Vec3 threatAt, Vec3 cross, long gameTime) {
        // Only legion entities can run the fox escape; the dodge cooldown is armed before the
        // escape starts so a second read in the same tick cannot trigger it again.
        if (!(champion instanceof OldKingdomLegionEntity fox) || !dodgeReady(champion, gameTime)) return false;
        ChampionArts.arm(champion, NEXT_DODGE, gameTime + DODGE_COOLDOWN);
        ChampionArts.startFoxEscape(encounter, fox, threat,
                clear(encounter, champion, threatAt, cross, 8.0));
        return true;
    }

    static boolean readMirror(NewKingEncounter encounter, LivingEntity champion, LivingEntity threat, long gameTime) {
        // Answers a read by raising the mirror stance toward the threat; fails without side
        // effects if the mirror is cooling down.
        if (!mirrorReady(champion, gameTime)) return false;
        ChampionArts.arm(champion, NEXT_MIRROR, gameTime + MIRROR_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new MirrorCast(ArtStage.of(encounter), champion, threat));
        return true;
    }

    static boolean readStep(NewKingEncounter encounter, LivingEntity champion, Vec3 threatAt, Vec3 cross,
            long gameTime) {
        // Sidesteps the threat's line by 7 (see clear) with a moon step; the step cooldown is
        // armed only when the cast is queued.
        if (!stepReady(champion, gameTime)) return false;
        ChampionArts.arm(champion, NEXT_STEP, gameTime + STEP_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new MoonStepCast(ArtStage.of(encounter), champion,
                clear(encounter, champion, threatAt, cross, 7.0)));
        return true;
    }

    static boolean readBrace(NewKingEncounter encounter, LivingEntity champion, LivingEntity threat, long gameTime) {
        // Braces in place toward the threat; the last argument false means no protective effect is
        // applied.
        if (!braceReady(champion, gameTime)) return false;
        ChampionArts.arm(champion, NEXT_BRACE, gameTime + BRACE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new BraceCast(ArtStage.of(encounter), champion, threat, false));
        return true;
    }

    static boolean readCharge(NewKingEncounter encounter, LivingEntity champion, LivingEntity threat, long gameTime) {
        // The charge also needs an unobstructed line to the threat's position, so a wall between
        // them refuses it without arming the cooldown.
        if (!chargeReady(champion, gameTime) || !clearLine(champion, threat.m_20182_())) return false;
        ChampionArts.arm(champion, NEXT_CHARGE, gameTime + CHARGE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ChargeCast(ArtStage.of(encounter), champion, threat));
        return true;
    }

    /** The guard runs to a spot between the ally and its attacker and
     *  braces there. */
    static boolean startCover(NewKingEncounter encounter, LivingEntity guard,
            LivingEntity ally, LivingEntity threat, long gameTime) {
        if (!braceReady(guard, gameTime)) return false;
        // The cover spot lies 1.6 along the horizontal direction from the ally toward its
        // attacker, so the brace ends up in front of the ally facing the threat.
        Vec3 from = threat.m_20182_().m_82546_(ally.m_20182_());
        Vec3 toward = NewKingChampionAbilityRuntime.horizontal(from);
        Vec3 spot = ally.m_20182_().m_82549_(toward.m_82490_(1.6));
        spot = NewKingChampionAbilityRuntime.clampToArena(encounter, spot);
        // Height is taken from the guard, not the ally, so the run in BraceCast.tick stays level.
        spot = new Vec3(spot.f_82479_, guard.m_20186_(), spot.f_82481_);
        // no cover when the spot is too far or walled off
        if (ChampionArts.horizontalDistance(guard.m_20182_(), spot) > 11.0
                || !clearLine(guard, spot)) return false;
        // Cooldown is armed only after the spot passes both checks, so a refused cover costs
        // nothing.
        ChampionArts.arm(guard, NEXT_BRACE, gameTime + BRACE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(
                new BraceCast(ArtStage.of(encounter), guard, threat, false, spot));
        return true;
    }

    /** The charge's mark: enemy champions other than Jinjun first, the
     *  current target next; any foe in range only if desperate. */
    private static LivingEntity chargeMark(ArtStage stage, LivingEntity guard, boolean desperate) {
        // Scores each foe and keeps the highest; the strict greater-than keeps the first foe found
        // on ties, and a score of 0 means any qualifying foe beats the empty start.
        LivingEntity best = null;
        double score = 0;
        for (LivingEntity foe : stage.foes(guard.m_20182_(), 14.0)) {
            double d = guard.m_20270_(foe);
            // Marks must lie between 5 and 13 blocks away, pass the m_142582_ check and have a
            // clear line; closer foes are left to the brace.
            if (d < 5.0 || d > 13.0 || !guard.m_142582_(foe) || !clearLine(guard, foe.m_20182_())) continue;
            boolean king = foe instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN;
            // Scores: non-Jinjun champion 2, plus 1 if it is the guard's current m_5448_ target. A
            // champion that is also the target scores 3, a plain target 2, anything else 1.
            double value = (king ? 2.0 : 1.0) + (guard instanceof Mob mob && mob.m_5448_() == foe ? 1.0 : 0.0);
            // Unless desperate, a foe scoring 1 (neither champion nor current target) is skipped,
            // so in non-sandbox encounters plain bystanders are never charged.
            if (!desperate && !king && value < 2.0) continue;
            if (value > score) { score = value; best = foe; }
        }
        return best;
    }

    /**
     * Casts a block ray one block above both ends, against colliding blocks and ignoring fluids;
     * the line is clear only when the ray hits nothing.
     */
    private static boolean clearLine(LivingEntity guard, Vec3 to) {
        Vec3 from = guard.m_20182_().m_82520_(0, 1.0, 0);
        BlockHitResult hit = guard.m_9236_().m_45547_(new ClipContext(from,
                to.m_82520_(0, 1.0, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, guard));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static Vec3 stepAway(NewKingEncounter encounter, LivingEntity guard, Vec3 threat, double distance) {
        // Direction from the threat to the guard, flattened; if the guard stands on the threat
        // this is near zero and the flipped, flattened look vector is used instead.
        Vec3 away = NewKingChampionAbilityRuntime.horizontal(guard.m_20182_().m_82546_(threat));
        if (away.m_82556_() < 1.0E-4) away = guard.m_20154_().m_82542_(-1.0, 0.0, -1.0).m_82541_();
        // A random sign sends the step left or right, so repeated steps from the same threat do
        // not always land on one side.
        Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_)
                .m_82490_(guard.m_217043_().m_188499_() ? 1.0 : -1.0);
        // Combines 0.8 of the distance away with 0.55 of it sideways. For distance 7 that is 5.6
        // blocks away and 3.85 sideways, about 6.8 blocks in total before arena clamping.
        Vec3 to = guard.m_20182_().m_82549_(away.m_82490_(distance * 0.8)).m_82549_(side.m_82490_(distance * 0.55));
        to = NewKingChampionAbilityRuntime.clampToArena(encounter, to);
        return new Vec3(to.f_82479_, guard.m_20186_(), to.f_82481_);
    }

    // ===================================================================
    // Yueshen's Moon Step -- vanish, reappear at the target, and a burst
    // where it left.
    // ===================================================================

    private static final class MoonStepCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * The stage supplies the encounter id, level, foe queries and strikes, and is re-checked
         * each tick for validity.
         */
        private final ArtStage stage;
        private final Vec3 to;
        /**
         * Start point captured in begin; tick refuses to run while it is null, and the burst later
         * breaks here.
         */
        private Vec3 from;

        MoonStepCast(ArtStage stage, LivingEntity actor, Vec3 to) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.to = to;
        }

        /** Attacks are cancelled while the step is in flight. */
        boolean unseen() {
            // Hits are cancelled from tick 3 through tick 7, the span between the flag being set
            // and the reappearance settling at tick 8.
            return tick >= 3 && tick < 8;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            lock(actor);
            // The start point is stored before the cue so clients see the step from the exact spot
            // the burst will mark.
            from = actor.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_STEP, 8, 0, from, to);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.4f, 1.4f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.0f, 1.3f);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) return false;
            tick++;
            lock(actor);
            // Tick 3 sets f_19794_ and calls m_20242_(true); tick 8 undoes both, and cleanupCast
            // undoes them too if the cast stops in between.
            if (tick == 3) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 4) {
                // The look vector points from the destination back to the start, so after the jump
                // the champion faces where it came from.
                Vec3 look = from.m_82546_(to);
                // atan2 in radians times 57.29... gives degrees; subtracting 90 turns it into the
                // entity yaw convention used by every facing calculation in this class.
                float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
                actor.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0.0F);
                actor.m_5616_(yaw);
                actor.m_5618_(yaw);
                actor.f_19864_ = true;
            }
            if (tick == 8) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                // f_19789_ is zeroed on landing and again in cleanupCast, so the jump leaves no
                // carried-over value behind.
                actor.f_19789_ = 0.0F;
                ChampionArts.settle(actor, from);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.2f, 1.5f);
                // The burst fires 14 game ticks after the champion reappears, at the spot it left,
                // so foes that chased it there are caught.
                BURSTS.add(new Burst(stage.id(), actorId, level, from, level.m_46467_() + 14, stage));
            }
            // The cast keeps locking the actor until tick 14, six ticks after it lands.
            return tick < 14;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Runs whatever tick the cast ends on, so an interrupted step never leaves the flags
            // set.
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
        }
    }

    // ===================================================================
    // Yueshen's Moon Guard -- a read stance that ripostes a close hit, or
    // answers a distant one with a beam.
    // ===================================================================

    private static final class MirrorCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Guarding {
        private final ArtStage stage;
        /**
         * Stored as a UUID and looked up each use, so a facing target that leaves the level is
         * treated as absent rather than held.
         */
        private final UUID facingId;
        /**
         * Tick at which a hit was turned; -1 while still guarding. It switches the stance off and
         * sets the cast's end time.
         */
        private int turnedAt = -1;
        /**
         * Set only for distant hits; tick fires the beam at this entity three ticks after the
         * turn.
         */
        private UUID beamTo;

        MirrorCast(ArtStage stage, LivingEntity actor, LivingEntity facing) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.facingId = facing == null ? null : facing.m_20148_();
        }

        /**
         * Flattened unit direction toward the facing target, or along the actor's m_20154_ vector
         * without one; a zero-length result falls back to +Z so the normalisation never divides by
         * zero.
         */
        private Vec3 forward(LivingEntity actor) {
            Entity facing = facingId == null ? null : level.m_8791_(facingId);
            Vec3 dir = facing != null ? facing.m_20182_().m_82546_(actor.m_20182_()) : actor.m_20154_();
            dir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            return dir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            lock(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.MIRROR_STANCE, 24, 0, actor.m_20182_(), forward(actor));
            // The guard read expires at game time + 24, matching the 24-tick window in guarding().
            DuelReads.guard(actor, forward(actor), level.m_46467_() + 24);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.5f, 1.2f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 0.6f, 1.8f);
        }

        @Override
        public boolean guarding() {
            // Guards from the first tick up to tick 24 and only until the first hit is turned;
            // later hits in the same cast are not caught.
            return turnedAt < 0 && tick <= 24;
        }

        /** Called from onAttack when a hit lands while guarding. */
        void turn(LivingEntity actor, LivingEntity attacker, DamageSource source) {
            // Recording the tick here ends guarding() at once, so a second hit in the same tick
            // goes through.
            turnedAt = tick;
            DuelReads.clear(actor, DuelReads.Kind.GUARD);
            DuelReads.log("mirror {} turns {}", DuelReads.name(actor), DuelReads.name(attacker));
            Vec3 contact = actor.m_146892_().m_82549_(forward(actor).m_82490_(0.8)).m_82520_(0, -0.25, 0);
            // A riposte needs the attacker within 4.5 and the source's m_7640_ entity to be the
            // attacker itself; anything else is answered with the delayed beam.
            boolean near = attacker.m_20270_(actor) <= 4.5 && source.m_7640_() == attacker;
            if (near) {
                Vec3 push = NewKingChampionAbilityRuntime.horizontal(attacker.m_20182_().m_82546_(actor.m_20182_()));
                // The attribute value is clamped to 0..1 and cuts the push by up to 60%: at 0 the
                // push is 1.3 horizontal and 0.38 up, at 1 it is 0.52 and 0.152.
                double resist = 1.0 - Mth.m_14008_(attacker.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                // Existing horizontal velocity is kept at 20% and vertical velocity is dropped
                // before the shove is added.
                attacker.m_20256_(attacker.m_20184_().m_82542_(0.2, 0.0, 0.2)
                        .m_82520_(push.f_82479_ * 1.3 * resist, 0.38 * resist, push.f_82481_ * 1.3 * resist));
                attacker.f_19812_ = true;
                attacker.f_19864_ = true;
                // The shove deals only magic damage; physical is 0.
                stage.strike(actor, attacker, 0.0f, stage.scale(MIRROR_SHOVE_MAGIC));
            } else {
                beamTo = attacker.m_20148_();
            }
            // The cue's variant argument tells clients which answer played: 0 for the close
            // riposte, 1 for the beam.
            ChampionArts.cue(actor, LegionArtPacket.Cue.MIRROR, 0, near ? 0 : 1,
                    contact, attacker.m_146892_());
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.6f, 1.6f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11699_, SoundSource.HOSTILE, 0.9f, 1.8f);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) return false;
            tick++;
            lock(actor);
            Entity facing = facingId == null ? null : level.m_8791_(facingId);
            // Keeps turning toward the facing target only while the stance is up; after a turn the
            // actor stays where it points.
            if (turnedAt < 0 && facing instanceof LivingEntity living) NewKingChampionAbilityRuntime.face(actor, living);
            // The beam fires exactly once, at turnedAt + 3, and only if the recorded target still
            // exists and passes m_6084_.
            if (turnedAt >= 0 && tick == turnedAt + 3 && beamTo != null
                    && level.m_8791_(beamTo) instanceof LivingEntity target && target.m_6084_()) {
                stage.strike(actor, target, 0.0f, stage.scale(MIRROR_BEAM_MAGIC));
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_144242_, SoundSource.HOSTILE, 1.2f, 1.4f);
            }
            // An untouched stance ends at tick 28; a turned one runs 10 ticks past the turn to
            // play out the answer.
            return turnedAt < 0 ? tick < 28 : tick < turnedAt + 10;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Clears every read registered for this actor, covering the case where the stance
            // ended without being hit.
            DuelReads.clear(actorId);
            if (actor != null) ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
        }
    }

    // ===================================================================
    // Jinjun's Iron Brace -- the raised shield blocks hits from the front,
    // then answers with a shield bash.
    // ===================================================================

    private static final class BraceCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Guarding {
        private final ArtStage stage;
        /**
         * The entity the shield turns toward; null for a brace with no one to face, which then
         * uses the actor's own yaw.
         */
        private final UUID presserId;
        private Vec3 facing;
        /**
         * Tick of the shield bash; -1 until the first block schedules it 4 ticks later.
         */
        private int bashAt = -1;
        private Vec3 bashFrom;
        /**
         * Foes already hit by this bash, so the three sliding ticks strike each at most once.
         */
        private final Set<UUID> bashed = new HashSet<>();
        /** Where a cover brace runs to before raising; null for an in-place brace. */
        private final Vec3 coverTo;
        private Vec3 coverFrom;
        /**
         * Ticks spent running before the stance goes up: 0 for an in-place brace, 6 for a cover
         * brace.
         */
        private final int set;

        BraceCast(ArtStage stage, LivingEntity actor, LivingEntity presser, boolean weather) {
            this(stage, actor, presser, weather, null);
        }

        BraceCast(ArtStage stage, LivingEntity actor, LivingEntity presser, boolean weather, Vec3 coverTo) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.presserId = presser == null ? null : presser.m_20148_();
            this.coverTo = coverTo;
            this.set = coverTo == null ? 0 : 6;
            // A weather brace (used by the Jinjun dodge) gives the actor a 50-tick effect at
            // amplifier 1, applied in the constructor rather than in begin.
            if (weather) actor.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * 2 + 10, 1, false, false));
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            lock(actor);
            // An in-place brace raises at once; a cover brace defers raise until the run ends in
            // tick.
            if (coverTo == null) { raise(actor); return; }
            // cover: dash to the spot first, the stance goes up on arrival
            coverFrom = actor.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.COVER, 6, 0, coverFrom, coverTo);
            // Afterimage packets go to players within 96 blocks of the actor.
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(),
                    10), level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.3f, 0.9f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2f, 0.8f);
        }

        /** Raises the shield stance where the actor stands. */
        private void raise(LivingEntity actor) {
            // The facing is fixed here once; tick keeps the actor turned to it for the whole
            // stance.
            facing = facingOf(actor);
            // Only an actor holding the f_42740_ item in its offhand starts using it; the stance
            // works without it.
            if (actor.m_21206_().m_150930_(Items.f_42740_)) {
                actor.m_6672_(InteractionHand.OFF_HAND);
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.BRACE, 30, coverTo == null ? 0 : 1,
                    actor.m_20182_(), facing);
            DuelReads.guard(actor, facing, level.m_46467_() + 30);
            // Only cover braces join COVERS, so onAttack checks them for hits aimed at nearby
            // allies; cleanupCast removes them.
            if (coverTo != null) COVERS.add(this);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.3f, 0.7f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11669_, SoundSource.HOSTILE, 0.35f, 0.6f);
        }

        @Override
        public boolean guarding() {
            return bracing();
        }

        private Vec3 facingOf(LivingEntity actor) {
            // Same flattening and +Z fallback as MirrorCast.forward, but without a presser it uses
            // the direction from the actor's m_146908_ yaw.
            Entity presser = presserId == null ? null : level.m_8791_(presserId);
            Vec3 dir = presser != null ? presser.m_20182_().m_82546_(actor.m_20182_())
                    : Vec3.m_82498_(0.0f, actor.m_146908_());
            dir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            return dir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        }

        boolean bracing() {
            // Bracing lasts ticks set+1 through set+30 and stops as soon as the bash tick is
            // reached; facing is null until raise runs.
            return facing != null && tick > set && tick <= set + 30 && (bashAt < 0 || tick < bashAt);
        }

        /**
         * Accepts an attacker within 80 degrees of the facing, a 160-degree front arc; one
         * standing on the actor's horizontal spot counts as in front. An attacker straight to the
         * side (90 degrees) is not blocked.
         */
        boolean faces(LivingEntity actor, Entity attacker) {
            Vec3 to = attacker.m_20182_().m_82546_(actor.m_20182_());
            to = new Vec3(to.f_82479_, 0.0, to.f_82481_);
            if (to.m_82556_() < 1.0E-4) return true;
            // The dot product is clamped to -1..1 so rounding cannot push acos outside its domain.
            return Math.toDegrees(Math.acos(Mth.m_14008_(to.m_82541_().m_82526_(facing), -1.0, 1.0))) <= 80.0;
        }

        /** Called from onAttack when a hit lands on the shield. */
        void block(LivingEntity actor, Entity attacker) {
            DuelReads.log("brace {} takes {}", DuelReads.name(actor),
                    attacker instanceof LivingEntity living ? DuelReads.name(living) : "?");
            Vec3 contact = actor.m_20182_().m_82549_(facing.m_82490_(0.7)).m_82520_(0, 1.0, 0);
            ChampionArts.cue(actor, LegionArtPacket.Cue.BRACE_BLOCK, 0, 0, contact, contact);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.4f, 0.8f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.45f, 1.2f);
            // Only the first block schedules the bash; later blocks before it do not delay it.
            if (bashAt < 0) bashAt = tick + 4;
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) return false;
            tick++;
            lock(actor);

            // While running to the cover spot the normal stance logic is skipped entirely.
            if (coverTo != null && tick <= set) {
                // the run to the cover spot, eased out
                double p = (double) tick / set;
                // Ease-out curve: at tick 3 of 6, p is 0.5 and the actor has covered 75% of the
                // way; it starts fast and slows into the spot.
                double eased = 1.0 - (1.0 - p) * (1.0 - p);
                Vec3 at = coverFrom.m_165921_(coverTo, eased);
                Vec3 look = coverTo.m_82546_(coverFrom);
                float runYaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_)
                        * 57.2957763671875) - 90.0F;
                // f_19794_ stays set for the whole run and is cleared on arrival or in
                // cleanupCast.
                actor.f_19794_ = true;
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, runYaw, 0.0F);
                actor.m_5618_(runYaw);
                actor.m_5616_(runYaw);
                actor.f_19864_ = true;
                // On the last run tick the actor is settled, dust marks the spot, and raise puts
                // the stance up.
                if (tick == set) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, coverFrom);
                    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                            8, 0.4, 0.05, 0.4, 0.03);
                    raise(actor);
                }
                return true;
            }

            // A cast whose begin returned early never raised, so it ends here.
            if (facing == null) return false;
            float yaw = (float) (Mth.m_14136_(facing.f_82481_, facing.f_82479_) * 57.2957763671875) - 90.0F;
            actor.m_146922_(yaw);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);

            // Without a block the cast lasts until tick set + 34, four ticks past the end of
            // bracing.
            if (bashAt < 0) return tick < set + 30 + 4;
            if (tick == bashAt) {
                // m_5810_ is called as the bash starts, and again in cleanupCast.
                actor.m_5810_();
                bashFrom = actor.m_20182_();
                Vec3 end = bashFrom.m_82549_(facing.m_82490_(1.6));
                ChampionArts.cue(actor, LegionArtPacket.Cue.SHIELD_BASH, 3, 0, bashFrom, end);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.0f, 1.3f);
            }
            if (bashFrom != null && tick > bashAt && tick <= bashAt + 3) {
                // The bash slides 1.6 blocks over three ticks along the facing: about 0.53, 1.07
                // and 1.6.
                double p = (tick - bashAt) / 3.0;
                Vec3 at = bashFrom.m_82549_(facing.m_82490_(1.6 * p));
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
                actor.f_19864_ = true;
                for (LivingEntity foe : stage.foes(at, 3.8)) {
                    // Foes are gathered within 3.8 of the moving point but only those within 2.8
                    // of the actor and in front of the shield are hit.
                    if (bashed.contains(foe.m_20148_()) || foe.m_20270_(actor) > 2.8 || !faces(actor, foe)) continue;
                    // Marked before the strike, so a foe whose strike fails is not retried on the
                    // next tick.
                    bashed.add(foe.m_20148_());
                    if (!stage.strike(actor, foe, stage.scale(BASH_PHYSICAL), 0.0f)) continue;
                    // Same resistance scaling as the mirror shove; at value 0 the bash pushes 1.4
                    // along the facing and 0.3 up.
                    double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(facing.f_82479_ * 1.4 * resist, 0.30 * resist, facing.f_82481_ * 1.4 * resist));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                    // The follow-up effect lasts 30 ticks at amplifier 2.
                    foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                }
                if (tick == bashAt + 3) {
                    ChampionArts.settle(actor, bashFrom);
                    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                            10, 0.5, 0.05, 0.5, 0.03);
                }
            }
            // After a block the cast ends 11 ticks after the bash starts: 3 ticks of slide and 8
            // of recovery.
            return tick < bashAt + 3 + 8;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Removed unconditionally, so an in-place brace that was never added is harmless here.
            COVERS.remove(this);
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.m_5810_();
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===================================================================
    // Jinjun's Iron Charge -- telegraphs a line and rushes along it: two
    // crossing charges clash, otherwise the mark is slammed at the end.
    // ===================================================================

    private static final class ChargeCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        /**
         * The mark is resolved from its UUID each time, so it may have died or left by the time it
         * is used.
         */
        private final UUID markId;
        private Vec3 from;
        private Vec3 to;
        /**
         * Foes hit while passing along the line, so each takes at most one pass hit per charge.
         */
        private final Set<UUID> struck = new HashSet<>();
        /** Tick at which this charge met another rushing charge; -1 if not. */
        private int metAt = -1;

        @Override
        public boolean winding() {
            // Ticks before 9 are the telegraph; the rush itself starts at tick 9.
            return tick < 9;
        }

        /** Shows the charge line until shortly after the rush starts. */
        private void showLine(LivingEntity actor) {
            // The line read expires a few ticks after the rush begins: drawn at tick 0 it lasts 12
            // game ticks, redrawn at tick 6 it lasts 6.
            Entity mark = level.m_8791_(markId);
            DuelReads.line(actor, mark instanceof LivingEntity living ? living : null, from, to,
                    level.m_46467_() + (long) (9 - tick) + 3);
        }

        /** Two charges meet mid-line: both stop and the clash is shown. */
        private void meet(LivingEntity actor, ChargeCast other, LivingEntity otherActor) {
            Vec3 contact = actor.m_20182_().m_82549_(otherActor.m_20182_())
                    .m_82490_(0.5).m_82520_(0, 1.1, 0);
            // Both casts are stopped together from whichever one detected the contact, so the
            // other cast sees metAt set on its next tick and never checks for a clash itself.
            for (ChargeCast side : new ChargeCast[] {this, other}) {
                side.metAt = side.tick;
                // Leaving RUNNING keeps either side from clashing again with a third charge.
                RUNNING.remove(side);
                LivingEntity body = side.actor();
                // Each side is settled relative to its own start point, so neither is left
                // overlapping the other.
                if (body != null) { body.f_19794_ = false;
                    ChampionArts.settle(body, side.from);
                    ChampionArts.cue(body, LegionArtPacket.Cue.CHARGE_IMPACT, 0, 0,
                            body.m_20182_(), side.to); }
            }
            DuelReads.clash(actor, otherActor, contact);
        }

        ChargeCast(ArtStage stage, LivingEntity actor, LivingEntity mark) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            // The mark must be non-null; every startup and dodge path passes a found foe.
            this.markId = mark.m_20148_();
        }

        /**
         * Needs from to be set; it aims at the mark while it passes m_6084_, otherwise 8 blocks
         * along the actor's m_20154_ vector.
         */
        private Vec3 aim(LivingEntity actor) {
            Entity raw = level.m_8791_(markId);
            Vec3 at = raw instanceof LivingEntity mark && mark.m_6084_()
                    ? mark.m_20182_() : actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(8.0));
            Vec3 along = NewKingChampionAbilityRuntime.horizontal(at.m_82546_(from));
            // stop just short of the mark, between 2 and 13 blocks
            double length = Mth.m_14008_(ChampionArts.horizontalDistance(at, from) - 1.2, 2.0, 13.0);
            // The end is clamped by the stage and then given the start's height, so the rush is
            // always level.
            Vec3 end = stage.clamp(from.m_82549_(along.m_82490_(length)));
            return new Vec3(end.f_82479_, from.f_82480_, end.f_82481_);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            lock(actor);
            // from is captured before aim, which measures from it.
            from = actor.m_20182_();
            to = aim(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE_READY, 9, 0, from, to);
            showLine(actor);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.4f, 0.7f);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2f, 0.6f);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) return false;
            tick++;
            lock(actor);

            // after a clash: slide back for a few ticks, then end
            if (metAt >= 0) {
                // Slides back toward the start for ticks 1 to 5 after the clash, at 0.42 × (1 −
                // since/6): 0.35 on the first tick down to 0.07 on the fifth.
                int since = tick - metAt;
                if (since <= 5) {
                    Vec3 back = NewKingChampionAbilityRuntime.horizontal(from.m_82546_(to))
                            .m_82490_(0.42 * (1.0 - since / 6.0));
                    actor.m_6478_(MoverType.SELF, back);
                    actor.f_19864_ = true;
                }
                // A clashed charge ends 13 ticks after the contact.
                return tick < metAt + 9 + 4;
            }

            if (tick < 9) {
                // The aim follows the mark through tick 6 and then stays locked for ticks 7 and 8,
                // so the mark gets a brief window to leave the line.
                if (tick <= 6) to = aim(actor);   // keep aiming until tick 6
                if (tick == 6) showLine(actor);    // redraw the locked line
                Vec3 look = to.m_82546_(from);
                float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_)
                        * 57.2957763671875) - 90.0F;
                actor.m_146922_(yaw);
                actor.m_5618_(yaw);
                actor.m_5616_(yaw);
                // Dust at the start point on ticks 3 and 6 marks the windup.
                if (tick % 3 == 0) level.m_8767_(ParticleTypes.f_123777_, from.f_82479_,
                        from.f_82480_ + 0.1, from.f_82481_, 3, 0.4, 0.02, 0.4, 0.01);
                return true;
            }
            if (tick == 9) {
                // Joining RUNNING only when the rush starts means winding charges can never clash.
                RUNNING.add(this);
                ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE, 7, 0, from, to);
                ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(),
                        12), level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 0.8f, 1.5f);
            }
            int into = tick - 9;
            // Rush ticks 1 to 7 move the actor along the line on an ease-in-out curve: after tick
            // 1 about 4% of the way, after tick 4 about 63%, after tick 7 the full length.
            if (into > 0 && into <= 7) {
                double p = into / 7.0;
                double u = p < 0.5 ? 2 * p * p : 1 - Math.pow(-2 * p + 2, 2) / 2;   // ease in-out
                // prev uses the linear fraction (into−1)/7, not the eased one, so the sweep
                // segment from prev to at covers the ground since the last tick approximately.
                Vec3 prev = from.m_165921_(to, Math.max(0.0, (into - 1) / 7.0));
                Vec3 at = from.m_165921_(to, u);
                actor.f_19794_ = true;
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, actor.m_146908_(), 0.0f);
                actor.f_19864_ = true;

                // lunge into another champion's lunge = meet in the middle
                for (ChargeCast rival : List.copyOf(RUNNING)) {
                    LivingEntity other = rival == this ? null : rival.actor();
                    if (other == null || other.m_9236_() != actor.m_9236_() || !other.m_6084_()) continue;
                    // Rivals clash when within 1.9 horizontally and 2 vertically of this tick's
                    // point; the rest of this tick's movement and hits are skipped.
                    if (ChampionArts.horizontalDistance(other.m_20182_(), at) <= 1.9
                            && Math.abs(other.m_20186_() - at.f_82480_) <= 2.0
                            && DuelReads.rivals(actor, other)) {
                        meet(actor, rival, other);
                        return true;
                    }
                }

                Vec3 line = NewKingChampionAbilityRuntime.horizontal(to.m_82546_(from));
                Vec3 mid = prev.m_165921_(at, 0.5);
                // The query radius is half the segment plus 2.5, enough to hold every foe near the
                // swept segment; the exact test follows.
                for (LivingEntity foe : stage.foes(mid, prev.m_82554_(at) / 2.0 + 1.5 + 1.0)) {
                    // The mark is skipped here because it takes the end slam instead of a pass
                    // hit.
                    if (struck.contains(foe.m_20148_()) || foe.m_20148_().equals(markId)) continue;
                    Vec3 rel = foe.m_20182_().m_82546_(from);
                    // Projects the foe onto the line: it must lie within 1.5 sideways, no further
                    // along than 0.8 beyond the actor's current progress, and within 2.5
                    // vertically.
                    double along = rel.m_82526_(line);
                    Vec3 closest = from.m_82549_(line.m_82490_(along));
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), closest) > 1.5
                            || along > from.m_82554_(at) + 0.8 || Math.abs(foe.m_20186_() - at.f_82480_) > 2.5) continue;
                    struck.add(foe.m_20148_());
                    if (!stage.strike(actor, foe, stage.scale(CHARGE_PASS), 0.0f)) continue;
                    // Foes are thrown off to the side they stand on plus 0.4 forward; one exactly
                    // on the line goes to the left-hand perpendicular.
                    Vec3 aside = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(closest));
                    if (aside.m_82556_() < 1.0E-4) aside = new Vec3(-line.f_82481_, 0.0, line.f_82479_);
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(aside.f_82479_ * 1.0 + line.f_82479_ * 0.4, 0.35,
                                    aside.f_82481_ * 1.0 + line.f_82481_ * 0.4));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                }
                // The last rush tick ends the run: RUNNING and the flag are cleared before the
                // slam so no clash can start after the rush ends.
                if (into == 7) {
                    RUNNING.remove(this);
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    boolean hit = false;
                    // break the mark's guard if it is still in reach
                    if (level.m_8791_(markId) instanceof LivingEntity guarded
                            && guarded.m_6084_() && guarded.m_20270_(actor) <= 2.8
                            && DuelReads.rivals(actor, guarded)) {
                        DuelReads.breakGuard(guarded, actor, 22);
                    }
                    // slam the mark if it is still in reach
                    if (level.m_8791_(markId) instanceof LivingEntity mark
                            && mark.m_6084_() && mark.m_20270_(actor) <= 2.8
                            && stage.strike(actor, mark, stage.scale(CHARGE_SLAM), 0.0f)) {
                        hit = true;
                        mark.m_20256_(mark.m_20184_().m_82542_(0.2, 0.0, 0.2)
                                .m_82520_(line.f_82479_ * 1.3, 0.42, line.f_82481_ * 1.3));
                        mark.f_19812_ = true;
                        mark.f_19864_ = true;
                    }
                    ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE_IMPACT, 0, hit ? 1 : 0, actor.m_20182_(), to);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6f, 1.5f);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.3f, 0.6f);
                }
            }
            // Every unclashed charge lasts 25 ticks: 9 windup, 7 rush and 9 recovery.
            return tick < 25;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Also removes a charge cut short mid-rush so later charges do not clash with it.
            RUNNING.remove(this);
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===================================================================
    // Announced area threats.
    // ===================================================================

    /** Announces an area threat from an encounter, landing at impactAt. */
    static void danger(UUID casterEncounter, Vec3 at, double radius, long impactAt) {
        // Each danger starts with an empty verdict map; verdicts are filled lazily in
        // tickEncounter.
        DANGERS.add(new Danger(casterEncounter, at, radius, impactAt, new HashMap<>()));
    }

    // ===================================================================
    // Per-encounter ticks and resolution.
    // ===================================================================

    static void tickEncounter(NewKingEncounter encounter) {
        // Bursts are matched by encounter id, so each encounter only fires its own, even though
        // the list is shared.
        long now = encounter.level().m_46467_();
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            if (!burst.scope.equals(encounter.id()) || now < burst.fireAt) continue;
            it.remove();
            breakCrescent(burst);
        }

        // Dangers are pruned two ticks after impact by whichever encounter ticks first, since the
        // list is shared by all encounters.
        DANGERS.removeIf(d -> now > d.impactAt + 2);

        // sandbox champions judge each threat from a rival encounter once,
        // then dodge on their verdict
        if (encounter.isSandbox() && !DANGERS.isEmpty()) {
            // Copies the unit list before iterating, so a dodge that changes the encounter's units
            // cannot disturb the loop.
            for (LivingEntity unit : new ArrayList<>(encounter.factionLegionEntities())) {
                // A champion is skipped when dead, when m_21525_ holds without champion super
                // armor, when it has NewKingAbilityRuntime super armor, or when DuelReads.pinned
                // holds.
                if (!(unit instanceof OldKingdomLegionEntity guard) || !guard.isChampion()
                        || !guard.m_6084_()
                        || guard.m_21525_() && !NewKingChampionAbilityRuntime.hasSuperArmor(guard)
                        || NewKingAbilityRuntime.hasSuperArmor(guard)
                        || DuelReads.pinned(guard)) continue;
                for (Danger danger : DANGERS) {
                    long left = danger.impactAt - now;
                    // A danger counts only between 1 and 34 ticks before impact, from a rival
                    // encounter, and if the champion stands within its radius plus 0.8.
                    if (left < 1 || left > 34 || !rival(encounter, danger.casterEncounter)
                            || ChampionArts.horizontalDistance(guard.m_20182_(), danger.at)
                                    > danger.radius + 0.8) continue;
                    // computeIfAbsent rolls at most once per champion and danger, so a bad roll is
                    // not rerolled on later ticks.
                    int fate = danger.verdicts.computeIfAbsent(guard.m_20148_(), id -> {
                        int verdict = judge(guard);
                        // optional diagnostic logging of each verdict
                        if (System.getenv("FW_EMBER_ARENA_CHECK") != null) {
                            LogUtils.getLogger().info(
                                    "ARENA DODGE {} {}", guard.getLegionKind(),
                                    verdict == 0 ? "clean" : verdict == 1 ? "late" : "caught");
                        }
                        return verdict;
                    });
                    // CLEAN dodges at the first check with 8 or more ticks left; LATE waits until
                    // 1 or 2 ticks left; CAUGHT never dodges. For a danger landing in 20 ticks, a
                    // clean champion leaves now and a late one at tick 18 or 19.
                    boolean dodgeNow = fate == CLEAN ? left >= 8
                            : fate == LATE && left <= 2;
                    // After one successful dodge the champion stops scanning dangers for this
                    // tick; the armed cooldown blocks further dodges.
                    if (dodgeNow && dodge(encounter, guard, danger, now)) break;
                }
            }
        }
    }

    private static boolean rival(NewKingEncounter mine, UUID theirs) {
        // A danger from an encounter that no longer exists is never a rival's.
        NewKingEncounter other = NewKingEncounterManager.encounter(theirs).orElse(null);
        // Rivals must be sandbox encounters with a side set and a different side, so a champion
        // never dodges dangers from its own side.
        return other != null && other.isSandbox() && other.sandboxSide() != null
                && !other.sandboxSide().equals(mine.sandboxSide());
    }

    private static boolean dodge(NewKingEncounter encounter, OldKingdomLegionEntity guard,
                                 Danger danger, long now) {
        // The extra argument is 0 here, unlike the startups.
        if (!ChampionArts.readyAt(guard, NEXT_DODGE, now, 0)) return false;
        // a point radially outside the danger
        Vec3 out = danger.at.m_82549_(NewKingChampionAbilityRuntime.horizontal(
                guard.m_20182_().m_82546_(danger.at)).m_82490_(danger.radius + 3.0));
        out = NewKingChampionAbilityRuntime.clampToArena(encounter, new Vec3(out.f_82479_, guard.m_20186_(), out.f_82481_));
        boolean arts = ChampionArts.hardcore(encounter);
        ArtStage stage = ArtStage.of(encounter);

        switch (guard.getLegionKind()) {
            case HUGUAN -> {
                LivingEntity presser = stage.nearest(guard, 24.0);
                // Huguan escapes from the nearest foe within 24, or from itself if there is none.
                ChampionArts.startFoxEscape(encounter, guard, presser != null ? presser : guard, out);
            }
            case YUESHEN -> {
                // Yueshen and Jinjun dodge only in hardcore encounters; otherwise the dodge fails
                // and no cooldown is armed.
                if (!arts) return false;
                NewKingChampionAbilityRuntime.put(new MoonStepCast(stage, guard, out));
            }
            case JINJUN -> {
                if (!arts) return false;
                // charge at a foe outside the danger, else brace in place
                LivingEntity beyond = stage.foes(guard.m_20182_(), 14.0).stream()
                        .filter(f -> ChampionArts.horizontalDistance(f.m_20182_(), danger.at)
                                > danger.radius + 1.5)
                        .filter(f -> guard.m_20270_(f) >= 4.0 && guard.m_20270_(f) <= 13.0
                                && clearLine(guard, f.m_20182_()))
                        .min(Comparator.comparingDouble(guard::m_20280_))
                        .orElse(null);
                if (beyond != null) {
                    NewKingChampionAbilityRuntime.put(new ChargeCast(stage, guard, beyond));
                } else {
                    // With no such foe Jinjun weathers the hit: an in-place brace with no presser
                    // and the weather effect.
                    NewKingChampionAbilityRuntime.put(new BraceCast(stage, guard, null, true));
                }
            }
        }
        // Dodge success arms only the dodge timer; the step, charge and brace timers are
        // untouched.
        ChampionArts.arm(guard, NEXT_DODGE, now + DODGE_COOLDOWN);
        return true;
    }

    private static void breakCrescent(Burst burst) {
        ServerLevel level = burst.level;
        // The burst visual is sent to everyone within 160 blocks with entity id -1, since it is
        // tied to a spot rather than an entity.
        ModMessages.sendToAllAround(new LegionArtPacket(-1, LegionArtPacket.Cue.MOON_STEP_BURST, 0, 0,
                burst.at, burst.at, new int[0], List.of()), level.m_46472_(),
                burst.at.f_82479_, burst.at.f_82480_, burst.at.f_82481_, 160.0);
        level.m_5594_(null, BlockPos.m_274446_(burst.at), SoundEvents.f_144050_,
                SoundSource.HOSTILE, 1.6f, 0.8f);
        level.m_5594_(null, BlockPos.m_274446_(burst.at), SoundEvents.f_11983_,
                SoundSource.HOSTILE, 1.0f, 1.2f);

        // If the caster is gone or the stage is no longer valid, the visual and sounds still play
        // but nobody is hit.
        if (!(level.m_8791_(burst.actorId) instanceof LivingEntity actor) || !burst.stage.valid()) return;
        for (LivingEntity foe : burst.stage.foes(burst.at, 4.2)) {
            // Foes are collected within 4.2 and then kept only within 3.2 horizontally and 3
            // vertically of the burst.
            if (ChampionArts.horizontalDistance(foe.m_20182_(), burst.at) > 3.2
                    || Math.abs(foe.m_20186_() - burst.at.f_82480_) > 3.0) continue;
            // A one-element array lets the lambda report the strike result, since a lambda cannot
            // assign a local variable.
            boolean[] hit = new boolean[1];
            EmberArenaStats.label("moon_step", () -> hit[0] = burst.stage.strike(actor, foe, 0.0f, burst.stage.scale(STEP_BURST_MAGIC)));
            if (!hit[0]) continue;
            Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(burst.at));
            // Unlike the other knockbacks, current velocity is kept in full and the outward push
            // of 0.6 and lift of 0.45 are added on top.
            foe.m_20256_(foe.m_20184_().m_82520_(away.f_82479_ * 0.6, 0.45, away.f_82481_ * 0.6));
            foe.f_19812_ = true;
            foe.f_19864_ = true;
        }
    }

    // ===================================================================
    // Observation and cleanup.
    // ===================================================================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Returns early when m_5776_ holds for the victim's level, so static state is only touched
        // by one side.
        if (victim.m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();

        // Records ranged hits (attacker more than 6 away) on Yueshen champions before any
        // cancelling, so even a blocked shot makes tryMoonGuard favour the mirror for 20 ticks.
        if (victim instanceof OldKingdomLegionEntity guard && guard.isChampion()
                && guard.getLegionKind() == OldKingdomLegionKind.YUESHEN
                && attacker != null && attacker.m_20270_(guard) > 6.0) {
            SHOT_AT.put(guard.m_20148_(), victim.m_9236_().m_46467_());
        }

        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(victim);
        // During the unseen window every hit is cancelled, including those from any damage type
        // and from no attacker.
        if (cast instanceof MoonStepCast step && step.unseen()) { event.setCanceled(true); return; }
        // Hits with either of the two damage type tags, hits with no living attacker and self-hits
        // pass through untouched by mirror, brace or cover.
        if (source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268415_)
                || !(attacker instanceof LivingEntity living) || attacker == victim) return;

        if (cast instanceof MirrorCast mirror && mirror.guarding()) {
            event.setCanceled(true);
            mirror.turn(victim, living, source);
            return;
        }

        // A brace cancels only hits from its front arc; hits from behind reach the champion
        // normally.
        if (cast instanceof BraceCast brace && brace.bracing() && brace.faces(victim, attacker)) {
            event.setCanceled(true);
            brace.block(victim, attacker);
            return;
        }

        // a nearby cover brace takes hits aimed at its allies
        if (cast instanceof BraceCast) return;
        // Iterates a copy so block and later cast cleanup cannot change the set mid-loop; the
        // first qualifying cover takes the hit.
        for (BraceCast cover : List.copyOf(COVERS)) {
            LivingEntity guard = cover.actor();
            // A cover must be bracing, within 3.2 of the victim, in the same level, closer to the
            // attacker than the victim by squared distance, facing the attacker, and an ally of
            // the victim.
            if (guard == null || guard == victim || guard.m_9236_() != victim.m_9236_()
                    || !cover.bracing()
                    || ChampionArts.horizontalDistance(guard.m_20182_(), victim.m_20182_()) > 3.2
                    // the guard must stand nearer the attacker than the ally does
                    || attacker.m_20280_(victim) <= attacker.m_20280_(guard)
                    || !cover.faces(guard, attacker) || !DuelReads.allies(guard, victim)) continue;
            event.setCanceled(true);
            cover.block(guard, attacker);
            DuelReads.log("cover {} keeps {}", DuelReads.name(guard), DuelReads.name(victim));
            return;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static collections outlive a server in the same process, so they are emptied here along
        // with the helper classes' state to keep old entities and casts out of the next server.
        SHOT_AT.clear();
        BURSTS.clear();
        DANGERS.clear();
        COVERS.clear();
        RUNNING.clear();
        DuelReads.clearAll();
        JointArts.clearAll();
        ChampionManeuvers.clearAll();
        TeamTactics.clearAll();
        FoxSniper.clearAll();
    }
}
