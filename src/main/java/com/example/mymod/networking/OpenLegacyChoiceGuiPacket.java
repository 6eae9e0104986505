/*
 * Server-to-client message that carries a list of item ids and opens the legacy-choice screen with
 * that list through ClientPacketHandler.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class OpenLegacyChoiceGuiPacket {
    private static final int MAX_OFFER = 32;
    private final List<ResourceLocation> offer;

    public OpenLegacyChoiceGuiPacket(List<ResourceLocation> offer) {
        // Keeps an unmodifiable copy, so later changes to the caller's list are not sent.
        this.offer = List.copyOf(offer);
    }

    public OpenLegacyChoiceGuiPacket(FriendlyByteBuf buf) {
        // The starting list capacity follows the received size but never exceeds 32, so a large
        // count cannot force a large allocation up front.
        this.offer = buf.m_236838_(size -> new ArrayList(Math.min(size, MAX_OFFER)), FriendlyByteBuf::m_130281_);
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Each id is written as a count-prefixed entry, matching the reader above.
        buf.m_236828_(this.offer, (b, rl) -> b.m_130085_(rl));
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openLegacyChoiceScreen(this.offer));
        context.setPacketHandled(true);
        return true;
    }
}
