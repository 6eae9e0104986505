/*
 * Sends an inventory slot number and the charm stack to the client, which opens the catalysis
 * screen on the main thread through ClientPacketHandler.openGuardianCharmCatalysis.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: opens the guardian charm's catalysis screen for the charm
 * in the given inventory slot.
 */
public record GuardianCharmCatalysisOpenPacket(int slot, ItemStack charm) {
    public GuardianCharmCatalysisOpenPacket(FriendlyByteBuf buffer) {
        // The slot and then the whole item stack are read in the order toBytes writes them.
        this(buffer.m_130242_(), buffer.m_130267_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(slot);
        buffer.m_130055_(charm);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The queued task calls ClientPacketHandler directly, without a DistExecutor wrapper; the
        // packet is registered only for server-to-client travel.
        context.enqueueWork(() -> ClientPacketHandler.openGuardianCharmCatalysis(this));
        context.setPacketHandled(true);
    }
}
