/*
 * Implements a thrown trident with three modes: a normal throw that accelerates and calls
 * lightning on nearby targets, an enhanced throw that holds its speed and keeps its chunk
 * force-loaded until a large multi-explosion impact, and a grand-judgment projection that winds up
 * in place and then advances a virtual point 24 blocks per step along a stored direction. The main
 * update override picks the mode. A live, undispelled grand judgment runs only tickGrandJudgment;
 * every other case runs the inherited update, the lifetime countdown, the mode tick and the
 * particles. Grand-judgment phase, dissolve count, direction, target and origin live in synced
 * entity data, so getGrandVisualPosition and the opacity can be computed from them alone. Travel
 * distance, lifetime and struckEntities are plain fields. Impacts go through
 * triggerEnhancedEffects, which asks DoriaGrandJudgmentLedger before each explosion and finishes
 * the ledger entry after the last scheduled blast.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaGrandJudgmentLedger;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * Fields split three ways: synced accessors registered with defaults in m_8097_; fields changed
 * only where f_46443_ is false (lifeTime, grandJudgmentTravelDistance, lastKnownChunkPos,
 * struckEntities); and the watchdog counters used where f_46443_ is true.
 */
public class ThunderTridentEntity extends ThrownTrident implements ItemSupplier {
    /**
     * Packed appearance value taken from JudgmentLook.pack of the thrown stack;
     * triggerEnhancedEffects turns it back into a judgment with JudgmentLook.judgmentOf for the
     * impact packet and for JudgmentfallMarks.
     */
    private static final EntityDataAccessor<Integer> DATA_LOOK =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135028_);

    public int look() {
        return this.f_19804_.m_135370_(DATA_LOOK);
    }

    /**
     * Synced flag written through setSilenceFrozen; prepareGrandJudgmentTick does not read it and
     * instead checks the persistent-data key mymod:silence_frozen.
     */
    private static final EntityDataAccessor<Boolean> DATA_SILENCE_FROZEN =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135035_);

    public boolean isSilenceFrozen() {
        return this.f_19804_.m_135370_(DATA_SILENCE_FROZEN);
    }

    public void setSilenceFrozen(boolean value) {
        this.f_19804_.m_135381_(DATA_SILENCE_FROZEN, value);
    }

    /**
     * Grand judgments configured where f_46443_ is false. Weak keys let unreachable entities drop
     * out, and entries are also removed in m_142687_ and pruned by findActiveGrandJudgments.
     */
    private static final Set<ThunderTridentEntity> ACTIVE_GRAND_JUDGMENTS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static final EntityDataAccessor<Boolean> DATA_ENHANCED_MODE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_JUDGMENT =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_GRAND_DISPELLED =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135035_);
    /**
     * Counts grand-judgment updates. Phases 0 to 19 are the windup, and from 20 on each increment
     * matches one 24-block travel step, which getGrandVisualPosition relies on.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_PHASE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Stays 0 until dispelGrandProjection sets it to 1. advanceGrandJudgmentPhase then raises it
     * by one per update up to GRAND_JUDGMENT_DISSOLVE_TICKS, and the projection opacity reaches 0
     * at 12.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_DISSOLVE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135028_);
    /**
     * Direction, target and origin are each stored as three float components and rebuilt into a
     * Vec3 by the getters, so double precision is lost when configureGrandJudgment writes them.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    EntityDataSerializers.f_135029_);
    public static final int GRAND_JUDGMENT_WINDUP_TICKS = 20;
    public static final int GRAND_JUDGMENT_DISSOLVE_TICKS = 12;
    /**
     * Blocks advanced per grand-judgment step. It is used both for the server travel counter and
     * for the visual position, and it is the floor for the maximum travel distance.
     */
    private static final double GRAND_JUDGMENT_SPEED = 24.0D;

    /**
     * Builds a freshly thrown trident from the player and the stack. The enhanced flag and the
     * packed look are written after super(), so they replace the defaults registered in m_8097_.
     */
    public ThunderTridentEntity(Level world, Player thrower, ItemStack stack, boolean isEnhanced) {
        super((EntityType<? extends ThrownTrident>) ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), world);
        this.m_5602_(thrower);
        this.itemStack = stack;
        this.m_20242_(true);
        this.f_19804_.m_135381_(DATA_ENHANCED_MODE, isEnhanced);
        this.f_19804_.m_135381_(DATA_LOOK, JudgmentLook.pack(stack));
    }

    /**
     * Registers every synced accessor with its starting value; each one must be registered here
     * before the constructors set it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SILENCE_FROZEN, false);
        this.f_19804_.m_135372_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135372_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135372_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_X, 0.0F);
        // Direction Y defaults to -1, so getGrandDirection yields straight down before
        // configureGrandJudgment has run.
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Y, -1.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_ENHANCED_MODE, false);
        this.f_19804_.m_135372_(DATA_LOOK, 0);
    }

    /**
     * Ticket type named thunder_trident_forced, ordered by its integer key and created with 120 as
     * its lifespan argument.
     */
    public static final TicketType<Integer> TRIDENT_TICKET = TicketType.m_9465_("thunder_trident_forced",
            Comparator.comparingInt(i -> i),
            120);

    /**
     * Chunk currently force-loaded for this entity, shared by handleEnhancedTick and
     * forceTravelChunk. Null means nothing is forced yet, so the first forcing call has nothing to
     * release.
     */
    private ChunkPos lastKnownChunkPos = null;

    public boolean isEnhanced() {
        return this.f_19804_.m_135370_(DATA_ENHANCED_MODE);
    }

    /**
     * Distance already covered from the grand origin. Only prepareGrandJudgmentTick advances it,
     * and dispelGrandProjection uses it to place the entity where the projection had reached.
     */
    private double grandJudgmentTravelDistance;
    /**
     * Travel budget after which the projection detonates at its endpoint; configureGrandJudgment
     * replaces it.
     */
    private double grandJudgmentMaxTravelDistance = 512.0D;
    /**
     * Watchdog state: the last synced phase seen and how many updates it has stayed unchanged.
     * isGrandVisualStalled reads the count.
     */
    private int clientLastGrandPhase = Integer.MIN_VALUE;
    private int clientGrandPhaseStallTicks;

    /**
     * Turns this entity into a grand-judgment projection. A direction with squared length below
     * 1e-8 falls back to straight down; any other direction is normalised. Phase, dissolve and
     * dispel state are reset and travel restarts at 0. The maximum distance is floored at 24, so a
     * request of 10 becomes 24 and the projection always gets at least one full step. Only an
     * instance where f_46443_ is false joins ACTIVE_GRAND_JUDGMENTS.
     */
    public void configureGrandJudgment(Vec3 direction, Vec3 target, Vec3 visualOrigin, double maxTravelDistance) {
        Vec3 safeDirection = direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_X, (float) safeDirection.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Y, (float) safeDirection.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Z, (float) safeDirection.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_X, (float) target.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Y, (float) target.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Z, (float) target.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_X, (float) visualOrigin.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Y, (float) visualOrigin.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Z, (float) visualOrigin.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.grandJudgmentTravelDistance = 0.0D;
        this.grandJudgmentMaxTravelDistance = Math.max(GRAND_JUDGMENT_SPEED, maxTravelDistance);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        if (!this.m_9236_().f_46443_) {
            ACTIVE_GRAND_JUDGMENTS.add(this);
        }
    }

    /**
     * Marks the entity as a grand judgment and resets phase and dissolve. Direction, origin,
     * travel distance and maximum distance are left as they were, and this method does not add the
     * entity to ACTIVE_GRAND_JUDGMENTS.
     */
    public void configureGrandAnchor() {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        this.m_20242_(true);
    }

    public boolean isGrandJudgment() {
        return this.f_19804_.m_135370_(DATA_GRAND_JUDGMENT);
    }

    public boolean isGrandProjectionDispelled() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISPELLED);
    }

    public int getGrandPhase() {
        return this.f_19804_.m_135370_(DATA_GRAND_PHASE);
    }

    public int getGrandDissolveTicks() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISSOLVE);
    }

    /**
     * Normalises the synced floats again and repeats the near-zero fallback to down, so callers
     * get a unit vector even from float-rounded or default data.
     */
    public Vec3 getGrandDirection() {
        Vec3 direction = new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_DIR_X),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Y),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Z));
        return direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
    }

    public Vec3 getGrandTarget() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_X),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Y),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Z));
    }

    public Vec3 getGrandOrigin() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_X),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Y),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Z));
    }

    /**
     * Visual travel stays zero through the windup, then grows 24 blocks per phase past 20,
     * interpolated by partialTick. Example: phase 25 with partialTick 0.5 gives 5.5 × 24 = 132
     * blocks from the origin. This tracks the server travel counter, which gains up to 24 per step
     * starting at phase 20.
     */
    public Vec3 getGrandVisualPosition(float partialTick) {
        double visualTravel = Math.max(0.0D,
                getGrandPhase() + partialTick - GRAND_JUDGMENT_WINDUP_TICKS);
        return getGrandOrigin().m_82549_(getGrandDirection().m_82490_(visualTravel * GRAND_JUDGMENT_SPEED));
    }

    /**
     * Opacity is a formation ramp times a dissolve fade. Formation is (phase + partialTick) / 14,
     * eased by f·f·(3−2f): phase 7 gives 0.5, which the curve keeps at 0.5, and phase 14 gives 1.
     * The fade is 1 minus dissolve over 12, so dissolve 6 halves the result and dissolve 12 makes
     * it 0. A non-grand entity returns 0.
     */
    public float getGrandProjectionOpacity(float partialTick) {
        if (!isGrandJudgment()) {
            return 0.0F;
        }
        float formation = Mth.m_14036_((getGrandPhase() + partialTick) / 14.0F, 0.0F, 1.0F);
        formation = formation * formation * (3.0F - 2.0F * formation);
        float dispel = 1.0F - Mth.m_14036_(
                (getGrandDissolveTicks() + partialTick) / (float) GRAND_JUDGMENT_DISSOLVE_TICKS,
                0.0F,
                1.0F);
        return formation * dispel;
    }

    /**
     * True only where f_46443_ is set and the synced phase has stayed the same for more than 40
     * consecutive updates, as counted by updateClientGrandVisualWatchdog.
     */
    public boolean isGrandVisualStalled() {
        return this.m_9236_().f_46443_ && this.clientGrandPhaseStallTicks > 40;
    }

    /**
     * Does nothing unless the grand judgment is live and not yet dispelled. It snaps the entity to
     * the projection's current point (origin plus travel so far), starts the dissolve at 1 and
     * sets the velocity to 24 along the direction. Once dispelled, the main update stops routing
     * to tickGrandJudgment, so the inherited update takes over and advanceGrandJudgmentPhase
     * counts the dissolve up.
     */
    public void dispelGrandProjection() {
        if (!isGrandJudgment() || isGrandProjectionDispelled()) {
            return;
        }

        Vec3 visualPosition = getGrandOrigin()
                .m_82549_(getGrandDirection().m_82490_(this.grandJudgmentTravelDistance));
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 1);
        this.m_6034_(visualPosition.f_82479_, visualPosition.f_82480_, visualPosition.f_82481_);
        this.m_20256_(getGrandDirection().m_82490_(GRAND_JUDGMENT_SPEED));
        this.f_19864_ = true;
        this.m_36790_(false);
    }

    /**
     * Clears the grand-judgment flag so the main update runs the ordinary path again, starting
     * from position with the given velocity.
     */
    public void releaseGrandAnchor(Vec3 position, Vec3 velocity) {
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(velocity);
        this.m_36790_(false);
        this.m_20242_(true);
        this.f_19864_ = true;
    }

    /**
     * Tests the visual position at partialTick 0 against the area grown by 1 block on every side.
     * A dispelled or non-grand entity never matches.
     */
    public boolean isGrandVisualInside(AABB area) {
        return isGrandJudgment()
                && !isGrandProjectionDispelled()
                && area.m_82400_(1.0D).m_82390_(getGrandVisualPosition(0.0F));
    }

    /**
     * Prunes null and m_213877_ entries first, then keeps entities in the same level whose visual
     * point lies inside area. The result is a new list, so callers can change it without touching
     * the static set.
     */
    public static List<ThunderTridentEntity> findActiveGrandJudgments(ServerLevel world, AABB area) {
        ACTIVE_GRAND_JUDGMENTS.removeIf(entity -> entity == null || entity.m_213877_());
        List<ThunderTridentEntity> results = new ArrayList<>();
        for (ThunderTridentEntity entity : ACTIVE_GRAND_JUDGMENTS) {
            if (entity.m_9236_() == world && entity.isGrandVisualInside(area)) {
                results.add(entity);
            }
        }
        return results;
    }

    /**
     * Update budget, counted down where f_46443_ is false by both the grand and the ordinary path;
     * reaching 0 discards the entity with no impact. With a 512-block budget, a grand judgment
     * detonates on its 43rd update: 20 windup updates, 22 steps of up to 24 blocks, then the
     * endpoint call. That is well inside 200.
     */
    private int lifeTime = 200;
    private final ItemStack itemStack;
    /**
     * Entities this trident has already struck with lightning. The normal sweep and the enhanced
     * impact skip members, while the delayed normal-hit task strikes the members again.
     */
    private final Set<LivingEntity> struckEntities = new HashSet<>();
    /**
     * Used only for particle jitter in handleClientParticles.
     */
    private final Random random = new Random();
    /**
     * Constructor taking only the type and level. The carried stack defaults to a new
     * THUNDER_TRIDENT stack, and synced values keep their m_8097_ defaults, so enhanced mode is
     * off and look is 0.
     */
    public ThunderTridentEntity(EntityType<? extends ThrownTrident> entityType, Level level) {
        super(entityType, level);
        this.itemStack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
    }

    @Override
    public ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7846_() {
        return this.itemStack;
    }

    /**
     * A live grand judgment returns before the inherited update, so only tickGrandJudgment
     * controls its position and motion. In every other case the inherited update runs first, the
     * lifetime check may discard the entity, and the mode tick and particles follow. The last
     * branch can only be reached by a dispelled grand judgment, because the undispelled case
     * returned earlier, and it advances that entity's dissolve count.
     */
    @Override
    public void m_8119_() {
        if (isGrandJudgment() && !isGrandProjectionDispelled()) {
            tickGrandJudgment();
            return;
        }
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }
        if (isEnhanced()) {
            handleEnhancedTick();
        } else {
            handleNormalTick();
        }
        if (this.m_9236_().f_46443_) {
            handleClientParticles();
        }
        if (!this.m_9236_().f_46443_ && isGrandJudgment() && !this.m_213877_()) {
            advanceGrandJudgmentPhase();
        }
    }

    /**
     * Zeroes the velocity on every update and counts lifeTime down where f_46443_ is false. Where
     * f_46443_ is set, it only feeds the watchdog. Otherwise it calls prepareGrandJudgmentTick and
     * advances the phase only when that returns false; true means the entity was already discarded
     * after detonating.
     */
    private void tickGrandJudgment() {
        this.m_36790_(true);
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }
        // The projection rides along with its caster's eyes while it forms
        Entity caster = this.m_19749_();
        if (caster != null && caster.m_6084_() && caster.m_9236_() == this.m_9236_()) {
            Vec3 casterTrackingPosition = caster.m_146892_();
            this.m_6034_(
                    casterTrackingPosition.f_82479_,
                    casterTrackingPosition.f_82480_,
                    casterTrackingPosition.f_82481_);
        }
        if (this.m_9236_().f_46443_) {
            updateClientGrandVisualWatchdog();
            return;
        }
        if (!prepareGrandJudgmentTick()) {
            advanceGrandJudgmentPhase();
        }
    }

    /**
     * Resets the stall count whenever the synced phase changes and otherwise adds one per update.
     */
    private void updateClientGrandVisualWatchdog() {
        int phase = getGrandPhase();
        if (phase != this.clientLastGrandPhase) {
            this.clientLastGrandPhase = phase;
            this.clientGrandPhaseStallTicks = 0;
            return;
        }
        this.clientGrandPhaseStallTicks++;
    }

    /**
     * Ignored while a grand projection is live, so collisions cannot end it early. Otherwise the
     * inherited handling runs first. Then, where f_46443_ is false, an enhanced throw records the
     * hit location, discards itself and triggers the large impact, while a normal throw runs its
     * impact effects before discarding itself.
     */
    @Override
    protected void m_6532_(HitResult hitResult) {
        if (isGrandJudgment() && !isGrandProjectionDispelled()) {
            return;
        }
        super.m_6532_(hitResult);
        if (!this.m_20193_().f_46443_) {
            if (isEnhanced()) {
                Vec3 hitLocation = hitResult.m_82450_();
                this.m_146870_();
                triggerEnhancedEffects(hitLocation);
            } else {
                triggerNormalHitEffects(hitResult);
                this.m_146870_();
            }
        }
    }

    /**
     * Normal-throw impact; it returns at once when there is no owner. It deals 1.0 damage and
     * knockback from the hit point to each living, non-allied entity other than the owner within a
     * box grown 4 blocks around the hit. It then deals the full damage to a directly hit living
     * entity. When the owner is a ServerPlayer, each hit is wrapped in a TrainingDamageContext
     * labelled for training records.
     */
    private void triggerNormalHitEffects(HitResult hitResult) {
        Player owner = (Player) this.m_19749_();
        if (owner == null) return;
        ServerPlayer trainingOwner = owner instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (trainingOwner != null) {
            TrainingGroundManager.recordCast(trainingOwner, "thunder_trident.impact");
        }

        Vec3 hitPos = hitResult.m_82450_();
        // Direct damage is 20 plus the owner's BaoshiRuntime.originalHealth; a value of 20 from
        // that call gives 40.
        float baseDamage = 20.0F;

        float bonusDamage = BaoshiRuntime.originalHealth(owner) * 1.0F;
        float totalDamage = baseDamage + bonusDamage;

        AABB area = new AABB(hitPos, hitPos).m_82400_(4.0D);
        List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e.m_6084_() && e != owner && !EmberThroneTeamRules.areAllied(owner, e));
        for (LivingEntity target : targets) {
            // Entities refused by DoriaSanctuaryRules get neither the wave damage nor the
            // knockback.
            if (!DoriaSanctuaryRules.checkEntities(owner, this, target).allowed()) {
                continue;
            }
            if (trainingOwner != null) {
                try (var ignored = TrainingDamageContext.push(trainingOwner, "thunder_trident.impact.wave")) {
                    target.m_6469_(owner.m_269291_().m_269075_(owner), 1.0F);
                }
            } else {
                target.m_6469_(owner.m_269291_().m_269075_(owner), 1.0F);
            }
            target.m_147240_(1.0, hitPos.f_82479_ - target.m_20185_(), hitPos.f_82481_ - target.m_20189_());
        }

        LivingEntity directHitTarget = null;
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            Entity hitEntity = ((EntityHitResult)hitResult).m_82443_();
            if (hitEntity instanceof LivingEntity livingTarget) {
                // A refused direct target ends the method here, after the wave has already been
                // applied, so the sound, the particle and the delayed lightning are skipped too.
                if (!DoriaSanctuaryRules.checkEntities(owner, this, livingTarget).allowed()) {
                    return;
                }
                directHitTarget = livingTarget;
                if (trainingOwner != null) {
                    try (var ignored = TrainingDamageContext.push(trainingOwner, "thunder_trident.impact.direct")) {
                        directHitTarget.m_6469_(owner.m_269291_().m_269525_(this, owner), totalDamage);
                    }
                } else {
                    directHitTarget.m_6469_(owner.m_269291_().m_269525_(this, owner), totalDamage);
                }
            }
        }

        this.m_9236_().m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0F, 1.0F);

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123812_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // Only a direct hit on an allowed living entity schedules this follow-up. After a delay of
        // 30, each entity in struckEntities that is still alive and allowed at its current
        // position gets a lightning bolt credited to the owner. The lambda keeps using this
        // entity's set even though the trident was discarded in the meantime.
        if (directHitTarget != null) {
            final LivingEntity finalTarget = directHitTarget;
            DelayedTaskScheduler.scheduleTask(30L, () -> {
                if (finalTarget.m_9236_().m_5776_()) return;
                ServerLevel world = (ServerLevel) finalTarget.m_9236_();
                for (LivingEntity struckEntity : this.struckEntities) {
                    if (struckEntity != null
                            && struckEntity.m_6084_()
                            && DoriaSanctuaryRules
                                    .checkEntityFromPosition(owner, world, struckEntity.m_20182_(), struckEntity)
                                    .allowed()) {
                        LightningBolt lightning = EntityType.f_20465_.m_20615_(world);
                        if (lightning != null) {
                            lightning.m_20219_(struckEntity.m_20182_());
                            TrainingDamageContext.markEntity(lightning, "thunder_trident.lightning");
                            if (owner instanceof ServerPlayer serverPlayer) {
                                CombatOwner.assign(lightning, serverPlayer);
                                lightning.m_20879_(serverPlayer);
                            }
                            world.m_7967_(lightning);
                        }
                    }
                }
            });
        }
    }

    /**
     * Scripted acceleration for a normal throw, keyed on f_19797_. At 29 a sound plays. At 30 the
     * velocity is multiplied by 10 and a sonic-boom packet goes to players within 64. Two
     * scheduled steps then multiply it by 2 and by 1.5 after delays of 5 and 10. Ignoring other
     * changes in between, a speed of 2.5 goes to 25, then 50, then 75.
     */
    private void handleNormalTick() {
        if (this.f_19797_ == 29) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_215772_, SoundSource.PLAYERS, 1.5F, 1.0F);
        }

        if (this.f_19797_ == 30) {
            this.m_20256_(this.m_20184_().m_82490_(10.0D));
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 2.0F, 0.8F);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.5F);

            if (!this.m_9236_().m_5776_()) {
                ModMessages.sendToAllAround(
                        PlayEffectPacket.createSonicBoom(m_20182_(), m_20184_().m_82541_(), 3.0f),
                        m_9236_().m_46472_(),
                        m_20185_(), m_20186_(), m_20189_(),
                        64.0D
                );
            }

            // Both delayed steps check m_213877_ first, so a trident that has already hit and been
            // discarded is not sped up or announced again.
            DelayedTaskScheduler.scheduleTask(5L, () -> {
                if (this.m_213877_()) return;
                this.m_20256_(this.m_20184_().m_82490_(2.0D));
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 1.8F);
                    ModMessages.sendToAllAround(
                            PlayEffectPacket.createSonicBoom(m_20182_(), m_20184_().m_82541_(), 2.0f),
                            m_9236_().m_46472_(),
                            m_20185_(), m_20186_(), m_20189_(),
                            64.0D
                    );
                }
            });

            DelayedTaskScheduler.scheduleTask(10L, () -> {
                if (this.m_213877_()) return;
                this.m_20256_(this.m_20184_().m_82490_(1.5D));
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 2.0F);
                    ModMessages.sendToAllAround(
                            PlayEffectPacket.createSonicBoom(m_20182_(), m_20184_().m_82541_(), 1.0f),
                            m_9236_().m_46472_(),
                            m_20185_(), m_20186_(), m_20189_(),
                            64.0D
                    );
                }
            });
        }

        if (this.f_19797_ > 41) {
            Vec3 currentVel = this.m_20184_();
            if (currentVel.m_82556_() > 0) {
                this.m_20256_(currentVel.m_82541_().m_82490_(currentVel.m_82553_()));
            }
        }

        // From f_19797_ 31 on, where f_46443_ is false, every update sweeps a box grown 30 blocks
        // around the block position. Thanks to struckEntities, this sweep gives each entity the
        // f_19619_ effect for 400 and one lightning bolt only once per trident.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 30) {
            Player owner = (Player) this.m_19749_();
            AABB lightningArea = new AABB(this.m_20183_()).m_82400_(30.0);
            List<LivingEntity> entities = this.m_9236_().m_6443_(LivingEntity.class, lightningArea,
                    entity -> isLightningTarget(owner, entity));

            for (LivingEntity entity : entities) {
                if (!this.struckEntities.contains(entity) && DoriaSanctuaryRules.checkEntities(owner, this, entity).allowed()) {
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400));
                    if (m_9236_() instanceof ServerLevel serverLevel) {
                        LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                        if (lightning != null) {
                            lightning.m_6027_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                            TrainingDamageContext.markEntity(lightning, "thunder_trident.lightning");
                            if (owner instanceof ServerPlayer serverPlayer) {
                                CombatOwner.assign(lightning, serverPlayer);
                                lightning.m_20879_(serverPlayer);
                            }
                            serverLevel.m_7967_(lightning);
                        }
                    }
                    this.struckEntities.add(entity);
                }
            }
        }
    }

    /**
     * Returns true only when it has discarded the entity and detonated, which tells
     * tickGrandJudgment not to advance the phase. A dispelled projection returns false, and so
     * does a set mymod:silence_frozen persistent flag, after dispelling first. Phases 0 to 19 just
     * hold still. Phase 20 plays the launch sounds at the owner's block (or this entity's block)
     * and at the origin, then falls through to the first step in the same update.
     */
    private boolean prepareGrandJudgmentTick() {
        if (isGrandProjectionDispelled()) {
            this.m_36790_(false);
            return false;
        }

        int phase = getGrandPhase();
        Vec3 direction = getGrandDirection();
        if (this.getPersistentData().m_128471_("mymod:silence_frozen")) {
            dispelGrandProjection();
            return false;
        }

        if (phase < GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            return false;
        }
        if (phase == GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            this.f_19864_ = true;
            Entity owner = this.m_19749_();
            BlockPos soundOrigin = owner != null ? owner.m_20183_() : this.m_20183_();
            this.m_9236_().m_5594_(null, soundOrigin, SoundEvents.f_12519_,
                    SoundSource.PLAYERS, 4.0F, 0.62F);
            this.m_9236_().m_5594_(null, BlockPos.m_274446_(getGrandOrigin()),
                    SoundEvents.f_12090_, SoundSource.WEATHER, 12.0F, 0.72F);
        }

        // When the budget is spent, the projection explodes at origin + direction × travel. For
        // example, a 100-block budget is covered by steps of 24, 24, 24, 24 and 4, and the update
        // after that detonates 100 blocks out.
        double remainingTravel = this.grandJudgmentMaxTravelDistance - this.grandJudgmentTravelDistance;
        if (remainingTravel <= 0.0D) {
            Vec3 endpoint = getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
            this.m_146870_();
            triggerEnhancedEffects(endpoint);
            return true;
        }

        // Each step is at most 24 blocks. The chunk at the next point is requested and
        // force-loaded before the ray test over this segment runs.
        double stepLength = Math.min(GRAND_JUDGMENT_SPEED, remainingTravel);
        Vec3 step = direction.m_82490_(stepLength);
        Vec3 currentPosition = getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
        Vec3 nextPosition = currentPosition.m_82549_(step);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            ChunkPos nextChunk = new ChunkPos(BlockPos.m_274446_(nextPosition));
            serverLevel.m_6325_(nextChunk.f_45578_, nextChunk.f_45579_);
            forceTravelChunk(serverLevel, nextChunk);
        }

        // Ray test from the current point to the next against block colliders, ignoring fluids.
        // Any block hit detonates at the hit location and ends the projection; entities are not
        // tested on this path.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(currentPosition, nextPosition,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hitLocation = blockHit.m_82450_();
            this.m_146870_();
            triggerEnhancedEffects(hitLocation);
            return true;
        }

        // With no hit, the velocity stays zero and only the travel counter moves. The entity
        // itself does not move along the path; clients derive the visual point from the phase
        // instead.
        this.m_20256_(Vec3.f_82478_);
        this.f_19864_ = true;
        this.grandJudgmentTravelDistance += stepLength;
        return false;
    }

    /**
     * While dispelled, raises the dissolve count by one up to 12 and leaves the phase frozen;
     * otherwise adds one to the phase. It runs only where f_46443_ is false, so other instances
     * see both counters through synced data.
     */
    private void advanceGrandJudgmentPhase() {
        if (isGrandProjectionDispelled()) {
            int dissolve = Math.min(GRAND_JUDGMENT_DISSOLVE_TICKS, getGrandDissolveTicks() + 1);
            this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, dissolve);
            return;
        }
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, getGrandPhase() + 1);
    }

    /**
     * Enhanced tridents draw a line of particles from the previous position to the current one;
     * for a grand judgment these are the visual positions one phase apart. Points are spaced about
     * 0.65 apart, with the sample count held between 2 and 12. A moving projection spans 24
     * blocks, about 37 spacings, so 12 is used and 13 points are drawn, every third getting an
     * extra particle. All of them drift against the direction.
     */
    private void handleClientParticles() {
        Vec3 direction = isGrandJudgment()
                ? getGrandDirection()
                : this.m_20184_().m_82541_();
        if (isEnhanced()) {
            Vec3 start = isGrandJudgment()
                    ? getGrandVisualPosition(-1.0F)
                    : new Vec3(this.f_19790_, this.f_19791_, this.f_19792_);
            Vec3 end = isGrandJudgment()
                    ? getGrandVisualPosition(0.0F)
                    : this.m_20182_();
            double distance = start.m_82554_(end);
            int samples = Mth.m_14045_(Mth.m_14165_(distance / 0.65D), 2, 12);
            for (int sample = 0; sample <= samples; sample++) {
                Vec3 point = start.m_165921_(end, (double) sample / samples);
                this.m_9236_().m_6493_(
                        ParticleTypes.f_175830_, true,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        -direction.f_82479_ * 0.04D,
                        -direction.f_82480_ * 0.04D,
                        -direction.f_82481_ * 0.04D);
                if ((sample % 3) == 0) {
                    this.m_9236_().m_6493_(
                            ParticleTypes.f_123810_, true,
                            point.f_82479_, point.f_82480_, point.f_82481_,
                            -direction.f_82479_ * 0.015D,
                            -direction.f_82480_ * 0.015D,
                            -direction.f_82481_ * 0.015D);
                }
            }
            return;
        }
        // Normal tridents always get two spark particles jittered by up to 0.4 on each axis. The
        // directional trail below is added only when no player's eye position is within the
        // distance tested next.
        for (int i = 0; i < 2; i++) {
            double offsetX = (this.random.nextDouble() - 0.5) * 0.8;
            double offsetY = (this.random.nextDouble() - 0.5) * 0.8;
            double offsetZ = (this.random.nextDouble() - 0.5) * 0.8;
            this.m_9236_().m_7106_(ParticleTypes.f_123809_, this.m_20185_() + offsetX, this.m_20186_() + offsetY, this.m_20189_() + offsetZ, 0.0, 0.0, 0.0);
        }

        // Skip the trail when a player is close enough to have it in their face
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_146892_().m_82557_(this.m_20182_()) < 16.0) return;
        }

        // Trail particles are jittered by up to 0.25 and move at 0.1 along the flight direction.
        for (int i = 0; i < 3; i++) {
            double offsetX = (this.random.nextDouble() - 0.5) * 0.5;
            double offsetY = (this.random.nextDouble() - 0.5) * 0.5;
            double offsetZ = (this.random.nextDouble() - 0.5) * 0.5;
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, this.m_20185_() + offsetX, this.m_20186_() + offsetY, this.m_20189_() + offsetZ, direction.f_82479_ * 0.1, direction.f_82480_ * 0.1, direction.f_82481_ * 0.1);
        }
    }

    /**
     * Moves this entity's forced chunk to chunkPos under the fantasyweapons id. It forces the new
     * chunk, releases the previous one if any, and does nothing when the chunk has not changed.
     */
    private void forceTravelChunk(ServerLevel serverLevel, ChunkPos chunkPos) {
        if (chunkPos.equals(this.lastKnownChunkPos)) {
            return;
        }
        ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
                chunkPos.f_45578_, chunkPos.f_45579_, true, true);
        if (this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
                    this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
        }
        this.lastKnownChunkPos = chunkPos;
    }

    /**
     * Keeps m_20242_ set to true whenever m_20068_ reports false. Outside grand judgment, it holds
     * the speed constant: the first call stores the current speed under InitialSpeed in persistent
     * data, and every call rescales the velocity to that length while keeping its direction, so a
     * throw at 3.0 stays at 3.0.
     */
    private void handleEnhancedTick() {
        if (!this.m_20068_()) {
            this.m_20242_(true);
        }

        if (!isGrandJudgment()) {
            if (!this.getPersistentData().m_128441_("InitialSpeed")) {
                this.getPersistentData().m_128347_("InitialSpeed", this.m_20184_().m_82553_());
            }
            double initialSpeed = this.getPersistentData().m_128459_("InitialSpeed");
            Vec3 currentVelocity = this.m_20184_();
            if (currentVelocity.m_82556_() > 0) {
                this.m_20256_(currentVelocity.m_82541_().m_82490_(initialSpeed));
            }
        }

        if (!this.m_9236_().f_46443_ && !isGrandJudgment()) {
            ServerLevel serverLevel = (ServerLevel) this.m_9236_();
            ChunkPos currentChunkPos = this.m_146902_();

            // Same force-then-release swap as forceTravelChunk, but it follows the chunk the
            // entity is in rather than the next chunk of a grand path.
            if (!currentChunkPos.equals(this.lastKnownChunkPos)) {
                ForgeChunkManager.forceChunk(
                        serverLevel, "fantasyweapons", this,
                        currentChunkPos.f_45578_, currentChunkPos.f_45579_, true, true
                );

                if (this.lastKnownChunkPos != null) {
                    ForgeChunkManager.forceChunk(
                            serverLevel, "fantasyweapons", this,
                            this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false
                    );
                }

                this.lastKnownChunkPos = currentChunkPos;
            }
        }
    }

    /**
     * Where f_46443_ is false, releases the last forced chunk of an enhanced trident. The entity
     * always leaves ACTIVE_GRAND_JUDGMENTS before the inherited removal runs.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && this.isEnhanced() && this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk(
                    (ServerLevel) this.m_9236_(), "fantasyweapons", this,
                    this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false
            );
        }
        ACTIVE_GRAND_JUDGMENTS.remove(this);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_142389_() {
        return isEnhanced();
    }

    /**
     * Uses the grand direction for a projection and the current velocity otherwise; the overload
     * below handles a near-zero result.
     */
    private void triggerEnhancedEffects(Vec3 hitCenter) {
        Vec3 impactDirection = isGrandJudgment()
                ? getGrandDirection()
                : this.m_20184_();
        triggerEnhancedEffects(hitCenter, impactDirection);
    }

    /**
     * Large impact. On a ServerLevel, DoriaGrandJudgmentLedger.checkExplosion for the cast id in
     * persistent data (null if absent) can veto the whole impact; the ledger entry is then
     * finished and nothing else happens. Otherwise the method sends the impact packet to players
     * within 192, applies JudgmentfallMarks, plays sounds, strikes lightning targets within 50
     * blocks and schedules the explosion pattern.
     */
    void triggerEnhancedEffects(Vec3 hitCenter, Vec3 requestedImpactDirection) {
        Level level = this.m_20193_();
        BlockPos hitPos = BlockPos.m_274446_(hitCenter);
        Player owner = (Player) this.m_19749_();
        ServerPlayer trainingOwner = owner instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        UUID doriaCastId = this.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? this.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast")
                : null;
        if (level instanceof ServerLevel serverLevel) {
            if (!DoriaGrandJudgmentLedger.checkExplosion(
                    doriaCastId, owner, this, serverLevel, hitCenter).allowed()) {
                DoriaGrandJudgmentLedger.finish(doriaCastId);
                return;
            }
        }
        // The direction falls back in order: the requested vector, then m_20182_() minus the
        // f_19790_..f_19792_ triple, then straight down. The result is normalised before it is
        // used for the packet and the blast offsets.
        Vec3 impactDirection = requestedImpactDirection;
        if (impactDirection.m_82556_() < 1.0E-8D) {
            impactDirection = this.m_20182_().m_82546_(
                    new Vec3(this.f_19790_, this.f_19791_, this.f_19792_));
        }
        if (impactDirection.m_82556_() < 1.0E-8D) {
            impactDirection = new Vec3(0.0D, -1.0D, 0.0D);
        }
        impactDirection = impactDirection.m_82541_();

        if (level instanceof ServerLevel serverLevel) {
            ModMessages.sendToAllAround(
                    PlayEffectPacket.createJudgmentfallImpact(
                            hitCenter,
                            impactDirection,
                            JudgmentLook.judgmentOf(look())),
                    level.m_46472_(),
                    hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_,
                    192.0D);
            JudgmentfallMarks.afflict(
                    serverLevel,
                    owner,
                    hitCenter,
                    JudgmentLook.judgmentOf(look()));
            serverLevel.m_8767_(
                    ParticleTypes.f_123747_,
                    hitCenter.f_82479_,
                    hitCenter.f_82480_,
                    hitCenter.f_82481_,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0);
        }

        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 5.0f, 0.72f);
        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_, SoundEvents.f_12090_, SoundSource.WEATHER, 3.2f, 0.62f);
        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.58f);

        AABB lightningArea = new AABB(hitPos).m_82400_(50.0);
        List<LivingEntity> entities = level.m_6443_(
                LivingEntity.class,
                lightningArea,
                entity -> isLightningTarget(owner, entity)
        );
        // Skips refused and already-struck entities. Each remaining one gets f_19619_ for 400 and
        // a lightning bolt credited to a ServerPlayer owner, then is recorded in struckEntities so
        // a repeat impact from this trident skips it.
        for (LivingEntity entity : entities) {
            if (!DoriaSanctuaryRules.checkEntities(owner, this, entity).allowed()) {
                continue;
            }
            if (struckEntities.contains(entity)) continue;
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400));

            if (level instanceof ServerLevel serverLevel) {
                LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                if (lightning != null) {
                    lightning.m_6027_(
                            entity.m_20185_(),
                            entity.m_20186_(),
                            entity.m_20189_());
                    TrainingDamageContext.markEntity(lightning, "thunder_trident.lightning");
                    if (owner instanceof ServerPlayer serverPlayer) {
                        CombatOwner.assign(lightning, serverPlayer);
                        lightning.m_20879_(serverPlayer);
                    }
                    serverLevel.m_7967_(lightning);
                }
            }

            struckEntities.add(entity);
        }

        // The main explosion, radius 125 at the impact point, fires now. Every explosion here, the
        // delayed ones included, goes through explodeWithTrainingSource and its own ledger check.
        if (level instanceof ServerLevel serverLevel) {
            explodeWithTrainingSource(
                    serverLevel,
                    trainingOwner,
                    hitCenter.f_82479_,
                    hitCenter.f_82480_,
                    hitCenter.f_82481_,
                    125.0f);

            // Side blasts use the impact direction flattened to the horizontal plane. When that is
            // near zero (squared length under 1e-4, as for a straight-down strike), it falls back
            // to +Z, so left never comes from a zero vector.
            Vec3 horizontal = new Vec3(
                    impactDirection.f_82479_,
                    0.0D,
                    impactDirection.f_82481_);
            horizontal = horizontal.m_82556_() < 1.0E-4D
                    ? new Vec3(0.0D, 0.0D, 1.0D)
                    : horizontal.m_82541_();
            Vec3 left = horizontal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_();
            double offset = 10.0;

            // Secondary blasts above, below and to both sides of the impact
            List<Vec3> cross = List.of(
                    hitCenter.m_82520_(0, offset, 0),
                    hitCenter.m_82520_(0, -offset, 0),
                    hitCenter.m_82549_(left.m_82490_(offset)),
                    hitCenter.m_82549_(left.m_82490_(-offset))
            );
            // Four radius-100 blasts, 10 blocks above, below and to each side, all fire together
            // after a delay of 1.
            DelayedTaskScheduler.scheduleTask(1L, () -> {
                for (Vec3 at : cross) {
                    explodeWithTrainingSource(
                            serverLevel,
                            trainingOwner,
                            at.f_82479_,
                            at.f_82480_,
                            at.f_82481_,
                            100.0f);
                }
            });

            // Follow-up blasts along the impact direction at 25, 45, 65 and 85 blocks, fired after
            // delays of 3, 5, 7 and 9. Each one explodes at the integer block coordinates of its
            // point only if serverLevel.m_46749_ accepts that block, but its sound plays either
            // way.
            double[] penetrations = {25.0, 45.0, 65.0, 85.0};

            for (int i = 0; i < penetrations.length; i++) {
                Vec3 at = hitCenter.m_82549_(impactDirection.m_82490_(penetrations[i]));
                BlockPos block = BlockPos.m_274446_(at);
                DelayedTaskScheduler.scheduleTask(3 + i * 2, () -> {
                    if (serverLevel.m_46749_(block)) {
                        explodeWithTrainingSource(
                                serverLevel,
                                trainingOwner,
                                block.m_123341_(),
                                block.m_123342_(),
                                block.m_123343_(),
                                125.0f);
                    }
                    serverLevel.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12089_, SoundSource.PLAYERS, 3.0f, 0.6f);
                });
            }
        }

        // The ledger entry is finished after a delay of 10, which is scheduled later than the last
        // follow-up blast at 9.
        DelayedTaskScheduler.scheduleTask(10L, () ->
                DoriaGrandJudgmentLedger.finish(doriaCastId));
    }

    /**
     * Never targets the owner or an entity for which m_6084_ is false. A ServerPlayer owner defers
     * to CombatTargetingService.canHarm. Any other owner, including none, limits targets to Enemy
     * instances.
     */
    private static boolean isLightningTarget(Player owner, LivingEntity entity) {
        if (entity == owner || !entity.m_6084_()) {
            return false;
        }
        if (owner instanceof ServerPlayer serverOwner) {
            return CombatTargetingService.canHarm(serverOwner, entity);
        }
        return entity instanceof Enemy;
    }

    /**
     * Reads the cast id again and lets the ledger veto this single explosion, naming the
     * ServerPlayer owner, or else the m_19749_ entity, as responsible. Explosions use
     * ExplosionInteraction.MOB with this entity as source. With a ServerPlayer owner they run
     * inside a thunder_trident.explosion training context.
     */
    private void explodeWithTrainingSource(ServerLevel level, ServerPlayer owner,
                                           double x, double y, double z, float radius) {
        UUID castId = this.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? this.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast")
                : null;
        Entity responsible = owner == null ? this.m_19749_() : owner;
        if (!DoriaGrandJudgmentLedger.checkExplosion(
                castId, responsible, this, level, new Vec3(x, y, z)).allowed()) {
            return;
        }
        if (owner == null) {
            level.m_254849_(this, x, y, z, radius, Level.ExplosionInteraction.MOB);
            return;
        }
        try (var ignored = TrainingDamageContext.push(owner, "thunder_trident.explosion")) {
            level.m_254849_(this, x, y, z, radius, Level.ExplosionInteraction.MOB);
        }
    }
}
