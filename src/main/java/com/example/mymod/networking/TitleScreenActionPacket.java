/*
 * Carries a title-page action and a title id from a client to the server, where the action runs
 * for the sending player. The buffer constructor reads the two fields in the order toBytes writes
 * them, so the two methods must change together. The handler queues the work on the server thread
 * and marks the packet handled at once.
 */
package com.example.mymod.networking;

import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.title.TitleScreenAction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: an action on the codex title page; the answer is a fresh
 * {@link TitleCatalogPacket}.
 */
public record TitleScreenActionPacket(TitleScreenAction action, String titleId) {
    public TitleScreenActionPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(TitleScreenAction.class), buffer.m_130277_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130070_(titleId);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means no player sent the packet, so it is dropped without any action.
            if (player != null) PlayerTitleService.handleAction(player, action, titleId);
        });
        context.setPacketHandled(true);
    }
}
