/*
 * Tells the client to update its Ying Jie ascension state. The packet writes and reads no bytes,
 * so its arrival is the whole message, and ClientPacketHandler receives only the instance.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the Ying Jie ascension state, kept by the client ascension state. */
public class SyncYingJieAscensionPacket {
    public SyncYingJieAscensionPacket() {}

    public SyncYingJieAscensionPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Queued onto the main thread, because client state must not change from the network
        // thread.
        context.enqueueWork(() -> ClientPacketHandler.syncYingJieAscension(this));
        context.setPacketHandled(true);
        return true;
    }
}
