package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A beat of the mounted meteor cast for the client to draw, at a point with a radius: the held
 * spear, the throw, the stomp, the ascent, the dive, the impact and the end. THROW, EMBED and PULL
 * carry the spear's flight from the point to the target point.
 */
public record MeteorVfxPacket(int horseId, Phase phase, double x, double y, double z,
                              double targetX, double targetY, double targetZ, float radius, int ticks) {
    public enum Phase { HOLD, PRE_THROW, THROW, EMBED, PULL, STOMP, ASCENT, DIVE, IMPACT, STOP }

    public MeteorVfxPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130066_(Phase.class), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(horseId);
        buf.m_130068_(phase);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(targetX);
        buf.writeDouble(targetY);
        buf.writeDouble(targetZ);
        buf.writeFloat(radius);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.playMeteorVfx(this)));
        context.setPacketHandled(true);
    }
}
