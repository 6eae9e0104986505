/*
 * Carries a client's request about one codex entry to the server: the entry id, one of
 * ConceptDeconstructionService's actions and an attunement number. The server's main thread passes
 * it, with the sending player, to ConceptDeconstructionService.handle.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: an action on the codex's concept page; the answer is the
 * player's data, synced.
 */
public record ConceptActionPacket(String entryId, ConceptDeconstructionService.Action action, int attunement) {
    public ConceptActionPacket(FriendlyByteBuf buffer) {
        // Reads the id string, the action enum and the int in the order toBytes writes them. The
        // attunement is a plain four-byte int, so negative values pass unchanged.
        this(buffer.m_130277_(), buffer.m_130066_(ConceptDeconstructionService.Action.class), buffer.readInt());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130070_(entryId);
        buffer.m_130068_(action);
        buffer.writeInt(attunement);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // When there is no sending player, the request is dropped and nothing is sent back.
            if (player != null) ConceptDeconstructionService.handle(player, entryId, action, attunement);
        });
        context.setPacketHandled(true);
    }
}
