/*
 * Sends one Ember Arena hazard from server to client: a kind number, a centre, a radius, a
 * horizontal direction and two tick counts. handle queues ArenaHazardFx.receive on the main
 * thread, and only on the client dist, so that client class is never touched on a dedicated
 * server.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaHazardFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A venue hazard of the Ember Arena: where it falls, how wide, its warning and active ticks. */
public record EmberArenaHazardPacket(int kind, double x, double y, double z, float radius,
                                     float dirX, float dirZ, int warning, int active) {
    public EmberArenaHazardPacket(FriendlyByteBuf buf) {
        // Fields come back in toBytes order. kind, warning and active use the m_130242_ read that
        // pairs with toBytes' m_130130_ writes, and the direction is just the two floats dirX and
        // dirZ, with no vertical part.
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(radius);
        buf.writeFloat(dirX);
        buf.writeFloat(dirZ);
        buf.m_130130_(warning);
        buf.m_130130_(active);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArenaHazardFx.receive(this)));
        context.setPacketHandled(true);
    }
}
