/*
 * Sends a Watcher phenomenon id from server to client, where the client-only GazeDirector.force
 * shows it on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.watcherhelmet.client.GazeDirector;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: /fwgaze show forces one Watcher phenomenon by id. */
public record GazeShowPacket(String id) {

    public GazeShowPacket(FriendlyByteBuf b) {
        // The read passes 32, the same argument the write side gives. Both must change together,
        // or ids accepted when writing could fail when read.
        this(b.m_130136_(32));
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130072_(id, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GazeDirector.force(id)));
        context.setPacketHandled(true);
    }
}
