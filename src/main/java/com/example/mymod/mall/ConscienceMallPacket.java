/*
 * Carries one mall order from client to server as an action and an insurance flag, and on the
 * server thread runs the matching ConscienceMall call for the sender.
 */
package com.example.mymod.mall;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: a Conscience Mall order. The insurance flag travels with a
 * card purchase; the server books it, the client's word alone grants nothing more.
 */
public class ConscienceMallPacket {
    public enum Action {
        BUY_MONTHLY_CARD,
        REFUND
    }

    private final Action action;
    private final boolean insured;

    public ConscienceMallPacket(Action action, boolean insured) {
        this.action = action;
        this.insured = insured;
    }

    public ConscienceMallPacket(FriendlyByteBuf buf) {
        // Reads the fields in the order toBytes writes them; changing one side alone breaks
        // decoding.
        this.action = buf.m_130066_(Action.class);
        this.insured = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(this.action);
        buf.writeBoolean(this.insured);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped.
            if (player == null) return;
            switch (this.action) {
                case BUY_MONTHLY_CARD -> ConscienceMall.buyMonthlyCard(player, this.insured);
                // A refund ignores the insurance flag.
                case REFUND -> ConscienceMall.refund(player);
            }
        });
        // The packet is marked handled at once; the queued work runs later on the server's main
        // thread.
        context.setPacketHandled(true);
        return true;
    }
}
