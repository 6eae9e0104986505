/*
 * Runs a sword's two server-side attacks: a four-step swing combo and a charged multi-cut slash.
 * In the combo, each request schedules four timed swings that damage entities in a widening arc,
 * and a finisher that lands on at least one target adds rift energy. The slash spends stored
 * energy on a burst of cuts around a fixed point, then deals the gathered hits by distance and may
 * follow with a damage echo. Both attacks run through DelayedTaskScheduler callbacks that first
 * check static per-player maps, so stale tasks do nothing once a sequence is replaced, ended or
 * cleared by login, logout, dimension change or server stop.
 */
package com.example.mymod.sword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.CelestialMarkPacket;
import com.example.mymod.networking.CelestialRiftAnimationPacket;
import com.example.mymod.networking.CelestialRiftIaiPacket;
import com.example.mymod.networking.CelestialRiftVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds all state in static maps keyed by player UUID, plus static Forge event handlers that clear
 * that state.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftComboHandler {

    /**
     * Tick delays of the four combo swings after the request; index is the combo step 0 to 3, as
     * in the other per-step arrays.
     */
    private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};
    /**
     * The finisher at tick 10 animates for 7 ticks, ending at tick 17, which matches
     * SEQUENCE_DURATION_TICKS.
     */
    private static final int[] ANIMATION_TICKS = {3, 3, 5, 7};
    private static final int SEQUENCE_DURATION_TICKS = 17;
    /**
     * Horizontal reach per step in blocks, used as both the search box half-width and the arc
     * distance limit.
     */
    private static final double[] RANGES = {4.92D, 5.19D, 5.45D, 6.12D};
    /**
     * Half-width of the swing arc in degrees; the finisher's 80 degrees covers a 160-degree fan.
     */
    private static final double[] HALF_ANGLES = {52.0D, 55.0D, 60.0D, 80.0D};
    private static final float[] BASE_DAMAGE_MULTIPLIERS = {0.33F, 0.33F, 0.33F, 1.0F};
    /**
     * Holds at most one combo per player; a request while an entry exists is ignored.
     */
    private static final Map<UUID, ComboSequence> ACTIVE_COMBOS = new HashMap<>();
    /**
     * Maps each player to their newest slash only; an older slash that is still resolving may stay
     * in LIVE_CASTS after a newer one replaces it here.
     */
    private static final Map<UUID, DimensionalSlashCast> ACTIVE_CASTS = new HashMap<>();
    /**
     * Identity set of slashes that have not ended; every scheduled slash step checks membership
     * before acting.
     */
    private static final Set<DimensionalSlashCast> LIVE_CASTS = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Caster UUID to marked target UUID to the game time at which the mark expires.
     */
    private static final Map<UUID, Map<UUID, Long>> VOID_MARKS = new HashMap<>();
    /**
     * 200 ticks.
     */
    private static final int VOID_MARK_DURATION_TICKS = 4 * 50;
    private static final int SHADOW_AFTERIMAGE_DELAY_TICKS = 5;

    private CelestialRiftComboHandler() {}

    /**
     * Stores the sequence before running step 0 so that the identity check in executeComboAttack
     * passes. Steps 1 to 3 are then queued at ticks 3, 6 and 10. The attunement snapshot is taken
     * once here, so later changes have no effect on this combo.
     */
    public static void requestAttack(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!canStartAttack(player) || ACTIVE_COMBOS.containsKey(playerId)) return;
        ComboSequence sequence = new ComboSequence(player.m_20194_(), playerId, player.m_284548_().m_46472_(), player.m_21205_(), AttunementSnapshot.capture(player), CelestialRiftAppearanceResolver.visualProfile(player.m_21205_()));
        ACTIVE_COMBOS.put(playerId, sequence);
        executeComboAttack(sequence, 0);
        for (int step = 1; step < ATTACK_OFFSETS.length; step++) {
            final int scheduledStep = step;
            DelayedTaskScheduler.scheduleTask(ATTACK_OFFSETS[step], () -> executeComboAttack(sequence, scheduledStep));
        }
        // The two-argument remove leaves in place a newer sequence started after stanceTaken
        // cleared this one.
        DelayedTaskScheduler.scheduleTask(SEQUENCE_DURATION_TICKS, () -> ACTIVE_COMBOS.remove(playerId, sequence));
    }

    public static boolean canTakeStance(ServerPlayer player, ItemStack weapon) {
        // Energy counts only up to the attunement cap. With stored energy 0 the stance is refused,
        // and it is also refused while a previous slash is still drawing.
        return player.m_6084_() && !player.m_5833_() && player.m_21205_() == weapon && !drawing(player.m_20148_()) && Math.min(CustomSword.getRiftEnergy(weapon), AttunementSnapshot.capture(player).maxEnergy()) > 0;
    }

    // A dimensional slash blocks other actions until its sheathe tick has passed.
    private static boolean drawing(UUID playerId) {
        DimensionalSlashCast cast = ACTIVE_CASTS.get(playerId);
        // Ends at sheathedTick, which is one tick before the resolve step, so a new stance can
        // begin while the old cast's hits and burst are still pending.
        return cast != null && LIVE_CASTS.contains(cast) && cast.server.m_129921_() < cast.sheathedTick;
    }

    public static void refuse(ServerPlayer player) { ModMessages.sendToPlayer(CelestialRiftIaiPacket.refuse(player.m_19879_()), player); }

    public static void stanceTaken(ServerPlayer player) {
        // Entering the stance drops the player's combo entry, so any still-queued swings fail
        // their identity check and stop.
        ACTIVE_COMBOS.remove(player.m_20148_());
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), CelestialRiftSounds.STANCE.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    public static void releaseIai(ServerPlayer player, ItemStack weapon, int heldTicks) {
        // Conditions are checked again at release, because the held stance may have outlived them.
        if (!canTakeStance(player, weapon)) { refuse(player); return; }
        final AttunementSnapshot attunement = AttunementSnapshot.capture(player);
        final int appearanceProfile = CelestialRiftAppearanceResolver.visualProfile(weapon);
        // Example: without the flash attunement the cap is 3, so stored energy 4 counts as 3.
        final int energy = Math.min(CustomSword.getRiftEnergy(weapon), attunement.maxEnergy());
        TrainingGroundManager.recordCast(player, "celestial_rift.dimensional");
        // Energy is spent before the cut timeline runs. One point is kept only with celestialRift
        // and energy above 3, which is reachable only with the flash cap of 5.
        CustomSword.setRiftEnergy(weapon, attunement.celestialRift() && energy > 3 ? 1 : 0);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Example: flash at energy 5 gives 5 × 5 = 25 cuts, and no flash at energy 3 gives 3 × 4 =
        // 12 cuts.
        final int cuts = energy * attunement.strikesPerEnergy();
        final int interval = CelestialRiftIaiTimeline.interval(energy);
        // Energy 3 gives 3.5 + 6 = 9.5 blocks; empowered at the flash cap 5 gives 13.5 × 1.25 =
        // 16.875.
        double range = 3.5D + energy * 2.0D;
        final boolean empowered = attunement.celestialRift() && energy >= attunement.maxEnergy();
        if (empowered) range *= 1.25D;
        final boolean perfect = CelestialRiftIaiTimeline.perfect(heldTicks);
        final ServerLevel level = player.m_284548_();
        // Shared seed so clients reproduce the same cut layout.
        final long seed = level.m_46467_() * 67L ^ player.m_20148_().getLeastSignificantBits();
        // The origin is fixed at release, so later cuts center on where the player stood, not
        // where they move.
        final DimensionalSlashCast cast = new DimensionalSlashCast(player.m_20194_(), player.m_20148_(), level.m_46472_(), weapon, attunement, energy, cuts, range, empowered, appearanceProfile, player.m_20182_(), player.m_19879_(), seed, perfect, interval);
        // Marks the last tick on which drawing() blocks other actions, one tick before resolveIai
        // runs.
        cast.sheathedTick = player.m_20194_().m_129921_() + CelestialRiftIaiTimeline.resolveAt(cuts, interval) - 1;
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        LIVE_CASTS.add(cast);
        // Broadcast radius is at least 64 blocks and grows with range, so a 40-block range reaches
        // 72.
        ModMessages.sendToAllAround(CelestialRiftIaiPacket.release(player.m_19879_(), seed, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), (float) range, energy, cuts, interval, perfect, empowered, appearanceProfile), level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), Math.max(64.0D, range + 32.0D));
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), CelestialRiftSounds.DRAW.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (perfect) level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), CelestialRiftSounds.PERFECT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // Each cut is queued at its own timeline offset; executeCut, resolveIai and
        // finishDimensionalSlash each re-check that the cast is live and its caster valid.
        for (int k = 0; k < cuts; k++) {
            final int index = k;
            DelayedTaskScheduler.scheduleTask(CelestialRiftIaiTimeline.cutAt(k, interval), () -> executeCut(cast, index));
        }
        int resolveAt = CelestialRiftIaiTimeline.resolveAt(cuts, interval);
        DelayedTaskScheduler.scheduleTask(resolveAt, () -> resolveIai(cast));
        // The finish runs 8 ticks after resolve, which leaves time for the hits delayed by up to 2
        // ticks in resolveIai.
        DelayedTaskScheduler.scheduleTask(resolveAt + 8, () -> finishDimensionalSlash(cast));
    }

    /**
     * Does no damage. It tallies one cut for each valid entity inside a sphere of radius range
     * around the origin, then sends a visual and a sound for the cut.
     */
    private static void executeCut(DimensionalSlashCast cast, int index) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        Vec3 origin = cast.origin;
        // The box is flattened for large ranges but never below 3 blocks high: range 9.5 gives a
        // half-height of 5.225.
        AABB area = new AABB(origin, origin).m_82377_(cast.range, Math.max(3.0D, cast.range * 0.55D), cast.range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, candidate -> isValidTarget(player, candidate) && candidate.m_20182_().m_82557_(origin) <= cast.range * cast.range && DoriaSanctuaryRules.checkEntities(player, player, candidate).allowed());
        // An entity inside the sphere on every cut collects one count per cut, for example 12
        // counts from a 12-cut cast.
        for (LivingEntity target : targets) cast.addCut(target);

        // Seeding by cast seed plus index × 7919 gives each cut a fixed, repeatable random
        // sequence.
        RandomSource random = RandomSource.m_216335_(cast.seed + index * 7919L);
        Vec3 at;
        if (!targets.isEmpty()) {
            // Index modulo the target count cycles the visual anchor through the targets in list
            // order.
            LivingEntity anchor = targets.get(index % targets.size());
            at = anchor.m_20182_().m_82520_((random.m_188500_() - 0.5D) * anchor.m_20205_() * 0.8D, anchor.m_20206_() * (0.3D + random.m_188500_() * 0.5D), (random.m_188500_() - 0.5D) * anchor.m_20205_() * 0.8D);
        } else {
            // Without targets, the cut appears somewhere between 20% and 95% of range from the
            // origin, at a random angle.
            double radius = (0.2D + random.m_188500_() * 0.75D) * cast.range;
            double angle = random.m_188500_() * Math.PI * 2.0D;
            at = origin.m_82520_(Math.cos(angle) * radius, 0.6D + random.m_188500_() * 1.8D, Math.sin(angle) * radius);
        }
        float yaw = (float) (random.m_188500_() * Math.PI * 2.0D);
        float tilt = (float) ((random.m_188500_() - 0.5D) * 1.9D);
        float length = (float) (2.4D + random.m_188500_() * 1.4D + cast.energy * 0.12D);
        // Index and strike count are capped at 63 and 64 before being put in the packet.
        ModMessages.sendToAllAround(CelestialRiftIaiPacket.cut(cast.casterId, cast.seed, at.f_82479_, at.f_82480_, at.f_82481_, yaw, tilt, length, Math.min(63, index), Math.min(64, cast.strikeCount), cast.energy, cast.perfect, cast.appearanceProfile), level.m_46472_(), at.f_82479_, at.f_82480_, at.f_82481_, Math.max(64.0D, cast.range + 32.0D));
        // Pitch rises from 0.94 on the first cut to 1.08 on the last; Math.max(1, ...) avoids
        // division by zero for a single-cut cast.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, CelestialRiftSounds.CUT.get(), SoundSource.PLAYERS, 0.5F, 0.94F + 0.14F * ((float) index / Math.max(1, cast.strikeCount - 1)));
    }

    /**
     * Sends the resolve visuals and sounds, then deals each target's tallied cuts, ordered by its
     * last recorded position.
     */
    private static void resolveIai(DimensionalSlashCast cast) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        Vec3 origin = cast.origin;
        ModMessages.sendToAllAround(CelestialRiftIaiPacket.resolve(cast.casterId, cast.seed, origin.f_82479_, origin.f_82480_, origin.f_82481_, (float) cast.range, cast.energy, cast.perfect, cast.appearanceProfile), level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, Math.max(64.0D, cast.range + 32.0D));
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), CelestialRiftSounds.CLICK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_, CelestialRiftSounds.RESOLVE.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        // The extra burst visual is sent only with celestialRift and when at least one cut
        // recorded a target.
        if (cast.attunement.celestialRift() && !cast.cuts.isEmpty()) ModMessages.sendToAllAround(CelestialRiftIaiPacket.burst(cast.casterId, cast.seed, origin.f_82479_, origin.f_82480_, origin.f_82481_, (float) cast.range, cast.energy, 8, cast.appearanceProfile), level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, Math.max(72.0D, cast.range + 40.0D));

        // Nearer targets are hit first; farther ones up to two ticks later.
        List<CutRecord> records = new ArrayList<>(cast.cuts.values());
        records.sort(Comparator.comparingDouble(cut -> cut.lastSeen.m_82557_(origin)));
        int shown = 0;
        for (CutRecord record : records) {
            double distance = Math.sqrt(record.lastSeen.m_82557_(origin));
            // Delay is 3 × distance / range, rounded down and capped at 2. For range 9.5: distance
            // 2 gives 0 and a hit now, distance 4 gives 1, distance 8 gives 2.
            int delay = (int) Math.min(2.0D, Math.floor(3.0D * distance / Math.max(1.0D, cast.range)));
            // Only the 32 nearest targets get hit visuals, but every target takes damage.
            boolean visual = shown++ < 32;
            if (delay <= 0) {
                applyCuts(cast, record, visual);
            } else {
                DelayedTaskScheduler.scheduleTask(delay, () -> applyCuts(cast, record, visual));
            }
        }
    }

    /**
     * Each tallied cut deals two hits, one physical and one magic. It measures the damage actually
     * dealt and adds it to the cast for the later burst.
     */
    private static void applyCuts(DimensionalSlashCast cast, CutRecord record, boolean visual) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        Entity entity = level.m_8791_(record.targetId);
        // The target is looked up again by UUID, so one that died or unloaded since its last cut
        // is skipped.
        if (!(entity instanceof LivingEntity target) || !target.m_6084_()) return;
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) return;
        // A void mark with corrosion gives 1.3 and a perfect release gives 1.2, so both together
        // give 1.56.
        float multiplier = (cast.attunement.corrosion() && hasVoidMark(player, target) ? 1.3F : 1.0F) * (cast.perfect ? 1.2F : 1.0F);
        DamageSource magicSource = magicSource(level, player);
        float before = effectiveHealth(target), recordedBefore = TrainingGroundManager.recordedDamage(target);
        Vec3 motionBeforeHit = target.m_20184_();
        // Damage is computed once and reused for every hit in the loop below.
        float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, cast.weapon, multiplier).total();
        // A count of 12 deals up to 24 hits; the loop stops once the target dies, even between the
        // physical and magic hits.
        for (int i = 0; i < record.count && target.m_6084_(); i++) {
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_rift.dimensional.physical")) { PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, player.m_269291_().m_269075_(player), damage); }
            if (!target.m_6084_()) break;
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_rift.dimensional.magic")) { PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, magicSource, damage); }
        }
        // Damp the knockback accumulated from the repeated hits.
        Vec3 addedImpulse = target.m_20184_().m_82546_(motionBeforeHit);
        // Keeps 15% of the added horizontal motion and 25% of the added vertical motion on top of
        // the velocity from before the hits.
        target.m_20256_(motionBeforeHit.m_82520_(addedImpulse.f_82479_ * 0.15D, addedImpulse.f_82480_ * 0.25D, addedImpulse.f_82481_ * 0.15D));
        target.f_19864_ = true;
        float recordedAfter = TrainingGroundManager.recordedDamage(target);
        // The training-ground record is preferred when both readings are finite; otherwise the
        // drop in effectiveHealth is used. Either way the result is never negative.
        float actualDamage = Float.isFinite(recordedBefore) && Float.isFinite(recordedAfter) ? Math.max(0.0F, recordedAfter - recordedBefore) : Math.max(0.0F, before - effectiveHealth(target));
        // Only damage that registered is added to the cast, so the burst scales with real damage,
        // not with the requested amounts.
        if (actualDamage > 0.0F) cast.recordDamage(target, actualDamage);
        if (visual) {
            Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            ModMessages.sendToAllAround(CelestialRiftIaiPacket.hit(cast.casterId, cast.seed, center.f_82479_, center.f_82480_, center.f_82481_, Math.min(255, record.count), cast.energy, cast.perfect, cast.appearanceProfile), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
        }
    }

    private static boolean canStartAttack(ServerPlayer player) {
        // Also requires the main-hand item to be a CustomSword and no slash to be drawing.
        return player.m_6084_() && !player.m_5833_() && !player.m_6117_() && !drawing(player.m_20148_()) && player.m_21205_().m_41720_() instanceof CustomSword;
    }

    /**
     * Runs one swing of the combo. It returns at once if the sequence is no longer the player's
     * current one, and it drops the sequence if the player no longer qualifies.
     */
    private static void executeComboAttack(ComboSequence sequence, int step) {
        // Reference comparison, so tasks queued for a removed or replaced sequence do nothing.
        if (ACTIVE_COMBOS.get(sequence.playerId) != sequence) return;
        ServerPlayer player = sequence.server.m_6846_().m_11259_(sequence.playerId);
        // The swing aborts if the player changed dimension or swapped their held stack, compared
        // by reference with the stack captured at the request.
        if (!isValidComboCaster(player, sequence)) {
            ACTIVE_COMBOS.remove(sequence.playerId, sequence);
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        player.m_146908_();
        AttunementSnapshot attunement = sequence.attunement;

        ModMessages.sendToTrackingAndSelf(new CelestialRiftAnimationPacket(player.m_19879_(), step, ANIMATION_TICKS[step]), player);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        AttackResult result = applyAttack(player, step, attunement.comboMultiplier(step));
        // The finisher's bonuses apply only if it hit at least one target.
        if (step == 3 && !result.hitTargets().isEmpty()) {
            if (attunement.corrosion()) for (LivingEntity target : result.hitTargets()) markVoidTarget(player, target, sequence.appearanceProfile);
            if (attunement.shadowDeparture() && result.primaryTarget() != null) scheduleShadowAfterimage(player, result.primaryTarget(), sequence.appearanceProfile);
            // The finisher adds 2 energy with shadowDeparture, otherwise 1.
            CustomSword.addRiftEnergy(player.m_21205_(), player, attunement.shadowDeparture() ? 2 : 1);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        playImpactSound(level, origin, step);
        player.m_36334_();
    }

    private static boolean isValidComboCaster(ServerPlayer player, ComboSequence sequence) { return player != null && player.m_6084_() && !player.m_5833_() && !player.m_6117_() && player.m_284548_().m_46472_().equals(sequence.dimension) && player.m_21205_() == sequence.weapon && player.m_21205_().m_41720_() instanceof CustomSword && !drawing(player.m_20148_()); }

    /**
     * Finds entities in a horizontal arc in front of the player's eyes and hits each one allowed
     * by the sanctuary check. It returns the hit targets and the one nearest the centre of the
     * swing.
     */
    private static AttackResult applyAttack(ServerPlayer player, int step, float damageMultiplier) {
        String trainingSource = "celestial_rift.combo." + (step + 1);
        TrainingGroundManager.recordCast(player, trainingSource);
        Vec3 eye = player.m_146892_();
        // Vertical look is dropped. When the player looks straight up or down, the flattened
        // vector is near zero, so direction comes from the body yaw instead.
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0E-4D) forward = Vec3.m_82498_(0.0F, player.m_146908_());
        forward = forward.m_82541_();
        Vec3 attackDirection = forward;
        double range = RANGES[step];
        AABB searchArea = player.m_20191_().m_82377_(range, 2.25D, range);
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class, searchArea, candidate -> isValidTarget(player, candidate) && isInsideArc(eye, attackDirection, candidate, range, HALF_ANGLES[step]));
        ItemStack weapon = player.m_21205_();
        int fireAspect = EnchantmentHelper.m_44914_(player);
        int knockbackLevel = EnchantmentHelper.m_44894_(player);
        List<LivingEntity> hitTargets = new ArrayList<>();
        LivingEntity primaryTarget = null;
        double primaryScore = -Double.MAX_VALUE;

        for (LivingEntity target : targets) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, damageMultiplier).total();
            target.f_19802_ = 0;
            boolean damaged; try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, trainingSource)) { damaged = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, player.m_269291_().m_269075_(player), damage); }
            // Targets that reject the hit get no knockback or effects, and they cannot become the
            // primary target.
            if (!damaged) continue;
            hitTargets.add(target);
            // Primary target: most centred in the swing, nearer ones winning ties.
            Vec3 horizontal = target.m_20191_().m_82399_().m_82546_(eye).m_82542_(1.0D, 0.0D, 1.0D);
            // Score is the cosine to the swing direction minus a tiny distance penalty. Two
            // targets with cosine 0.9 at distances 2 and 4 score 0.8996 and 0.8984, so the nearer
            // one wins.
            double score = horizontal.m_82556_() < 1.0E-4D ? 1.0D : attackDirection.m_82526_(horizontal.m_82541_()) - horizontal.m_82556_() * 0.0001D;
            if (score > primaryScore) { primaryScore = score; primaryTarget = target; }
            // Fire aspect level 2 gives 8.
            if (fireAspect > 0) target.m_20254_(fireAspect * 4);
            EnchantmentHelper.m_44823_(target, player); EnchantmentHelper.m_44896_(player, target);
            // A finisher with knockback level 1 gives 0.55 + 0.35 = 0.9; a normal swing without
            // the enchantment gives 0.22.
            float knockback = (step == 3 ? 0.55F : 0.22F) + knockbackLevel * 0.35F;
            target.m_147240_(knockback, -attackDirection.f_82479_, -attackDirection.f_82481_);
            // Only the finisher applies this 35-tick effect at amplifier 0.
            if (step == 3) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0));
        }
        // The list is made immutable before leaving this method.
        return new AttackResult(List.copyOf(hitTargets), primaryTarget);
    }

    /**
     * Runs 8 ticks after resolve. It applies the celestialRift burst if that attunement was active
     * at release, then ends the cast.
     */
    private static void finishDimensionalSlash(DimensionalSlashCast cast) {
        if (!LIVE_CASTS.contains(cast)) return;
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) return;
        if (cast.attunement.celestialRift()) resolveCelestialRiftBurst(player, cast);
        endCast(cast);
    }

    private static void endCast(DimensionalSlashCast cast) {
        LIVE_CASTS.remove(cast);
        // The two-argument remove keeps a newer cast started after this one's sheathe tick.
        ACTIVE_CASTS.remove(cast.playerId, cast);
    }

    /**
     * Each damaged target takes 30% of the damage it received from the slash's cuts. For example,
     * 40 damage gives a 12-damage burst.
     */
    private static void resolveCelestialRiftBurst(ServerPlayer player, DimensionalSlashCast cast) {
        if (!cast.damageByTarget.isEmpty()) {
            Vec3 o = cast.origin;
            // Sounds play once at the origin only if at least one target took damage.
            player.m_284548_().m_6263_(null, o.f_82479_, o.f_82480_ + 1.0D, o.f_82481_, CelestialRiftSounds.DRAW.get(), SoundSource.PLAYERS, 1.3F, 0.75F);
            player.m_284548_().m_6263_(null, o.f_82479_, o.f_82480_ + 1.0D, o.f_82481_, CelestialRiftSounds.RESOLVE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        for (DamageRecord record : cast.damageByTarget.values()) {
            // Uses the dimension recorded at that target's last registered hit; targets whose
            // level is unavailable are skipped.
            ServerLevel level = cast.server.m_129880_(record.dimension);
            if (level == null) continue;
            Entity entity = level.m_8791_(record.targetId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) continue;
            float burstDamage = record.damage * 0.30F;
            if (burstDamage <= 0.0F || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_rift.dimensional.burst")) { PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, magicSource(level, player), burstDamage); }
            level.m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), CelestialRiftSounds.CUT.get(), SoundSource.PLAYERS, 0.4F, 0.8F);
        }
    }

    /**
     * Returns null for an ended cast. If the caster has logged out, died or left the cast's
     * dimension, it ends the cast so that later queued steps stop too.
     */
    private static ServerPlayer resolveActiveCaster(DimensionalSlashCast cast) { if (!LIVE_CASTS.contains(cast)) return null; ServerPlayer player = cast.server.m_6846_().m_11259_(cast.playerId); if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(cast.dimension)) { endCast(cast); return null; } return player; }
    private static DamageSource magicSource(ServerLevel level, ServerPlayer player) { return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), player); }
    /**
     * The sum of two target values, read before and after the hits as the fallback damage measure.
     */
    private static float effectiveHealth(LivingEntity target) { return target.m_21223_() + target.m_6103_(); }

    /**
     * Expired marks are pruned before the new one is stored; marking a target again resets its
     * expiry to now + 200.
     */
    private static void markVoidTarget(ServerPlayer player, LivingEntity target, int appearanceProfile) {
        long expiresAt = player.m_284548_().m_46467_() + VOID_MARK_DURATION_TICKS;
        Map<UUID, Long> playerMarks = VOID_MARKS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        playerMarks.entrySet().removeIf(entry -> entry.getValue() < player.m_284548_().m_46467_());
        playerMarks.put(target.m_20148_(), expiresAt);
        ServerLevel level = player.m_284548_();
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() + 0.25D, 0.0D);
        long seed = level.m_46467_() * 43L ^ target.m_20148_().getLeastSignificantBits();
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(5, center.f_82479_, center.f_82480_, center.f_82481_, seed, 0.58F, 0.0F, 1, false, appearanceProfile, 0, 1), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0D);
        ModMessages.sendToAllAround(new CelestialMarkPacket(target.m_19879_(), target.m_20148_(), VOID_MARK_DURATION_TICKS), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0D);
    }

    private static boolean hasVoidMark(ServerPlayer player, LivingEntity target) {
        Map<UUID, Long> playerMarks = VOID_MARKS.get(player.m_20148_());
        if (playerMarks == null) return false;
        long now = player.m_284548_().m_46467_();
        Long expiresAt = playerMarks.get(target.m_20148_());
        if (expiresAt == null) return false;
        // A mark whose expiry equals the current time still counts. Expired marks are removed
        // here, and the caster's map is dropped once it empties.
        if (expiresAt < now) {
            playerMarks.remove(target.m_20148_());
            if (playerMarks.isEmpty()) VOID_MARKS.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Places an afterimage 1.15 blocks beyond the primary target, on the horizontal line from the
     * player, and strikes from there 5 ticks later.
     */
    private static void scheduleShadowAfterimage(ServerPlayer player, LivingEntity primaryTarget, int appearanceProfile) {
        Vec3 direction = primaryTarget.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A target directly above or below gives no horizontal direction, so the player's look
        // vector is used and then flattened.
        if (direction.m_82556_() < 1.0E-4D) direction = player.m_20154_();
        direction = direction.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 center = primaryTarget.m_20182_().m_82549_(direction.m_82490_(1.15D));
        ServerLevel level = player.m_284548_();
        spawnShadowAfterimage(level, center, direction, false, appearanceProfile);
        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = level.m_46472_();
        ItemStack weapon = player.m_21205_().m_41777_();
        Vec3 attackDirection = direction;
        // The task captures the server, UUID, dimension and position instead of the player, so it
        // looks the player up again when it runs.
        DelayedTaskScheduler.scheduleTask(SHADOW_AFTERIMAGE_DELAY_TICKS, () -> executeShadowAfterimage(server, playerId, dimension, weapon, center, attackDirection, appearanceProfile));
    }

    /**
     * Skips everything if the player has logged out, died or changed dimension during the delay.
     */
    private static void executeShadowAfterimage(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension, ItemStack weapon, Vec3 center, Vec3 direction, int appearanceProfile) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(dimension)) return;
        ServerLevel level = player.m_284548_();
        AABB area = new AABB(center, center).m_82377_(2.5D, 1.8D, 2.5D);
        // The box is narrowed to targets whose bounding-box centre lies within 2.5 blocks (6.25
        // squared) of the afterimage.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate -> isValidTarget(player, candidate) && candidate.m_20191_().m_82399_().m_82557_(center) <= 6.25D)) {
            // The sanctuary check is made from the afterimage position, not from the player.
            if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, center, target).allowed()) continue;
            // Each target takes 60% of the weapon damage computed against it.
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, 0.60F).total();
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_rift.shadow")) { PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, player.m_269291_().m_269075_(player), damage); }
        }
        spawnShadowAfterimage(level, center, direction, true, appearanceProfile);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.55F, 1.45F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 0.80F, 0.72F);
    }

    private static void spawnShadowAfterimage(ServerLevel level, Vec3 center, Vec3 forward, boolean release, int appearanceProfile) {
        // Only the call made after the delay (release true) sends a visual.
        if (!release) return;
        long seed = level.m_46467_() * 79L ^ Double.doubleToLongBits(center.f_82479_ * 0.31D + center.f_82481_);
        // Yaw in radians from the x axis toward the z axis, taken from the flattened direction.
        float angle = (float) Math.atan2(forward.f_82481_, forward.f_82479_);
        ModMessages.sendToAllAround(new CelestialRiftVisualPacket(3, center.f_82479_, center.f_82480_ + 0.95D, center.f_82481_, seed, 4.8F, angle, 2, false, appearanceProfile, 0, 1), level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0D);
    }

    /**
     * Excludes the player itself, dead entities, the player's owned legion members, and entities
     * failing the two other entity checks.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) { return target != player && target.m_6084_() && !target.m_7307_(player) && !LegionRelations.isOwnedLegionMember(player, target) && player.m_142582_(target); }

    private static boolean isInsideArc(Vec3 origin, Vec3 forward, LivingEntity target, double range, double halfAngleDegrees) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 offset = targetCenter.m_82546_(origin);
        // Targets whose centre is more than 2.35 blocks above or below the eye are out, whatever
        // their horizontal position.
        if (Math.abs(offset.f_82480_) > 2.35D) return false;
        Vec3 horizontal = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
        double distance = horizontal.m_82553_();
        if (distance < 1.0E-4D || distance > range) return false;
        // Compares the cosine of the angle to the swing direction; at 60 degrees the limit is 0.5.
        return forward.m_82526_(horizontal.m_82490_(1.0D / distance)) >= Math.cos(Math.toRadians(halfAngleDegrees));
    }

    private static void playImpactSound(ServerLevel level, Vec3 origin, int step) {
        // Steps 0 to 2 get higher pitches; the finisher, handled by default, is pitched low and
        // louder.
        float pitch = switch (step) { case 0 -> 1.42F; case 1 -> 1.62F; case 2 -> 1.22F; default -> 0.66F; };
        float volume = step == 3 ? 1.25F : 0.9F;
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, volume, pitch);
        if (step == 3) level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12316_, SoundSource.PLAYERS, 0.75F, 0.70F);
    }

    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) { clearPlayerRuntimeState(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clearPlayerRuntimeState(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) { clearPlayerRuntimeState(event.getEntity().m_20148_()); }
    /**
     * Scheduled tasks may still run after this, but they all find empty maps and return.
     */
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { ACTIVE_COMBOS.clear(); ACTIVE_CASTS.clear(); LIVE_CASTS.clear(); VOID_MARKS.clear(); }

    /**
     * Removes every live cast of the player, so their pending cuts, resolve and finish all stop.
     * It also drops the player as a marked target in other players' mark maps.
     */
    private static void clearPlayerRuntimeState(UUID playerId) { ACTIVE_COMBOS.remove(playerId); ACTIVE_CASTS.remove(playerId); LIVE_CASTS.removeIf(cast -> cast.playerId.equals(playerId)); VOID_MARKS.remove(playerId); for (var marks : VOID_MARKS.values()) marks.remove(playerId); }

    private record AttackResult(List<LivingEntity> hitTargets, LivingEntity primaryTarget) {}

    /**
     * Six attunement flags read once at the start of an attack, for levels 1 to 6 in field order.
     */
    private record AttunementSnapshot(boolean corrosion, boolean shadowDeparture, boolean riftExpansion, boolean flash, boolean penetration, boolean celestialRift) {
        private static AttunementSnapshot capture(ServerPlayer player) { return new AttunementSnapshot(active(player, 1), active(player, 2), active(player, 3), active(player, 4), active(player, 5), active(player, 6)); }
        private static boolean active(ServerPlayer player, int level) { return ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", level); }
        /**
         * Example: a normal swing with both riftExpansion and penetration gives 0.33 + 0.30 =
         * 0.63, and the finisher gives 1.3.
         */
        private float comboMultiplier(int step) { float multiplier = BASE_DAMAGE_MULTIPLIERS[step]; if (riftExpansion) multiplier += 0.15F; if (penetration) multiplier += 0.15F; return multiplier; }
        private int maxEnergy() { return flash ? 5 : 3; }
        private int strikesPerEnergy() { return flash ? 5 : 4; }
    }

    /**
     * State of one slash, shared by its scheduled steps and compared by identity in LIVE_CASTS.
     */
    private static final class DimensionalSlashCast {
        /**
         * damageByTarget keeps insertion order, so the burst visits targets in the order they
         * first took damage.
         */
        private final MinecraftServer server; private final UUID playerId; private final ResourceKey<Level> dimension; private final ItemStack weapon; private final AttunementSnapshot attunement; private final int energy; private final int strikeCount; private final double range; private final boolean empowered; private final int appearanceProfile; private final Map<UUID, DamageRecord> damageByTarget = new LinkedHashMap<>();
        private final Vec3 origin; private final int casterId; private final long seed; private final boolean perfect; private final int interval;
        private int sheathedTick;
        /**
         * One entry per target hit by any cut, in order of first contact.
         */
        private final Map<UUID, CutRecord> cuts = new LinkedHashMap<>();
        private DimensionalSlashCast(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension, ItemStack weapon, AttunementSnapshot attunement, int energy, int strikeCount, double range, boolean empowered, int appearanceProfile, Vec3 origin, int casterId, long seed, boolean perfect, int interval) { this.server = server; this.playerId = playerId; this.dimension = dimension; this.weapon = weapon; this.attunement = attunement; this.energy = energy; this.strikeCount = strikeCount; this.range = range; this.empowered = empowered; this.appearanceProfile = appearanceProfile; this.origin = origin; this.casterId = casterId; this.seed = seed; this.perfect = perfect; this.interval = interval; }
        /**
         * Each call adds one cut and moves lastSeen to the target's current position, so
         * resolveIai sorts and delays using the latest sighting.
         */
        private void addCut(LivingEntity target) { CutRecord record = cuts.computeIfAbsent(target.m_20148_(), CutRecord::new); record.count++; record.lastSeen = target.m_20182_(); }
        /**
         * Accumulates damage per target and overwrites the dimension with the current one on each
         * hit.
         */
        private void recordDamage(LivingEntity target, float amount) { damageByTarget.compute(target.m_20148_(), (targetId, current) -> { if (current == null) return new DamageRecord(targetId, target.m_9236_().m_46472_(), amount); current.damage += amount; current.dimension = target.m_9236_().m_46472_(); return current; }); }
    }

    /**
     * lastSeen starts at the zero vector but is set by addCut in the same call that creates the
     * record.
     */
    private static final class CutRecord { private final UUID targetId; private int count; private Vec3 lastSeen = Vec3.f_82478_; private CutRecord(UUID targetId) { this.targetId = targetId; } }

    private static final class DamageRecord { private final UUID targetId; private ResourceKey<Level> dimension; private float damage; private DamageRecord(UUID targetId, ResourceKey<Level> dimension, float damage) { this.targetId = targetId; this.dimension = dimension; this.damage = damage; } }

    /**
     * Captured at request time; executeComboAttack compares dimension and weapon with the player's
     * current ones on each step.
     */
    private record ComboSequence(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension, ItemStack weapon, AttunementSnapshot attunement, int appearanceProfile) {}
}
