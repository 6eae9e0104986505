/*
 * Sends the owner's Watcher erosion level to their client, where ClientPacketHandler receives it
 * on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the owner's Watcher erosion level (0..100). */
public record SyncErosionLevelToClientPacket(int level) {

    public SyncErosionLevelToClientPacket(FriendlyByteBuf b) {
        this(b.m_130242_());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(level);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // unsafeRunWhenOn runs the call only on the client distribution, so a dedicated server
        // never touches the client handler class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.setErosionLevel(level)));
        context.setPacketHandled(true);
    }
}
