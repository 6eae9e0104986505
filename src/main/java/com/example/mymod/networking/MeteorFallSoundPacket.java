/*
 * Tells clients to start or stop the falling-blade sound of one meteor cast. It is keyed by a cast
 * UUID and carries a falling-blade entity id and a position. The client-only
 * ClientPacketHandler.updateMeteorFallSound receives the unpacked fields on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts or stops the falling-blade sound of a meteor cast, following the caster. */
public record MeteorFallSoundPacket(UUID castId, int fallingBladeId, boolean active,
                                    double x, double y, double z) {
    public MeteorFallSoundPacket(FriendlyByteBuf buf) {
        // Reads the fields in toBytes order. The position is always present, even when active is
        // false and the sound is being stopped.
        this(buf.m_130259_(), buf.m_130242_(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(castId);
        buf.m_130130_(fallingBladeId);
        buf.writeBoolean(active);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.updateMeteorFallSound(castId, fallingBladeId, active, x, y, z)));
        context.setPacketHandled(true);
    }
}
