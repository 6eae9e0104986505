/*
 * Tells a client to play the Ying Jie ascension visual. The packet carries no data, so its read
 * and write methods are empty. Handling queues the call on the client's main thread and passes the
 * packet itself to the client handler.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: a Ying Jie ascension visual, kept by the client ascension state. */
public class YingJieAscensionVisualPacket {
    public YingJieAscensionVisualPacket() {}

    public YingJieAscensionVisualPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playYingJieAscensionVisual(this));
        context.setPacketHandled(true);
        return true;
    }
}
