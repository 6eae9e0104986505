/*
 * Keeps a registry of guard skeletons as they join a level, keyed by entity UUID. Each query first
 * prunes entries that fail the liveness checks, then filters a snapshot by leadership or owner.
 * The registry empties when the server stops.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Knows the king's guards in the loaded world: skeletons tagged "IsKingGuard" with an
 * "OwnerUUID". Leaders are guards that lead a legion (a "LegionType" and a legion id).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingGuardTracker {
    /**
     * Insertion order is kept, so results list guards in join order; a re-join under the same UUID
     * replaces the entity but keeps its place.
     */
    private static final Map<UUID, Skeleton> GUARDS = new LinkedHashMap<>();

    private KingGuardTracker() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Skeleton skeleton)) return;
        // Only skeletons with an owner id are tracked.
        if (LegionRelations.ownerId(skeleton).isPresent()) GUARDS.put(skeleton.m_20148_(), skeleton);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GUARDS.clear();
    }

    private static List<Skeleton> living() {
        // Pruning changes the map itself; the returned copy keeps callers' filtering from touching
        // the registry.
        GUARDS.values().removeIf(guard -> guard.m_213877_() || !guard.m_6084_());
        return new ArrayList<>(GUARDS.values());
    }

    static boolean isLeader(Skeleton guard) {
        // Both must hold: a non-empty legion type and a stored legion id.
        return !guard.getPersistentData().m_128461_("LegionType").isEmpty()
                && guard.getPersistentData().m_128403_("fantasyweapons:legion_id");
    }

    /** Every living leader of every king. */
    public static List<Skeleton> leaders() {
        return living().stream().filter(KingGuardTracker::isLeader).toList();
    }

    public static List<Skeleton> ownedGuards(UUID owner) {
        return living().stream().filter(guard -> LegionRelations.isOwnedBy(guard, owner)).toList();
    }

    public static List<Skeleton> ownedLeaders(UUID owner) {
        // Reuses ownedGuards, so pruning runs once per call.
        return ownedGuards(owner).stream().filter(KingGuardTracker::isLeader).toList();
    }
}
