/*
 * Runs grand judgment casts on the server as rays that move in steps, all held in one
 * insertion-ordered map keyed by a random cast id. start cancels the owner's older cast, registers
 * the new one, opens a ledger entry and tells the dimension's clients. onServerTick then ages each
 * cast, keeps it at its origin through the windup, and moves it up to 18 blocks per tick while
 * testing for block and entity hits. A hit or reaching full range leads to impact, which fires the
 * projectile's effects at once. Cancelling and impact close the ledger entry; releaseInside closes
 * it only when no projectile is spawned.
 */
package com.example.mymod.trident;

import com.example.mymod.doria.DoriaGrandJudgmentLedger;
import com.example.mymod.networking.GrandJudgmentVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server authority for grand judgment casts.
 *
 * <p>A cast flies as a server-side ray; a {@link ThunderTridentEntity} is only created at impact or when the cast is
 * released. The cast is limited to 200 ticks, permits one living cast per player, and is removed on death, disconnect,
 * dimension change or server stop.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The age counts from 1 on a cast's first server tick, so movement begins on the 80th tick.
     */
    public static final int WINDUP_TICKS = 80;
    /**
     * Blocks a flying cast advances per tick; also the minimum range start allows and the scale of
     * a released projectile's direction.
     */
    public static final double FLIGHT_SPEED = 18.0;
    /**
     * Amount added on each side of the swept box for entity hits and of the area tested in
     * releaseInside.
     */
    private static final double COLLISION_RADIUS = 0.8;
    /**
     * tickCast compares the age before incrementing it, so a cast still alive is cancelled on its
     * 201st tick.
     */
    private static final int MAX_LIFETIME = 200;
    /**
     * Loops that may remove entries use either a snapshot or the map's own iterator.
     */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentManager() {
    }

    public static UUID start(ServerPlayer owner, ItemStack weapon, Vec3 origin, Vec3 direction, Vec3 hint, double range) {
        // One cast per player: a new cast replaces the owner's previous one.
        cancelOwnedCast(owner.m_20148_());
        UUID castId = UUID.randomUUID();
        // A range below FLIGHT_SPEED is raised to it, so a range of 5 still allows one full
        // 18-block step; the direction is normalized so that travelDistance counts blocks.
        Cast cast = new Cast(castId, owner.m_20148_(), owner.m_9236_().m_46472_(), weapon.m_41777_(), origin, normalize(direction), hint, Math.max(FLIGHT_SPEED, range));
        CASTS.put(castId, cast);
        DoriaGrandJudgmentLedger.begin(castId, owner.f_8924_.m_129783_().m_46467_());
        DoriaGrandJudgmentLedger.markCastInside(owner);
        LOGGER.info("Grand judgment {} started by {} in {} from {} toward {} (max {} blocks)",
                castId, owner.m_36316_().getName(), cast.dimension.m_135782_(), cast.origin, cast.direction, cast.maxTravelDistance);
        // Clients get the start point, direction, range and look family from the weapon, enough to
        // animate the windup and flight without further packets until the cast ends.
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.start(castId, cast.origin, cast.direction, cast.targetHint, cast.maxTravelDistance, JudgmentLook.judgment(cast.weaponStack)), cast.dimension);
        return castId;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each cast advances once per server tick.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }

        // Iterates a snapshot because impact removes casts from the map while this loop runs.
        for (Cast cast : new ArrayList<>(CASTS.values())) {
            // Skips casts that were removed earlier in this same pass.
            if (!CASTS.containsKey(cast.castId)) {
                continue;
            }
            if (tickCast(event.getServer(), cast)) {
                // The two-argument remove deletes the entry only while the id still maps to this
                // same Cast object.
                CASTS.remove(cast.castId, cast);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every cast without sending end packets or closing ledger entries.
        CASTS.clear();
    }

    /** Ends every cast of this level inside the area and spawns its projectile where one applies. */
    public static List<ThunderTridentEntity> releaseInside(ServerLevel level, AABB area) {
        List<ThunderTridentEntity> impacts = new ArrayList<>();
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (!cast.dimension.equals(level.m_46472_())) {
                continue;
            }
            Vec3 position = cast.currentPosition();
            // The cast's current point is tested against the area grown by COLLISION_RADIUS;
            // during the windup that point is still the origin, since travelDistance is 0.
            if (!area.m_82400_(COLLISION_RADIUS).m_82390_(position)) {
                continue;
            }
            endVisual(cast, position);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cast.ownerId);
            // Family 1 spawns no projectile on release.
            boolean kiss = JudgmentLook.judgment(cast.weaponStack) == 1;
            // Without a projectile nothing else closes this ledger entry.
            if (kiss) {
                DoriaGrandJudgmentLedger.finish(cast.castId);
            }
            boolean spawned = false;
            // A projectile is spawned only if the owner is online and in this same level; it
            // starts at the cast's point and receives the direction scaled by FLIGHT_SPEED.
            if (!kiss && owner != null && owner.m_9236_() == level) {
                ThunderTridentEntity impact = createProjectile(level, owner, cast, position);
                impact.releaseGrandAnchor(position, cast.direction.m_82490_(FLIGHT_SPEED));
                if (level.m_7967_(impact)) {
                    impacts.add(impact);
                    spawned = true;
                }
            }
            // When no projectile could be spawned, the ledger entry is closed here; a spawned
            // projectile carries the cast id in its persistent data.
            if (!kiss && !spawned) {
                DoriaGrandJudgmentLedger.finish(cast.castId);
            }
            // Removing through the iterator keeps this loop valid while it deletes casts.
            iterator.remove();
        }
        return impacts;
    }

    /**
     * Returns true when the caller should remove the cast; impact has already removed it, so the
     * caller's remove then finds nothing.
     */
    private static boolean tickCast(MinecraftServer server, Cast cast) {
        ServerLevel level = server.m_129880_(cast.dimension);
        // A missing level or the lifetime limit cancels the cast before the owner is looked up.
        if (level == null || cast.age++ >= MAX_LIFETIME) {
            cancelCast(cast);
            return true;
        }

        ServerPlayer owner = server.m_6846_().m_11259_(cast.ownerId);
        // The cast is cancelled if its owner is offline, fails the liveness check, or is in
        // another dimension.
        if (owner == null || !owner.m_6084_() || !owner.m_9236_().m_46472_().equals(cast.dimension)) {
            cancelCast(cast);
            return true;
        }

        if (cast.age < WINDUP_TICKS) {
            return false;
        }
        if (cast.age == WINDUP_TICKS) {
            LOGGER.info("Grand judgment {} entered flight phase", cast.castId);
        }

        // Range 40 traced: at age 80 the cast moves 0 to 18, at 81 18 to 36, at 82 the step
        // shrinks to 4 and reaches 40, and at 83 remaining is 0, so it impacts at the 40-block
        // point with no further hit test.
        double remaining = cast.maxTravelDistance - cast.travelDistance;
        if (remaining <= 0.0) {
            impact(level, owner, cast, cast.currentPosition());
            return true;
        }

        double stepLength = Math.min(FLIGHT_SPEED, remaining);
        Vec3 start = cast.currentPosition();
        Vec3 end = start.m_82549_(cast.direction.m_82490_(stepLength));
        // Chunks along the segment are handled before the hit test, which reads blocks and
        // entities along the whole segment.
        loadFlightChunks(level, cast, start, end);
        HitResult hit = findNearestHit(level, cast, owner, start, end);
        // The impact uses the hit location and travelDistance is not advanced, so the effect point
        // lies on the segment, not at its end.
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            impact(level, owner, cast, hit.m_82450_());
            return true;
        }

        cast.travelDistance += stepLength;
        return false;
    }

    /**
     * Returns the block result when no entity is hit, the entity when the block ray misses, and
     * otherwise whichever lies nearer to start; on a tie the block wins because the comparison is
     * strict.
     */
    private static HitResult findNearestHit(ServerLevel level, Cast cast, ServerPlayer owner, Vec3 start, Vec3 end) {
        // Fluids are ignored, so water does not stop the ray.
        BlockHitResult block = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        AABB sweptArea = new AABB(start, end).m_82400_(COLLISION_RADIUS);
        EntityHitResult entity = ProjectileUtil.m_150175_(level, owner, start, end, sweptArea, candidate -> isValidCollisionTarget(candidate, owner), (float) COLLISION_RADIUS);

        if (entity == null) {
            return block;
        }
        if (block.m_6662_() == HitResult.Type.MISS) {
            return entity;
        }
        return start.m_82557_(entity.m_82450_()) < start.m_82557_(block.m_82450_()) ? entity : block;
    }

    private static boolean isValidCollisionTarget(Entity entity, ServerPlayer owner) {
        return entity != owner && entity.m_6084_() && entity.m_6087_() && !entity.m_5833_();
    }

    /**
     * For an 18-block step, ceil(18 / 8) gives 3 samples, taken at 0, 6, 12 and 18 blocks; a
     * zero-length segment still yields two samples at start.
     */
    private static void loadFlightChunks(ServerLevel level, Cast cast, Vec3 start, Vec3 end) {
        double distance = start.m_82554_(end);
        int samples = Math.max(1, (int) Math.ceil(distance / 8.0));
        for (int index = 0; index <= samples; index++) {
            Vec3 sample = start.m_165921_(end, index / (double) samples);
            BlockPos pos = BlockPos.m_274446_(sample);
            // Shifting by 4 turns block coordinates into 16-block chunk coordinates, rounding down
            // for negative values as well.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            // Each sample is compared only with the chunk handled most recently; the
            // Integer.MIN_VALUE start values make the first sample always count as new.
            if (chunkX != cast.lastLoadedChunkX || chunkZ != cast.lastLoadedChunkZ) {
                level.m_6325_(chunkX, chunkZ);
                cast.lastLoadedChunkX = chunkX;
                cast.lastLoadedChunkZ = chunkZ;
            }
        }
    }

    private static void impact(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        // Removed first so callbacks triggered by the effects no longer see this cast.
        CASTS.remove(cast.castId, cast);
        LOGGER.info("Grand judgment {} impacted at {} after travelling {} blocks", cast.castId, position, cast.travelDistance);
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.land(cast.castId, position, cast.direction), cast.dimension);
        ThunderTridentEntity entity = createProjectile(level, owner, cast, position);
        try {
            // Triggers the effects directly instead of ticking the entity.
            entity.triggerEnhancedEffects(position, cast.direction);
        } finally {
            // The finally block discards the temporary entity and schedules the ledger close even
            // if the effects throw; the close waits 12 on the scheduler.
            entity.m_146870_();
            // The id is copied into a local so the scheduled task keeps only the id, not the Cast.
            UUID castId = cast.castId;
            DelayedTaskScheduler.scheduleTask(12L, () -> DoriaGrandJudgmentLedger.finish(castId));
        }
    }

    /**
     * Removes every cast the owner has, not just the first, which keeps start's
     * one-cast-per-player rule.
     */
    private static void cancelOwnedCast(UUID ownerId) {
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (!cast.ownerId.equals(ownerId)) {
                continue;
            }
            cancelCast(cast);
            iterator.remove();
        }
    }

    /**
     * Leaves the map unchanged; callers remove the cast afterwards, through their iterator or by
     * returning true from tickCast.
     */
    private static void cancelCast(Cast cast) {
        // Cancelling produces no detonation or area damage.
        LOGGER.debug("Grand judgment {} cancelled at {}", cast.castId, cast.currentPosition());
        endVisual(cast, cast.currentPosition());
        DoriaGrandJudgmentLedger.finish(cast.castId);
    }

    /**
     * Each call builds a new entity from the stored stack, marks it Enhanced, and stores the cast
     * id under a namespaced key in its persistent data.
     */
    private static ThunderTridentEntity createProjectile(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        ThunderTridentEntity entity = new ThunderTridentEntity(level, owner, cast.weaponStack.m_41777_(), true);
        entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.getPersistentData().m_128379_("Enhanced", true);
        entity.getPersistentData().m_128362_("fantasyweapons:doria_grand_judgment_cast", cast.castId);
        return entity;
    }

    private static void endVisual(Cast cast, Vec3 position) {
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.end(cast.castId, position, cast.direction), cast.dimension);
    }

    /**
     * Near-zero vectors fall back to straight down, (0, -1, 0), so every cast has a unit
     * direction.
     */
    private static Vec3 normalize(Vec3 direction) {
        return direction.m_82556_() < 1.0e-8 ? new Vec3(0.0, -1.0, 0.0) : direction.m_82541_();
    }

    private static final class Cast {

        private final UUID castId, ownerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weaponStack;
        private final Vec3 origin, direction, targetHint;
        private final double maxTravelDistance;
        private int age;
        private double travelDistance;
        /**
         * Last chunk handled by loadFlightChunks; the starting values match no real chunk.
         */
        private int lastLoadedChunkX = Integer.MIN_VALUE, lastLoadedChunkZ = Integer.MIN_VALUE;

        private Cast(UUID castId, UUID ownerId, ResourceKey<Level> dimension, ItemStack weaponStack, Vec3 origin, Vec3 direction, Vec3 targetHint, double maxTravelDistance) {
            this.castId = castId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.weaponStack = weaponStack;
            this.origin = origin;
            this.direction = direction;
            this.targetHint = targetHint;
            this.maxTravelDistance = maxTravelDistance;
        }

        /**
         * Because direction has unit length, the point lies exactly travelDistance blocks from the
         * origin.
         */
        private Vec3 currentPosition() {
            return origin.m_82549_(direction.m_82490_(travelDistance));
        }
    }
}
