/*
 * Sends the UUIDs of the players watching through the Watcher helmet to a client. The client
 * passes the whole packet to the client handler on its main thread. The buffer constructor reads
 * the list back in the order toBytes writes it.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the players watching through the Watcher helmet, by UUID. */
public class WatcherSpectatorSnapshotPacket {
    private final List<UUID> spectators;

    public WatcherSpectatorSnapshotPacket(List<UUID> spectators) {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list never
        // reach the packet, and it throws on a null element.
        this.spectators = List.copyOf(spectators);
    }

    public WatcherSpectatorSnapshotPacket(FriendlyByteBuf buf) {
        this.spectators = buf.m_236845_(FriendlyByteBuf::m_130259_);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(this.spectators, FriendlyByteBuf::m_130077_);
    }

    public List<UUID> spectators() {
        return this.spectators;
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateWatcherSpectators(this));
        context.setPacketHandled(true);
        // Returns true after queueing the update, whether or not it has run yet.
        return true;
    }
}
