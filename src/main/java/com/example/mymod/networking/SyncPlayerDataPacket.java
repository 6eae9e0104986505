/*
 * Carries one player's PlayerData in its sync-form NBT, along with the entity id and UUID the
 * client uses to find that player. The nested Sender decides when packets go out. Login, respawn
 * and dimension changes only ask PlayerDataAccess for a sync. At the end of each server tick,
 * every pending UUID that resolves to an online player with data is sent to that player and to
 * everyone tracking them. A player who starts tracking another gets the target's data sent
 * directly to them alone.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: one player's {@link PlayerData} in its sync form. */
public class SyncPlayerDataPacket {
    private final int entityId;
    private final UUID playerId;
    private final CompoundTag data;

    public SyncPlayerDataPacket(int entityId, UUID playerId, CompoundTag data) {
        this.entityId = entityId;
        this.playerId = playerId;
        this.data = data;
    }

    /**
     * Reads in the same order toBytes writes: the int entity id, then the UUID, then the compound
     * tag.
     */
    public SyncPlayerDataPacket(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
        this.playerId = buf.m_130259_();
        this.data = buf.m_130260_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(this.entityId);
        buf.m_130077_(this.playerId);
        buf.m_130079_(this.data);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncPlayerData(this.entityId, this.playerId, this.data));
        context.setPacketHandled(true);
        return true;
    }

    private static SyncPlayerDataPacket of(ServerPlayer player, PlayerData data) {
        // Builds the packet from the live player, so the entity id is whatever that player has at
        // send time and the payload is the serializeSyncNBT output.
        return new SyncPlayerDataPacket(player.m_19879_(), player.m_20148_(), data.serializeSyncNBT());
    }

    /** Sends the data that changed, and the data a client newly needs. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Sender {
        private Sender() {
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Server tick events fire in both the START and END phases. Only END is handled, so
            // the pending ids are processed once per tick, after that tick's changes.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            MinecraftServer server = event.getServer();
            // Ids of players who are no longer online resolve to null and get no packet.
            for (UUID id : PlayerDataAccess.takePendingSync()) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player != null) {
                    // A player without PlayerData yields an empty Optional and is skipped.
                    PlayerDataAccess.get(player).ifPresent(data ->
                            ModMessages.sendToTrackingAndSelf(of(player, data), player));
                }
            }
        }

        @SubscribeEvent
        public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Only asks PlayerDataAccess for a sync instead of building a packet here.
                PlayerDataAccess.requestSync(player);
            }
        }

        /** A respawned or moved player is a new entity on the client, without data. */
        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.requestSync(player);
            }
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.requestSync(player);
            }
        }

        /** A player who starts seeing another gets that player's data. */
        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // Both sides must be server players. Tracking a non-player entity, or a viewer that is
            // not a ServerPlayer, sends nothing.
            if (event.getTarget() instanceof ServerPlayer target
                    && event.getEntity() instanceof ServerPlayer viewer) {
                // Sent to the viewer alone, not to the target or the target's other trackers.
                PlayerDataAccess.get(target).ifPresent(data ->
                        ModMessages.sendToPlayer(of(target, data), viewer));
            }
        }
    }
}
