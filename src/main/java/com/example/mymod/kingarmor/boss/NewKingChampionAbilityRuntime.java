/*
 * Runs the champion and lone-king abilities of a boss encounter as timed casts that take control
 * of their actor for a fixed number of ticks. tickEncounter is driven once per encounter tick. It
 * first advances moon blessings and running casts, then decides in priority order which new
 * ability each champion starts. Each started cast goes into a static map keyed by actor UUID
 * through put, which calls begin. It is then ticked until tick returns false, and is removed and
 * cleaned up exactly once through the remove-then-cleanup pattern shared by the tick, cancel and
 * cancel-encounter paths. Ability cooldowns live in each entity's persistent data as ready-at
 * level times, read and written only through ready, plus direct writes where a cooldown is forced.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.FoxHuntTimeline;
import com.example.mymod.kingarmor.relic.MoonRiteDamageProfile;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NewKingChampionAbilityRuntime {
    /**
     * Each key stores the level time at which that ability may fire again. A stored 0 means the
     * cooldown has never been primed, which ready treats specially.
     */
    private static final String NEXT_MOON_RESCUE = "fantasyweapons:dungeon_moon_rescue_ready_at";
    private static final String NEXT_BLINK = "fantasyweapons:dungeon_blink_ready_at";
    private static final String NEXT_MOON_RITE = "fantasyweapons:dungeon_moon_rite_ready_at";
    private static final String NEXT_CURSE = "fantasyweapons:dungeon_curse_ready_at";
    private static final String NEXT_LEAP = "fantasyweapons:dungeon_leap_ready_at";
    private static final String NEXT_ESCAPE = "fantasyweapons:dungeon_huguan_escape_ready_at";
    /**
     * Holds at most one cast per actor UUID, shared by every encounter. Callers check containsKey
     * before starting a cast, because put replaces an entry without cleaning up the cast it
     * displaces.
     */
    private static final Map<UUID, AbilityCast> ACTIVE = new HashMap<>();
    /**
     * Keyed by the blessed target's UUID, so a second rescue on the same target replaces the
     * earlier blessing rather than stacking heals.
     */
    private static final Map<UUID, MoonBlessing> MOON_BLESSINGS = new HashMap<>();
    private NewKingChampionAbilityRuntime() {
    }

    /**
     * Blessings and running casts advance even outside combat phases, so an in-flight cast can
     * finish or clean up after combat stops. New abilities are only chosen once the phase check
     * below passes.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickMoonBlessings(encounter);
        tickActive(encounter);
        ChampionGuardArts.tickEncounter(encounter);
        DuelReads.tickEncounter(encounter);
        if (!encounter.phase().isCombatActive()) return;
        NewKingBossEntity boss = encounter.boss();
        // A sandbox encounter may have no boss at all. Elsewhere a missing boss stops every
        // champion decision for this tick.
        if (boss == null && !encounter.isSandbox()) return;
        long now = encounter.level().m_46467_();
        OldKingdomLegionEntity yueshen = encounter.champion(OldKingdomLegionKind.YUESHEN);
        if (yueshen != null) {
            if (!encounter.isPractice()) {
                tickYueshenPassive(encounter, yueshen, boss);
            }
            // Each earlier art that starts returns true and short-circuits the chain, so the
            // rescue, rite, curse and leap choices below only run when no team tactic, maneuver,
            // guard or court art claimed the tick.
            if (!ACTIVE.containsKey(yueshen.m_20148_()) && !DuelReads.pinned(yueshen)
                    && !TeamTactics.follow(encounter, yueshen, now)
                    && !ChampionManeuvers.tryMoon(encounter, yueshen, now)
                    && !ChampionGuardArts.tryMoonGuard(encounter, yueshen, now)
                    && !ChampionArts.tryMoonCourt(encounter, yueshen, boss, now)) {
                // A practice encounter never rescues, so it falls straight through to the attack
                // choices.
                LivingEntity rescueTarget = encounter.isPractice() ? null : selectMoonRescueTarget(encounter, yueshen);
                // ready is evaluated before tryReserveMajor. Its cooldown write to now + 1200
                // happens once the target and major-slot checks pass.
                if (rescueTarget != null && encounter.majorAvailable()
                        && ready(yueshen, NEXT_MOON_RESCUE, now, 1200L)
                        && encounter.tryReserveMajor(yueshen, 30)) {
                    // A self-rescue overwrites the cooldown just written by ready with a longer
                    // one, so she waits 2400 ticks instead of 1200 before rescuing again.
                    if (rescueTarget == yueshen) yueshen.getPersistentData().m_128356_(NEXT_MOON_RESCUE, now + 2400L);
                    put(new MoonRescueCast(encounter, yueshen, rescueTarget));
                } else {
                    LivingEntity target = NewKingCombatAi.selectTarget(encounter, yueshen.m_20182_(), 32.0, yueshen.m_5448_());
                    // While a stomp is pending within 1.5 blocks of the target she starts nothing
                    // at all this tick.
                    if (target == null || ArenaModifiers.stompNear(yueshen, target.m_20182_(), 1.5) == null) {
                        // Distance bands overlap. At 11 blocks both the rite (4 to 13) and the
                        // curse (over 9) qualify, and the rite wins if its 120-tick cooldown is
                        // ready. At 15 blocks only the curse or a leap remains.
                        if (target != null && yueshen.m_20270_(target) >= 4.0 && yueshen.m_20270_(target) <= 13.0
                                && ready(yueshen, NEXT_MOON_RITE, now, 120L)) put(new MoonRiteCast(encounter, yueshen, target));
                        else if (target != null && yueshen.m_20270_(target) > 9.0 && ready(yueshen, NEXT_CURSE, now, 200L))
                            put(new CurseCast(encounter, yueshen, target));
                        else tryStartLeap(encounter, yueshen, target, now);
                    }
                }
            }
        }
        OldKingdomLegionEntity huguan = encounter.champion(OldKingdomLegionKind.HUGUAN);
        // The blink assault needs a free major slot both before target selection and through
        // tryReserveMajor with a hold of 110 ticks. The hold covers the cast, which ends by tick
        // 115.
        if (huguan != null && !ACTIVE.containsKey(huguan.m_20148_()) && !DuelReads.pinned(huguan) && !FoxSniper.committed(huguan)
                && !JointArts.tryShieldVault(encounter, huguan, now)
                && !ChampionManeuvers.tryFox(encounter, huguan, now)
                && !ChampionArts.tryFoxBlade(encounter, huguan, now)
                && encounter.majorAvailable()) {
            // Up to five targets come back, with the current target first when it is a
            // participant.
            List<LivingEntity> targets = selectBlinkTargets(encounter, huguan);
            if (!targets.isEmpty() && ready(huguan, NEXT_BLINK, now, 600L) && encounter.tryReserveMajor(huguan, 110))
                put(new BlinkAssaultCast(encounter, huguan, targets));
        }
        OldKingdomLegionEntity jinjun = encounter.champion(OldKingdomLegionKind.JINJUN);
        // The checks on the blazing sun leap, iron cavalry and meteor fall keep a new decision
        // from overlapping one of those handlers' own running moves.
        if (jinjun != null && !ACTIVE.containsKey(jinjun.m_20148_()) && !DuelReads.pinned(jinjun)
                && !com.example.mymod.kingarmor.relic.BlazingSunLeapHandler.isActive(jinjun)
                && !IronCavalryHandler.isActive(jinjun)
                && !DungeonMeteorFallAbility.isActive(jinjun)) {
            // Jinjun is handled last, so these returns only end the rest of this champion's
            // decision, not the other champions'.
            if (ChampionManeuvers.tryWarden(encounter, jinjun, now)) return;
            if (ChampionManeuvers.tryGuard(encounter, jinjun, now)) return;
            if (ChampionGuardArts.tryIronWall(encounter, jinjun, now)) return;
            if (ImperialBarrage.tryStart(encounter, jinjun, now)) return;
            LivingEntity target = NewKingCombatAi.selectTarget(encounter, jinjun.m_20182_(), 36.0, jinjun.m_5448_());
            boolean ironReady = IronCavalryHandler.isSkillCooldownReady(jinjun);
            boolean meteorReady = DungeonMeteorFallAbility.isCooldownReady(jinjun);
            // A mounted ultimate is only weighed when the target is at least 7 blocks away, at
            // least one of the two cooldowns is ready and the shared mounted lock allows it.
            if (target != null && jinjun.m_20270_(target) >= 7.0 && (ironReady || meteorReady) && MountedUltimateLock.isReady(jinjun)) {
                // The iron cavalry start is only attempted on every tenth tick of jinjun's tick
                // count, and only when the selector picks iron over the meteor.
                if (jinjun.f_19797_ % 10 == 0) {
                    if (MountedUltimateSelector.selectsIron(jinjun, ironReady, meteorReady)
                            && IronCavalryHandler.tryStartBoss(encounter, jinjun, target)) {
                        return;
                    }
                }
                // When a mounted ultimate qualified but was not started and a major slot is free,
                // the leap fallback is skipped this tick.
                if (encounter.majorAvailable()) return;
            }
            tryStartLeap(encounter, jinjun, target, now);
        }
    }

    /**
     * Any running cast counts as super armor, so the actor holds it for exactly as long as its
     * entry stays in ACTIVE.
     */
    static boolean hasSuperArmor(LivingEntity entity) { return ACTIVE.containsKey(entity.m_20148_()); }

    /**
     * remove(key, value) makes sure only the cast just read is removed. If a concurrent path
     * already removed it, this returns false and cleanup is not run twice.
     */
    static boolean cancel(LivingEntity actor) {
        AbilityCast cast = ACTIVE.get(actor.m_20148_());
        if (cast == null || !ACTIVE.remove(actor.m_20148_(), cast)) return false;
        cast.cleanup();
        return true;
    }
    static AbilityCast activeCast(LivingEntity entity) { return ACTIVE.get(entity.m_20148_()); }

    /**
     * Starts one of three techniques for the boss during the lone-king phase only. It returns
     * false without side effects when the phase, target, existing cast, range or major slot rule
     * blocks it.
     */
    static boolean tryStartLoneKing(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target,
                                    LoneKingTechnique technique) {
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING || target == null || !target.m_6084_()
                || ACTIVE.containsKey(boss.m_20148_())) return false;
        return switch (technique) {
            // The fox weapon is equipped only after the major slot is reserved, so a failed
            // reservation leaves the boss's weapon untouched.
            case BLINK_ASSAULT -> {
                List<LivingEntity> targets = selectBlinkTargets(encounter, boss);
                if (targets.isEmpty() || !encounter.majorAvailable()
                        || !encounter.tryReserveMajor(boss, 110)) yield false;
                NewKingWeapons.equip(boss, RoyalDuelMove.FOX);
                put(new BlinkAssaultCast(encounter, boss, targets));
                yield true;
            }
            // The rally leap reserves no major slot. It only requires 6 to 24 blocks of distance
            // and no running blazing sun or iron cavalry move on the boss.
            case RALLY_LEAP -> {
                double distance = boss.m_20270_(target);
                if (distance < 6.0 || distance > 24.0) yield false;
                if (com.example.mymod.kingarmor.relic.BlazingSunLeapHandler.isActive(boss)
                        || IronCavalryHandler.isActive(boss)) yield false;
                put(new RallyLeapCast(encounter, boss, target));
                yield true;
            }
            // The reservation lasts the moon move's duration plus its recovery, taken from
            // RoyalDuelMove.MOON.
            case MOON_RITE -> {
                if (boss.m_20270_(target) > 14.0 || !encounter.tryReserveMajor(
                        boss, RoyalDuelMove.MOON.duration + RoyalDuelMove.MOON.recovery)) yield false;
                NewKingWeapons.equip(boss, RoyalDuelMove.MOON);
                put(new MoonRiteCast(encounter, boss, target));
                yield true;
            }
        };
    }

    enum LoneKingTechnique { BLINK_ASSAULT, RALLY_LEAP, MOON_RITE }

    interface Guarding { boolean guarding(); }
    /** Casts that are still winding up. */
    interface Windup { boolean winding(); }

    /**
     * Lifecycle: put calls begin once, tick is called each encounter tick and returns false when
     * the cast is finished, and cleanup runs after the cast is removed from ACTIVE. BaseCast
     * guards cleanup so repeated calls do nothing.
     */
    interface AbilityCast {
        UUID encounterId();
        UUID actorId();
        void begin();
        boolean tick();
        void cleanup();
    }

    /**
     * Iterates a snapshot so cleanup code may touch ACTIVE without disturbing the loop. The
     * identity check skips entries that an earlier cleanup already replaced or removed.
     */
    static void cancelEncounter(UUID encounterId) {
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) != cast || !cast.encounterId().equals(encounterId)
                    || !ACTIVE.remove(actorId, cast)) continue;
            cast.cleanup();
        }
        // Blessings of this encounter are dropped without a final heal.
        MOON_BLESSINGS.values().removeIf(blessing -> blessing.encounterId().equals(encounterId));
        // Per-encounter state is dropped together with the encounter.
        ChampionArts.forget(encounterId);
        DuelReads.forget(encounterId);
    }

    /**
     * Quick escape for the fox champion when an attacker comes within 4.5 blocks. It is skipped
     * while the champion already has a cast or is pinned.
     */
    static void tryHuguanEscape(OldKingdomLegionEntity commander, LivingEntity attacker) {
        if (!commander.isChampion() || commander.getLegionKind() != OldKingdomLegionKind.HUGUAN
                || commander.m_20270_(attacker) > 4.5 || ACTIVE.containsKey(commander.m_20148_())
                || DuelReads.pinned(commander)) return;
        NewKingEncounterManager.encounter(commander).ifPresent(encounter -> {
            long now = encounter.level().m_46467_();
            // 30 * 60 gives an 1800-tick cooldown. The first call only primes it to 100 ticks
            // ahead and returns false, because ready handles an empty key that way.
            if (!ready(commander, NEXT_ESCAPE, now, 30L * 60L)) return;
            Vec3 away = horizontal(commander.m_20182_().m_82546_(attacker.m_20182_()));
            // Rotating the away vector a quarter turn gives a sideways unit vector, and the random
            // boolean picks which side.
            Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_)
                    .m_82490_(commander.m_217043_().m_188499_() ? 1.0 : -1.0);
            // The champion moves 9 blocks straight away plus 5 to one side. For an attacker due
            // west that lands about 10.3 blocks east and diagonally off, then clamped to the
            // arena.
            Vec3 destination = commander.m_20182_().m_82549_(away.m_82490_(9.0)).m_82549_(side.m_82490_(5.0));
            destination = clampToArena(encounter, destination);
            // Navigation is stopped first so the path follower does not pull the champion back
            // while the escape runs.
            commander.m_21573_().m_26573_();
            ChampionArts.startFoxEscape(encounter, commander, attacker, destination);
        });
    }

    /**
     * Ticks only this encounter's casts. The snapshot and identity checks let a cast's tick start,
     * replace or cancel other casts mid-loop without the loop acting on stale entries.
     */
    private static void tickActive(NewKingEncounter encounter) {
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey(); AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) != cast || !cast.encounterId().equals(encounter.id())) continue;
            // When tick reports completion, the cast is removed and cleaned up only if it is still
            // the mapped cast for that actor.
            if (!cast.tick() && ACTIVE.remove(actorId, cast)) cast.cleanup();
        }
    }

    /**
     * Same ticking as tickActive, but keyed by a scope UUID compared against each cast's
     * encounterId, so no encounter object is needed.
     */
    static void tickScope(UUID scope) {
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey(); AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) == cast && cast.encounterId().equals(scope)
                    && !cast.tick() && ACTIVE.remove(actorId, cast)) cast.cleanup();
        }
    }

    /**
     * Collects the distinct encounter ids of every running cast, one per scope that tickScope can
     * be called with.
     */
    static Set<UUID> scopes() {
        Set<UUID> scopes = new HashSet<>();
        for (AbilityCast cast : ACTIVE.values()) scopes.add(cast.encounterId());
        return scopes;
    }

    /**
     * Removes and cleans up every cast regardless of encounter, again through remove(key, value)
     * so each cleanup runs once.
     */
    static void cancelAll() {
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet()))
            if (ACTIVE.remove(entry.getKey(), entry.getValue())) entry.getValue().cleanup();
    }

    /** Opt-in debug logging of every started art. */
    private static final boolean ARENA_CHECK = System.getenv("FW_EMBER_ARENA_CHECK") != null;
    static final double BLESSING_RADIUS = 12.0;

    /**
     * The cast is stored before begin runs, so code inside begin already sees the actor as busy
     * through ACTIVE and hasSuperArmor. The log line is written only when the environment variable
     * read above is set.
     */
    static void put(AbilityCast cast) {
        ACTIVE.put(cast.actorId(), cast);
        if (ARENA_CHECK) {
            LogUtils.getLogger().info("ARENA ART {}", cast.getClass().getSimpleName());
        }
        cast.begin();
    }

    private static void tickYueshenPassive(NewKingEncounter encounter, OldKingdomLegionEntity champion, NewKingBossEntity boss) {
        // Runs once every 200 ticks of the champion's own tick count, matching the 200-tick effect
        // below, so the blessing is renewed just as it would run out.
        if (champion.f_19797_ % 200 != 0) return;
        // 144 is a squared distance, so the blessing reaches allies within 12 blocks.
        double rangeSq = 144.0;
        List<LivingEntity> blessed = new ArrayList<>();
        if (boss != null && boss.m_6084_() && boss.m_20280_(champion) <= rangeSq) blessed.add(boss);
        // The sandbox draws allies from the side units and skips the boss already added, while
        // other encounters use the faction legion entities.
        Stream<LivingEntity> team = encounter.isSandbox()
                // The boss was already considered above.
                ? encounter.sideUnits().stream().filter(entity -> !(entity instanceof NewKingBossEntity) || entity != boss)
                : encounter.factionLegionEntities().stream().map(LivingEntity.class::cast);
        team.filter(LivingEntity::m_6084_).filter(entity -> entity.m_20280_(champion) <= rangeSq)
                .forEach(blessed::add);
        // Each recipient gets the same effect for 200 ticks at amplifier 0, and the cue lists all
        // their entity ids for the visual.
        for (LivingEntity recipient : blessed) recipient.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 0, true, false, true));
        ChampionArts.cue(champion, LegionArtPacket.Cue.BLESSING, 0, 0, champion.m_20182_(), champion.m_20182_(), blessed.stream().mapToInt(Entity::m_19879_).toArray());
    }

    /**
     * Chooses whom the moon rescue heals, or null. The sandbox rules use a 50 percent threshold
     * with a random chance, while other encounters use a strict 25 percent threshold over the
     * other two champions and then herself.
     */
    private static LivingEntity selectMoonRescueTarget(NewKingEncounter encounter, OldKingdomLegionEntity yueshen) {
        if (encounter.isSandbox()) {
            // Eligible sandbox allies are the boss, knights not marked untouchable, and other
            // champions below half health. The lowest health ratio wins.
            LivingEntity downedAlly = encounter.sideUnits().stream()
                    .filter(unit -> unit != yueshen && unit.m_6084_()
                            && (unit instanceof NewKingBossEntity
                            || unit instanceof ArenaKnightEntity knight && !ArenaKnightBrain.untouchable(knight)
                            || unit instanceof OldKingdomLegionEntity legion && legion.isChampion()))
                    .filter(unit -> unit.m_21223_() < unit.m_21233_() * 0.50F)
                    .min(Comparator.comparingDouble(unit -> unit.m_21223_() / unit.m_21233_())).orElse(null);
            // With no wounded ally she may rescue herself.
            if (downedAlly == null && yueshen.m_6084_() && yueshen.m_21223_() < yueshen.m_21233_() * 0.50F) {
                downedAlly = yueshen;
            }
            if (downedAlly == null) return null;
            float healthRatio = downedAlly.m_21223_() / downedAlly.m_21233_();
            // Below a quarter health the rescue is certain. Above it the chance is 0.012 + 0.06 *
            // (0.50 - ratio): a ratio of 0.40 gives 0.018 per tick and a ratio of 0.26 gives about
            // 0.026.
            if (healthRatio < 0.25F) return downedAlly;
            // Between a quarter and half health the rescue is only a small chance per tick.
            return yueshen.m_217043_().m_188501_() < 0.012F + 0.06F * (0.50F - healthRatio) ? downedAlly : null;
        }
        // Outside the sandbox only the jinjun and huguan champions are checked, and only below 25
        // percent health, with the lower ratio preferred.
        OldKingdomLegionEntity downedChampion = List.of(OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.HUGUAN).stream()
                .map(encounter::champion).filter(Objects::nonNull).filter(LivingEntity::m_6084_)
                .filter(champion -> champion.m_21223_() < champion.m_21233_() * 0.25F)
                .min(Comparator.comparingDouble(champion -> champion.m_21223_() / champion.m_21233_())).orElse(null);
        if (downedChampion != null) return downedChampion;
        return yueshen.m_6084_() && yueshen.m_21223_() < yueshen.m_21233_() * 0.25F ? yueshen : null;
    }

    /**
     * Heals each living target of this encounter's blessings 3 health whenever the level time is a
     * multiple of 20. The pulse is aligned to the level clock, not to when the blessing started.
     */
    private static void tickMoonBlessings(NewKingEncounter encounter) {
        long now = encounter.level().m_46467_();
        Iterator<Map.Entry<UUID, MoonBlessing>> iterator = MOON_BLESSINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            MoonBlessing blessing = iterator.next().getValue();
            if (!blessing.encounterId().equals(encounter.id())) continue;
            Entity entity = encounter.level().m_8791_(blessing.targetId());
            // An entry is dropped once its target is missing, dead or the blessing has reached
            // endsAt, so no heal happens on the expiring tick.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_() || now >= blessing.endsAt()) { iterator.remove(); continue; }
            if (now % 20L == 0L) {
                Entity healer = blessing.healerId() == null ? null : encounter.level().m_8791_(blessing.healerId());
                // The healer may be null when it was never recorded or is no longer loaded, and
                // healBy receives that null.
                ArenaModifiers.healBy(healer instanceof LivingEntity healerLiving ? healerLiving : null,
                        () -> living.m_5634_(3.0F));
            }
        }
    }

    /**
     * Starts a rally leap toward the target when it is 6 to 22 blocks away and the 300-tick leap
     * cooldown is ready.
     */
    private static void tryStartLeap(NewKingEncounter encounter, LivingEntity actor, LivingEntity target, long now) {
        // No leap while a stomp is pending near the target.
        if (target != null && ArenaModifiers.stompNear(actor, target.m_20182_(), 1.5) != null) return;
        // ready is checked before the active-cast and blazing sun checks. When later checks fail
        // after ready succeeded, the cooldown has still been consumed.
        if (target == null || actor.m_20270_(target) < 6.0 || actor.m_20270_(target) > 22.0
                || !ready(actor, NEXT_LEAP, now, 300L)
                || ACTIVE.containsKey(actor.m_20148_())
                || com.example.mymod.kingarmor.relic.BlazingSunLeapHandler.isActive(actor)) return;
        // The jinjun champion first tries the blazing sun leap handler and only falls back to a
        // plain rally leap when that handler declines.
        if (actor instanceof OldKingdomLegionEntity legion && legion.isChampion()
                && legion.getLegionKind() == OldKingdomLegionKind.JINJUN
                && BlazingSunLeapHandler.tryStartBoss(legion, target)) return;
        put(new RallyLeapCast(encounter, actor, target));
    }

    /**
     * The insertion-ordered map keeps the current target first and removes duplicates by UUID.
     * Example: the current target is not among the five nearest valid targets, giving six
     * candidates, and the final limit drops the farthest.
     */
    private static List<LivingEntity> selectBlinkTargets(NewKingEncounter encounter, LivingEntity actor) {
        Map<UUID, LivingEntity> selected = new LinkedHashMap<>();
        LivingEntity marked = actor instanceof Mob mob ? mob.m_5448_() : null;
        if (marked != null && NewKingCombatRules.isParticipantOrSummon(marked, encounter.participantIds())) {
            selected.put(marked.m_20148_(), marked);
        }
        encounter.validTargets(actor.m_20182_(), 32.0).stream()
                .sorted(Comparator.comparingDouble(actor::m_20280_)).limit(5)
                .forEach(target -> selected.putIfAbsent(target.m_20148_(), target));
        return selected.values().stream().limit(5).toList();
    }

    /**
     * Returns true at most once per cooldown window and starts the next window itself. On an unset
     * key it returns false and primes the key to fire after min(100, cooldown / 3) ticks: 40 ticks
     * for a 120 cooldown, 100 ticks for 1200.
     */
    static boolean ready(LivingEntity entity, String key, long now, long cooldown) {
        long readyAt = entity.getPersistentData().m_128454_(key);
        if (readyAt == 0L) { entity.getPersistentData().m_128356_(key, now + Math.min(100L, cooldown / 3L)); return false; }
        if (now < readyAt) return false;
        // A successful check pushes readyAt forward at once, so callers must only call this when
        // they are going to act.
        entity.getPersistentData().m_128356_(key, now + cooldown);
        return true;
    }

    /**
     * Shared base for every cast. It captures the actor's flags at construction, resolves the
     * actor by UUID each tick, and guarantees unlock and cleanupCast run at most once.
     */
    abstract static class BaseCast implements AbilityCast {
        protected final UUID encounterId;
        protected final UUID actorId;
        protected final ServerLevel level;
        protected int tick;
        private boolean cleaned;
        private final boolean royal;
        /**
         * These saved values are restored only for the boss. Other actors are reset to no-AI off,
         * gravity on, physics on and a standing pose on unlock.
         */
        private final boolean savedNoAi, savedGravity, savedPhysics;
        private final Pose savedPose;
        BaseCast(NewKingEncounter encounter, LivingEntity actor) {
            this(encounter.id(), encounter.level(), actor);
        }
        BaseCast(UUID encounterId, ServerLevel level, LivingEntity actor) {
            this.encounterId = encounterId; this.actorId = actor.m_20148_(); this.level = level;
            // royal decides which unlock branch applies, and it is fixed at construction.
            royal = actor instanceof NewKingBossEntity;
            savedNoAi = actor instanceof Mob mob && mob.m_21525_(); savedGravity = actor.m_20068_();
            savedPhysics = actor.f_19794_; savedPose = actor.m_20089_();
        }
        @Override public UUID encounterId() { return encounterId; }
        @Override public UUID actorId() { return actorId; }
        protected LivingEntity actor() { return level.m_8791_(actorId) instanceof LivingEntity living ? living : null; }
        protected NewKingEncounter encounter() { return NewKingEncounterManager.encounter(encounterId).orElse(null); }
        /**
         * Called every tick by the casts so that navigation, the attack target and AI stay
         * suppressed and velocity stays zero even if other code changes them between ticks.
         */
        protected void lock(LivingEntity actor) {
            if (actor instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_6710_(null); mob.m_21557_(true); }
            actor.m_20256_(Vec3.f_82478_);
        }
        protected void unlock(LivingEntity actor) {
            // m_21561_(false) undoes the flag that the blink assault sets on its mob at the end of
            // the backstep.
            if (actor instanceof Mob mob) { mob.m_21557_(royal ? savedNoAi : false); mob.m_21561_(false); }
            actor.m_20242_(royal ? savedGravity : false);
            actor.f_19794_ = royal ? savedPhysics : false;
            actor.m_20124_(royal ? savedPose : Pose.STANDING);
        }
        /**
         * The cleaned flag makes this safe to reach from several removal paths. When the actor is
         * no longer loaded, unlock is skipped but cleanupCast still runs with null.
         */
        @Override public final void cleanup() {
            if (cleaned) return;
            cleaned = true;
            LivingEntity actor = actor();
            if (actor != null) unlock(actor);
            cleanupCast(actor);
        }
        protected void cleanupCast(LivingEntity actor) {}
    }

    /**
     * A 30-tick channel in which the champion stands locked and facing her target. The heal itself
     * comes from the blessing entry and effect applied once in begin.
     */
    private static final class MoonRescueCast extends BaseCast {
        private final UUID targetId;
        private MoonRescueCast(NewKingEncounter encounter, OldKingdomLegionEntity commander, LivingEntity target) {
            super(encounter, commander); targetId = target.m_20148_();
        }
        @Override public void begin() {
            LivingEntity commander = actor();
            // When the commander or target is missing at begin, nothing is applied and the first
            // tick ends the cast.
            if (commander == null || !(level.m_8791_(targetId) instanceof LivingEntity target)) return;
            lock(commander);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 300, 3, false, true, true));
            // The blessing lasts 300 ticks, matching the effect's duration, and records the
            // commander as healer.
            MOON_BLESSINGS.put(targetId, new MoonBlessing(encounterId, targetId, level.m_46467_() + 300L, commander.m_20148_()));
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.35F, 1.2F);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.4F, 0.72F);
            ChampionArts.cue(commander, LegionArtPacket.Cue.RESCUE, 300, 30, commander.m_20182_(), target.m_20182_(), new int[]{target.m_19879_()});
        }
        @Override public boolean tick() {
            LivingEntity commander = actor(); Entity rawTarget = level.m_8791_(targetId);
            if (commander == null || !commander.m_6084_() || !(rawTarget instanceof LivingEntity target)
                    || !target.m_6084_() || encounter() == null) return false;
            tick++; lock(commander);
            // A self-rescue has commander equal to target, so facing is skipped.
            if (commander != target) face(commander, target);
            if (tick == 24) level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.3F, 1.1F);
            // Returns false on the 30th tick, so cleanup sees tick == 30 and sends no early end
            // cue.
            return tick < 30;
        }
        /**
         * The major slot reserved in tickEncounter is released whether the rescue finished or was
         * cut short.
         */
        @Override protected void cleanupCast(LivingEntity actor) {
            NewKingEncounter encounter = encounter();
            if (encounter != null) encounter.releaseMajor(actorId);
            // An interrupted rescue closes its cue early.
            if (actor != null && tick < 30) ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
        }
    }

    /**
     * Fox blink assault. It backsteps away from the first target, aims, fires a volley at
     * volleyTick that marks the targets it hits, then either hunts the marks with dashes and a
     * delayed burst (champions) or dashes between them in real movement (the lone king). Any other
     * boss actor simply waits out the cast to tick 115.
     */
    private static final class BlinkAssaultCast extends BaseCast {
        private static final int BLINK_START = 70;
        private final int backstepTicks;
        private final int volleyTick;
        /**
         * A champion's first hunting dash happens at tick 59, five ticks after the weapon swap at
         * tick 54.
         */
        private int nextDash = 59;
        /**
         * homeAt and burstAt stay -1 until scheduled, which keeps their tick == checks from
         * matching early.
         */
        private int homeAt = -1;
        private int burstAt = -1;
        private boolean sheathed;
        private final List<UUID> cutTargets = new ArrayList<>();
        private final List<UUID> selected;
        private final List<UUID> marked = new ArrayList<>();
        private final Map<UUID, Vec3> lockedAim = new HashMap<>();
        private final Vec3 origin;
        private final Vec3 backstep;
        private final ItemStack originalWeapon;
        private int targetIndex;
        /**
         * Once set, the lone king's dash loop stops choosing targets and the cast ends when tick
         * reaches this value.
         */
        private int returnTick = -1;
        private final boolean loneRoyal;
        private Vec3 dashStart;
        private Vec3 dashEnd;
        private LivingEntity dashTarget;
        private int dashAt = -1;
        private boolean blockedPath;
        private int cuts;

        private BlinkAssaultCast(NewKingEncounter encounter, LivingEntity actor, List<LivingEntity> targets) {
            super(encounter, actor);
            selected = targets.stream().map(Entity::m_20148_).toList();
            origin = actor.m_20182_();
            loneRoyal = actor instanceof NewKingBossEntity && encounter.phase() == NewKingEncounterPhase.LONE_KING;
            boolean king = actor instanceof NewKingBossEntity;
            // The king backsteps in 10 ticks and fires on tick 50, while champions take 12 and
            // fire on tick 48, leaving 40 and 36 ticks of aiming respectively.
            backstepTicks = king ? 10 : 12; volleyTick = king ? 50 : 48;
            // The backstep point is 7.5 blocks directly away from the first target, clamped to the
            // arena.
            Vec3 away = horizontal(actor.m_20182_().m_82546_(targets.get(0).m_20182_()));
            Vec3 wanted = clampToArena(encounter, origin.m_82549_(away.m_82490_(7.5)));
            // The lone king only takes a backstep landing that has a floor and a clear path.
            // Otherwise he backsteps in place.
            Vec3 legal = loneRoyal ? royalLanding(actor, wanted) : wanted;
            backstep = legal == null ? origin : legal;
            // A copy of the held weapon is kept so cleanupCast can restore it after the cast swaps
            // main-hand items.
            originalWeapon = actor.m_21205_().m_41777_();
        }

        @Override public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            // Champions get f_19794_ set so they pass through blocks on the scripted path. The
            // lone king keeps it off and moves through moveRoyal with collision checks instead.
            lock(actor); actor.m_20242_(true); actor.f_19794_ = !loneRoyal;
            level.m_8767_(ParticleTypes.f_123759_, actor.m_20185_(), actor.m_20186_() + 0.4, actor.m_20189_(), 16, 0.4, 0.2, 0.4, 0.04);
        }

        @Override public boolean tick() {
            LivingEntity actor = actor(); NewKingEncounter encounter = encounter();
            if (actor == null || !actor.m_6084_() || encounter == null) return false;
            tick++; lock(actor); actor.m_20242_(true); actor.f_19794_ = !loneRoyal;
            // A blocked backstep or dash step ends the lone king's cast on the following tick.
            if (loneRoyal && blockedPath) return false;
            if (tick <= backstepTicks) tickBackstep(actor);
            else if (tick < volleyTick) tickAim(actor);
            if (tick == volleyTick) fireVolley(encounter, actor);
            // From the tick after the volley, champions are driven entirely by tickHunt, so the
            // blink and royal-dash steps below only apply to the boss.
            if (!(actor instanceof NewKingBossEntity) && tick > volleyTick) return tickHunt(encounter, actor);
            // The lone king stops once the volley marked nobody.
            if (loneRoyal && tick >= volleyTick + 10 && marked.isEmpty()) return false;
            if (tick == BLINK_START) beginBlink(actor);
            if (loneRoyal && tick >= BLINK_START) return tickRoyalDash(encounter, actor);
            return tick < 115;
        }

        /**
         * The champion hunt. Each dash teleports past the next living mark and queues a cut
         * visual, then the champion returns to the origin and sheathes. All queued cuts deal their
         * damage together 16 ticks after homeAt.
         */
        private boolean tickHunt(NewKingEncounter encounter, LivingEntity actor) {
            // An empty volley ends a champion's cast on the first tick after the volley.
            if (marked.isEmpty() && homeAt < 0) return false;
            if (tick == 54) { actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_)); FoxHunt.vanish(actor); }
            // Dashes happen only on the scheduled nextDash tick, and never after the return home
            // has been scheduled.
            if (homeAt < 0 && tick == nextDash) {
                LivingEntity target = nextMarked();
                if (target == null) {
                    // No living mark remains, so the champion heads home on this very tick.
                    homeAt = tick;
                } else {
                    int ticks = FoxHuntTimeline.dashTicks(cuts);
                    Vec3 from = actor.m_20182_();
                    // Land just past the target.
                    Vec3 landing = target.m_20182_().m_82549_(horizontal(target.m_20182_().m_82546_(from)).m_82490_(1.2));
                    // The reach is floored at 0.01 so the ratio below never divides by zero.
                    double reach = Math.max(0.01, from.m_82554_(landing));
                    FoxHunt.dash(actor, from, landing, ticks, false);
                    // The ratio is the fraction of the dash at which the target is passed, for
                    // example 2.0 of 3.2 blocks gives 0.625, and it sets the cut's visual delay.
                    FoxHunt.cut(actor, target, cuts++, FoxHuntTimeline.passDelay(from.m_82554_(target.m_20182_()) / reach, ticks));
                    cutTargets.add(target.m_20148_());
                    actor.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.9F, 1.5F);
                    // nextMarked has already advanced targetIndex. If that was the last entry, the
                    // return is set one tick after this dash finishes, otherwise the next dash is
                    // delayed by the timeline's gap for this cut.
                    if (targetIndex >= marked.size()) homeAt = tick + ticks + 1;
                    else nextDash = tick + FoxHuntTimeline.gap(cuts - 1);
                }
            }
            if (tick == homeAt) {
                FoxHunt.back(actor, actor.m_20182_(), origin, 7);
                FoxHunt.sheathe(actor, 16);
                sheathed = true;
                // The burst is timed after the 7-tick return and a further 9 ticks.
                burstAt = tick + 7 + 9;
                actor.m_6021_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            }
            // The burst only fires if burstAt is reached before tick 115, after which the cast
            // ends anyway.
            if (tick == burstAt) {
                // Every cut lands at once after the sheathe.
                for (UUID id : cutTargets) {
                    LivingEntity target = resolve(id);
                    if (target == null || !target.m_6084_()) continue;
                    // Each cut target takes 10 physical and 3 magic damage through hurtSplit.
                    hurtSplit(encounter, actor, target, 10.0F, 3.0F);
                    for (LivingEntity nearby : encounter.validTargets(target.m_20182_(), 1.0)) {
                        if (nearby == target) continue;
                        // Bystanders within one block take a flat 4 damage, with f_19802_ cleared
                        // first so a recent hit does not block it.
                        nearby.f_19802_ = 0;
                        nearby.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                    }
                    level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(), 8, 0.4, 0.45, 0.4, 0.12);
                }
                return false;
            }
            return tick < 115;
        }

        /**
         * Moves the actor along the backstep with an arc. The king rises by sin(progress * pi) *
         * 1.4, which peaks at 1.4 blocks at mid-backstep, while champions use the timeline's vault
         * height.
         */
        private void tickBackstep(LivingEntity actor) {
            double progress = (double) tick / backstepTicks;
            Vec3 next = origin.m_165921_(backstep, progress).m_82520_(0.0,
                    actor instanceof NewKingBossEntity ? Math.sin(progress * Math.PI) * 1.4 : FoxHuntTimeline.vaultHeight(progress), 0.0);
            // Only the lone king moves with collision checks, and a move that cannot reach its
            // point marks the path as blocked.
            if (loneRoyal) {
                if (!moveRoyal(actor, next)) { blockedPath = true; return; }
            } else {
                actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, actor.m_146908_(), 0.0F);
            }
            actor.f_19864_ = true;
            face(actor, resolve(selected.get(0)));
            // On the last backstep tick the bow is drawn and the aim phase begins, counted so that
            // it ends exactly on volleyTick.
            if (tick == backstepTicks) {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack((ItemLike) MyMod.SPIRIT_FOX.get()));
                if (actor instanceof Mob mob) mob.m_21561_(true);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12053_, SoundSource.HOSTILE, 1.1F, 1.4F);
                List<LivingEntity> marks = new ArrayList<>();
                for (UUID id : selected) {
                    LivingEntity candidate = resolve(id);
                    if (candidate != null && candidate.m_6084_()) marks.add(candidate);
                }
                FoxHunt.aim(actor, marks, volleyTick - backstepTicks, actor instanceof NewKingBossEntity);
            }
        }

        /**
         * Champions keep facing the first selected target until the volley. The king stops turning
         * six ticks before, on tick 44, and stores each living target's eye position at that
         * moment, so targets that move afterwards can dodge.
         */
        private void tickAim(LivingEntity actor) {
            boolean king = actor instanceof NewKingBossEntity;
            if (!king || tick < volleyTick - 6) face(actor, resolve(selected.get(0)));
            // The king locks his aim points a few ticks before the volley.
            if (king && tick == volleyTick - 6) {
                for (UUID id : selected) {
                    LivingEntity candidate = resolve(id);
                    if (candidate != null && candidate.m_6084_()) lockedAim.put(id, candidate.m_146892_());
                }
                actor.m_5496_(SoundEvents.f_11841_, 0.9F, 0.85F);
            }
            if (tick == volleyTick - 6) FoxHunt.lock(actor);
        }

        /**
         * Builds the volley's hit list. A hit target is marked for the dash phase and gets an
         * ambush scheduled when damage lands.
         */
        private void fireVolley(NewKingEncounter encounter, LivingEntity actor) {
            List<Integer> struck = new ArrayList<>();
            List<Vec3> points = new ArrayList<>();
            for (UUID targetId : selected) {
                LivingEntity target = resolve(targetId);
                if (target == null || !target.m_6084_()) continue;
                if (actor instanceof NewKingBossEntity) {
                    Vec3 point = lockedAim.get(targetId);
                    if (point == null) continue;
                    Vec3 from = actor.m_146892_();
                    // The shot runs from the king's eyes to 1.5 blocks beyond the locked point and
                    // is shortened to the first block hit, so a wall between them counts as a
                    // miss.
                    Vec3 end = point.m_82549_(point.m_82546_(from).m_82541_().m_82490_(1.5));
                    BlockHitResult block = level.m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
                    if (block.m_6662_() == HitResult.Type.BLOCK) end = block.m_82450_();
                    // A negative id marks a missed shot.
                    if (target.m_20191_().m_82371_(from, end).isEmpty()
                            || !hurtSplit(encounter, actor, target, 5.0F, 3.0F)) {
                        // A miss is encoded as -1 - id, so id 0 becomes -1 and id 7 becomes -8,
                        // and a miss can never collide with a real non-negative id.
                        struck.add(-1 - target.m_19879_());
                        points.add(end);
                        continue;
                    }
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                } else if (hurtSplit(encounter, actor, target, 5.0F, 3.0F)) {
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                }
                // The visual point for a hit sits at 55 percent of the target's height.
                struck.add(target.m_19879_());
                points.add(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0));
                marked.add(targetId);
            }
            FoxHunt.volley(actor, actor.m_146892_(), struck.stream().mapToInt(Integer::intValue).toArray(), points);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 1.3F, 1.4F);
        }

        /**
         * On tick 70 a champion's main hand switches item, while the boss sends an afterimage
         * trigger to players within 96 blocks and plays a sound.
         */
        private void beginBlink(LivingEntity actor) {
            if (!(actor instanceof NewKingBossEntity)) {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                return;
            }
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 40), level.m_46472_(),
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.1F, 1.6F);
        }

        /** Snaps a point to the floor; null when there is none or the way there is blocked. */
        private Vec3 royalLanding(LivingEntity actor, Vec3 wanted) {
            // The ray runs from 3 blocks above the wanted point to 5 below it, so the floor must
            // lie in that 8-block band.
            BlockHitResult floor = level.m_45547_(new ClipContext(wanted.m_82520_(0.0, 3.0, 0.0),
                    wanted.m_82520_(0.0, -5.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
            if (floor.m_6662_() != HitResult.Type.BLOCK) return null;
            Vec3 end = floor.m_82450_().m_82520_(0.0, 0.02, 0.0);
            // The landing sits 0.02 above the floor. It is rejected when it lies more than 3
            // blocks above or below the actor, or when the straight path there is blocked.
            if (Math.abs(end.f_82480_ - actor.m_20186_()) > 3.0 || !clearRoyalPath(actor, actor.m_20182_(), end)) return null;
            return end;
        }

        /**
         * Samples points along the segment through RoyalDashMotion.clear. A point passes when the
         * actor's bounding box, moved there, meets no block collision.
         */
        private boolean clearRoyalPath(LivingEntity actor, Vec3 from, Vec3 to) {
            return RoyalDashMotion.clear(from, to, point -> !level.m_186434_(actor,
                    actor.m_20191_().m_82383_(point.m_82546_(actor.m_20182_()))).iterator().hasNext());
        }

        /**
         * Moves with collision and clears velocity and f_19789_ after each step. It reports
         * success only if the actor ends within 0.3 blocks of the target point, since 0.3 squared
         * is 0.09.
         */
        private boolean moveRoyal(LivingEntity actor, Vec3 next) {
            if (!clearRoyalPath(actor, actor.m_20182_(), next)) return false;
            actor.m_6478_(MoverType.SELF, next.m_82546_(actor.m_20182_()));
            actor.m_20256_(Vec3.f_82478_);
            actor.f_19864_ = true;
            actor.f_19789_ = 0.0F;
            return actor.m_20182_().m_82557_(next) < 0.09;
        }

        /**
         * The lone king's dash loop from tick 70. It picks the next living mark and dashes over
         * six ticks to 1.8 blocks short of it, strikes if still close, and repeats until no mark
         * is left or a dash fails.
         */
        private boolean tickRoyalDash(NewKingEncounter encounter, LivingEntity actor) {
            // Once the return is scheduled, the cast just waits out the remaining ticks.
            if (returnTick >= 0) return tick < returnTick;
            if (dashAt < 0) {
                dashTarget = nextMarked();
                // No mark left: the cast ends six ticks later.
                if (dashTarget == null) { returnTick = tick + 6; return true; }
                Vec3 toward = horizontal(dashTarget.m_20182_().m_82546_(actor.m_20182_()));
                Vec3 wanted = clampToArena(encounter, dashTarget.m_20182_().m_82546_(toward.m_82490_(1.8)));
                dashEnd = royalLanding(actor, wanted);
                // A missing landing or a target farther than 32 blocks cancels the dash chain with
                // an eight-tick wait-out.
                if (dashEnd == null || actor.m_20270_(dashTarget) > 32.0F) { returnTick = tick + 8; return true; }
                dashStart = actor.m_20182_();
                dashAt = tick;
                ((NewKingBossEntity) actor).captureDuelMotion(dashStart, dashEnd, 6);
                FoxHunt.dash(actor, dashStart, dashEnd, 6, true);
            }
            // Progress runs from 1/6 on the first dash tick up to 1, and 6/6 is reached on the
            // sixth tick.
            Vec3 next = RoyalDashMotion.position(dashStart, dashEnd, (tick - dashAt) / 6.0);
            if (!moveRoyal(actor, next)) { returnTick = tick + 8; return true; }
            face(actor, dashTarget);
            // After six ticks the strike lands only if the target is alive, may be harmed, is
            // within 3.2 blocks and passes the actor's sight check. dashAt is then reset to pick
            // the next mark.
            if (tick - dashAt >= 6) {
                if (dashTarget.m_6084_() && NewKingCombatRules.canBossHarm((NewKingBossEntity) actor, dashTarget, encounter.participantIds())
                        && actor.m_20270_(dashTarget) <= 3.2 && actor.m_142582_(dashTarget)) {
                    hurtSplit(encounter, actor, dashTarget, 10.0F, 3.0F);
                    for (LivingEntity nearby : encounter.validTargets(dashTarget.m_20182_(), 1.0)) {
                        if (nearby == dashTarget || !actor.m_142582_(nearby)) continue;
                        nearby.f_19802_ = 0;
                        nearby.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                    }
                    FoxHunt.cut(actor, dashTarget, cuts++, 0);
                    actor.m_5496_(SoundEvents.f_12317_, 1.25F, 1.2F);
                }
                dashAt = -1;
                // After the last marked entry, the return is scheduled six ticks ahead.
                if (targetIndex >= marked.size()) returnTick = tick + 6;
            }
            return tick < 115;
        }

        /**
         * Advances targetIndex past dead or unloaded marks and returns the first living one.
         * Skipped marks are not revisited.
         */
        private LivingEntity nextMarked() {
            while (targetIndex < marked.size()) {
                LivingEntity target = resolve(marked.get(targetIndex++));
                if (target != null && target.m_6084_()) return target;
            }
            return null;
        }

        private LivingEntity resolve(UUID id) { return level.m_8791_(id) instanceof LivingEntity living ? living : null; }

        /**
         * The saved weapon copy is restored even if the actor never reached the fox stage. An
         * unsheathed actor gets a short 5-tick sheathe.
         */
        @Override protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
                if (!sheathed) FoxHunt.sheathe(actor, 5);
            }
            NewKingEncounter encounter = encounter();
            if (encounter != null) encounter.releaseMajor(actorId);
        }
    }

    /**
     * The moon rite is a 42-tick cast: charge cues at ticks 10, 20 and 30, then three forward
     * slashes at ticks 31, 34 and 37.
     */
    private static final class MoonRiteCast extends BaseCast {
        private final UUID targetId;
        private MoonRiteCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            super(encounter, actor); targetId = target.m_20148_();
            // A follow-up skips the charge; the sweep starts on the next tick.
            if (MoonRiteHandler.consumeFollowUp(actor)) {
                // Starting at 30 makes the very next tick 31, the first slash. The boss's
                // presentation start is backdated to match the skipped charge.
                tick = 30;
                if (actor instanceof NewKingBossEntity boss) {
                    boss.beginDuelPresentation(RoyalDuelMove.MOON, level.m_46467_() - 6L - 30L, target.m_19879_());
                }
            }
        }
        @Override public void begin() { LivingEntity actor = actor(); if (actor != null) lock(actor); }
        @Override public boolean tick() {
            LivingEntity actor = actor(); NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) return false;
            tick++; lock(actor);
            Entity rawTarget = level.m_8791_(targetId);
            // If the original target is gone or dead, a fresh target within 16 blocks is chosen
            // each tick only for facing. The slashes hit whoever stands in the cone.
            LivingEntity target = rawTarget instanceof LivingEntity living && living.m_6084_() ? living : NewKingCombatAi.selectTarget(encounter, actor.m_20182_(), 16.0, null);
            face(actor, target);
            // tick / 10 gives charge stages 1, 2 and 3.
            if (tick == 10 || tick == 20 || tick == 30) MoonRiteHandler.playChargeCue(level, actor, tick / 10, SoundSource.HOSTILE, 0.48F);
            // Three slashes, three ticks apart.
            if (tick >= 31 && tick <= 37 && (tick - 31) % 3 == 0) slash(encounter, actor, (tick - 31) / 3);
            return tick < 42;
        }
        /**
         * One slash wave. Its damage is 0.8 times the actor's f_22281_ attribute, and it hits
         * every valid target within 9 blocks that is not behind the actor.
         */
        private void slash(NewKingEncounter encounter, LivingEntity actor, int wave) {
            float damage = (float) (actor.m_21133_(Attributes.f_22281_) * 0.8);
            Vec3 forward = actor.m_20154_().m_82542_(1.0, 0.0, 1.0);
            // When the look vector is nearly vertical, its horizontal part is too short to
            // normalize, so a fixed forward is used.
            if (forward.m_82556_() < 0.01) forward = new Vec3(0.0, 0.0, 1.0);
            forward = forward.m_82541_();
            for (LivingEntity target : encounter.validTargets(actor.m_20182_(), 9.0)) {
                Vec3 toTarget = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // A dot product below -0.18 means the target lies more than about 100 degrees from
                // forward. Targets within 0.1 blocks horizontally skip the test and are hit.
                if (toTarget.m_82556_() > 0.01 && forward.m_82526_(toTarget.m_82541_()) < -0.18) continue;
                target.f_19802_ = 0;
                // Legion champions use the court damage profile and everyone else the slash
                // profile, each scaled by the wave index.
                MoonRiteDamageProfile profile = actor instanceof OldKingdomLegionEntity
                        ? MoonRiteDamageProfile.court(damage, wave)
                        : MoonRiteDamageProfile.slash(damage, wave);
                if (!MoonRiteHandler.applySlashDamage(actor, target, profile)) continue;
                MoonRiteHandler.spawnSlashImpact(level, target, wave);
                MoonRiteHandler.recordSlashKill(actor, target, 3);
            }
            MoonRiteHandler.playSlashVisual(level, actor, forward, wave, 3, SoundSource.HOSTILE);
            actor.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /** Lays a randomly chosen debuff seal on the target. */
    static void laySeal(LivingEntity actor, LivingEntity target, float volume) {
        // The random value 0 to 4 picks the effect, and the same value is sent in the landing cue
        // so the visual matches.
        int choice = actor.m_217043_().m_188503_(5);
        ChampionArts.cue(actor, LegionArtPacket.Cue.CURSE_LAND, 0, choice, target.m_20182_(), target.m_20182_(), new int[]{target.m_19879_()});
        MobEffect effect = switch (choice) {
            case 0 -> MobEffects.f_19597_;
            case 1 -> MobEffects.f_19613_;
            case 2 -> MobEffects.f_19599_;
            case 3 -> MobEffects.f_216964_;
            default -> MobEffects.f_19612_;
        };
        // One of the five effects is applied at amplifier 0 and the rest at 1, each for 160 ticks.
        int amplifier = effect == MobEffects.f_216964_ ? 0 : 1;
        target.m_7292_(new MobEffectInstance(effect, 160, amplifier, false, true, true));
        actor.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, volume, 1.15F);
    }

    /**
     * A 40-tick channel toward a target that lays a random seal on tick 40 and ends on tick 45.
     * winding stays true until the seal tick.
     */
    private static final class CurseCast extends BaseCast implements Windup {
        private final UUID targetId;
        @Override public boolean winding() { return tick < 40; }
        private CurseCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) { super(encounter, actor); targetId = target.m_20148_(); }
        /**
         * The channel recorded with DuelReads ends 40 ticks after begin, matching the seal tick.
         * The cue is skipped when the target entity is gone.
         */
        @Override public void begin() { LivingEntity actor = actor(); Entity raw = level.m_8791_(targetId); if (actor != null) { lock(actor); if (raw != null) { ChampionArts.cue(actor, LegionArtPacket.Cue.CURSE, 40, 0, actor.m_20182_(), raw.m_20182_(), new int[]{raw.m_19879_()}); if (raw instanceof LivingEntity living) { DuelReads.channel(actor, living, level.m_46467_() + 40L); } } level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11869_, SoundSource.HOSTILE, 1.0F, 0.82F); } }
        @Override public boolean tick() {
            LivingEntity actor = actor(); Entity raw = level.m_8791_(targetId);
            if (actor == null || !actor.m_6084_() || !(raw instanceof LivingEntity target) || !target.m_6084_()) return false;
            tick++; lock(actor); face(actor, target);
            if (tick == 40) laySeal(actor, target, 1.0F);
            // The target dying or leaving ends the curse before the seal is laid.
            return tick < 45;
        }
        /**
         * The channel record is always cleared. An end cue is sent only when the seal never
         * landed.
         */
        @Override protected void cleanupCast(LivingEntity actor) { DuelReads.clear(actorId); if (actor != null && tick < 40) ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_()); }
    }

    /** Starts a harmless leap to a fixed point inside the arena. */
    static boolean leapTo(NewKingEncounter encounter, LivingEntity actor, Vec3 landing) {
        // Unlike tryStartLeap, this bypasses ready and forces the 300-tick leap cooldown directly,
        // refusing while a cast or blazing sun leap is running or while m_20159_ is true.
        if (ACTIVE.containsKey(actor.m_20148_()) || com.example.mymod.kingarmor.relic
                .BlazingSunLeapHandler.isActive(actor)) return false;
        if (actor.m_20159_()) return false;
        actor.getPersistentData().m_128356_(NEXT_LEAP, encounter.level().m_46467_() + 300L);
        put(new RallyLeapCast(encounter, actor, clampToArena(encounter, landing)));
        return true;
    }

    /**
     * An 18-tick arc leap that peaks 5 blocks high, then slams down at the arena floor height. The
     * cast ends on tick 21.
     */
    private static final class RallyLeapCast extends BaseCast {
    private final UUID targetId; private final Vec3 start; private Vec3 destination;
    private final boolean quiet; // a quiet leap deals no landing damage

    /**
     * Targeted leap: the destination follows the target through tick 5, and the landing damages
     * nearby targets.
     */
    private RallyLeapCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
        super(encounter, actor); targetId = target.m_20148_(); start = actor.m_20182_();
        destination = clampToArena(encounter, target.m_20182_()); quiet = false;
    }
    /**
     * Fixed leap from leapTo: no target tracking and no landing damage.
     */
    private RallyLeapCast(NewKingEncounter encounter, LivingEntity actor, Vec3 landing) {
        super(encounter, actor); targetId = null; start = actor.m_20182_();
        destination = landing; quiet = true;
    }

    @Override public void begin() {
        LivingEntity actor = actor();
        if (actor == null) return;
        lock(actor); actor.m_20242_(true);
        level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.2, actor.m_20189_(), 16, 0.7, 0.15, 0.7, 0.04);
    }
    @Override public boolean tick() {
        LivingEntity actor = actor(); NewKingEncounter encounter = encounter();
        if (actor == null || encounter == null || !actor.m_6084_()) return false;
        tick++; lock(actor); actor.m_20242_(true);
        Entity rawTarget = targetId == null ? null : level.m_8791_(targetId);
        // Only ticks 1 to 5 retarget, so the last 13 ticks of the arc head for a fixed point.
        if (tick < 6 && rawTarget instanceof LivingEntity target && target.m_6084_()) destination = clampToArena(encounter, target.m_20182_());
        // Progress reaches 1 on tick 18. At tick 9 it is 0.5, the arc height is sin(pi / 2) * 5 =
        // 5 blocks, and the actor is halfway across.
        double progress = Math.min(1.0, tick / 18.0);
        Vec3 next = start.m_165921_(destination, progress).m_82520_(0.0, Math.sin(progress * Math.PI) * 5.0, 0.0); Vec3 deltaMove = next.m_82546_(actor.m_20182_());
        // The step is only applied when the moved bounding box is free of collisions. Otherwise
        // the actor stays put that tick and the next step aims from there.
        if (level.m_45756_(actor, actor.m_20191_().m_82383_(deltaMove))) actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, actor.m_146908_(), actor.m_146909_());
        if (tick % 2 == 0) level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(), actor.m_20186_() + 0.4, actor.m_20189_(), 5, 0.35, 0.25, 0.35, 0.04);
        if (tick == 18) {
            // Land at the arena floor height.
            actor.m_6021_(destination.f_82479_, encounter.center().m_123342_(), destination.f_82481_);
            // Each valid target within 6 blocks of the landing takes fixed royal damage of 2 and
            // is knocked 1 block-per-tick outward with 0.35 upward.
            if (!quiet) for (LivingEntity victim : encounter.validTargets(destination, 6.0)) {
                victim.f_19802_ = 0;
                victim.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, 2.0F)); Vec3 knock = horizontal(victim.m_20182_().m_82546_(destination)).m_82490_(1.0); victim.m_5997_(knock.f_82479_, 0.35, knock.f_82481_);
            }
            // A ring of 42 particles with a 6-block radius marks the damage area.
            ring(level, destination, 6.0, ParticleTypes.f_123797_, 42);
            level.m_5594_(null, BlockPos.m_274446_(destination), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.82F);
        }
        return tick < 21;
    }
    }

    /** Deals a physical hit followed by a magic hit, if the actor may harm the target. */
    static boolean hurtSplit(NewKingEncounter encounter, LivingEntity actor, LivingEntity target, float physical, float magic) {
        // Returns false with no damage when the actor is not a boss-faction entity or may not harm
        // the target. Otherwise the result is true if either hit was accepted.
        if (!(actor instanceof BossFactionEntity faction)
                || !NewKingCombatRules.canBossHarm(faction, target, encounter.participantIds())) return false;
        // Clearing f_19802_ before each hit keeps the second hit from being absorbed by the first
        // one's cooldown.
        target.f_19802_ = 0;
        boolean hit = target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, physical));
        // The magic hit is skipped when the physical hit killed the target.
        if (target.m_6084_()) {
            target.f_19802_ = 0;
            hit |= target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, magic));
        }
        return hit;
    }

    /**
     * Turns the actor's yaw and head toward the target's eyes. Pitch is clamped to plus or minus
     * 45 degrees, and a null target leaves rotation unchanged.
     */
    static void face(LivingEntity actor, LivingEntity target) {
        if (target == null) return;
        Vec3 delta = target.m_146892_().m_82546_(actor.m_146892_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // atan2 gives the angle from the x axis, and subtracting 90 converts it to the yaw
        // convention: a target due +z gives atan2(1, 0) = 90 degrees, hence yaw 0.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180F / (float) Math.PI)) - 90F;
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * (180F / (float) Math.PI));
        // The king turns at most six degrees per tick.
        if (actor instanceof NewKingBossEntity) {
            // The king's yaw moves at most 6 degrees toward the wanted value per call, so turning
            // 90 degrees takes 15 ticks.
            yaw = Mth.m_14148_(actor.m_146908_(), yaw, 6.0F);
        }
        actor.m_146922_(yaw); actor.m_5616_(yaw); actor.m_5618_(yaw); actor.m_146926_(Mth.m_14036_(pitch, -45F, 45F));
    }
    /**
     * Limits a point to 86 blocks horizontally from the arena center and sets its height to the
     * center's. A point 100 blocks east is pulled to 86 east at floor height.
     */
    static Vec3 clampToArena(NewKingEncounter encounter, Vec3 point) {
        Vec3 center = Vec3.m_82539_(encounter.center()); Vec3 relative = point.m_82546_(center).m_82542_(1, 0, 1);
        double maximum = 86.0;
        if (relative.m_82556_() > maximum * maximum) relative = relative.m_82541_().m_82490_(maximum);
        return new Vec3(center.f_82479_ + relative.f_82479_, encounter.center().m_123342_(), center.f_82481_ + relative.f_82481_);
    }
    /**
     * Returns the unit horizontal direction, or +x when the horizontal length is under 0.1
     * (squared 0.01), so later normalizing and scaling never see a zero vector.
     */
    static Vec3 horizontal(Vec3 vector) { Vec3 horizontal = vector.m_82542_(1, 0, 1); return horizontal.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : horizontal.m_82541_(); }
    /**
     * Spawns count particles evenly around a horizontal circle, 0.15 above the center. With 42
     * particles they sit about 8.6 degrees apart.
     */
    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int count) {
        for (int index = 0; index < count; index++) { double angle = Math.PI * 2.0 * index / count; level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.15, center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.02, 0, 0); }
    }

    /**
     * endsAt is an absolute level time, and healerId may be null, in which case no healer is
     * looked up.
     */
    private record MoonBlessing(UUID encounterId, UUID targetId, long endsAt, UUID healerId) {}
}
