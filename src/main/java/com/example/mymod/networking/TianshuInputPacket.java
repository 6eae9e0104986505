/*
 * Sends a Tianshu left or right press to the server with the client's game time. On the main
 * thread, the press is routed to the matching TianshuCombatManager handler.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.TianshuCombatManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: a left or right press with the Tianshu Edict sword, and the client's game time. */
public record TianshuInputPacket(Input input, long clientTime) {

    public enum Input { LEFT, RIGHT }

    public TianshuInputPacket(FriendlyByteBuf b) {
        this(b.m_130066_(Input.class), b.readLong());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130068_(input);
        b.writeLong(clientTime);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is captured from the context before queuing. It is null when the packet did
        // not arrive on a player's connection, and the queued task then does nothing.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) return;
            // Any input other than RIGHT goes to the left handler, so LEFT is the fallback branch.
            if (input == Input.RIGHT) TianshuCombatManager.handleRightInput(player, clientTime);
            else TianshuCombatManager.handleLeftInput(player, clientTime);
        });
        context.setPacketHandled(true);
    }
}
