/*
 * Has no fields: toBytes writes nothing and the decoder reads nothing. Its arrival alone makes the
 * client's main thread call ClientPacketHandler.playLegionSocialVisual with the packet.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: a legion social visual, handed to the client legion social state. */
public class LegionSocialVisualPacket {
    public LegionSocialVisualPacket() {}

    /**
     * The buffer is left untouched because toBytes puts no bytes into it.
     */
    public LegionSocialVisualPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playLegionSocialVisual(this));
        context.setPacketHandled(true);
        return true;
    }
}
