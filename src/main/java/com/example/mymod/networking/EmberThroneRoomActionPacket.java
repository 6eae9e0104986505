/*
 * Sends a lobby action and an optional target UUID from client to server. There the main thread
 * hands both, with the sending player, to EmberThroneRoomManager.handle.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A lobby action from the Ember Throne lobby screen; target is the room or player it concerns. */
public record EmberThroneRoomActionPacket(EmberThroneRoomAction action, UUID target) {
    public EmberThroneRoomActionPacket(FriendlyByteBuf buf) {
        // A leading boolean tells whether a UUID follows. False decodes as a null target, so an
        // action without a target costs one byte after the enum.
        this(buf.m_130066_(EmberThroneRoomAction.class), buf.readBoolean() ? buf.m_130259_() : null);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeBoolean(target != null);
        if (target != null) buf.m_130077_(target);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is fetched on the network thread and captured by the queued task. A null
        // sender drops the action.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player != null) EmberThroneRoomManager.handle(player, action, target);
        });
        context.setPacketHandled(true);
    }
}
