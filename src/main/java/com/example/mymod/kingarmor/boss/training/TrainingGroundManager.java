/*
 * Runs the training courts in the arena dimension. Each court pairs a console block with a dummy
 * entity, and the dummy's trial moves from idle through countdown and running to finished. Opening
 * the console sends a snapshot. Starting a trial spawns a fresh dummy and registers a new owned
 * trial. Each server tick counts down, runs optional simulated attacks, sends batched hit packets,
 * and ends the trial when time runs out or virtual health reaches zero. All state lives in static
 * maps keyed by court, dummy and player UUID. Every release or reset path removes the owner's
 * projectiles and area effects inside the court bounds.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyHitPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server-side lifecycle of the training ground courts and their trials. */
public final class TrainingGroundManager {
    /**
     * Phase values stored in Trial.phase and sent inside snapshots. The separate view argument of
     * snapshot uses its own numbers: 0 when opening the console, 1 for live updates, 2 for the
     * finished result with timeline, and 3 after a trial is released or reset.
     */
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_COUNTDOWN = 1;
    public static final int PHASE_RUNNING = 2;
    public static final int PHASE_FINISHED = 3;

    /**
     * At 20 ticks per second this is a three-second countdown, shown on the label as 3, 2, 1.
     */
    private static final int COUNTDOWN_TICKS = 60;
    /**
     * Measured against elapsed running ticks, so the dummy strikes back every two seconds of trial
     * time.
     */
    private static final int SIMULATED_ATTACK_INTERVAL_TICKS = 40;
    /**
     * Squared so it can be compared directly with a squared distance without a square root; it
     * covers six blocks.
     */
    private static final double SIMULATED_ATTACK_RANGE_SQR = 6.0D * 6.0D;
    /**
     * Small enough that the hurt path runs without meaningful harm, and the player's health is
     * restored afterwards anyway.
     */
    private static final float SIMULATED_ATTACK_DAMAGE = 0.001F;
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET };
    /**
     * Court lookup keyed by court id, which is the epilogue session id of the visiting player
     * (interactConsole and start look courts up by that session id).
     */
    private static final Map<java.util.UUID, Court> COURTS = new HashMap<>();
    /**
     * Holds one trial per court dummy, including idle unowned ones. A trial is reachable only
     * while its dummy UUID is the key here.
     */
    private static final Map<java.util.UUID, Trial> TRIALS_BY_DUMMY = new HashMap<>();
    /**
     * Only owned trials appear here, so a player maps to at most one trial. Removals pass the
     * trial instance so a newer trial under the same player is not dropped.
     */
    private static final Map<java.util.UUID, Trial> TRIALS_BY_PLAYER = new HashMap<>();
    /**
     * Remembered across trials until forgetSettings or stopAll, so reopening the console pre-fills
     * the last settings.
     */
    private static final Map<java.util.UUID, TrainingConfig> LAST_CONFIG_BY_PLAYER = new HashMap<>();
    /**
     * Holds one result per player. It supplies the previous DPS and time-to-kill only when the
     * next trial uses an equal config.
     */
    private static final Map<java.util.UUID, Result> LAST_RESULT_BY_PLAYER = new HashMap<>();
    /**
     * The strongest groups each get their own band in the finished timeline; all other groups are
     * merged into one unnamed band.
     */
    private static final int TIMELINE_BANDS = 4;

    private TrainingGroundManager() {
    }

    public static BlockPos dummyPosition(BlockPos center) {
        // The dummy anchor is a fixed offset from the court center; maintainEntity keeps pulling
        // the dummy back to this block's center.
        return center.m_7918_(34, 0, -12);
    }

    public static BlockPos consolePosition(BlockPos center) {
        // Five blocks further along z than the dummy anchor and one block higher, so the console
        // stands in front of the dummy.
        return center.m_7918_(34, 1, -7);
    }

    /**
     * Rebuilds a court from scratch and returns the new dummy's UUID, or null when the dummy could
     * not be spawned. In that case nothing is registered and the console block is not placed.
     */
    public static java.util.UUID createCourt(ServerLevel level, java.util.UUID courtId, BlockPos center) {
        // Tears down any court already registered under this id, including its dummy and the
        // owner's effects, so repeated calls do not leave a second dummy behind.
        destroyCourt(courtId, level.m_7654_());
        TrainingDummyEntity dummy = spawnDummy(level, courtId, dummyPosition(center));
        if (dummy == null) {
            return null;
        }
        Court court = new Court(courtId, center, dummy.m_20148_());
        // The console the player right-clicks stands where the court expects it.
        level.m_7731_(court.consolePos(), Blocks.f_50069_.m_49966_(), 3);
        COURTS.put(courtId, court);
        // Every new court starts with an idle, unowned trial so the console can be opened right
        // away.
        TRIALS_BY_DUMMY.put(dummy.m_20148_(), new Trial(courtId, dummy.m_20148_()));
        return dummy.m_20148_();
    }

    /**
     * Returns true only when the player has an epilogue session, that session's court exists, the
     * clicked block is exactly its console, and the court's dummy is loaded and opens.
     */
    public static boolean interactConsole(ServerPlayer player, BlockPos position) {
        java.util.Optional<java.util.UUID> sessionId = EmberThroneEpilogueManager.sessionIdFor(player.m_20148_());
        if (sessionId.isEmpty()) {
            return false;
        }
        Court court = COURTS.get(sessionId.get());
        if (court == null || !court.consolePos().equals(position)) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        net.minecraft.world.entity.Entity entity = level.m_8791_(court.dummyId);
        return entity instanceof TrainingDummyEntity dummy && open(player, dummy);
    }

    /**
     * Sends the view-0 snapshot to a player in the dummy's own session. A trial owned by someone
     * else is still shown, but as unavailable, with the owner's name or "?" when the owner is
     * offline.
     */
    public static boolean open(ServerPlayer player, TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null
                || !EmberThroneEpilogueManager.sessionIdFor(player.m_20148_())
                .filter(trial.courtId::equals).isPresent()) {
            return false;
        }
        // While an owned trial counts down or runs, the console refuses to open for everyone,
        // including the owner.
        if (interactionLocked(trial)) {
            return false;
        }
        // After a finish, the trial keeps its owner until a reset or a new start. Another player
        // therefore sees it as occupied, and start refuses them.
        boolean available = trial.ownerId == null || trial.ownerId.equals(player.m_20148_());
        String occupied = "";
        if (!available && player.m_20194_() != null) {
            ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(trial.ownerId);
            occupied = owner == null ? "?" : owner.m_36316_().getName();
        }
        // Shows the viewer's own last settings when they have any, otherwise the settings of the
        // trial currently on the court.
        TrainingConfig preferred = LAST_CONFIG_BY_PLAYER.getOrDefault(player.m_20148_(), trial.config);
        ModMessages.sendToPlayer(snapshot(trial, 0, available, occupied, 0F, preferred),
                player);
        return true;
    }

    /**
     * Lets only the owner stop early. A running trial is finished normally, so its result is
     * recorded. A counting-down trial is reset with a notification. Idle or finished trials return
     * false.
     */
    public static boolean ownerStop(ServerPlayer player, TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || !player.m_20148_().equals(trial.ownerId)) {
            return false;
        }
        if (trial.phase == PHASE_RUNNING) {
            finish(player, dummy, trial);
            return true;
        }
        if (trial.phase == PHASE_COUNTDOWN) {
            resetCourt(trial, true, player.m_20194_());
            player.m_6330_(SoundEvents.f_12209_.m_203334_(), SoundSource.PLAYERS, 0.6F, 0.8F);
            return true;
        }
        return false;
    }

    /** Whether an owned trial is currently counting down or running. */
    public static boolean interactionLocked(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && interactionLocked(trial);
    }

    private static boolean interactionLocked(Trial trial) {
        return trial.ownerId != null
                && (trial.phase == PHASE_COUNTDOWN || trial.phase == PHASE_RUNNING);
    }

    /**
     * Starts a countdown for the caller on their session's court. Each guard returns silently: no
     * session, no court, wrong dimension, dummy owned by another player, or trial bound to another
     * court. The owner may call this again mid-trial, which discards the current trial and starts
     * over.
     */
    public static void start(ServerPlayer player, int entityId, TrainingConfig requested) {
        java.util.Optional<java.util.UUID> sessionId = EmberThroneEpilogueManager.sessionIdFor(player.m_20148_());
        if (sessionId.isEmpty()) {
            return;
        }
        Court court = COURTS.get(sessionId.get());
        if (court == null || !player.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        net.minecraft.world.entity.Entity e = player.m_284548_().m_8791_(court.dummyId);
        // The court's dummy is not loaded or is gone, so the court is rebuilt through resetCourt
        // instead of starting.
        if (!(e instanceof TrainingDummyEntity current)) {
            Trial pending = TRIALS_BY_DUMMY.get(court.dummyId);
            if (pending != null) {
                resetCourt(pending, true, player.m_20194_());
            }
            return;
        }
        Trial oldTrial = TRIALS_BY_DUMMY.get(current.m_20148_());
        if (oldTrial == null || (oldTrial.ownerId != null && !oldTrial.ownerId.equals(player.m_20148_()))) {
            return;
        }
        if (!sessionId.get().equals(oldTrial.courtId)) {
            return;
        }
        // A null request falls back to the remembered or default config; any explicit request is
        // sanitized before it is stored or used.
        TrainingConfig config = requested == null
                ? LAST_CONFIG_BY_PLAYER.getOrDefault(player.m_20148_(), TrainingConfig.DEFAULT)
                : requested.sanitized();
        LAST_CONFIG_BY_PLAYER.put(player.m_20148_(), config);

        // The replacement is spawned before anything is released, so a failed spawn leaves the old
        // trial and dummy untouched.
        TrainingDummyEntity replacement = spawnDummy(
                player.m_284548_(), oldTrial.courtId, dummyPosition(court.center));
        if (replacement == null) {
            return;
        }
        // Cleanup runs while the court is still registered because it looks the court up for its
        // bounds. The old trial is then dropped from both maps without a view-3 message, since a
        // live snapshot follows.
        clearTransientEffects(oldTrial, player.m_20194_());
        releaseTrial(oldTrial, false, player.m_20194_());
        current.m_146870_();
        court.dummyId = replacement.m_20148_();

        Trial trial = new Trial(oldTrial.courtId, replacement.m_20148_());
        trial.ownerId = player.m_20148_();
        trial.config = config;
        trial.phase = PHASE_COUNTDOWN;
        trial.countdownTicks = COUNTDOWN_TICKS;
        // Kill mode counts down from the configured reference health; in DPS mode this value is
        // kept but never decreases.
        trial.virtualHealth = trial.config.referenceHealth();
        TRIALS_BY_DUMMY.put(trial.dummyId, trial);
        TRIALS_BY_PLAYER.put(player.m_20148_(), trial);

        applyProfile(replacement, trial, true);
        sendLive(player, trial, 0F);
        player.m_6330_(SoundEvents.f_12215_.m_203334_(),
                SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /**
     * Drives every trial once per server tick. The values are copied first because resetCourt and
     * finish add and remove trials while the loop runs.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        for (Trial trial : List.copyOf(TRIALS_BY_DUMMY.values())) {
            net.minecraft.world.entity.Entity raw = level.m_8791_(trial.dummyId);
            if (!(raw instanceof TrainingDummyEntity dummy)) {
                Court court = COURTS.get(trial.courtId);
                // When the dummy is missing and the check on its anchor position fails, the trial
                // is left alone for this tick; otherwise the court is rebuilt with a new dummy.
                if (court != null && !level.m_143340_(dummyPosition(court.center))) {
                    continue;
                }
                resetCourt(trial, true, server);
                continue;
            }
            maintainEntity(dummy);
            // A crit flag set by critical() only counts for damage recorded before the next tick
            // reaches this line.
            trial.critPending = false;

            if (trial.ownerId == null) {
                continue;
            }
            ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
            // The trial is reset as soon as the owner is offline, dead, outside the arena
            // dimension or no longer visiting the epilogue.
            if (owner == null || !owner.m_6084_()
                    || !owner.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)
                    || !EmberThroneEpilogueManager.isVisiting(trial.ownerId)) {
                resetCourt(trial, true, server);
                continue;
            }
            if (trial.phase == PHASE_COUNTDOWN) {
                trial.countdownTicks--;
                if (trial.countdownTicks <= 0) {
                    trial.phase = PHASE_RUNNING;
                    // The profile is applied again with clearing at the switch to running, so
                    // effects picked up during the countdown do not carry into the measured run.
                    applyProfile(dummy, trial, true);
                    owner.m_6330_(SoundEvents.f_12216_.m_203334_(),
                            SoundSource.PLAYERS, 0.85F, 1.45F);
                }
                // Starting from 60, the decrement makes live updates go out at 40, 20 and 0 ticks
                // left, once per displayed second.
                if (trial.countdownTicks % 20 == 0 || trial.countdownTicks <= 0) {
                    sendLive(owner, trial, 0F);
                }
            } else if (trial.phase == PHASE_RUNNING) {
                trial.elapsedTicks++;
                if (trial.config.simulatedAttacks()
                        && trial.elapsedTicks % SIMULATED_ATTACK_INTERVAL_TICKS == 0) {
                    performSimulatedAttack(owner, dummy);
                }
                // Hits recorded during the tick are sent as one batched packet before any finish,
                // so the final result never arrives ahead of the last hits.
                flushHits(owner, dummy, trial);
                // Example: a 30-second config finishes on the tick where elapsedTicks reaches 600.
                if (trial.elapsedTicks >= trial.config.durationSeconds() * 20) {
                    finish(owner, dummy, trial);
                } else if (trial.elapsedTicks % 10 == 0) {
                    sendLive(owner, trial, 0F);
                }
            }
        }
    }

    /**
     * Has the dummy swing and hurt the owner with a mob attack from itself, so the player's
     * reactions to being hit run. It then puts back health, absorption, hit timers, the silent
     * flag, the invulnerability ability and armor durability. The player ends up as before, apart
     * from side effects outside these fields.
     */
    private static void performSimulatedAttack(ServerPlayer player, TrainingDummyEntity dummy) {
        // Skipped for dead players, spectators and anyone farther than six blocks from the dummy.
        if (!player.m_6084_()
                || player.m_5833_()
                || player.m_20280_(dummy) > SIMULATED_ATTACK_RANGE_SQR) {
            return;
        }

        float health = player.m_21223_();
        float absorption = player.m_6103_();
        int invulnerableTime = player.f_19802_;
        int hurtTime = player.f_20916_;
        int hurtDuration = player.f_20917_;
        boolean silent = player.m_20067_();
        boolean abilityInvulnerable = player.m_150110_().f_35934_;
        net.minecraft.world.item.ItemStack[] armor =
                new net.minecraft.world.item.ItemStack[ARMOR_SLOTS.length];
        net.minecraft.world.item.ItemStack[] armorCopies =
                new net.minecraft.world.item.ItemStack[ARMOR_SLOTS.length];
        int[] armorDamage = new int[ARMOR_SLOTS.length];
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            armor[index] = player.m_6844_(ARMOR_SLOTS[index]);
            // A copy is kept so armor that leaves its slot during the hit can be put back.
            armorCopies[index] = armor[index].m_41777_();
            armorDamage[index] = armor[index].m_41773_();
            // Pre-repair worn armor by one point to offset the durability the
            // simulated hit takes; the original value is restored afterwards.
            if (armor[index].m_41763_() && armorDamage[index] > 0) {
                armor[index].m_41721_(armorDamage[index] - 1);
            }
        }
        try {
            // The hurt cooldown and the invulnerability ability are cleared so the hit is not
            // ignored, and the player is silenced so no hurt sound plays.
            player.f_19802_ = 0;
            player.m_150110_().f_35934_ = false;
            player.m_20225_(true);
            dummy.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            player.m_6469_(dummy.m_269291_().m_269333_(dummy), SIMULATED_ATTACK_DAMAGE);
        } finally {
            // Restore everything the simulated hit may have changed on the player.
            player.m_21153_(Math.min(health, player.m_21233_()));
            player.m_7911_(absorption);
            player.f_19802_ = invulnerableTime;
            player.f_20916_ = hurtTime;
            player.f_20917_ = hurtDuration;
            player.m_20225_(silent);
            player.m_150110_().f_35934_ = abilityInvulnerable;
            for (int index = 0; index < ARMOR_SLOTS.length; index++) {
                net.minecraft.world.item.ItemStack current =
                        player.m_6844_(ARMOR_SLOTS[index]);
                // The same stack still worn gets its exact prior damage back. An empty slot that
                // held armor before gets the saved copy, which covers armor that broke or was
                // removed during the hit.
                if (current == armor[index] && current.m_41763_()) {
                    current.m_41721_(armorDamage[index]);
                } else if (current.m_41619_() && !armorCopies[index].m_41619_()) {
                    player.m_8061_(ARMOR_SLOTS[index], armorCopies[index]);
                }
            }
        }
    }

    /**
     * Only running, owned trials take damage. A source with no resolvable owner is accepted; a
     * source owned by another player is refused.
     */
    public static boolean canReceiveDamage(TrainingDummyEntity dummy, DamageSource source) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) {
            return false;
        }
        java.util.Optional<java.util.UUID> owner = resolveOwner(source);
        return owner.isEmpty() || owner.filter(trial.ownerId::equals).isPresent();
    }

    public static boolean isRunning(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && trial.phase == PHASE_RUNNING && trial.ownerId != null;
    }

    /** NaN means the target is not a dummy with a running trial. */
    public static float recordedDamage(LivingEntity target) {
        if (target instanceof TrainingDummyEntity dummy) {
            Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
            if (trial != null && trial.phase == PHASE_RUNNING) {
                return trial.totalDamage;
            }
            return Float.NaN;
        }
        return Float.NaN;
    }

    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float amount) {
        recordDamage(dummy, source, amount, null);
    }

    /**
     * Adds one hit to the trial's statistics. Non-positive amounts, trials that are not running
     * and owned, an offline owner, and sources owned by another player are all ignored. In kill
     * mode, reaching zero virtual health finishes the trial from inside this call.
     */
    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float amount, String overrideId) {
        if (amount <= 0F) {
            return;
        }
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) {
            return;
        }
        ServerPlayer owner = dummy.m_20194_() == null
                ? null : dummy.m_20194_().m_6846_().m_11259_(trial.ownerId);
        java.util.Optional<java.util.UUID> sourceOwner = resolveOwner(source);
        if (owner == null
                || (sourceOwner.isPresent() && sourceOwner.filter(trial.ownerId::equals).isEmpty())) {
            return;
        }
        // An explicit override id takes precedence; otherwise the name is
        // resolved from the damage source.
        TrainingDamageNames.Resolved resolved = overrideId != null
                ? TrainingDamageNames.known(overrideId)
                : TrainingDamageNames.resolve(source, owner, dummy);
        Stat stat = trial.stats.computeIfAbsent(resolved.id(), ignored -> new Stat(resolved.name()));
        // The raw amount is the most recent value pushed by beginHit; without one, the final
        // amount doubles as the raw amount.
        Float entering = trial.raw.peek();
        float raw = entering == null ? amount : entering;
        int kind = TrainingHit.classify(source);
        // Counts as a crit only when critical() flagged this tick and the owner dealt the hit
        // directly. The flag is consumed, so one flag marks at most one hit.
        boolean crit = trial.critPending && (source.m_7640_() == owner);
        if (crit) {
            trial.critPending = false;
        }
        stat.hits++;
        stat.damage += amount;
        stat.raw += raw;
        stat.kinds[kind] += amount;
        if (crit) {
            stat.crits++;
        }
        stat.highestHit = Math.max(stat.highestHit, amount);
        // Example: a hit at elapsedTicks 45 lands in second 2. Seconds past the 601 series slots
        // still count toward totals but not toward the timeline.
        int second = trial.elapsedTicks / 20;
        if (second < stat.series.length) {
            stat.series[second] += amount;
        }
        trial.totalDamage += amount;
        trial.highestHit = Math.max(trial.highestHit, amount);
        if (trial.config.mode() == TrainingConfig.Mode.KILL) {
            trial.virtualHealth = Math.max(0F, trial.virtualHealth - amount);
        }
        // Crits get a key with "!" appended, so crit and normal hits from one source stay in
        // separate batched entries that merge by key until the next flush.
        trial.pendingHits.merge(resolved.id() + (crit ? "!" : ""),
                new TrainingHit(amount, raw, kind, crit, 1), TrainingHit::merge);
        if (trial.config.mode() == TrainingConfig.Mode.KILL && trial.virtualHealth <= 0F) {
            finish(owner, dummy, trial);
        }
    }

    /** Pushes the incoming amount before mitigation; nested hits stack. */
    public static void beginHit(TrainingDummyEntity dummy, float amount) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null) {
            trial.raw.push(amount);
        }
    }

    /**
     * Pops the value pushed by the matching beginHit; when the stack is already empty this does
     * nothing.
     */
    public static void endHit(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null && !trial.raw.isEmpty()) {
            trial.raw.pop();
        }
    }

    /**
     * Only the owner's attacks during a running trial set the flag; tick clears it again each
     * tick.
     */
    public static void critical(TrainingDummyEntity dummy, Player attacker) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null && trial.phase == PHASE_RUNNING
                && attacker.m_20148_().equals(trial.ownerId)) {
            trial.critPending = true;
        }
    }

    /**
     * Sends the batch tagged with the dummy's network id and then empties it; nothing is sent when
     * no hits are pending.
     */
    private static void flushHits(ServerPlayer owner, TrainingDummyEntity dummy, Trial trial) {
        if (trial.pendingHits.isEmpty()) {
            return;
        }
        ModMessages.sendToPlayer(new TrainingDummyHitPacket(
                dummy.m_19879_(), List.copyOf(trial.pendingHits.values())), owner);
        trial.pendingHits.clear();
    }

    /** Simulates the configured Protection level: 4 points per level, capped at 20. */
    public static float applyProtectionSimulation(TrainingDummyEntity dummy,
                                                  DamageSource source,
                                                  float amount) {
        // Sources carrying the checked damage-type tag bypass the simulation, as do trials that
        // are not running or have level 0. Example: level 3 gives 12 points, so 10 damage becomes
        // 10 × (1 − 12/25) = 5.2.
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.config.protectionLevel() <= 0
                || source.m_269533_(DamageTypeTags.f_268413_)) {
            return amount;
        }
        // Levels of 5 and above all clamp to 20 points, leaving 20 percent of the damage.
        int protectionPoints = Mth.m_14045_(trial.config.protectionLevel() * 4, 0, 20);
        return amount * (1.0F - protectionPoints / 25.0F);
    }

    /** Extra vulnerability while the Logos Advent Six option is enabled. */
    public static float configuredLogosVulnerability(LivingEntity target) {
        if (target instanceof TrainingDummyEntity dummy) {
            Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
            // Only a running trial with the option enabled reports a non-zero value.
            return trial != null && trial.phase == PHASE_RUNNING
                    && trial.config.logosAdventSix() ? 0.75F : 0.0F;
        }
        return 0.0F;
    }

    /**
     * Counts a cast in the caster's running trial. A source id with at least one cast becomes a
     * group parent, and damageGroup folds its dotted child ids under it.
     */
    public static void recordCast(ServerPlayer player, String sourceId) {
        Trial trial = TRIALS_BY_PLAYER.get(player.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING) {
            return;
        }
        TrainingDamageNames.Resolved resolved = TrainingDamageNames.known(sourceId);
        trial.stats.computeIfAbsent(sourceId, ignored -> new Stat(resolved.name())).casts++;
    }

    /** Keeps the dummy pinned in place and in sync with its trial. */
    public static void maintainEntity(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null) {
            if (dummy.getCourtId() != null) {
                dummy.m_146870_();
            } else {
                dummy.setTrainingActive(false);
            }
            return;
        }
        dummy.setTrainingActive(trial.phase == PHASE_RUNNING && trial.ownerId != null);
        Court court = COURTS.get(trial.courtId);
        if (court != null) {
            BlockPos anchor = dummyPosition(court.center);
            double x = anchor.m_123341_() + 0.5D;
            double y = anchor.m_123342_();
            double z = anchor.m_123343_() + 0.5D;
            // The squared-distance threshold corresponds to about a thousandth of a block, so the
            // dummy is re-placed only when it has actually moved.
            if (dummy.m_20275_(x, y, z) > 1.0E-6D) {
                dummy.m_7678_(x, y, z, 180F, 0F);
            }
        }
        dummy.m_20256_(Vec3.f_82478_);
        dummy.m_21557_(true);
        dummy.m_20242_(true);
        // Zeroing the hurt cooldown every tick lets hits that arrive in quick succession all
        // register.
        dummy.f_19802_ = 0;
        // Idle and finished dummies are reset to 20 health and the default name; the name is
        // refreshed once per second.
        if (trial.ownerId == null || trial.phase == PHASE_FINISHED) {
            dummy.m_20095_();
            setDisplayedHealth(dummy, 20F);
            if (dummy.f_19797_ % 20 == 0) {
                dummy.m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
            }
            return;
        }
        // Unless the config retains weapon debuffs, unconfigured effects, fire and the modifiers
        // on the listed attributes are stripped every tick. Base values set by applyProfile are
        // kept.
        if (!trial.config.retainWeaponDebuffs()) {
            clearUnconfiguredEffects(dummy, trial);
            dummy.m_20095_();
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22284_));
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22285_));
            clearAttributeModifiers(dummy.m_21051_(Attributes.f_22279_));
        }
        if (dummy.f_19797_ % 20 == 0) {
            applyConfiguredEffects(dummy, trial);
        }
        if (dummy.f_19797_ % 10 == 0) {
            updateLabel(dummy, trial);
        }
        // Health is restored every tick, so damage between ticks never shows as lasting health
        // loss.
        restoreDisplayedHealth(dummy);
    }

    /** Restores the displayed health before a hit is applied. */
    public static void prepareForHit(TrainingDummyEntity dummy) {
        restoreDisplayedHealth(dummy);
    }

    public static void restoreDisplayedHealth(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        // Unowned dummies show 20. DPS mode always shows the full reference health. Kill mode
        // shows virtual health floored at 1 so the entity itself never dies; example: 0.4 virtual
        // health shows as 1.
        float value = trial == null || trial.ownerId == null ? 20F
                : trial.config.mode() == TrainingConfig.Mode.DPS
                ? trial.config.referenceHealth() : Math.max(1F, trial.virtualHealth);
        setDisplayedHealth(dummy, value);
    }

    /**
     * Like the displayed health, but floored at 0 instead of 1. Unowned or finished trials return
     * the caller's fallback.
     */
    public static float healthFor(TrainingDummyEntity dummy, float fallback) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.ownerId == null || trial.phase == PHASE_FINISHED) {
            return fallback;
        }
        return trial.config.mode() == TrainingConfig.Mode.DPS
                ? trial.config.referenceHealth() : Math.max(0F, trial.virtualHealth);
    }

    public static TrainingConfig profile(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        // Unknown dummies fall back to the default config, which also makes mobType default to
        // that config's undead setting.
        return trial == null ? TrainingConfig.DEFAULT : trial.config;
    }

    /** Owned dummies in an active trial report the configured reference health. */
    public static float referenceMaxHealth(LivingEntity target) {
        if (target instanceof TrainingDummyEntity dummy) {
            Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
            if (trial != null && trial.ownerId != null
                    && trial.phase != PHASE_FINISHED) {
                return trial.config.referenceHealth();
            }
        }
        return target.m_21233_();
    }

    /** Undead or ordinary, depending on the configured profile. */
    public static MobType mobType(TrainingDummyEntity dummy) {
        return profile(dummy).undead() ? MobType.f_21641_ : MobType.f_21640_;
    }

    /**
     * Used when a player leaves the training context; their owned trial's court is rebuilt and
     * they receive a view-3 snapshot.
     */
    public static void releasePlayer(java.util.UUID playerId, MinecraftServer server) {
        Trial trial = TRIALS_BY_PLAYER.remove(playerId);
        if (trial != null) {
            resetCourt(trial, true, server);
        }
    }

    /**
     * Stores settings without starting a trial, and only for players inside an epilogue session.
     */
    public static void saveConfig(ServerPlayer player, TrainingConfig requested) {
        if (player == null || requested == null
                || EmberThroneEpilogueManager.sessionIdFor(player.m_20148_()).isEmpty()) {
            return;
        }
        LAST_CONFIG_BY_PLAYER.put(player.m_20148_(), requested.sanitized());
    }

    public static void forgetSettings(java.util.UUID playerId) {
        LAST_CONFIG_BY_PLAYER.remove(playerId);
        LAST_RESULT_BY_PLAYER.remove(playerId);
    }

    /**
     * The public path always schedules the delayed follow-up cleanup.
     */
    public static void destroyCourt(java.util.UUID courtId, MinecraftServer server) {
        destroyCourt(courtId, server, true);
    }

    /**
     * Removes the court and its current trial. For an owned trial, the owner's projectiles and
     * effects are cleared and the owner gets view 3. The dummy is discarded if loaded. Bounds are
     * taken from the removed court directly, because the trial-based cleanup overloads look the
     * court up in COURTS and would find nothing.
     */
    private static void destroyCourt(java.util.UUID courtId,
                                     MinecraftServer server,
                                     boolean followupCleanup) {
        Court court = COURTS.remove(courtId);
        if (court == null) {
            return;
        }
        Trial trial = TRIALS_BY_DUMMY.remove(court.dummyId);
        if (trial != null && trial.ownerId != null) {
            net.minecraft.world.phys.AABB bounds = trainingBounds(court);
            clearTransientEffects(trial.ownerId, bounds, server);
            if (followupCleanup) {
                scheduleFollowupCleanup(trial.ownerId, bounds, server);
            }
            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            ServerPlayer owner = server == null
                    ? null : server.m_6846_().m_11259_(trial.ownerId);
            if (owner != null) {
                ModMessages.sendToPlayer(snapshot(
                        trial, 3, true, "", 0F), owner);
            }
        }
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        net.minecraft.world.entity.Entity entity = level == null ? null : level.m_8791_(court.dummyId);
        if (entity != null) {
            entity.m_146870_();
        }
    }

    /**
     * Destroys every court without delayed follow-up cleanups, then wipes every map, including
     * remembered configs and results.
     */
    public static void stopAll(MinecraftServer server) {
        for (java.util.UUID courtId : List.copyOf(COURTS.keySet())) {
            destroyCourt(courtId, server, false);
        }
        COURTS.clear();
        TRIALS_BY_DUMMY.clear();
        TRIALS_BY_PLAYER.clear();
        LAST_CONFIG_BY_PLAYER.clear();
        LAST_RESULT_BY_PLAYER.clear();
    }

    /**
     * Ends a trial once; later calls return immediately. The trial stays owned and in both maps,
     * showing its finished view until a reset or new start.
     */
    private static void finish(ServerPlayer owner, TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_FINISHED) {
            return;
        }
        flushHits(owner, dummy, trial);
        // The phase is set before the follow-up cleanup is scheduled, because that cleanup skips
        // players whose trial is still counting down or running.
        trial.phase = PHASE_FINISHED;
        // The floor avoids dividing by zero. Example: 200 damage over 200 ticks gives 10 seconds
        // and 20 DPS. Time-to-kill is NaN unless kill mode reached zero health.
        float seconds = Math.max(0.05F, trial.elapsedTicks / 20F);
        boolean killed = trial.config.mode() == TrainingConfig.Mode.KILL && trial.virtualHealth <= 0F;
        Result previous = LAST_RESULT_BY_PLAYER.get(owner.m_20148_());
        // Comparison values come from the previous result only when it used an equal config;
        // otherwise they stay NaN.
        if (previous != null && previous.config.equals(trial.config)) {
            trial.previousDps = previous.dps;
            trial.previousTtk = previous.ttk;
        }
        LAST_RESULT_BY_PLAYER.put(owner.m_20148_(), new Result(
                trial.config, trial.totalDamage / seconds, killed ? seconds : Float.NaN));
        clearTransientEffects(trial, owner.m_20194_());
        scheduleFollowupCleanup(trial, owner.m_20194_());
        dummy.m_21219_();
        dummy.m_20095_();
        restoreDisplayedHealth(dummy);
        ModMessages.sendToPlayer(snapshot(trial, 2, true, "", 0F), owner);
        owner.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * Two-argument removes only drop this exact trial, so a newer trial already stored under the
     * same dummy or player is kept.
     */
    private static void releaseTrial(Trial trial, boolean notify, MinecraftServer server) {
        TRIALS_BY_DUMMY.remove(trial.dummyId, trial);
        if (trial.ownerId != null) {
            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            if (notify && server != null) {
                ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
                if (owner != null) {
                    ModMessages.sendToPlayer(snapshot(trial, 3, true, "", 0F),
                            owner);
                }
            }
        }
    }

    /**
     * Replaces the court's dummy with a fresh one on an idle, unowned trial. The owner's effects
     * are cleared and a follow-up is scheduled while the court is still registered. If the court,
     * server, level or new dummy is missing, the court is dropped instead of rebuilt.
     */
    private static void resetCourt(Trial trial, boolean notify, MinecraftServer server) {
        Court court = COURTS.get(trial.courtId);
        if (court == null || server == null) {
            releaseTrial(trial, notify, server);
            return;
        }
        // The owner is looked up before releaseTrial so the view-3 notice can still reach them
        // afterwards.
        ServerPlayer owner = trial.ownerId == null
                ? null : server.m_6846_().m_11259_(trial.ownerId);
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        TrainingDummyEntity replacement = level == null
                ? null : spawnDummy(level, trial.courtId, dummyPosition(court.center));
        clearTransientEffects(trial, server);
        scheduleFollowupCleanup(trial, server);
        releaseTrial(trial, false, server);
        if (level != null) {
            net.minecraft.world.entity.Entity old = level.m_8791_(trial.dummyId);
            if (old != null) {
                old.m_146870_();
            }
            if (replacement != null) {
                court.dummyId = replacement.m_20148_();
                TRIALS_BY_DUMMY.put(replacement.m_20148_(),
                        new Trial(trial.courtId, replacement.m_20148_()));
            } else {
                COURTS.remove(trial.courtId, court);
            }
        } else {
            COURTS.remove(trial.courtId, court);
        }
        if (notify && owner != null) {
            ModMessages.sendToPlayer(snapshot(trial, 3, true, "", 0F), owner);
        }
    }

    /**
     * Sets the dummy's base armor and toughness from the config and applies the configured
     * effects. With clearing on, all effects and the runtime entry in persistent data are removed
     * first. Display health is then refreshed for the new trial.
     */
    private static void applyProfile(TrainingDummyEntity dummy, Trial trial, boolean clear) {
        if (clear) {
            dummy.m_21219_();
            dummy.getPersistentData().m_128473_("fantasyweapons:training_runtime");
        }
        AttributeInstance armor = dummy.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = dummy.m_21051_(Attributes.f_22285_);
        if (armor != null) {
            armor.m_22100_(trial.config.armor());
        }
        if (toughness != null) {
            toughness.m_22100_(trial.config.toughness());
        }
        applyConfiguredEffects(dummy, trial);
        restoreDisplayedHealth(dummy);
    }

    private static void applyConfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        if (trial.config.resistanceLevel() > 0) {
            // The configured level maps to amplifier level minus one, so level 1 is the base
            // Resistance effect.
            ensureEffect(dummy, MobEffects.f_19606_, trial.config.resistanceLevel() - 1);
        }
        if (trial.config.lightBlessingCurse()) {
            ensureEffect(dummy, MyMod.LIGHT_BLESSING_CURSE.get(), 0);
        }
    }

    /**
     * Reapplies a hidden 120-tick instance when the effect is missing, has another amplifier, or
     * has fewer than 50 ticks left. The once-per-second refresh from maintainEntity therefore
     * keeps it from lapsing.
     */
    private static void ensureEffect(TrainingDummyEntity dummy, MobEffect effect, int amplifier) {
        MobEffectInstance current = dummy.m_21124_(effect);
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() < 50) {
            dummy.m_7292_(new MobEffectInstance(
                    effect, 120, amplifier, false, false, false));
        }
    }

    private static void clearUnconfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        // Iterates over a copy because removing effects changes the live collection.
        for (MobEffectInstance instance : List.copyOf(dummy.m_21220_())) {
            MobEffect effect = instance.m_19544_();
            boolean configuredResistance = effect == MobEffects.f_19606_
                    && trial.config.resistanceLevel() > 0;
            boolean configuredCurse = effect == MyMod.LIGHT_BLESSING_CURSE.get()
                    && trial.config.lightBlessingCurse();
            if (!configuredResistance && !configuredCurse) {
                dummy.m_21195_(effect);
            }
        }
        applyConfiguredEffects(dummy, trial);
    }

    private static void clearAttributeModifiers(AttributeInstance attribute) {
        if (attribute == null) {
            return;
        }
        // Copies the modifier set before removing, since removal changes the collection being
        // read.
        List.copyOf(attribute.m_22122_())
                .forEach(attribute::m_22130_);
    }

    private static void updateLabel(TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_COUNTDOWN) {
            // Rounds up to whole seconds and never shows 0. Example: 41 ticks gives (41 + 19) / 20
            // = 3, and 40 ticks gives 2.
            int seconds = Math.max(1, (trial.countdownTicks + 19) / 20);
            dummy.m_6593_(Component.m_237110_(
                    "entity.fantasyweapons.training_dummy.countdown", seconds));
            return;
        }
        if (trial.phase == PHASE_RUNNING) {
            // Remaining time and live DPS use one decimal with Locale.ROOT so the decimal
            // separator does not change with server locale; the elapsed floor of 0.05 seconds
            // avoids dividing by zero.
            float remaining = Math.max(0F, trial.config.durationSeconds() - trial.elapsedTicks / 20F);
            float elapsed = Math.max(0.05F, trial.elapsedTicks / 20F);
            if (trial.config.showLiveDps()) {
                dummy.m_6593_(Component.m_237110_(
                        "entity.fantasyweapons.training_dummy.running_dps",
                        String.format(Locale.ROOT, "%.1f", remaining),
                        String.format(Locale.ROOT, "%.1f", trial.totalDamage / elapsed)));
            } else {
                dummy.m_6593_(Component.m_237110_(
                        "entity.fantasyweapons.training_dummy.running",
                        String.format(Locale.ROOT, "%.1f", remaining)));
            }
            return;
        }
        dummy.m_6593_(Component.m_237115_(
                "entity.fantasyweapons.training_dummy.finished"));
    }

    /**
     * Max health is clamped to 1–1024 and current health to at least 1. Example: a reference of
     * 5000 sets max to 1024, and the entity's own health setter then caps current health at that
     * max.
     */
    private static void setDisplayedHealth(TrainingDummyEntity dummy, float value) {
        AttributeInstance max = dummy.m_21051_(Attributes.f_22276_);
        if (max != null) {
            max.m_22100_(Math.max(1D, Math.min(1024D, value)));
        }
        dummy.m_21153_(Math.max(1F, value));
    }

    /**
     * Creates a court-tagged dummy without gravity at the block center facing yaw 180. It returns
     * null if the entity type creates nothing or the level rejects the entity.
     */
    private static TrainingDummyEntity spawnDummy(ServerLevel level, java.util.UUID courtId, BlockPos position) {
        TrainingDummyEntity dummy = ModEntityTypes.TRAINING_DUMMY.get().m_20615_(level);
        if (dummy == null) {
            return null;
        }
        dummy.setCourtId(courtId);
        dummy.m_20242_(true);
        dummy.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(),
                position.m_123343_() + 0.5D, 180F, 0F);
        if (!level.m_7967_(dummy)) {
            return null;
        }
        return dummy;
    }

    /**
     * Resolves which player a hit belongs to, in this order: a causing player; a causing living
     * entity's owner according to NewKingCombatRules; a direct projectile's player owner, or that
     * owner's own owner. Empty when none of these apply.
     */
    private static java.util.Optional<java.util.UUID> resolveOwner(DamageSource source) {
        net.minecraft.world.entity.Entity entity = source.m_7639_();
        if (entity instanceof Player player) {
            return java.util.Optional.of(player.m_20148_());
        }
        if (entity instanceof LivingEntity living) {
            java.util.Optional<java.util.UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) {
                return owner;
            }
        }
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile) {
            net.minecraft.world.entity.Entity owner = projectile.m_19749_();
            if (owner instanceof Player ownerPlayer) {
                return java.util.Optional.of(ownerPlayer.m_20148_());
            }
            if (owner instanceof LivingEntity ownerLiving) {
                return NewKingCombatRules.ownerId(ownerLiving);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Does nothing for unowned trials, without a server, or when the court is no longer
     * registered.
     */
    private static void clearTransientEffects(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) {
            return;
        }
        Court court = COURTS.get(trial.courtId);
        if (court == null) {
            return;
        }
        clearTransientEffects(trial.ownerId, trainingBounds(court), server);
    }

    /**
     * Discards every projectile in the bounds whose owner is this player. If the player is online,
     * the two combat handlers are then asked to clear their training areas inside the same bounds.
     */
    private static void clearTransientEffects(java.util.UUID ownerId,
                                              net.minecraft.world.phys.AABB bounds,
                                              MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) {
            return;
        }
        for (Projectile projectile : level.m_6443_(Projectile.class, bounds,
                candidate -> candidate.m_19749_() != null
                        && ownerId.equals(candidate.m_19749_().m_20148_()))) {
            projectile.m_146870_();
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner == null) {
            return;
        }
        com.example.mymod.victory.VictoryCombatHandler
                .clearTrainingAreas(owner, bounds);
        com.example.mymod.YingJie.BingJieHandler
                .cancelTrainingField(owner, bounds);
    }

    /** Repeats the cleanup a few ticks later to catch effects created after the first pass. */
    private static void scheduleFollowupCleanup(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) {
            return;
        }
        Court court = COURTS.get(trial.courtId);
        if (court == null) {
            return;
        }
        scheduleFollowupCleanup(trial.ownerId, trainingBounds(court), server);
    }

    /**
     * Runs the cleanup once after 1 tick and again after 6 ticks. Each run is skipped if the
     * player has since entered a countdown or running trial, so a new trial keeps its own effects.
     */
    private static void scheduleFollowupCleanup(java.util.UUID ownerId,
                                                net.minecraft.world.phys.AABB bounds,
                                                MinecraftServer server) {
        Runnable cleanup = () -> {
            Trial current = TRIALS_BY_PLAYER.get(ownerId);
            if (current != null && current.phase != PHASE_FINISHED) {
                return;
            }
            clearTransientEffects(ownerId, bounds, server);
        };
        DelayedTaskScheduler.scheduleTask(1L, cleanup);
        DelayedTaskScheduler.scheduleTask(6L, cleanup);
    }

    private static net.minecraft.world.phys.AABB trainingBounds(Court court) {
        BlockPos anchor = dummyPosition(court.center);
        // A one-block box grown by 18 horizontally and 8 vertically on each side, giving a 37 × 17
        // × 37 block region centered on the dummy anchor.
        return new net.minecraft.world.phys.AABB(anchor)
                .m_82377_(18.0D, 8.0D, 18.0D);
    }

    private static void sendLive(ServerPlayer owner, Trial trial, float lastHit) {
        ModMessages.sendToPlayer(snapshot(
                trial, 1, true, "", lastHit), owner);
    }

    private static TrainingDummySnapshotPacket snapshot(Trial trial,
                                                        int view,
                                                        boolean available,
                                                        String occupied,
                                                        float lastHit) {
        return snapshot(trial, view, available, occupied, lastHit, trial.config);
    }

    /**
     * Builds the client packet. Stats are ranked by their group's total damage, descending. Within
     * a group the parent comes before its children, then higher damage comes first. Each entry
     * totals its own stat and all its descendants. The per-second timeline is only built for the
     * finished view.
     */
    private static TrainingDummySnapshotPacket snapshot(Trial trial,
                                                        int view,
                                                        boolean available,
                                                        String occupied,
                                                        float lastHit,
                                                        TrainingConfig displayedConfig) {
        Map<String, Double> groupDamage = new HashMap<>();
        for (Map.Entry<String, Stat> entry : trial.stats.entrySet()) {
            String group = damageGroup(entry.getKey(), trial.stats);
            groupDamage.merge(group, (double) entry.getValue().damage, Double::sum);
        }
        List<Map.Entry<String, Stat>> ordered = new ArrayList<>(trial.stats.entrySet());
        ordered.sort((left, right) -> {
            String leftGroup = damageGroup(left.getKey(), trial.stats);
            String rightGroup = damageGroup(right.getKey(), trial.stats);
            int groupOrder = Double.compare(
                    groupDamage.getOrDefault(rightGroup, 0D),
                    groupDamage.getOrDefault(leftGroup, 0D));
            if (groupOrder != 0) {
                return groupOrder;
            }
            int leftDepth = left.getKey().equals(leftGroup) ? 0 : 1;
            int rightDepth = right.getKey().equals(rightGroup) ? 0 : 1;
            if (leftDepth != rightDepth) {
                return Integer.compare(leftDepth, rightDepth);
            }
            return Float.compare(right.getValue().damage, left.getValue().damage);
        });
        List<TrainingDummySnapshotPacket.Entry> entries = ordered.stream().map(entry ->
                snapshotEntry(entry.getKey(), entry.getValue(), trial.stats)).toList();
        List<TrainingDummySnapshotPacket.Series> timeline = view == 2
                ? timeline(trial, groupDamage)
                : List.of();
        return new TrainingDummySnapshotPacket(
                view, entityId(trial), available, occupied, trial.phase,
                trial.countdownTicks, displayedConfig, trial.elapsedTicks,
                trial.totalDamage, trial.virtualHealth, trial.highestHit, lastHit,
                entries, timeline, trial.previousDps, trial.previousTtk);
    }

    /**
     * Sums the per-second series into bands for the top groups plus one rest band. The rest band
     * is added, with an empty name, only when it holds any damage. Example: 201 elapsed ticks
     * gives (201 + 19) / 20 = 11 seconds of bands.
     */
    private static List<TrainingDummySnapshotPacket.Series> timeline(
            Trial trial, Map<String, Double> groupDamage) {
        int seconds = Math.max(1, (trial.elapsedTicks + 19) / 20);
        List<String> top = groupDamage.entrySet().stream()
                .sorted((left, right) -> Double.compare(right.getValue(), left.getValue()))
                .limit(TIMELINE_BANDS).map(Map.Entry::getKey).toList();
        Map<String, float[]> bands = new LinkedHashMap<>();
        for (String group : top) {
            bands.put(group, new float[seconds]);
        }
        float[] rest = new float[seconds];
        for (Map.Entry<String, Stat> entry : trial.stats.entrySet()) {
            float[] band = bands.getOrDefault(
                    damageGroup(entry.getKey(), trial.stats), rest);
            float[] series = entry.getValue().series;
            for (int i = 0; i < seconds && i < series.length; i++) {
                band[i] += series[i];
            }
        }
        List<TrainingDummySnapshotPacket.Series> out = new ArrayList<>();
        bands.forEach((bandGroup, values) -> out.add(
                new TrainingDummySnapshotPacket.Series(bandGroup, values)));
        for (float value : rest) {
            if (value > 0F) {
                out.add(new TrainingDummySnapshotPacket.Series("", rest));
                break;
            }
        }
        return out;
    }

    /**
     * Walks dotted prefixes from longest to shortest and returns the first one with recorded
     * casts. Example: for "a.b.c" it checks "a.b", then "a". Without a match the id is its own
     * group; a dot at position 0 is never treated as a separator.
     */
    private static String damageGroup(String sourceId, Map<String, Stat> stats) {
        String parent;
        for (int separator = sourceId.lastIndexOf('.'); separator > 0;
                separator = parent.lastIndexOf('.')) {
            parent = sourceId.substring(0, separator);
            Stat parentStat = stats.get(parent);
            if (parentStat != null && parentStat.casts > 0) {
                return parent;
            }
        }
        return sourceId;
    }

    /**
     * Adds in every stat whose key starts with the id plus a dot, which covers grandchildren as
     * well. Casts and the name come only from the stat itself.
     */
    private static TrainingDummySnapshotPacket.Entry snapshotEntry(
            String sourceId, Stat stat, Map<String, Stat> stats) {
        int hits = stat.hits;
        float damage = stat.damage;
        float raw = stat.raw;
        int crits = stat.crits;
        float[] kinds = stat.kinds.clone();
        float highestHit = stat.highestHit;
        String childPrefix = sourceId + '.';
        for (Map.Entry<String, Stat> candidate : stats.entrySet()) {
            if (!candidate.getKey().startsWith(childPrefix)) {
                continue;
            }
            Stat child = candidate.getValue();
            hits += child.hits;
            damage += child.damage;
            raw += child.raw;
            crits += child.crits;
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] += child.kinds[i];
            }
            highestHit = Math.max(highestHit, child.highestHit);
        }
        // The reported kind is the damage category with the largest total; on a tie the lower
        // index wins.
        int kind = 0;
        for (int i = 1; i < kinds.length; i++) {
            if (kinds[i] > kinds[kind]) {
                kind = i;
            }
        }
        return new TrainingDummySnapshotPacket.Entry(sourceId, stat.name,
                stat.casts, hits, damage, highestHit, raw, crits, kind);
    }

    /**
     * Resolves the dummy's network id through the current server; -1 when the server, level or
     * entity is unavailable.
     */
    private static int entityId(Trial trial) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        net.minecraft.world.entity.Entity entity = level == null ? null : level.m_8791_(trial.dummyId);
        return entity == null ? -1 : entity.m_19879_();
    }

    /**
     * Static court data. The dummy UUID is the only mutable part, replaced each time start or
     * resetCourt spawns a new dummy.
     */
    private static final class Court {
        private final java.util.UUID id;
        private final BlockPos center;
        private final BlockPos consolePos;
        private java.util.UUID dummyId;

        private Court(java.util.UUID id, BlockPos center,
                      java.util.UUID dummyId) {
            this.id = id;
            this.center = center;
            this.consolePos = consolePosition(center);
            this.dummyId = dummyId;
        }

        private BlockPos consolePos() {
            return consolePos;
        }
    }

    /**
     * Per-dummy trial state. The owner stays null for the idle trial on a fresh court. Timers
     * count ticks. The raw stack pairs with beginHit and endHit. Pending hits keep insertion order
     * between flushes.
     */
    private static final class Trial {
        private final java.util.UUID courtId;
        private final java.util.UUID dummyId;
        private java.util.UUID ownerId;
        private TrainingConfig config = TrainingConfig.DEFAULT;
        private int phase = PHASE_IDLE;
        private int countdownTicks;
        private int elapsedTicks;
        private float totalDamage;
        private float virtualHealth = TrainingConfig.DEFAULT.referenceHealth();
        private float highestHit;
        private boolean critPending;
        private float previousDps = Float.NaN;
        private float previousTtk = Float.NaN;
        private final ArrayDeque<Float> raw = new ArrayDeque<>();
        private final Map<String, TrainingHit> pendingHits = new LinkedHashMap<>();
        private final Map<String, Stat> stats = new LinkedHashMap<>();

        private Trial(java.util.UUID courtId, java.util.UUID dummyId) {
            this.courtId = courtId;
            this.dummyId = dummyId;
        }
    }

    /**
     * Totals for one source id. The kinds slots are indexed by TrainingHit.classify. The series
     * holds damage per elapsed second for up to 601 seconds.
     */
    private static final class Stat {
        private final Component name;
        private int casts;
        private int hits;
        private int crits;
        private float damage;
        private float raw;
        private float highestHit;
        private final float[] kinds = new float[5];
        private final float[] series = new float[601];

        private Stat(Component name) {
            this.name = name;
        }
    }

    /**
     * DPS and time-to-kill of one finished trial, with time-to-kill NaN when the dummy was not
     * killed; compared against the next trial only when configs are equal.
     */
    private record Result(TrainingConfig config, float dps, float ttk) { }
}
