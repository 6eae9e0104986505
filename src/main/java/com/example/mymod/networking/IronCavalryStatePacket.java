/*
 * Passes an iron cavalry State to ClientPacketHandler.updateIronCavalry on the client's main
 * thread. State has no components, so toBytes writes nothing and the decoder builds a fresh empty
 * State. The packet's arrival is its only content.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the local player's iron cavalry state. */
public class IronCavalryStatePacket {
    /** The state as the client keeps it. */
    public record State() {}

    /**
     * A received packet holds a new State made by the decoder, not the instance the server passed
     * in.
     */
    private final State state;

    public IronCavalryStatePacket(State state) {
        this.state = state;
    }

    public IronCavalryStatePacket(FriendlyByteBuf buf) {
        this.state = new State();
    }

    public void toBytes(FriendlyByteBuf buf) {}

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateIronCavalry(this.state));
        context.setPacketHandled(true);
        return true;
    }
}
