package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Arena time stop: while an arena knight performs his invoke move, or while a
 * god-cast hold is running, non-player entities within reach of the centre
 * stop ticking and projectiles in flight are pinned in place. Players are
 * never frozen.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaTimeStop {

    /** The freeze radius around a stopper or hold centre. */
    public static final double REACH = 110.0;

    /** Sentinel "every side" for the god-cast hold. */
    public static final int ALL = -1;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The knights holding time shut right now, by uuid and the level they are in. */
    private static final Map<UUID, ServerLevel> STOPPERS = new HashMap<>();

    /**
     * Time stop brought down by a god cast: its level, centre, side (or
     * {@link #ALL}), and the game time at which it ends.
     */
    private record GodHold(ServerLevel level, Vec3 centre, int side, long until) {}
    private static final List<GodHold> HOLDS = new ArrayList<>();

    /** Who stood where at the stop, for the closing log. */
    private static final Map<UUID, Vec3> STOOD = new HashMap<>();
    private static float healthAtStop;

    /**
     * Projectiles caught inside the freeze: position, velocity and gravity
     * snapshotted when first caught, pinned back every tick while frozen, then
     * given their motion back.
     */
    private record Held(Vec3 at, Vec3 motion, boolean noGravity) {}
    private static final Map<UUID, Held> SHOTS = new HashMap<>();

    private ArenaTimeStop() {}

    /** Is this entity himself the one holding time shut? */
    public static boolean stopping(Entity entity) {
        return entity instanceof ArenaKnightEntity knight && knight.m_6084_()
                && knight.phase() == ArenaKnightEntity.Phase.DEPARTING
                && knight.move() == KnightMove.INVOKE;
    }

    /**
     * The stopper is put in before remember runs, because remember picks entities through
     * frozen(), which ignores everyone while no stop or hold is registered.
     */
    static void begin(ServerLevel level, ArenaKnightEntity knight) {
        STOPPERS.put(knight.m_20148_(), level);
        remember(level, knight.m_20182_());
        LOGGER.info("ARENA TIME STOP by {}: {} held, health {}",
                knight.m_19879_(), STOOD.size(), String.format("%.1f", healthAtStop));
    }

    /**
     * God-cast time stop: freeze one side - {@link #ALL} for every side - for
     * {@code ticks}, around {@code centre}.
     */
    static void hold(ServerLevel level, Vec3 centre, int side, int ticks) {
        // Ends when game time reaches now plus ticks. At game time 1000 with ticks 60, it is
        // dropped at the end of the server tick where the game time reaches 1060. Zero or fewer
        // ticks end it at the next server tick.
        HOLDS.add(new GodHold(level, centre, side, level.m_46467_() + ticks));
        remember(level, centre);
        LOGGER.info("ARENA TIME STOP by a god, side {} for {} ticks: {} held",
                side, ticks, STOOD.size());
    }

    /**
     * Each new stop or hold overwrites the snapshot, so with overlapping stops the closing log
     * covers only the latest one. The box reaches 64 up and down, while frozen() measures full
     * distance out to REACH. Entities frozen more than 64 above or below the centre are never
     * recorded.
     */
    private static void remember(ServerLevel level, Vec3 centre) {
        STOOD.clear();
        healthAtStop = 0;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(centre, centre)
                .m_82377_(REACH, 64.0, REACH), ArenaTimeStop::frozen)) {
            STOOD.put(e.m_20148_(), e.m_20182_());
            healthAtStop += e.m_21223_();
        }
    }

    /** Is any knight stop or all-sides hold running right now, in any level? */
    public static boolean any() {
        // One-sided holds do not count here. Only knight stops and all-sides holds do.
        if (!STOPPERS.isEmpty()) return true;
        for (GodHold h : HOLDS) if (h.side == ALL) return true;
        return false;
    }

    /** Is a knight stop or an all-sides hold running in this level? */
    public static boolean active(Level level) {
        // A knight stop counts for its level even if the knight himself cannot be found there.
        for (ServerLevel l : STOPPERS.values()) if (l == level) return true;
        for (GodHold h : HOLDS) if (h.side == ALL && h.level == level) return true;
        return false;
    }

    /**
     * Is this side held in this level: either by a stop that holds everyone,
     * or by a hold on exactly this side.
     */
    public static boolean sideHeld(Level level, int side) {
        if (active(level)) return true;
        for (GodHold h : HOLDS) {
            // The side >= 0 guard keeps ALL (-1) and "no side" (-2) from matching. ALL holds are
            // already covered by active().
            if (h.level == level && h.side == side && side >= 0) return true;
        }
        return false;
    }

    /**
     * Which side an entity fights for: a faction unit's encounter side, else
     * the first rider with a side, else the side of a projectile's owner.
     * -2 means no side.
     */
    static int sideOf(Entity entity) {
        // A negative index from the encounter falls through to the rider and owner checks.
        if (entity instanceof BossFactionEntity unit && unit.getEncounterId() != null) {
            int side = EmberArena.sideIndex(unit.getEncounterId());
            if (side >= 0) return side;
        }
        for (Entity rider : entity.m_20197_()) {
            int side = sideOf(rider);
            if (side >= 0) return side;
        }
        if (entity instanceof Projectile shot
                && shot.m_19749_() != null && shot.m_19749_() != entity) {
            return sideOf(shot.m_19749_());
        }
        return -2;
    }

    /**
     * Is this entity frozen right now? Players never are; arena knights are
     * not caught by knight stops, only by god holds.
     */
    public static boolean frozen(Entity entity) {
        if (entity instanceof Player) return false;
        // Fast path, since this runs for every living entity every tick.
        if (STOPPERS.isEmpty() && HOLDS.isEmpty()) return false;
        if (!(entity instanceof ArenaKnightEntity)) {
            // A knight's stop is a bubble around him in his own level.
            for (var e : STOPPERS.entrySet()) {
                if (e.getValue() != entity.m_9236_()) continue;
                Entity knight = e.getValue().m_8791_(e.getKey());
                // The knight's bubble excludes the exact edge (squared distance under 110 * 110 =
                // 12100). A god hold below includes it. A knight that cannot be found freezes no
                // one.
                if (knight != null && knight.m_20280_(entity) < REACH * REACH) return true;
            }
        }
        for (GodHold h : HOLDS) {
            if (h.level != entity.m_9236_()) continue;
            if (entity.m_20182_().m_82557_(h.centre) > REACH * REACH) continue;
            // A one-sided hold grips only entities of that side.
            if (h.side == ALL || sideOf(entity) == h.side) return true;
        }
        return false;
    }

    /** Frozen living entities skip their tick entirely. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Only the server side freezes.
        if (entity.m_9236_().m_5776_()) return;
        if (frozen(entity)) {
            entity.f_19797_--;            // keep the tick counter from advancing
            event.setCanceled(true);
        }
    }

    /**
     * Ends finished stops and holds, pins frozen projectiles in place, and
     * gives thawed projectiles their motion back.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) return;
        // Leftover SHOTS keep this running so thawed projectiles still get their motion back.
        if (STOPPERS.isEmpty() && HOLDS.isEmpty() && SHOTS.isEmpty()) return;
        // Knights that can no longer be found fail stopping() and are dropped too.
        STOPPERS.entrySet().removeIf(e -> {
            Entity knight = e.getValue().m_8791_(e.getKey());
            return !stopping(knight);
        });
        HOLDS.removeIf(h -> h.level.m_46467_() >= h.until);
        // Everything has ended. Release every projectile and log the closing numbers, then return
        // before any pinning.
        if (STOPPERS.isEmpty() && HOLDS.isEmpty()) {
            release();
            if (!STOOD.isEmpty()) {
                double moved = 0;
                float health = 0;
                // Each held uuid is searched in every level. Entities that cannot be found add
                // nothing to the closing health.
                for (ServerLevel level : event.getServer().m_129785_()) {
                    for (var e : STOOD.entrySet()) {
                        Entity held = level.m_8791_(e.getKey());
                        if (held != null) moved = Math.max(moved, held.m_20182_().m_82554_(e.getValue()));
                        if (held instanceof LivingEntity living) health += living.m_21223_();
                    }
                }
                LOGGER.info("ARENA TIME STOP over: {} were held, the most any moved {}, health {} -> {}",
                        STOOD.size(), String.format("%.2f", moved), String.format("%.1f", healthAtStop),
                        String.format("%.1f", health));
                STOOD.clear();
            }
            return;
        }
        // Parallel lists: centres.get(i) lies in levels.get(i).
        List<Vec3> centres = new ArrayList<>();
        List<ServerLevel> levels = new ArrayList<>();
        for (var e : STOPPERS.entrySet()) {
            Entity knight = e.getValue().m_8791_(e.getKey());
            if (knight == null) continue;
            centres.add(knight.m_20182_());
            levels.add(e.getValue());
        }
        for (GodHold h : HOLDS) { centres.add(h.centre); levels.add(h.level); }
        for (int i = 0; i < centres.size(); i++) {
            AABB around = new AABB(centres.get(i), centres.get(i)).m_82377_(REACH, 64.0, REACH);
            for (Projectile shot : levels.get(i)
                    .m_6443_(Projectile.class, around, ArenaTimeStop::frozen)) {
                // Overlapping bubbles can catch one projectile more than once. computeIfAbsent
                // keeps the first snapshot, so it is pinned to where it was first caught.
                Held held = SHOTS.computeIfAbsent(shot.m_20148_(),
                        id -> new Held(shot.m_20182_(), shot.m_20184_(), shot.m_20068_()));
                shot.m_146884_(held.at);
                shot.m_20256_(Vec3.f_82478_);
                shot.m_20242_(true);
                shot.f_19864_ = true;     // push the change to clients
            }
        }
        // A projectile is still pinned but no longer frozen once its one-sided hold ends, or once
        // its knight's stop ends while other stops go on. Entries whose projectile cannot be found
        // in any level stay until release().
        if (!SHOTS.isEmpty()) {
            for (ServerLevel level : event.getServer().m_129785_()) {
                Iterator<Map.Entry<UUID, Held>> it = SHOTS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Held> e = it.next();
                    Entity shot = level.m_8791_(e.getKey());
                    if (shot == null) continue;
                    if (frozen(shot)) continue;
                    shot.m_20256_(e.getValue().motion);
                    shot.m_20242_(e.getValue().noGravity);
                    shot.f_19864_ = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Time moves again: every held projectile that can be found is given its
     * motion and gravity back; the rest are forgotten.
     */
    private static void release() {
        // Projectiles not found in any level get no restore and are dropped by the clear below.
        if (SHOTS.isEmpty()) return;
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
            Iterator<Map.Entry<UUID, Held>> it = SHOTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Held> e = it.next();
                Entity shot = level.m_8791_(e.getKey());
                if (shot == null) continue;
                shot.m_20256_(e.getValue().motion);
                shot.m_20242_(e.getValue().noGravity);
                shot.f_19864_ = true;
                it.remove();
            }
        }
        SHOTS.clear();
    }

    /** Drops every god hold. */
    static void clearHolds() { HOLDS.clear(); }
}
