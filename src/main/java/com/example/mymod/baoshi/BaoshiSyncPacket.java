/*
 * Carries a player's UUID and an active flag from server to client, and applies each packet to one
 * client-wide set, so clientActive answers with the last state received for that player; a player
 * never named by any packet reads as inactive.
 */
package com.example.mymod.baoshi;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: whether the Baoshi gem is active for a player. The client keeps the set of active players. */
public record BaoshiSyncPacket(UUID player, boolean active) {

    private static final Set<UUID> CLIENT_ACTIVE = ConcurrentHashMap.newKeySet();

    /**
     * Reads in the order encode writes, UUID first and then the flag.
     */
    public BaoshiSyncPacket(FriendlyByteBuf b) {
        this(b.m_130259_(), b.readBoolean());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130077_(player);
        b.writeBoolean(active);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Changes the set through the context's work queue rather than directly inside the network
        // handler.
        context.enqueueWork(() -> {
            if (active) CLIENT_ACTIVE.add(player); else CLIENT_ACTIVE.remove(player);
        });
        context.setPacketHandled(true);
    }

    public static boolean clientActive(UUID player) {
        return CLIENT_ACTIVE.contains(player);
    }
}
