/*
 * Runs a scripted mounted meteor attack for encounter bosses and for casters driven through other
 * MeteorFallContext implementations. The static entry points decide when a royal boss or the
 * JINJUN champion may start, using a per-entity ready time kept in persistent data. start() spawns
 * a temporary horse, mounts the caster and registers a Cast in the shared CASTS map, keyed by the
 * caster's UUID. Each Cast advances one age step per tickExisting call for its context id and
 * follows a fixed timeline: orbit, stomp, aerial arc with a spear throw, recovery pull, ascent,
 * dive and impact. When tick() reports the end, or a cancel call runs, the cast is removed from
 * CASTS and cleanup() restores the caster and discards the horse and spear.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MeteorCastMotion;
import com.example.mymod.kingarmor.relic.MeteorSpearContact;
import com.example.mymod.kingarmor.relic.MeteorWarSpear;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mounted meteor cast: the rider circles and stomps, hurls a war spear, then dives onto the impact point. Used by the royal boss and the JINJUN champion. */
public final class DungeonMeteorFallAbility {
    /**
     * Persistent-data key holding the level time at which the next automatic attempt is allowed.
     * The royal and the champion each keep it in their own data, and a stored 0 means no time has
     * been scheduled yet.
     */
    private static final String NEXT_METEOR = "fantasyweapons:new_king_meteor_ready_at";

    /**
     * Stage boundaries in terms of the cast's age, which is incremented at the top of each tick.
     * Ages 1 to 79 orbit, 80 stomps, and 81 to 112 fly the first arc, with the spear released at
     * 108 and embedded at 112. Ages 113 to 138 recover, 139 to 185 ascend, and 186 to 190 dive,
     * with the impact at 190. The aftermath then runs until the cast ends at 240.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_TICK = 112;
    private static final int SPEAR_RELEASE_TICK = 108;
    /**
     * Six ticks before release, the royal boss plays the pre-throw cue and sounds.
     */
    private static final int SPEAR_TELEGRAPH_TICK = 102;
    private static final int FINAL_ASCENT_TICK = 139;
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    private static final int END_TICK = 240;
    /**
     * Radius in blocks around the caster within which the start and stop sound packets are sent.
     */
    private static final double SOUND_RADIUS = 128.0D;

    /**
     * Every running cast, across all encounters and contexts, keyed by the caster's UUID, so a
     * caster holds at most one entry. Each Cast carries the context id that tickExisting and
     * cancelEncounter filter on.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private DungeonMeteorFallAbility() {
    }

    /**
     * Runs this encounter's casts first, so they keep advancing and can end even when the phase is
     * no longer in combat. Starting new casts is considered only after that.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickExisting(encounter.id());
        if (!encounter.phase().isCombatActive()) return;
        boolean major = encounter.majorAvailable();
        NewKingBossEntity royal = encounter.boss();
        if (royal == null && !encounter.isSandbox()) return;
        long now = encounter.level().m_46467_();
        // kingsMeteor returns false when the royal is busy or has just started a cast. In that
        // case the champion gets no attempt this tick, so both can never start on the same call.
        if (royal != null && (major || encounter.isSandbox())
                && !kingsMeteor(encounter, royal, now)) return;
        // Outside sandbox the royal reaches kingsMeteor only with the major slot available, and
        // the champion requires that slot in every mode.
        if (!major) return;
        tickChampionMeteor(encounter, now);
    }

    /**
     * Returns whether the caller may go on to the champion. It is false while the royal is busy or
     * right after it starts a cast, and true when it merely declined to start.
     */
    private static boolean kingsMeteor(
            NewKingEncounter encounter, NewKingBossEntity royal, long now) {
        // Outside practice, an active war stomp, an existing cast or an active iron cavalry move
        // blocks the royal and, through the false result, the champion as well.
        if (!encounter.isPractice()
                && (NewKingWarStompAbility.isActive(royal)
                || CASTS.containsKey(royal.m_20148_())
                || IronCavalryHandler.isActive(royal))) {
            return false;
        }
        // Practice and the LONE_KING phase never start a cast from this method.
        if (encounter.isPractice()
                || encounter.phase() == NewKingEncounterPhase.LONE_KING) return true;
        long ready = royal.getPersistentData().m_128454_(NEXT_METEOR);
        // The first check only schedules: with now at 1000, ready becomes 1600 and no cast starts
        // yet.
        if (ready == 0L) {
            royal.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
            return true;
        }
        // Once past the ready time, attempts happen only when the royal's f_19797_ counter is a
        // multiple of ten. A failed start leaves NEXT_METEOR unchanged, so the next such tick
        // retries.
        if (now < ready || royal.f_19797_ % 10 != 0) return true;
        // When the mounted-ultimate selector picks the iron move, the meteor yields this round and
        // the champion may still act.
        if (MountedUltimateSelector.selectsIron(royal,
                IronCavalryHandler.isSkillCooldownReady(royal), true)) return true;
        LivingEntity target = NewKingCombatAi.selectTarget(
                encounter, royal.m_20182_(), 80.0D, royal.m_5448_());
        boolean started;
        // The static kingOverride flag is raised only for the duration of start() in sandbox
        // encounters. It is lowered in finally even if start throws.
        NewKingEncounter.kingOverride = encounter.isSandbox();
        try {
            started = target != null && start(
                    new EncounterContext(encounter), royal, target, true);
        } finally {
            NewKingEncounter.kingOverride = false;
        }
        // A successful start pushes the ready time 500 ticks ahead, or 800 in sandbox. This is
        // counted from the tick the cast began, not from its end.
        if (started) {
            royal.getPersistentData().m_128356_(NEXT_METEOR,
                    now + (encounter.isSandbox() ? 800L : 500L));
            return false;
        }
        return true;
    }

    /**
     * Mirrors the royal schedule for the JINJUN champion with its own numbers: a 200-tick first
     * delay, a 48-block target search instead of 80, and a 600-tick cooldown after a start. Its
     * casts run with the non-royal values.
     */
    private static void tickChampionMeteor(NewKingEncounter encounter, long now) {
        OldKingdomLegionEntity champion = encounter.champion(
                OldKingdomLegionKind.JINJUN);
        if (champion == null || CASTS.containsKey(champion.m_20148_())
                || BlazingSunLeapHandler.isActive(champion)
                || IronCavalryHandler.isActive(champion)
                || !encounter.majorAvailable()) return;
        long ready = champion.getPersistentData().m_128454_(NEXT_METEOR);
        if (ready == 0L) {
            champion.getPersistentData().m_128356_(NEXT_METEOR, now + 200L);
            return;
        }
        if (now < ready || champion.f_19797_ % 10 != 0) return;
        if (MountedUltimateSelector.selectsIron(champion,
                IronCavalryHandler.isSkillCooldownReady(champion), true)) return;
        LivingEntity target = NewKingCombatAi.selectTarget(
                encounter, champion.m_20182_(), 48.0D, champion.m_5448_());
        if (target != null && start(
                new EncounterContext(encounter), champion, target, false)) {
            champion.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
        }
    }

    /**
     * True from start() until the cast is removed, whether it reached its end or was cancelled.
     */
    public static boolean isActive(LivingEntity caster) {
        return CASTS.containsKey(caster.m_20148_());
    }

    /**
     * Entry point for callers that supply their own MeteorFallContext. The cast runs with the
     * non-royal values and advances only while the caller keeps invoking tickContext with the same
     * context id.
     */
    public static boolean startInContext(
            MeteorFallContext context, LivingEntity caster, LivingEntity target) {
        return target != null && target.m_6084_()
                && !CASTS.containsKey(caster.m_20148_())
                && start(context, caster, target, false);
    }

    public static void tickContext(UUID contextId) {
        tickExisting(contextId);
    }

    /**
     * Removes and cleans up every cast whose context id matches.
     */
    public static void cancelContext(UUID contextId) {
        cancelEncounter(contextId);
    }

    /** True only once a ready time has been stored and the game time has reached it. */
    static boolean isCooldownReady(LivingEntity actor) {
        return actor.getPersistentData().m_128441_(NEXT_METEOR)
                && actor.m_9236_().m_46467_()
                >= actor.getPersistentData().m_128454_(NEXT_METEOR);
    }

    /** Starts a royal meteor cast against the given target. */
    static boolean tryStartRoyal(
            NewKingEncounter encounter, NewKingBossEntity royal,
            LivingEntity target) {
        // Passes true as start's last argument, so this cast uses the royal sizes and effects.
        return target != null && target.m_6084_()
                && !CASTS.containsKey(royal.m_20148_())
                && start(new EncounterContext(encounter), royal, target, true);
    }

    /**
     * Removes the actor's cast, if there is one, and cleans it up immediately.
     */
    static void cancelActor(LivingEntity actor) {
        Cast cast = CASTS.remove(actor.m_20148_());
        if (cast != null) cast.cleanup();
    }

    static void cancelEncounter(UUID encounterId) {
        // Loops over a snapshot so entries can be removed along the way. The identity check skips
        // entries that were already removed or replaced. The two-argument remove lets only the
        // call that actually removed a cast run its cleanup.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast
                    || !cast.encounterId.equals(encounterId)) continue;
            if (CASTS.remove(actorId, cast)) cast.cleanup();
        }
    }

    /**
     * Advances each cast belonging to contextId by one tick. A cast whose tick() returns false is
     * removed and cleaned up; the others stay in CASTS.
     */
    private static void tickExisting(UUID contextId) {
        // Uses the same snapshot and identity checks as cancelEncounter, since the map may change
        // while looping.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast
                    || !cast.encounterId.equals(contextId)) continue;
            if (cast.tick() || !CASTS.remove(actorId, cast)) continue;
            cast.cleanup();
        }
    }

    /**
     * Returns false when the actor fails a precondition, when the major slot cannot be reserved
     * for END_TICK ticks, or when the horse cannot be created, spawned or ridden. Every failure
     * after a successful reserve releases the reservation, and an already-created horse is
     * discarded. The loneRoyal argument becomes the Cast's royal flag.
     */
    private static boolean start(
            MeteorFallContext context, LivingEntity actor,
            LivingEntity target, boolean loneRoyal) {
        if (actor.m_20159_() || IronCavalryHandler.isActive(actor)
                || !MountedUltimateLock.isReady(actor)) return false;
        if (!context.reserve(actor, END_TICK)) return false;
        ServerLevel level = context.level();
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            context.release(actor.m_20148_());
            return false;
        }
        // The anchor is chosen before the mount spawns, from the target's current position and
        // motion.
        Vec3 anchor = selectAnchor(context, target, loneRoyal);
        // Sets up the temporary mount: it gets the skill barding, the NoDrops tag and the
        // context's mount tag. cleanup discards it.
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_20331_(true);
        horse.m_21557_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        horse.getPersistentData().m_128379_("NoDrops", true);
        context.tagMount(horse);
        // Placed on the actor with the actor's yaw, so the horse starts where the caster stood.
        // This keeps openingAngle consistent with the horse's position.
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        // If either the spawn or the mount fails, the horse is discarded and the reservation
        // released. The actor has not been changed yet at this point.
        if (!level.m_7967_(horse)
                || !actor.m_7998_(horse, true)) {
            horse.m_146870_();
            context.release(actor.m_20148_());
            return false;
        }
        if (actor instanceof NewKingBossEntity royal) {
            NewKingWeapons.equip(royal, RoyalDuelMove.METEOR);
        }
        // The copy is taken after the royal's weapon swap, so a royal gets the METEOR weapon back
        // at release and in cleanup. Other casters get back their own main-hand item in place of
        // the replacement set next.
        ItemStack original = actor.m_21205_().m_41777_();
        if (!(actor instanceof NewKingBossEntity)) {
            actor.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(Items.f_42713_));
        }
        // AI stays off for the whole cast. tick re-applies this every tick, and cleanup turns AI
        // back on.
        setNoAi(actor, true);
        Cast cast = new Cast(context, actor, horse, anchor, original, loneRoyal, target);
        // Registered before cast.start(), so isActive already reports true while the opening
        // effects play.
        CASTS.put(actor.m_20148_(), cast);
        cast.start();
        // Only a champion speaks, and only in non-royal casts.
        if (!loneRoyal && actor instanceof OldKingdomLegionEntity commander
                && commander.isChampion()) {
            GuardVoiceHandler.playRandomAttackVoice(commander);
        }
        return true;
    }

    /**
     * Picks the gameplay anchor in the horizontal plane and levels it to the context center's
     * height. In loneRoyal mode it leads the target by 25 ticks of its horizontal motion, capped
     * at 18 blocks. A target moving 0.2 per tick is led by 5 blocks, and one moving 1.0 per tick
     * by 25, capped to 18. Motion below a squared length of 0.001 adds no lead.
     */
    private static Vec3 selectAnchor(MeteorFallContext context,
                                     LivingEntity target, boolean loneRoyal) {
        Vec3 predicted = target.m_20182_();
        if (loneRoyal) {
            Vec3 movement = target.m_20184_().m_82542_(1.0D, 0.0D, 1.0D);
            if (movement.m_82556_() > 0.001D) {
                predicted = predicted.m_82549_(movement.m_82541_().m_82490_(
                        Math.min(18.0D, movement.m_82553_() * 25.0D)));
            }
        }
        Vec3 center = context.anchorCenter();
        Vec3 off = predicted.m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
        double lim = context.anchorLimit();
        // Clamped so the anchor stays within anchorLimit of the center horizontally. With the
        // encounter limit of 82, a target 100 blocks out gives an anchor 82 blocks out on the same
        // bearing.
        if (off.m_82556_() > lim * lim) {
            predicted = center.m_82549_(off.m_82541_().m_82490_(lim));
        }
        return new Vec3(predicted.f_82479_, center.f_82480_, predicted.f_82481_);
    }

    /**
     * One running cast: a fixed context and mount, positions that change as the stages run, and
     * the spear and pin it owns until cleanup.
     */
    private static final class Cast {
        private final MeteorFallContext context;
        private final UUID encounterId;
        private final UUID actorId;
        /**
         * Fresh for each cast; it identifies this cast in the sound packets and in the pin calls.
         */
        private final UUID castId = UUID.randomUUID();
        private final ServerLevel level;
        private final Horse horse;
        // Immutable gameplay anchor; visual mount position varies as it orbits.
        private final Vec3 anchor;
        /**
         * Starts equal to anchor and moves to the predicted spear landing point in throwSpear when
         * aim leading applies. The spear, the pull, the recovery orbit, the dive and the final
         * impact all use it.
         */
        private Vec3 impactAnchor;
        private UUID targetId;
        /**
         * Horizontal position of the launcher chosen at age 96, at anchor height; it is passed to
         * the spear prediction.
         */
        private Vec3 aimAnchor;
        /**
         * True only for a royal-flagged cast whose context reports the lone-royal phase.
         */
        private final boolean loneRoyal;
        /**
         * The target's last seen position and a smoothed per-tick horizontal velocity, both
         * updated during the aim window.
         */
        private Vec3 observedPosition;
        private Vec3 observedVelocity = Vec3.f_82478_;
        private final ItemStack originalWeapon;
        /**
         * Set from start's loneRoyal argument. It selects the larger radii, damage and particle
         * counts, and enables the royal seal.
         */
        private final boolean royal;
        private final Set<UUID> listeners = new HashSet<>();
        /**
         * The caster's angle around the anchor at start, in the atan2(z, x) convention that the
         * cos/sin orbit math uses, so the orbit begins at the caster's position.
         */
        private final double openingAngle;

        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        /**
         * firstStart and firstEnd are set at the stomp; finalStart and finalApex are set at age
         * 139.
         */
        private Vec3 firstStart;
        private Vec3 firstEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        /**
         * The entity hit directly by the spear and its position at that moment, kept until the pin
         * is released.
         */
        private LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        /**
         * Starts at 0 and is incremented before use, so the first tick sees age 1. cleaned makes
         * cleanup run only once.
         */
        private int age;
        private boolean cleaned;

        private Cast(
                MeteorFallContext context, LivingEntity actor, Horse horse,
                Vec3 anchor, ItemStack original, boolean royal,
                LivingEntity target) {
            this.context = context;
            this.encounterId = context.id();
            this.actorId = actor.m_20148_();
            this.level = context.level();
            this.horse = horse;
            this.anchor = anchor;
            this.impactAnchor = anchor;
            this.aimAnchor = anchor;
            this.targetId = target.m_20148_();
            this.loneRoyal = royal && context.loneRoyal();
            this.observedPosition = target.m_20182_();
            this.originalWeapon = original;
            this.royal = royal;
            this.openingAngle = Math.atan2(
                    actor.m_20189_() - anchor.f_82481_, actor.m_20185_() - anchor.f_82479_);
        }

        /**
         * Looks the caster up by UUID on every call, so a caster no longer found in the level
         * yields null instead of a stale reference.
         */
        private LivingEntity actor() {
            return level.m_8791_(actorId) instanceof LivingEntity living
                    ? living : null;
        }

        /**
         * Plays the opening cues once. If the caster is already gone it does nothing, and the next
         * tick ends the cast.
         */
        private void start() {
            LivingEntity actor = actor();
            if (actor == null) return;
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.HOLD,
                    horse.m_20182_(), 0.0F);
            // Sends warning level 2 for royal casts and 3 otherwise; cleanup sends 0.
            context.warn(royal ? 2 : 3);
            broadcastSound(actor, true);
            ring(actor.m_20182_(), 1.8D, ParticleTypes.f_123744_, 28);
            if (royal) renderRoyalSeal(0.0D);
        }

        /**
         * Returns true to keep the cast, or false to have the caller remove it and clean it up.
         */
        private boolean tick() {
            LivingEntity actor = actor();
            // Any of these conditions ends the cast at once.
            if (actor == null || !actor.m_6084_() || actor.m_213877_()
                    || horse.m_213877_() || actor.m_9236_() != level) return false;
            age++;
            if (age > END_TICK) return false;
            // Until age 230, the cast ends if the rider is off the horse and the remount call
            // fails. After the aftermath dismounts the rider at 230, this check no longer applies.
            if (age <= IMPACT_TICK + 40
                    && actor.m_20202_() != horse && !actor.m_7998_(horse, true)) {
                return false;
            }
            // The velocities of rider and horse are zeroed every tick, so only the scripted
            // position changes move them.
            setNoAi(actor, true);
            actor.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);
            // The aim window covers ages 96 to 107, only in lone-royal mode or when the context
            // leads aim. It keeps the rider facing the target and samples the target's motion
            // before the release at 108.
            if ((loneRoyal || context.leadsAim())
                    && age >= SPEAR_TICK - 16 && age < SPEAR_RELEASE_TICK) {
                if (age == SPEAR_TICK - 16) {
                    // At age 96 the target is chosen again: the nearest visible, harmable entity
                    // within 80 blocks, restricted to players unless the context leads aim.
                    LivingEntity launcher = context.validTargets(
                                    actor.m_20182_(), 80.0D).stream()
                            .filter(entity -> (context.leadsAim()
                                    || entity instanceof ServerPlayer)
                                    && canHarm(actor, entity)
                                    && actor.m_142582_(entity))
                            .min(Comparator.comparingDouble(actor::m_20280_))
                            .orElse(null);
                    // Falls back to the original target if it is still alive. If neither exists,
                    // targetId and aimAnchor keep their earlier values.
                    if (launcher == null
                            && level.m_8791_(targetId)
                            instanceof LivingEntity retained
                            && retained.m_6084_()) {
                        launcher = retained;
                    }
                    if (launcher != null) {
                        targetId = launcher.m_20148_();
                        observedPosition = launcher.m_20182_();
                        observedVelocity = Vec3.f_82478_;
                        aimAnchor = new Vec3(launcher.m_20185_(), anchor.f_82480_,
                                launcher.m_20189_());
                    }
                }
                Entity live = level.m_8791_(targetId);
                if (live instanceof LivingEntity trackedTarget && trackedTarget.m_6084_()) {
                    Vec3 sample = live.m_20182_().m_82546_(observedPosition)
                            .m_82542_(1.0D, 0.0D, 1.0D);
                    // A jump of more than 1.5 blocks in one tick is treated
                    // as a teleport, not as movement to lead.
                    if (sample.m_82556_() > 1.50D * 1.50D
                            || age == SPEAR_TICK - 16) {
                        sample = Vec3.f_82478_;
                    }
                    // Moves the estimate 0.35 of the way toward each sample. Starting from 0 with
                    // a steady 0.3 per tick, it goes to 0.105, then about 0.173, then about 0.218.
                    observedVelocity = observedVelocity.m_165921_(sample, 0.35D);
                    observedPosition = live.m_20182_();
                    Vec3 look = live.m_20182_().m_82546_(actor.m_20182_());
                    // The look direction is converted from radians to degrees and shifted by 90 to
                    // give a yaw. The rider turns toward it in capped steps, and two further
                    // rotation setters receive the same yaw.
                    float facing = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875D) - 90.0F;
                    actor.m_146922_(Mth.m_14148_(actor.m_146908_(), facing, 12.0F));
                    actor.m_5616_(actor.m_146908_());
                    actor.m_5618_(actor.m_146908_());
                }
            }
            // Telegraph for the royal boss only, six ticks before the throw, shown at the spear's
            // release point.
            if (actor instanceof NewKingBossEntity
                    && age == SPEAR_TELEGRAPH_TICK) {
                MeteorWarSpear.cue(level, horse,
                        MeteorVfxPacket.Phase.PRE_THROW,
                        MeteorWarSpear.releasePoint(actor), 0.0F);
                level.m_5594_(null, actor.m_20183_(),
                        SoundEvents.f_12516_, SoundSource.HOSTILE, 5.0F, 0.72F);
                level.m_5594_(null, actor.m_20183_(),
                        SoundEvents.f_11874_, SoundSource.HOSTILE, 3.5F, 1.55F);
            }

            // Exactly one stage method runs per tick, chosen by comparing age with the stage
            // constants.
            if (age < STOMP_TICK) tickOpening(actor);
            else if (age == STOMP_TICK) stomp(actor);
            else if (age <= SPEAR_TICK) tickFirstArc(actor);
            else if (age < FINAL_ASCENT_TICK) tickRecovery(actor);
            else if (age < DIVE_TICK) tickFinalAscent(actor);
            else if (age <= IMPACT_TICK) tickDive(actor);
            else tickAftermath(actor);
            // At age 160 a danger zone is announced at the impact point, expiring 30 ticks later
            // to match the impact at 190. Its radius equals the radius of the final impact cue.
            if (age == IMPACT_TICK - 30) {
                ChampionGuardArts.danger(encounterId, impactAnchor,
                        royal ? 12.65D : 5.819D,
                        level.m_46467_() + 30L);
            }
            // The pin is held from the embed at 112 up to 189; after that, finalImpact decides
            // whether it continues.
            if (age >= SPEAR_TICK && age < IMPACT_TICK) maintainPinnedTarget();
            return age < END_TICK;
        }

        /**
         * Orbits the anchor for ages 1 to 79. Over 80 ticks the angle sweeps 0.92π (royal) or
         * 1.18π from openingAngle. The radius blends from the horse's current horizontal distance,
         * at least 5, toward 9 or 6.2.
         */
        private void tickOpening(LivingEntity actor) {
            double progress = age / (double) STOMP_TICK;
            // Recomputed every tick from the horse's current distance, so the blend starts from
            // wherever the horse is rather than from a fixed start.
            double startRadius = Math.max(5.0D,
                    DungeonMeteorFallAbility.horizontalDistance(horse.m_20182_(), anchor));
            double endRadius = royal ? 9.0D : 6.2D;
            double radius = Mth.m_14139_(progress, startRadius, endRadius);
            double angle = openingAngle
                    + progress * Math.PI * (royal ? 0.92D : 1.18D);
            Vec3 desired = new Vec3(anchor.f_82479_ + Math.cos(angle) * radius, anchor.f_82480_,
                    anchor.f_82481_ + Math.sin(angle) * radius);
            // Each step is limited to 0.12 blocks per tick until age 50, then to 0.19 (royal) or
            // 0.22.
            moveGround(desired, age < 50 ? 0.12D : royal ? 0.19D : 0.22D);
            // From age 50 this horse flag is set every tick; the stomp clears it.
            if (age >= STOMP_TICK - 30) horse.m_30665_(true);
            // Every fifth tick spawns particles, and the royal seal grows with progress from
            // radius 5 toward 12.
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123744_,
                        horse.m_20185_(), horse.m_20186_() + 0.2D, horse.m_20189_(),
                        royal ? 11 : 6, 0.5D, 0.15D, 0.5D, 0.025D);
                if (royal) renderRoyalSeal(progress);
            }
        }

        /**
         * Runs once, at age 80: an area hit around the horse, removal of player-placed blocks,
         * effects, and the end points of the first arc.
         */
        private void stomp(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOMP,
                    horse.m_20182_(), royal ? 10.0F : 7.5F);
            horse.m_30665_(false);
            damage(actor, horse.m_20182_(), royal ? 10.0D : 7.15D,
                    royal ? 4.4F : 2.2F, royal ? 4.4F : 2.2F,
                    royal ? 1.45D : 1.0D);
            context.destroyPlayerPlacedBlocks(horse.m_20182_(), royal ? 7.5D : 4.5D,
                    royal ? 6.0D : 4.0D);
            ring(horse.m_20182_(), royal ? 9.5D : 6.2D,
                    ParticleTypes.f_123744_, royal ? 72 : 46);
            level.m_8767_(ParticleTypes.f_123812_,
                    horse.m_20185_(), horse.m_20186_() + 0.3D, horse.m_20189_(),
                    royal ? 2 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, royal ? 1.8F : 1.25F, royal ? 0.52F : 0.72F);
            // The arc runs from the stomp point to a point beside the anchor, 5 or 3.8 blocks out,
            // a quarter turn from the direction toward the anchor.
            firstStart = horse.m_20182_();
            Vec3 side = horizontal(anchor.m_82546_(firstStart)).m_82524_((float) (Math.PI / 2.0D));
            firstEnd = anchor.m_82549_(side.m_82490_(royal ? 5.0D : 3.8D));
        }

        /**
         * Covers ages 81 to 112, with progress (age-80)/32 reaching 1 at 112. The height adds
         * sin(progress·π) times 8 or 6.4, which peaks at age 96.
         */
        private void tickFirstArc(LivingEntity actor) {
            double progress = (age - STOMP_TICK) / (double) (SPEAR_TICK - STOMP_TICK);
            Vec3 arc = firstStart.m_165921_(firstEnd, MeteorCastMotion.traverse(progress));
            moveAerial(arc.m_82520_(0.0D, Math.sin(progress * Math.PI)
                    * (royal ? 8.0D : 6.4D), 0.0D));
            aerialTrail(progress);
            // At 108 the spear is thrown and the main hand is restored from the saved copy.
            if (age == SPEAR_RELEASE_TICK) {
                throwSpear(actor);
                if (actor instanceof NewKingBossEntity) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12520_,
                            SoundSource.HOSTILE, 4.0F, 0.72F);
                }
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
            }
            // The contact check runs from the release onward with the ticks elapsed since 108. It
            // ignores the horse and anything the context won't harm.
            if (spearContact != null) {
                spearContact.tick(level, actor, age - SPEAR_RELEASE_TICK,
                        entity -> entity != horse && canHarm(actor, entity));
            }
            // At 112, four ticks after release, the spear embeds at impactAnchor, the area is hit,
            // and the entity the contact recorded as hit directly is pinned.
            if (age == SPEAR_TICK) {
                if (spear != null) spear.embed(impactAnchor);
                double radius = royal ? 7.7D : 5.81D;
                LivingEntity directTarget = spearContact == null ? null
                        : spearContact.target();
                damage(actor, impactAnchor, radius,
                        royal ? 12.0F : 7.5F, royal ? 6.0F : 3.0F,
                        royal ? 1.08D : 0.78D);
                pinDirectSpearTarget(actor, directTarget);
                context.destroyPlayerPlacedBlocks(impactAnchor, royal ? 8.0D : 5.5D,
                        royal ? 32.0D : 18.0D);
                level.m_8767_(ParticleTypes.f_123812_,
                        impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.3D, impactAnchor.f_82481_,
                        royal ? 2 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
                level.m_5594_(null, BlockPos.m_274446_(impactAnchor),
                        SoundEvents.f_11913_, SoundSource.HOSTILE,
                        royal ? 1.7F : 1.25F, royal ? 0.62F : 0.82F);
            }
        }

        /**
         * Ages 113 to 138 circle impactAnchor at radius 8.5 or 6.5, starting at openingAngle plus
         * 1.18π and advancing 0.85 radians in total. The first line resets the flag that
         * moveAerial sets.
         */
        private void tickRecovery(LivingEntity actor) {
            horse.m_20242_(false);
            double progress = (age - SPEAR_TICK)
                    / (double) (FINAL_ASCENT_TICK - SPEAR_TICK);
            double angle = openingAngle + Math.PI * 1.18D
                    + progress * 0.85D;
            Vec3 desired = new Vec3(impactAnchor.f_82479_ + Math.cos(angle)
                    * (royal ? 8.5D : 6.5D), impactAnchor.f_82480_,
                    impactAnchor.f_82481_ + Math.sin(angle)
                            * (royal ? 8.5D : 6.5D));
            moveGround(desired, royal ? 0.28D : 0.24D);
            pushAside(actor);
            // The pull fires once, at age 132.
            if (age == SPEAR_TICK + 20) pull(actor);
        }

        /**
         * At 139 the apex is fixed. It lies along the horizontal direction from impactAnchor out
         * toward the horse, turned 0.38π to a random side, 15 or 11.5 blocks out and 16 or 13 up.
         * Progress is age minus 139, divided by the 47 ticks until the dive.
         */
        private void tickFinalAscent(LivingEntity actor) {
            if (age == FINAL_ASCENT_TICK) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.ASCENT,
                        horse.m_20182_(), 3.0F);
                finalStart = horse.m_20182_();
                Vec3 outward = horizontal(finalStart.m_82546_(impactAnchor));
                if (outward.m_82556_() < 0.01D) {
                    outward = new Vec3(1.0D, 0.0D, 0.0D);
                }
                double sign = actor.m_217043_().m_188499_()
                        ? 1.0D : -1.0D;
                Vec3 side = outward.m_82524_((float) (Math.PI * 0.38D * sign));
                finalApex = impactAnchor
                        .m_82549_(side.m_82490_(royal ? 15.0D : 11.5D))
                        .m_82520_(0.0D, royal ? 16.0D : 13.0D, 0.0D);
            }
            double progress = (age - FINAL_ASCENT_TICK) / 47.0D;
            double eased = MeteorCastMotion.ascent(progress);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        /**
         * Ages 186 to 190 drop along a quadratic. Progress 0, 0.25, 0.5, 0.75 and 1 covers 0,
         * 0.0625, 0.25, 0.5625 and all of the way, so most of the distance falls in the last
         * ticks.
         */
        private void tickDive(LivingEntity actor) {
            if (age == DIVE_TICK) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.DIVE,
                        impactAnchor, royal ? 10.0F : 7.0F);
            }
            double progress = (age - DIVE_TICK) / 4.0D;
            moveAerial(finalApex.m_165921_(impactAnchor, progress * progress));
            level.m_8767_(ParticleTypes.f_123744_,
                    horse.m_20185_(), horse.m_20186_() + 0.4D, horse.m_20189_(),
                    royal ? 38 : 22, 0.8D, 0.5D, 0.8D, 0.07D);
            if (age == IMPACT_TICK) finalImpact(actor);
        }

        /**
         * At 191 the horse is snapped onto impactAnchor. At 230 the rider is dismounted if still
         * on it, and the cast ends at 240.
         */
        private void tickAftermath(LivingEntity actor) {
            horse.m_20242_(false);
            if (age == IMPACT_TICK + 1) moveAerial(impactAnchor);
            if (age == IMPACT_TICK + 40 && actor.m_20202_() == horse) {
                actor.m_8127_();
            }
        }

        /**
         * Sets impactAnchor before the spear and contact are built. Without aim leading, or when
         * the tracked target is gone or not harmable, the spear goes to the current impactAnchor.
         */
        private void throwSpear(LivingEntity actor) {
            Vec3 release = MeteorWarSpear.releasePoint(actor);
            Entity predictionTarget = level.m_8791_(targetId);
            if ((loneRoyal || context.leadsAim())
                    && predictionTarget instanceof LivingEntity liveTarget && liveTarget.m_6084_()
                    && canHarm(actor, liveTarget)) {
                // The prediction combines the release point, the aim anchor, the target's current
                // position and the smoothed velocity.
                Vec3 predicted = RoyalSpearPrediction.lock(
                        release, aimAnchor,
                        liveTarget.m_20182_(), observedVelocity);
                // Keep the predicted impact within the encounter's anchor limit.
                Vec3 center = context.anchorCenter();
                Vec3 off = predicted.m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                double lim = context.anchorLimit();
                if (off.m_82553_() > lim) {
                    predicted = center.m_82549_(off.m_82541_().m_82490_(lim));
                }
                impactAnchor = new Vec3(predicted.f_82479_, anchor.f_82480_, predicted.f_82481_);
                // When the FW_EMBER_ARENA_CHECK environment variable is set, logs how far the
                // landing point horizontally leads the target and the target's estimated speed.
                if (System.getenv("FW_EMBER_ARENA_CHECK") != null) {
                    LogUtils.getLogger().info(
                            "ARENA SPEAR lead {} blocks (target moving {} per tick)",
                            String.format("%.1f", impactAnchor.m_82546_(liveTarget.m_20182_())
                                    .m_82542_(1.0D, 0.0D, 1.0D).m_82553_()),
                            String.format("%.2f", observedVelocity.m_82553_()));
                }
            }
            spearContact = new MeteorSpearContact(
                    release, impactAnchor, 4, loneRoyal);
            spear = new MeteorWarSpear(level, horse, release, impactAnchor, 4);
        }

        /**
         * Runs once, at 132. It hits every harmable entity within 17.6 or 13.2 blocks horizontally
         * and 7 vertically for a fixed 3 or 2, then draws each one toward impactAnchor.
         */
        private void pull(LivingEntity actor) {
            double radius = royal ? 17.6D : 13.2D;
            if (spear != null) spear.pull(impactAnchor, (float) radius);
            AABB area = new AABB(impactAnchor, impactAnchor).m_82377_(radius, 7.0D, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> canHarm(actor, entity))) {
                target.f_19802_ = 0;
                target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, royal ? 3.0F : 2.0F));
                Vec3 pull = impactAnchor.m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (pull.m_82556_() > 0.04D) {
                    // Pull speed grows with distance up to a cap. At 10 blocks it is (0.9+0.8)×1.1
                    // = 1.87; at 15 blocks it is (0.9+1.2)×1.1 = 2.31, capped to 2.09. Entities
                    // within 0.2 blocks get neither the pull nor the 60-tick effect.
                    pull = pull.m_82541_().m_82490_(Math.min(2.09D, (0.9D + Math.sqrt(pull.m_82556_()) * 0.08D) * 1.1D));
                    target.m_5997_(pull.f_82479_, 0.22D, pull.f_82481_);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
                }
            }
        }

        /**
         * Runs once, at age 190. It removes the spear, hits within 12.65 or 6.4 blocks, and clears
         * player-placed blocks to a depth of 64 or 28.
         */
        private void finalImpact(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.IMPACT,
                    impactAnchor, royal ? 12.65F : 5.819F);
            if (spear != null && !spear.isRemoved()) spear.discard();
            damage(actor, impactAnchor, royal ? 12.65D : 6.4D,
                    royal ? 14.7F : 8.4F, royal ? 8.4F : 4.2F,
                    royal ? 2.64D : 1.265D);
            // Non-player pins end at impact; player pins run until their own expiry.
            if (!(pinnedTarget instanceof ServerPlayer)) {
                releasePinnedSpearTarget();
            }
            context.destroyPlayerPlacedBlocks(impactAnchor, royal ? 11.0D : 7.0D,
                    royal ? 64.0D : 28.0D);
            ring(impactAnchor, royal ? 11.5D : 6.9D,
                    ParticleTypes.f_123744_, royal ? 88 : 48);
            level.m_8767_(ParticleTypes.f_123812_,
                    impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.4D, impactAnchor.f_82481_,
                    royal ? 3 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123756_,
                    impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.2D, impactAnchor.f_82481_,
                    royal ? 70 : 38, royal ? 4.0D : 2.6D, 0.45D,
                    royal ? 4.0D : 2.6D, 0.06D);
            level.m_5594_(null, BlockPos.m_274446_(impactAnchor),
                    SoundEvents.f_11913_, SoundSource.HOSTILE,
                    royal ? 2.2F : 1.45F, royal ? 0.42F : 0.58F);
        }

        /**
         * Hits every harmable entity in a box of the given horizontal radius and 0.7 of it
         * vertically, with a physical and a magic hit. RoyalDamage.madePhysical decides how much
         * of the magic share moves to physical, so the total stays the same. For example, physical
         * 12, magic 6 and a moved share of 2 give 14 and 4.
         */
        private void damage(LivingEntity actor, Vec3 center, double radius,
                            float physical, float magic, double knockback) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.7D, radius);
            float truePhysical = RoyalDamage.madePhysical(actor, magic);
            physical += truePhysical; magic -= truePhysical;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> canHarm(actor, entity))) {
                target.f_19802_ = 0;
                // Each share is skipped when it is not positive, and the two shares use different
                // damage sources.
                if (physical > 0.0F) target.m_6469_(
                        actor.m_269291_().m_269333_(actor),
                        RoyalDamage.fixed(actor, physical));
                target.f_19802_ = 0;
                if (magic > 0.0F) target.m_6469_(context.magicSource(actor),
                        RoyalDamage.fixed(actor, magic));
                Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                // Knockback points outward from the center and is skipped within 0.1 blocks of it
                // horizontally. Its upward part is 0.65 for royal casts and 0.28 otherwise.
                if (push.m_82556_() > 0.01D && knockback > 0.0D) {
                    push = push.m_82541_().m_82490_(knockback);
                    target.m_5997_(push.f_82479_, royal ? 0.65D : 0.28D, push.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }

        /** Pins the entity hit directly by the spear, unless it has super armor. */
        private void pinDirectSpearTarget(
                LivingEntity actor, LivingEntity target) {
            // No pin is applied when the target is gone, in another level, or not harmable, or
            // when the sanctuary rules, checked against the actor's responsible entity, refuse.
            if (target == null || !target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != level || !canHarm(actor, target)
                    || !DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(actor), actor, target)
                    .allowed()) {
                return;
            }
            if (ArenaKnightBrain.superArmor(target)) return;
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            // Players are pinned through RoyalSpearPin until the cast's end, which at age 112 is
            // 128 ticks ahead. Others are pinned through DuelReads until the impact, 78 ticks
            // ahead. The minimum of 1 keeps the expiry after the current tick.
            if (target instanceof ServerPlayer player) {
                RoyalSpearPin.apply(player, castId,
                        level.m_46467_() + Math.max(1, END_TICK - age));
            } else {
                DuelReads.pin(target, castId,
                        level.m_46467_() + Math.max(1, IMPACT_TICK - age));
            }
            // Applied at once, so the target is held on the embed tick itself.
            maintainPinnedTarget();
        }

        /** Holds a pinned non-player target in place while its pin lasts. */
        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_()
                    || pinnedTarget.m_213877_()
                    || pinnedTarget.m_9236_() != level) return;
            // Players are skipped here, because their pin goes through RoyalSpearPin.
            if (pinnedTarget instanceof Player) return;
            // Once DuelReads no longer reports this cast's pin, the cast forgets the target
            // instead of holding it any further.
            if (!DuelReads.pinnedBy(pinnedTarget, castId)) {
                pinnedTarget = null;
                pinnedTargetPosition = null;
                return;
            }
            // Puts the target back at the stored position and zeroes its velocity on every call,
            // so it does not drift while pinned.
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_,
                    pinnedTargetPosition.f_82480_, pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0.0F;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob locked) {
                locked.m_21573_().m_26573_();
            }
        }

        /**
         * Undoes the pin through the same mechanism that applied it, then forgets the target. If
         * there is no pin, it only clears the fields.
         */
        private void releasePinnedSpearTarget() {
            if (pinnedTarget instanceof ServerPlayer player) {
                RoyalSpearPin.release(player, castId);
            } else if (pinnedTarget != null) {
                DuelReads.unpin(pinnedTarget, castId);
            }
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        /**
         * Used during recovery: nudges harmable entities near the horse's box outward by 0.45 with
         * a small lift of 0.08.
         */
        private void pushAside(LivingEntity actor) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    horse.m_20191_().m_82377_(1.2D, 0.5D, 1.2D),
                    entity -> canHarm(actor, entity))) {
                Vec3 push = target.m_20182_().m_82546_(horse.m_20182_())
                        .m_82542_(1.0D, 0.0D, 1.0D);
                if (push.m_82556_() > 0.01D) {
                    push = push.m_82541_().m_82490_(0.45D);
                    target.m_5997_(push.f_82479_, 0.08D, push.f_82481_);
                }
            }
        }

        private boolean canHarm(LivingEntity actor, LivingEntity target) {
            return context.canHarm(actor, target);
        }

        /**
         * Moves the horse at most speed blocks toward desired while keeping it at the anchor's
         * height. A remaining distance shorter than speed is covered in full.
         */
        private void moveGround(Vec3 desired, double speed) {
            // Ground movement stays at the anchor's height.
            Vec3 anchored = new Vec3(desired.f_82479_, anchor.f_82480_, desired.f_82481_);
            Vec3 movement = anchored.m_82546_(horse.m_20182_());
            if (movement.m_82553_() > speed) {
                movement = movement.m_82541_().m_82490_(speed);
            }
            moveAerial(horse.m_20182_().m_82549_(movement));
            // Resets the flag that moveAerial just set, because this is ground movement.
            horse.m_20242_(false);
        }

        /**
         * Moves the horse to destination only if its box is free of collisions at every sample
         * point. There is one sample per 0.35 blocks of travel and at least one, so a 1-block move
         * checks about 3 points. A blocked path leaves the horse in place for this tick and
         * returns false, which callers ignore.
         */
        private boolean moveAerial(Vec3 destination) {
            Vec3 from = horse.m_20182_();
            double travel = from.m_82554_(destination);
            int samples = Math.max(1, Mth.m_14165_(travel / 0.35D));
            for (int i = 1; i <= samples; i++) {
                Vec3 point = from.m_165921_(destination, (double) i / samples);
                AABB box = horse.m_20191_().m_82386_(
                        point.f_82479_ - horse.m_20185_(),
                        point.f_82480_ - horse.m_20186_(),
                        point.f_82481_ - horse.m_20189_());
                if (!level.m_45756_(horse, box)) return false;
            }
            Vec3 movement = destination.m_82546_(from);
            orientHorse(movement);
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Turns the horse gradually toward its horizontal motion. Near-vertical or tiny moves
         * leave its facing unchanged.
         */
        private void orientHorse(Vec3 movement) {
            Vec3 horizontal = movement.m_82542_(1.0D, 0.0D, 1.0D);
            if (horizontal.m_82556_() < 1.0E-4D) return;
            float desired = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_)
                    * 57.2957763671875D) - 90.0F;
            float yaw = Mth.m_14148_(horse.m_146908_(), desired, 18.0F);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), yaw, 24.0F));
        }

        /**
         * Thins the main trail near the arc's peak, within 0.12 of progress 0.5, and adds a second
         * particle layer.
         */
        private void aerialTrail(double progress) {
            boolean peak = Math.abs(progress - 0.5D) < 0.12D;
            level.m_8767_(ParticleTypes.f_123744_,
                    horse.m_20185_(), horse.m_20186_() + 0.35D, horse.m_20189_(),
                    royal ? (peak ? 10 : 18) : (peak ? 6 : 11),
                    0.65D, 0.4D, 0.65D, 0.035D);
            level.m_8767_(ParticleTypes.f_123777_,
                    horse.m_20185_(), horse.m_20186_() + 0.2D, horse.m_20189_(),
                    royal ? 8 : 4, 0.5D, 0.25D, 0.5D, 0.02D);
        }

        /**
         * Draws a ring around the anchor whose radius grows from 5 at progress 0 to 12 at progress
         * 1. It also draws eight evenly spaced columns of five particles, 0.45 apart.
         */
        private void renderRoyalSeal(double progress) {
            double radius = 5.0D + progress * 7.0D;
            ring(anchor, radius, ParticleTypes.f_123744_, 48);
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * 2.0D * i / 8.0D;
                Vec3 rune = anchor.m_82520_(Math.cos(angle) * radius, 0.2D,
                        Math.sin(angle) * radius);
                for (int layer = 0; layer < 5; layer++) {
                    level.m_8767_(ParticleTypes.f_123745_, rune.f_82479_,
                            rune.f_82480_ + layer * 0.45D, rune.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }

        /**
         * Places count particles evenly around a horizontal circle 0.15 above the center.
         */
        private void ring(Vec3 center, double radius, ParticleOptions particle, int count) {
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0D * i / count;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.15D, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.01D, 0.0D, 0.0D);
            }
        }

        /**
         * Sent with active true at start and false in cleanup; the shared castId lets the two
         * packets be matched.
         */
        private void broadcastSound(LivingEntity actor, boolean active) {
            ModMessages.sendToAllAround(new MeteorFallSoundPacket(
                    castId, actor.m_19879_(), active,
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_()),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(),
                    SOUND_RADIUS);
        }

        /**
         * Frees the pin, dismounts and restores the caster, turns its AI back on, stops the sound,
         * releases the reservation, clears the warning, stops the effects and removes the spear
         * and horse. The mounted-ultimate lock is marked finished only if the cast reached the
         * stomp at age 80, so a cast cut off during the orbit leaves it unmarked.
         */
        private void cleanup() {
            if (cleaned) return;
            cleaned = true;
            releasePinnedSpearTarget();
            LivingEntity actor = actor();
            if (actor != null) {
                if (actor.m_20202_() == horse) actor.m_8127_();
                actor.m_8061_(
                        EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
                actor.m_20256_(Vec3.f_82478_);
                setNoAi(actor, false);
                broadcastSound(actor, false);
                if (age >= STOMP_TICK) MountedUltimateLock.markFinished(actor);
            }
            context.release(actorId);
            context.warn(0);
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOP,
                    horse.m_20182_(), 0.0F);
            if (spear != null && !spear.isRemoved()) spear.discard();
            if (!horse.m_213877_()) horse.m_146870_();
        }
    }

    /**
     * Only Mob instances get the flag changed; other living casters are left as they are.
     */
    private static void setNoAi(LivingEntity entity, boolean noAi) {
        if (entity instanceof Mob mob) mob.m_21557_(noAi);
    }

    /**
     * Returns the unit horizontal direction of vector, or +X when its horizontal part is shorter
     * than 0.1.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 result = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return result.m_82556_() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : result.m_82541_();
    }

    /**
     * Distance in the XZ plane, ignoring height.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Adapts a NewKingEncounter to MeteorFallContext. The anchor limit is a fixed 82 blocks around
     * the encounter center, lone-royal mode follows the LONE_KING phase, and aim leading is on in
     * sandbox encounters.
     */
    private record EncounterContext(NewKingEncounter encounter)
            implements MeteorFallContext {
        @Override public UUID id() { return encounter.id(); }
        @Override public ServerLevel level() { return encounter.level(); }
        @Override
        public Vec3 anchorCenter() { return Vec3.m_82539_(encounter.center()); }
        @Override public double anchorLimit() { return 82.0D; }
        @Override
        public boolean loneRoyal() {
            return encounter.phase() == NewKingEncounterPhase.LONE_KING;
        }
        @Override public boolean leadsAim() { return encounter.isSandbox(); }
        /**
         * Only BossFactionEntity casters can harm anything, and then only as NewKingCombatRules
         * allows for the encounter's participants.
         */
        @Override
        public boolean canHarm(LivingEntity actor, LivingEntity target) {
            return actor instanceof BossFactionEntity faction
                    && NewKingCombatRules.canBossHarm(
                    faction, target, encounter.participantIds());
        }
        @Override
        public List<LivingEntity> validTargets(Vec3 center, double radius) {
            return encounter.validTargets(center, radius);
        }
        @Override
        public void destroyPlayerPlacedBlocks(Vec3 center, double radius, double depth) {
            encounter.destroyPlayerPlacedBlocks(center, radius, depth);
        }
        @Override
        public boolean reserve(LivingEntity actor, int ticks) {
            return encounter.tryReserveMajor(actor, ticks);
        }
        /**
         * release and warn fetch the encounter again from NewKingEncounterManager by id, so they
         * do nothing once it is no longer registered.
         */
        @Override
        public void release(UUID actorId) {
            NewKingEncounterManager.encounter(encounter.id())
                    .ifPresent(live -> live.releaseMajor(actorId));
        }
        @Override
        public void warn(int warning) {
            NewKingEncounterManager.encounter(encounter.id())
                    .map(NewKingEncounter::boss)
                    .ifPresent(boss -> boss.setWarning(warning));
        }
        /**
         * Stores the encounter id on the horse under a fixed key.
         */
        @Override
        public void tagMount(Horse horse) {
            horse.getPersistentData().m_128362_(
                    "fantasyweapons:new_king_encounter", encounter.id());
        }
    }
}
