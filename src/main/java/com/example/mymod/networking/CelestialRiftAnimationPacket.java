package com.example.mymod.networking;

import com.example.mymod.sword.client.CelestialRiftPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one step of a Celestial Rift combo, sent to the attacker and everyone tracking
 * it. The client starts that step's swing; ticks is the step's animation length on the server.
 */
public record CelestialRiftAnimationPacket(int entityId, int step, int ticks) {

    public CelestialRiftAnimationPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readByte(), buffer.readByte());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeByte(step);
        buffer.writeByte(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // comboStep drops steps outside 0..3 and a step the local prediction already started.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftPresentation.comboStep(entityId, step)));
        context.setPacketHandled(true);
    }
}
