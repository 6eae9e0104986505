// Stand-in for Minecraft's Level: its entities, a sparse block map (air elsewhere), game time, random and players.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    /** OVERWORLD */ public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    /** NETHER */ public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_nether"));
    /** END */ public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_end"));

    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new java.util.HashMap<>();
    private final ResourceKey<Level> dimension;
    private final LevelData levelData;
    private final boolean clientSide;
    /** isClientSide */ public final boolean f_46443_;
    private final RandomSource random = RandomSource.m_216327_();
    /** random */ public final RandomSource f_46441_ = random;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, LevelData levelData, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.levelData = levelData;
        this.clientSide = clientSide;
        this.f_46443_ = clientSide;
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
    }

    /** isClientSide */ public boolean m_5776_() { return clientSide; }
    /** dimension */ public ResourceKey<Level> m_46472_() { return dimension; }
    /** getLevelData */ public LevelData m_6106_() { return levelData; }
    private final GameRules gameRules = new GameRules();
    /** getGameRules */ public GameRules m_46469_() { return gameRules; }
    public GameRules getGameRules() { return m_46469_(); }
    /** getGameTime */ public long m_46467_() { return gameTime; }
    /** getDayTime */ public long m_46468_() { return gameTime; }
    /** isNight: day time 13000 to 23000 */ public boolean m_46462_() { long t = m_46468_() % 24000L; return t >= 13000L && t < 23000L; }
    /** getMaxLocalRawBrightness: light isn't modelled, so open sky: 15 by day, 4 at night */
    public int m_46803_(BlockPos pos) { return m_46462_() ? 4 : 15; }
    private net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome;
    /** getBiome: world generation isn't rebuilt, so a level is one flat world of one biome */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        if (biome == null) biome = net.minecraft.world.level.biome.Biome.of(dimension.m_135782_());
        return biome;
    }
    /** getRandom */ public RandomSource m_213780_() { return random; }
    /** registryAccess */ public RegistryAccess m_9598_() { return registryAccess; }
    /** damageSources */ public DamageSources m_269111_() { return damageSources; }
    /** getServer */ public MinecraftServer m_7654_() { return null; }

    /** addFreshEntity: EntityJoinLevelEvent may refuse it */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        // An entity whose id is already stored replaces the old one, whereas Minecraft refuses an
        // entity whose UUID is already present.
        entities.put(entity.m_19879_(), entity);
        entity.onAddedToWorld();
        added(entity);
        return true;
    }
    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }
    /** getPlayerByUUID */
    public Player m_46003_(java.util.UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    /** getEntity(id) */ public Entity m_6815_(int id) { return entities.get(id); }
    public Iterable<Entity> allEntities() { return new ArrayList<>(entities.values()); }
    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }
    /** getEntitiesOfClass */ public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> e.m_6084_()); }
    /** getEntities(except, box, filter) */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }
    /** players */ public abstract List<? extends Player> m_6907_();

    /** getBlockState */ public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, no neighbours are updated and the result is always true; Minecraft
        // returns false when the state is unchanged or the position is outside the world.
        if (state.m_60795_()) blocks.remove(pos.m_7949_()); else blocks.put(pos.m_7949_(), state);
        return true;
    }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    /** getHeight(type, x, z): one above the highest block that isn't air, or the bottom of the world */
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and the floor is -64 in every dimension, though
        // Minecraft's nether and end start at 0.
        int top = -64;
        for (BlockPos pos : blocks.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z && !blocks.get(pos).m_60795_()) top = Math.max(top, pos.m_123342_() + 1);
        }
        return top;
    }
    /** clip: the first block that isn't air along the ray, walking it block by block */
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.m_45702_(), to = context.m_45693_();
        net.minecraft.world.phys.Vec3 d = to.m_82546_(from);
        double length = d.m_82553_();
        // Eight samples per block (a ray 2 blocks long takes 16 steps, 17 samples) can miss a
        // block the ray only grazes at a corner. The hit location is a sample point inside the
        // block, not a point on its face as in Minecraft. The block and fluid modes are never
        // consulted.
        int steps = (int) Math.ceil(length * 8.0);
        for (int i = 0; i <= steps && !blocks.isEmpty(); i++) {
            net.minecraft.world.phys.Vec3 at = steps == 0 ? from : from.m_82549_(d.m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(at);
            if (!m_8055_(pos).m_60795_()) {
                net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.m_82512_(pos);
                net.minecraft.core.Direction face = net.minecraft.core.Direction.m_122372_(-d.f_82479_, -d.f_82480_, -d.f_82481_);
                return new net.minecraft.world.phys.BlockHitResult(at, face, pos, false);
            }
        }
        net.minecraft.world.phys.Vec3 back = from.m_82546_(to);
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to,
                net.minecraft.core.Direction.m_122372_(back.f_82479_, back.f_82480_, back.f_82481_), BlockPos.m_274446_(to));
    }
    /** playSound: the watcher hears it */
    public void m_6263_(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        watcher.sound(this, sound, x, y, z);
    }
    /** playSound(at a block) */
    public void m_5594_(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
    /** explode: living things within twice the radius take damage falling off with distance (blocks aren't broken) */
    public void m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (f_46443_) return;
        net.minecraft.world.phys.Vec3 centre = new net.minecraft.world.phys.Vec3(x, y, z);
        double reach = radius * 2.0;
        m_6263_(null, x, y, z, net.minecraft.sounds.SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.BLOCKS, 4.0F, 1.0F);
        // Only living entities are hit here; Minecraft's explosion also hurts and pushes other
        // entities, such as dropped items.
        for (LivingEntity e : m_6443_(LivingEntity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), Entity::m_6084_)) {
            double d = Math.sqrt(e.m_20238_(centre)) / reach;
            if (d > 1.0) continue;
            // Impact leaves out how much of the entity the blast reaches past blocks, and no
            // knockback follows; Minecraft multiplies impact by that exposure.
            double impact = 1.0 - d;
            // Radius 3 gives reach 6; at distance 3 impact is 0.5 and damage is 16.75, which
            // Minecraft would truncate to 16.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.m_6469_(m_269111_().m_269299_(net.minecraft.resources.ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("explosion")), source, source), damage);
        }
    }
    /** playLocalSound: only a client level hears it */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    /** addParticle: drawing is a no-op */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /** addParticle(alwaysShow) */
    public void m_6493_(net.minecraft.core.particles.ParticleOptions particle, boolean always, double x, double y, double z, double dx, double dy, double dz) {}
    /** canSeeSky: nothing solid stands above the position */
    public boolean m_45527_(BlockPos pos) {
        for (var e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() > pos.m_123342_() && !e.getValue().m_60795_()) return false;
        }
        return true;
    }
    /** noCollision: no block in the box (the stand-in's blocks are full cubes) */
    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }
    /** getBlockCollisions: the shapes of the blocks in the box */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        for (var e : blocks.entrySet()) if (!e.getValue().m_60795_() && new AABB(e.getKey()).m_82381_(box)) out.add(net.minecraft.world.phys.shapes.VoxelShape.BLOCK);
        return out;
    }
    /** getEntities(except, box) */ public List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> true); }
    /** getFluidState: the stand-in has no fluids */ public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) { return net.minecraft.world.level.material.FluidState.EMPTY; }
    /** getChunkAt */ public net.minecraft.world.level.chunk.LevelChunk m_46865_(BlockPos pos) { return new net.minecraft.world.level.chunk.LevelChunk(new ChunkPos(pos)); }
    /** destroyBlock */ public boolean m_46961_(BlockPos pos, boolean drop) { return !m_8055_(pos).m_60795_() && m_7471_(pos, false); }
    /** levelEvent: a vanilla effect (block break particles, sounds) at a position; nothing is drawn */
    public void m_46796_(int type, BlockPos pos, int data) {}
    /** getDifficulty */ public net.minecraft.world.Difficulty m_46791_() { return net.minecraft.world.Difficulty.NORMAL; }
    /** isPositionEntityTicking: every loaded position ticks */ public boolean m_143340_(BlockPos pos) { return true; }
    /** setBlockAndUpdate */ public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_46597_(pos, state); }
    /** removeBlock */ public boolean m_7471_(BlockPos pos, boolean moved) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    /** Advances time and ticks each entity; removed entities leave the level. */
    public void tickEntities() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_()) e.m_8119_();
        }
        entities.values().removeIf(Entity::m_213877_);
    }

    /** The host hears of entities coming and going, being hurt and dying. */
    public interface Watcher {
        default void sound(Level level, net.minecraft.sounds.SoundEvent sound, double x, double y, double z) {}
        /** A sound that kept playing stops. */
        default void soundStopped(net.minecraft.sounds.SoundEvent sound) {}
        default void added(Level level, Entity e) {}
        default void removed(Level level, Entity e) {}
        default void hurt(Level level, LivingEntity e, DamageSource source, float amount) {}
        default void died(Level level, LivingEntity e, DamageSource source) {}
    }
    public static Watcher watcher = new Watcher() {};

    protected void added(Entity e) { watcher.added(this, e); }
    public void removed(Entity e) { watcher.removed(this, e); }
    public void hurtLogged(LivingEntity e, DamageSource source, float amount) { watcher.hurt(this, e, source, amount); }
    public void deathLogged(LivingEntity e, DamageSource source) { watcher.died(this, e, source); }

    /** getNearestEntity: the nearest one in the box that meets the conditions */
    public <T extends LivingEntity> T m_45963_(Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
                                               LivingEntity looker, double x, double y, double z, AABB box) {
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T e : m_6443_(type, box, e -> true)) {
            // With no looker the conditions are skipped, while Minecraft still tests them with a
            // null looker.
            if (looker != null && !conditions.m_26885_(looker, e)) continue;
            double d = e.m_20275_(x, y, z);
            if (d < bestDistance) { best = e; bestDistance = d; }
        }
        return best;
    }

    public Player m_45930_(Entity from, double range) {
        Player best = null;
        double bestDistance = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(from);
            // The entity itself is never chosen here; Minecraft's nearest-player search has no
            // such exclusion.
            if (p != from && d < bestDistance) { best = p; bestDistance = d; }
        }
        return best;
    }
}
