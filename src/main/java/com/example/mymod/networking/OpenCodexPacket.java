/*
 * Opens the codex screen on the client with the total number of entries and the list of
 * discoveries the player has made. The count goes on the wire before the list, and the buffer
 * constructor reads them back in that order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.codex.CodexDiscovery;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the codex opens, with the number of entries and what the player has found. */
public record OpenCodexPacket(int totalEntries, List<CodexDiscovery> discoveries) {
    public OpenCodexPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_236845_(CodexDiscovery::read));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(totalEntries);
        // Each discovery writes itself, so CodexDiscovery::read in the buffer constructor must
        // consume exactly what write produced.
        buffer.m_236828_(discoveries, (b, discovery) -> discovery.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openCodexScreen(totalEntries, discoveries));
        context.setPacketHandled(true);
    }
}
