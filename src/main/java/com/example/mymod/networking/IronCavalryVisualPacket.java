/*
 * Has no fields: toBytes writes nothing and the decoder reads nothing. Its arrival alone makes the
 * client's main thread call ClientPacketHandler.playIronCavalryVisual with the packet.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: an iron cavalry visual, handed to the iron cavalry renderer. */
public class IronCavalryVisualPacket {
    public IronCavalryVisualPacket() {}

    /**
     * The buffer is left untouched because toBytes puts no bytes into it.
     */
    public IronCavalryVisualPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playIronCavalryVisual(this));
        context.setPacketHandled(true);
        return true;
    }
}
