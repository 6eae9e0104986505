/*
 * Starts a leader's meteor fall through DungeonMeteorFallAbility with a LegionContext of its own,
 * and keeps that context in CASTS under the leader's id. Each server tick advances every stored
 * cast, then cancels and drops it once the leader can't be found as a living entity in its level
 * or the ability no longer reports it active. A per-leader ready time in persistent data spaces
 * casts COOLDOWN ticks apart, on top of MountedUltimateLock.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.kingarmor.boss.MeteorFallContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A king's Jinjun leader casts the mounted meteor fall for its owner: the same cast the
 * champions use, run in a context of its own where the foes are whatever the legion may fight
 * and the impact stays within reach of where the leader stood.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallHandler {
    static final String READY_KEY = "fantasyweapons:legion_meteor_ready_at";
    static final long COOLDOWN = 900L;
    static final double ANCHOR_LIMIT = 28.0;
    static final String MOUNT_TAG = "fantasyweapons:legion_meteor";

    /**
     * Each cast gets a random id that names it to DungeonMeteorFallAbility and is written on its
     * mount. anchorCenter is where the leader stood when the cast began, and ANCHOR_LIMIT bounds
     * the impact around it.
     */
    private record LegionContext(UUID id, ServerLevel level, UUID ownerId, Vec3 anchorCenter) implements MeteorFallContext {
        @Override public double anchorLimit() { return ANCHOR_LIMIT; }
        /**
         * Harms whatever the owner's legion may target except the caster itself, so the king, his
         * guards and players are spared.
         */
        @Override public boolean canHarm(LivingEntity attacker, LivingEntity victim) {
            return victim != attacker && LegionRelations.canTarget(ownerId, victim);
        }
        // Outside an encounter no placed blocks are tracked, so none are broken.
        @Override public void destroyPlayerPlacedBlocks(Vec3 center, double radius, double heightChance) {}
        /**
         * The mount keeps the cast's id, so the horse can be matched back to this context.
         */
        @Override public void tagMount(Horse mount) { mount.getPersistentData().m_128362_(MOUNT_TAG, id); }
    }

    private static final Map<UUID, LegionContext> CASTS = new HashMap<>();

    private MeteorFallHandler() {}

    /**
     * Ready only when no meteor fall is running for this leader, the shared mounted-ultimate lock
     * allows it, and the game time has reached the stored ready time.
     */
    public static boolean isReadyForLegion(LivingEntity leader) {
        return !DungeonMeteorFallAbility.isActive(leader) && MountedUltimateLock.isReady(leader)
                && leader.m_9236_().m_46467_() >= leader.getPersistentData().m_128454_(READY_KEY);
    }

    public static boolean tryStart(ServerPlayer owner, Skeleton leader, LivingEntity target) {
        if (!isReadyForLegion(leader) || !(leader.m_9236_() instanceof ServerLevel level)) return false;
        LegionContext context = new LegionContext(UUID.randomUUID(), level, owner.m_20148_(), leader.m_20182_());
        // The context is stored and the cooldown set only if the ability accepts the cast, so a
        // refused start leaves no trace.
        if (!DungeonMeteorFallAbility.startInContext(context, leader, target)) return false;
        // A leader holds at most one entry here, and a new cast replaces its old context in the
        // map.
        CASTS.put(leader.m_20148_(), context);
        leader.getPersistentData().m_128356_(READY_KEY, level.m_46467_() + COOLDOWN);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the end phase. The empty check skips the loop when no cast
        // is running.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) return;
        Iterator<Map.Entry<UUID, LegionContext>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, LegionContext> entry = iterator.next();
            // The cast is advanced before the check, so it still ticks on the tick its leader is
            // found gone, and only then is cancelled.
            DungeonMeteorFallAbility.tickContext(entry.getValue().id());
            // The leader is looked up by id in the level stored with the cast. A leader not found
            // there, or not a living entity, ends the cast.
            if (!(entry.getValue().level().m_8791_(entry.getKey()) instanceof LivingEntity leader)
                    || !DungeonMeteorFallAbility.isActive(leader)) {
                DungeonMeteorFallAbility.cancelContext(entry.getValue().id());
                // Removal goes through the iterator so the map can shrink while it is being
                // walked.
                iterator.remove();
            }
        }
    }
}
