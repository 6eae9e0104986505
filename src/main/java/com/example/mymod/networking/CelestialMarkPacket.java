package com.example.mymod.networking;

import com.example.mymod.celestial.client.CelestialMarkRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a Celestial Rift void mark on a target. The client draws it through
 * CelestialMarkRenderer.update for the given ticks; a duration of zero or less removes it.
 */
public record CelestialMarkPacket(int entityId, UUID targetId, int durationTicks) {

    public CelestialMarkPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(targetId);
        buffer.m_130130_(durationTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialMarkRenderer.update(entityId, targetId, durationTicks)));
        context.setPacketHandled(true);
    }
}
