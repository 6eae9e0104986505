package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: a found entry's page was read, or the Lone King's aura is
 * switched on the King's set page. The aura goes to every client that sees the player.
 */
public record CodexActionPacket(Action action, String entryId) {
    public enum Action {
        READ,
        TOGGLE_LONE_KING_AURA
    }

    public CodexActionPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Action.class), buffer.m_130277_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130070_(entryId);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            switch (action) {
                case READ -> PlayerDataAccess.update(player, data -> data.markCodexEntryRead(entryId), false);
                case TOGGLE_LONE_KING_AURA -> PlayerDataAccess.update(player, data -> {
                    if (data.isLoneKingAuraUnlocked()) data.setLoneKingAuraShown(!data.isLoneKingAuraShown());
                }, true);
            }
        });
        context.setPacketHandled(true);
    }
}
