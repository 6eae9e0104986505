/*
 * Sends a list of training-dummy hits for one entity from server to client, where the client
 * packet handler shows them on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.training.TrainingHit;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummyHitPacket(int entityId, List<TrainingHit> hits) {
    public TrainingDummyHitPacket(FriendlyByteBuf buf) {
        // Reads the id, then the hit list, in the order toBytes writes them, each hit built by
        // TrainingHit's buffer constructor.
        this(buf.m_130242_(), buf.m_236845_(TrainingHit::new));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_236828_(hits, (b, h) -> h.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientPacketHandler.showTrainingDummyHits(entityId, hits));
        context.setPacketHandled(true);
    }
}
