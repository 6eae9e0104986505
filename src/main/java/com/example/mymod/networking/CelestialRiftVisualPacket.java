package com.example.mymod.networking;

import com.example.mymod.sword.client.CelestialRiftIaiFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a one-off Celestial Rift echo at a point (type 5 a void mark, 3 a shadow
 * afterimage, 2 a sever). The client draws it through CelestialRiftIaiFx.legacy, which reads the
 * type, position, seed, scale, angle and appearance profile; the other fields travel as sent.
 */
public record CelestialRiftVisualPacket(int type, double x, double y, double z, long seed, float scale, float angle,
                                        int stage, boolean empowered, int profile, int delay, int count) {

    public CelestialRiftVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readLong(),
                buffer.readFloat(), buffer.readFloat(), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(type);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeLong(seed);
        buffer.writeFloat(scale);
        buffer.writeFloat(angle);
        buffer.m_130130_(stage);
        buffer.writeBoolean(empowered);
        buffer.m_130130_(profile);
        buffer.m_130130_(delay);
        buffer.m_130130_(count);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftIaiFx.legacy(type, x, y, z, seed, scale, angle, profile)));
        context.setPacketHandled(true);
    }
}
