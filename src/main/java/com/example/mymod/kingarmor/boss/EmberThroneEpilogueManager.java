/*
 * Runs repeat visits to the throne room and keeps each player's record of their clears. open takes
 * the first free arena slot counting down from FIRST_SLOT and prepares the arena and a training
 * court there. It spawns the King as a still figure and registers the session in SESSIONS and the
 * player in VISITORS. leave, logout and a server tick that catches visitors who changed dimension
 * remove the player from VISITORS and call close, which tears the session down once its visitor
 * set is empty. The memory methods write into the player's persistent data under MEMORY, separate
 * from the in-memory sessions that a server stop clears.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * After the throne falls: those who cleared it may visit the throne room again, where the King
 * stands as a figure of the past and a training court waits. It also keeps each player's memory
 * of their clears (party, time, champions' fall, the finishing blow).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneEpilogueManager {
    /**
     * Key of the compound in the player's persistent data that holds clear memories, champion
     * kills and the solo flag.
     */
    static final String MEMORY = "fantasyweapons:ember_throne_memory";
    /** Epilogue courts use the arena slots below this one, one per visit session. */
    static final int FIRST_SLOT = -3;

    /**
     * One visit, whose id is also handed to the training court and the King, so close can remove
     * both by it.
     */
    private static final class Session {
        final UUID id;
        final int slot;
        final BlockPos center;
        final Set<UUID> visitors = new LinkedHashSet<>();
        /**
         * Stays null if the King could not be created or the level refused it; close then has no
         * King to remove.
         */
        UUID kingId;

        Session(UUID id, int slot, BlockPos center) {
            this.id = id; this.slot = slot; this.center = center;
        }
    }

    /**
     * Sessions by session id; VISITORS is the reverse index from player to session id, and both
     * live only in memory.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, UUID> VISITORS = new HashMap<>();

    private EmberThroneEpilogueManager() {}

    public static boolean isVisiting(UUID playerId) {
        return VISITORS.containsKey(playerId);
    }

    public static Optional<UUID> sessionIdFor(UUID playerId) {
        return Optional.ofNullable(VISITORS.get(playerId));
    }

    /** Whether a player may visit: they have cleared the throne and are bound to no run. */
    public static boolean canVisit(ServerPlayer player) {
        // The clear count comes from EmberThroneRunRecords, so a player with no recorded clear can
        // never enter here.
        return EmberThroneRunRecords.clears(player) > 0 && !busy(player.m_20148_());
    }

    /**
     * A player counts as busy while visiting, while reserved in a King encounter, or while a lobby
     * room holds them, so they are bound to at most one of these.
     */
    private static boolean busy(UUID playerId) {
        return isVisiting(playerId) || NewKingEncounterManager.hasReservedParticipant(playerId)
                || EmberThroneRoomManager.roomIdForPlayer(playerId).isPresent();
    }

    /** Visits the throne room, if the player has cleared it. */
    public static boolean enter(ServerPlayer player) {
        return canVisit(player) && open(player);
    }

    /** The check harnesses' way in: the same visit without the clear required. */
    public static boolean previewEnter(ServerPlayer player) {
        return !busy(player.m_20148_()) && open(player);
    }

    /**
     * Returns false without registering anything if the arena dimension is not loaded or the court
     * cannot be built, so a failed open leaves the slot free for the next try.
     */
    private static boolean open(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) return false;
        int slot = FIRST_SLOT;
        while (slotTaken(slot)) slot--;
        UUID id = UUID.randomUUID();
        Session session = new Session(id, slot, NewKingArena.centerForSlot(slot));
        NewKingArenaBuilder.prepare(level, session.center);
        if (TrainingGroundManager.createCourt(level, id, session.center) == null) return false;
        NewKingBossEntity king = NewKingUnitFactory.createBoss(level, id, 1.0D);
        // A King that fails to be created does not stop the visit; the room simply has no figure.
        if (king != null) {
            king.setEpilogueNpc(true);
            king.m_21557_(true);
            king.m_20331_(true);
            // Stands the King centred on the block, one block above the centre's y, facing yaw
            // 180.
            king.m_7678_(session.center.m_123341_() + 0.5, session.center.m_123342_() + 1.0,
                    session.center.m_123343_() + 0.5, 180.0F, 0.0F);
            if (level.m_7967_(king)) session.kingId = king.m_20148_();
        }
        SESSIONS.put(id, session);
        session.visitors.add(player.m_20148_());
        VISITORS.put(player.m_20148_(), id);
        // The return point is stored before the player is moved, so leave can send them back to
        // where they stood.
        NewKingEncounterManager.keepReturnPoint(player);
        // The visitor lands 20 blocks along +z from the King, facing yaw 180, that is toward −z
        // and so toward the King.
        player.m_8999_(level, session.center.m_123341_() + 0.5, session.center.m_123342_(),
                session.center.m_123343_() + 20.5, 180.0F, 0.0F);
        return true;
    }

    private static boolean slotTaken(int slot) {
        for (Session session : SESSIONS.values()) {
            if (session.slot == slot) return true;
        }
        return false;
    }

    /** Leaves the throne room for home; the room is taken down once its last visitor is gone. */
    public static boolean leave(ServerPlayer player) {
        // Removing first makes leave a no-op returning false for anyone not visiting, which is why
        // logout can call it for every player.
        UUID id = VISITORS.remove(player.m_20148_());
        if (id == null) return false;
        TrainingGroundManager.releasePlayer(player.m_20148_(), player.f_8924_);
        NewKingEncounterManager.returnHome(player);
        close(player.f_8924_, id, player.m_20148_());
        return true;
    }

    /**
     * Drops one visitor; only when the last one is gone are the session, its court and the King,
     * if still found in the level, removed.
     */
    private static void close(MinecraftServer server, UUID sessionId, UUID playerId) {
        Session session = SESSIONS.get(sessionId);
        if (session == null) return;
        session.visitors.remove(playerId);
        if (!session.visitors.isEmpty()) return;
        SESSIONS.remove(sessionId);
        TrainingGroundManager.destroyCourt(sessionId, server);
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        Entity king = level == null || session.kingId == null ? null : level.m_8791_(session.kingId);
        if (king != null) king.m_146870_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        TrainingGroundManager.tick(event.getServer());
        // A visitor who left the throne's dimension some other way has left the visit.
        for (UUID playerId : List.copyOf(VISITORS.keySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            // Offline players come back null and are skipped here; their logout already went
            // through leave.
            if (player != null && !player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
                UUID id = VISITORS.remove(playerId);
                // The player is already somewhere else, so the stored return point is discarded
                // instead of being used to send them home.
                player.getPersistentData().m_128473_(NewKingEncounterManager.RETURN);
                TrainingGroundManager.releasePlayer(playerId, event.getServer());
                close(event.getServer(), id, playerId);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) leave(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Courts are stopped and both maps emptied, so no visit session survives a restart.
        TrainingGroundManager.stopAll(event.getServer());
        SESSIONS.clear();
        VISITORS.clear();
    }

    // ===== Memories ===============================================================

    private static CompoundTag memory(ServerPlayer player) {
        // Creates the compound on first use; without it the lookup would hand back an empty
        // compound that is not stored, and writes to it would be lost.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(MEMORY)) data.m_128365_(MEMORY, new CompoundTag());
        return data.m_128469_(MEMORY);
    }

    /** Counts a champion's fall by the player's hand, and whether it was the first or the last. */
    public static void recordChampionKill(ServerPlayer player, OldKingdomLegionKind kind, boolean first, boolean last) {
        // A missing "champion_kills" comes back as a new compound that is not yet stored, so it is
        // put back after the count is raised.
        CompoundTag kills = memory(player).m_128469_("champion_kills");
        // Counts are keyed by the kind's serialized name; a missing entry reads as 0, so a first
        // kill stores 1.
        kills.m_128405_(kind.m_7912_(), kills.m_128451_(kind.m_7912_()) + 1);
        memory(player).m_128365_("champion_kills", kills);
        // Both flags are only ever set to true here, never cleared.
        if (first) memory(player).m_128379_("first_champion", true);
        if (last) memory(player).m_128379_("last_champion", true);
    }

    /** Keeps the story of a clear: who fought, how long, in what order the champions fell. */
    public static void recordClearMemory(ServerPlayer player, int partySize, Difficulty difficulty, long ticks,
                                         List<OldKingdomLegionKind> championOrder, List<String> party,
                                         boolean finishingBlow, boolean fell, ItemStack weapon) {
        CompoundTag clear = new CompoundTag();
        clear.m_128405_("party_size", partySize);
        // The difficulty is stored as its numeric id, not its name.
        clear.m_128405_("difficulty", difficulty.m_19028_());
        clear.m_128356_("ticks", ticks);
        ListTag order = new ListTag();
        for (OldKingdomLegionKind kind : championOrder) order.add(StringTag.m_129297_(kind.m_7912_()));
        clear.m_128365_("champion_order", order);
        ListTag names = new ListTag();
        for (String name : party) names.add(StringTag.m_129297_(name));
        clear.m_128365_("party", names);
        clear.m_128379_("finishing_blow", finishingBlow);
        clear.m_128379_("fell", fell);
        // An empty weapon stores an empty string; otherwise its displayed name's text is stored.
        clear.m_128359_("weapon", weapon.m_41619_() ? "" : weapon.m_41786_().getString());
        // Reads the list of compounds (tag type 10); a missing list comes back new and empty, so
        // it is stored again after the append, and earlier clears are kept.
        ListTag clears = memory(player).m_128437_("clears", 10);
        clears.add(clear);
        memory(player).m_128365_("clears", clears);
    }

    public static void recordSoloClear(ServerPlayer player) {
        // Only ever set to true, never cleared.
        memory(player).m_128379_("solo", true);
    }
}
