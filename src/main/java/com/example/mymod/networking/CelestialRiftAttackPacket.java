package com.example.mymod.networking;

import com.example.mymod.sword.CelestialRiftComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: an accepted attack click with the Celestial Rift sword. It carries nothing;
 * the server checks the held stack and starts the four-step combo itself.
 */
public final class CelestialRiftAttackPacket {

    public CelestialRiftAttackPacket() {}

    public CelestialRiftAttackPacket(FriendlyByteBuf buffer) {}

    public void encode(FriendlyByteBuf buffer) {}

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A null sender does nothing.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender != null) CelestialRiftComboHandler.requestAttack(sender);
        });
        context.setPacketHandled(true);
    }
}
