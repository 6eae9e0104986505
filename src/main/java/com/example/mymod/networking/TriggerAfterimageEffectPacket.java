/*
 * Tells a client to draw an afterimage trail behind an entity for a given number of ticks. Both
 * values travel in the order toBytes writes them. The handler queues the work on the receiving
 * thread and calls the afterimage renderer only on the client side, so a server never reaches the
 * client rendering code.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.AfterimageRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Leaves a trail of afterimages behind an entity for a number of ticks. */
public record TriggerAfterimageEffectPacket(int entityId, int durationTicks) {
    public TriggerAfterimageEffectPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(durationTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AfterimageRenderer.triggerAfterimage(entityId, durationTicks)));
        context.setPacketHandled(true);
    }
}
