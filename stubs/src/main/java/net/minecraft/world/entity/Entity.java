// Stand-in for Minecraft's Entity: position, motion, rotation, box, ticks, ids and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private boolean noGravity;
    private int remainingFireTicks;

    /** tickCount */ public int f_19797_;
    /** invulnerableTime */ public int f_19802_;
    /** hurtMarked */ public boolean f_19864_;
    /** xo, yo, zo */ public double f_19854_, f_19855_, f_19856_;
    /** xOld, yOld, zOld */ public double f_19790_, f_19791_, f_19792_;
    /** The same six under their Mojang names; kept in step wherever the stand-in sets them. */
    public double xo, yo, zo, xOld, yOld, zOld;
    /** entityData */ protected final net.minecraft.network.syncher.SynchedEntityData f_19804_;
    /** onGround */ private boolean onGround;
    private boolean invulnerable;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private boolean addedToWorld;
    /** fallDistance */ public float f_19789_;
    /** hasImpulse */ public boolean f_19812_;
    private boolean invisible;
    /** yRotO, xRotO */ public float f_19859_, f_19860_;
    /** The same two under their Mojang names; kept in step wherever the stand-in sets them. */
    public float yRotO, xRotO;
    /** random */ protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? new EntityDimensions(0.6F, 1.8F) : new EntityDimensions(type.m_20678_(), type.m_20679_());
        this.f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this);
        m_8097_();
        m_6034_(0, 0, 0);
        // Forge gathers an entity's capabilities as it is built.
        net.minecraftforge.event.AttachCapabilitiesEvent<Entity> attach = new net.minecraftforge.event.AttachCapabilitiesEvent<>(Entity.class, this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(attach);
        capabilities = java.util.List.copyOf(attach.getCapabilities().values());
    }

    /** defineSynchedData */ protected void m_8097_() {}
    /** onSyncedDataUpdated */ public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {}
    private final java.util.List<net.minecraftforge.common.capabilities.ICapabilityProvider> capabilities;
    private boolean capabilitiesValid = true;

    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) { return getCapability(cap, null); }
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        if (capabilitiesValid) for (var provider : capabilities) {
            var found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return net.minecraftforge.common.util.LazyOptional.empty();
    }
    public void invalidateCaps() { capabilitiesValid = false; }
    public void reviveCaps() { capabilitiesValid = true; }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** level */ public Level m_9236_() { return level; }
    /** level, the older name */ public Level m_20193_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /** getType */ public EntityType<?> m_6095_() { return type; }
    /** getId */ public int m_19879_() { return id; }
    /** setId */ public void m_20234_(int id) { this.id = id; }
    /** getUUID */ public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return m_20148_(); }
    /** setUUID */ public void m_20084_(UUID uuid) { this.uuid = uuid; }
    /** getServer */ public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** position */ public Vec3 m_20182_() { return position; }
    private boolean silent;
    /** isSilent */ public boolean m_20067_() { return silent; }
    /** setSilent */ public void m_20225_(boolean v) { silent = v; }
    /** setRemainingFireTicks */ public void m_7311_(int ticks) { remainingFireTicks = ticks; }

    // The same, under Mojang's names, as some of this mod's files call them.
    public Vec3 position() { return m_20182_(); }
    public Vec3 getViewVector(float partialTick) { return m_20154_(); }
    /** getX */ public double m_20185_() { return position.f_82479_; }
    /** getY */ public double m_20186_() { return position.f_82480_; }
    /** getZ */ public double m_20189_() { return position.f_82481_; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    /** getEyeY */ public double m_20188_() { return position.f_82480_ + m_20192_(); }
    /** getEyeHeight */ public float m_20192_() { return m_20206_() * 0.85F; }
    public float getEyeHeight() { return m_20192_(); }
    /** getEyePosition */ public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    /** getBbWidth */ public float m_20205_() { return dimensions.width(); }
    /** getBbHeight */ public float m_20206_() { return dimensions.height(); }
    /** getDimensions: the type's size, whatever the pose */
    public EntityDimensions m_6972_(Pose pose) { return type == null ? new EntityDimensions(0.6F, 1.8F) : new EntityDimensions(type.m_20678_(), type.m_20679_()); }
    /** chunkPosition */ public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    /** onGround */ public boolean m_20096_() { return onGround; }
    /** isInvulnerable */ public boolean m_20147_() { return invulnerable; }
    /** setInvulnerable */ public void m_20331_(boolean v) { invulnerable = v; }
    /** addAdditionalSaveData */ protected void m_7380_(CompoundTag tag) {}
    /** readAdditionalSaveData */ protected void m_7378_(CompoundTag tag) {}
    /** isAlwaysTicking */ public boolean m_142389_() { return false; }
    /** isInvisible */ public boolean m_20145_() { return invisible; }
    /** setInvisible */ public void m_6842_(boolean v) { invisible = v; }
    public void setInvisible(boolean v) { m_6842_(v); }
    private boolean shiftKeyDown;
    /** isCrouching: while the shift key is down */ public boolean m_6047_() { return shiftKeyDown; }
    /** setShiftKeyDown */ public void m_20260_(boolean down) { shiftKeyDown = down; }
    /** interact: a player right-clicks this entity; a plain entity does nothing */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** isDiscrete: crouching hides the name tag behind walls */ public boolean m_20163_() { return m_6047_(); }
    /** isInvisibleTo: the stand-in has no teams, so an invisible entity is invisible to all */
    public boolean m_20177_(net.minecraft.world.entity.player.Player viewer) { return m_20145_(); }
    /** isVehicle: the stand-in carries no passengers */ public boolean m_20160_() { return false; }
    /** getNameTagOffsetY */ public float m_278726_() { return m_20206_() + 0.5F; }
    /** playSound: heard at the entity's position */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (level != null) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }
    /** setYHeadRot */ public void m_5616_(float v) {}
    public void setYHeadRot(float v) { m_5616_(v); }
    /** moveTo(Vec3) */ public void m_20219_(Vec3 v) { m_6027_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** getViewVector(partial) */ public Vec3 m_20252_(float partial) { return m_20154_(); }
    /** getPosition(partial) */
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partial, f_19855_ + (m_20186_() - f_19855_) * partial, f_19856_ + (m_20189_() - f_19856_) * partial);
    }
    /** getEyePosition(partial) */ public Vec3 m_20299_(float partial) { return m_20318_(partial).m_82520_(0, m_20192_(), 0); }
    /** isPickable */ public boolean m_6087_() { return false; }
    /** canBeCollidedWith */ public boolean m_5829_() { return false; }
    /** isPushable */ public boolean m_6094_() { return false; }
    /** shouldBeSaved */ public boolean m_142391_() { return !m_213877_(); }
    /** noPhysics */ public boolean f_19794_;
    /** blockPosition */ public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    /** getBoundingBox */ public AABB m_20191_() { return bb; }
    /** setPos */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = m_20205_() / 2F;
        bb = new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }
    /** setPos(Vec3) */ public void m_146884_(Vec3 v) { m_6034_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** moveTo */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        xo = x; yo = y; zo = z;
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }
    public void moveTo(double x, double y, double z, float yaw, float pitch) { m_7678_(x, y, z, yaw, pitch); }
    /** moveTo(x, y, z), keeping the rotation */ public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    /** setMaxUpStep */ public void m_274367_(float height) { }
    /** copyPosition */ public void m_20359_(Entity other) { m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_()); }
    /** teleportTo */ public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** getDeltaMovement */ public Vec3 m_20184_() { return deltaMovement; }
    /** setDeltaMovement */ public void m_20256_(Vec3 v) { deltaMovement = v; }
    /** setDeltaMovement */ public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    /** getYRot */ public float m_146908_() { return yRot; }
    /** setYRot */ public void m_146922_(float v) { yRot = v; }
    public void setYRot(float v) { m_146922_(v); }
    /** getXRot */ public float m_146909_() { return xRot; }
    /** setXRot */ public void m_146926_(float v) { xRot = v; }
    public void setXRot(float v) { m_146926_(v); }
    /** getLookAngle */ public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }
    /** isSpectator */ public boolean m_5833_() { return false; }
    /** setPose */ public void m_20124_(Pose pose) { this.pose = pose; }
    /** getPose */ public Pose m_20089_() { return pose; }
    /** refreshDimensions: the box takes the size for the current pose, at the current position */
    public void m_6210_() { dimensions = m_6972_(pose); m_6034_(m_20185_(), m_20186_(), m_20189_()); }
    /** isInvulnerableTo: an invulnerable entity takes only what bypasses invulnerability */
    public boolean m_6673_(DamageSource source) { return m_213877_() || (m_20147_() && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)); }
    /** push(x, y, z) */ public void m_5997_(double x, double y, double z) { m_20256_(m_20184_().m_82520_(x, y, z)); }
    /** push(entity): the stand-in has no collisions */ public void m_7334_(Entity other) {}
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    /** move: the stand-in has no block collision, the entity moves by the whole amount */
    public void m_6478_(MoverType type, net.minecraft.world.phys.Vec3 by) { m_6034_(m_20185_() + by.f_82479_, m_20186_() + by.f_82480_, m_20189_() + by.f_82481_); }
    /** isAlliedTo: the stand-in has no teams */ public boolean m_7307_(Entity other) { return false; }
    /** hasPermissions */ public boolean m_20310_(int level) { return false; }
    /** isNoGravity */ public boolean m_20068_() { return noGravity; }
    /** setNoGravity */ public void m_20242_(boolean v) { noGravity = v; }
    public void setNoGravity(boolean v) { m_20242_(v); }

    /** distanceTo */ public float m_20270_(Entity o) { return (float) Math.sqrt(m_20280_(o)); }
    /** distanceToSqr(Entity) */ public double m_20280_(Entity o) { return position.m_82557_(o.position); }
    /** distanceToSqr(Vec3) */ public double m_20238_(Vec3 v) { return position.m_82557_(v); }
    /** distanceToSqr(x, y, z) */ public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }

    /** isAlive */ public boolean m_6084_() { return removalReason == null; }
    /** isRemoved */ public boolean m_213877_() { return removalReason != null; }
    /** remove */ public void m_142687_(RemovalReason reason) { if (removalReason == null) { removalReason = reason; if (level != null) level.removed(this); } }
    /** discard */ public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /** kill */ public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    /** startRiding */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    /** getAddEntityPacket */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this);
    }
    /** getMaxAirSupply */ public int m_6062_() { return 300; }
    /** setAirSupply */ public void m_20301_(int air) { }
    /** getVehicle */ public Entity m_20202_() { return vehicle; }
    /** isPassenger */ public boolean m_20159_() { return vehicle != null; }
    /** getFirstPassenger */ public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }

    /** hurt: a plain entity takes no damage */
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    /** damageSources */ public DamageSources m_269291_() { return level.m_269111_(); }
    /** isOnFire */ public boolean m_6060_() { return remainingFireTicks > 0; }
    /** setSecondsOnFire */ public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    /** clearFire */ public void m_20095_() { remainingFireTicks = 0; }
    /** getRemainingFireTicks */ public int m_20094_() { return remainingFireTicks; }

    /** getName */ public Component m_7755_() { return Component.m_237115_(type == null ? "entity" : type.m_20675_()); }
    /** getDisplayName */ public Component m_5446_() { return m_7755_(); }
    /** sendSystemMessage: an entity that isn't a player hears nothing */
    public void m_213846_(Component message) {}

    /** baseTick, then tick; the level calls it each tick */
    public void m_8119_() {
        f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_();
        f_19790_ = f_19854_; f_19791_ = f_19855_; f_19792_ = f_19856_;
        f_19859_ = yRot; f_19860_ = xRot;
        xo = xOld = f_19854_; yo = yOld = f_19855_; zo = zOld = f_19856_;
        yRotO = yRot; xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        f_19797_++;
    }

    /** The name shown in the host's log. */
    public String describe() { return (type == null ? getClass().getSimpleName() : type.m_20675_()) + "#" + id; }

    private Component customName;
    private boolean customNameVisible;
    /** setCustomName */ public void m_6593_(Component name) { customName = name; }
    /** hasCustomName */ public boolean m_8077_() { return customName != null; }
    /** isCustomNameVisible */ public boolean m_20151_() { return customNameVisible; }
    /** setCustomNameVisible */ public void m_20340_(boolean visible) { customNameVisible = visible; }
    /** getPassengers */ public java.util.List<Entity> m_20197_() { return java.util.List.copyOf(passengers); }
    /** stopRiding */ public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    /** lookAt: turns to face the point from the anchor */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F);
    }
    /** pick: the first block along the view, or a miss at its end */
    public net.minecraft.world.phys.HitResult m_19907_(double reach, float partialTick, boolean fluids) {
        Vec3 eye = m_20299_(partialTick);
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(reach));
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
}
