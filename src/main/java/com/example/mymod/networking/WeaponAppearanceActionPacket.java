/*
 * Carries a codex appearance action from a client to the server: the entry id, the action, an
 * optional weapon instance and a slot number. The buffer constructor reads the fields in exactly
 * the order toBytes writes them. The handler then passes all four values, unchanged, to the
 * appearance service for the sending player on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.appearance.WeaponAppearanceService;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: an action on the appearance pages of the codex; the answer
 * is a {@link WeaponAppearanceSnapshotPacket}.
 */
public record WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action,
                                           @Nullable UUID instanceId, int slot) {
    public WeaponAppearanceActionPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130066_(WeaponAppearanceService.Action.class),
                buffer.readBoolean() ? buffer.m_130259_() : null, buffer.readInt());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130070_(entryId);
        buffer.m_130068_(action);
        // A presence flag comes before the optional UUID, so the reader knows whether one follows.
        // A null instance id therefore reads back as null, not as a UUID.
        buffer.writeBoolean(instanceId != null);
        if (instanceId != null) buffer.m_130077_(instanceId);
        buffer.writeInt(slot);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means no player sent the packet, so it is dropped.
            if (player != null) WeaponAppearanceService.handle(player, entryId, action, instanceId, slot);
        });
        context.setPacketHandled(true);
    }
}
