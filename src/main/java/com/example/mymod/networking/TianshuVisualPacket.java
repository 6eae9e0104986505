package com.example.mymod.networking;

import com.example.mymod.tianshu.client.TianshuVisualRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> trackers and self: a Tianshu move (or one contact of the R edict) began at game time at. */
public record TianshuVisualPacket(int entityId, Visual visual, long at) {

    /** R1 to R4 must stay consecutive: TianshuPresentation indexes R_HITS by their ordinal offset. */
    public enum Visual { L1, L2, R1, R2, R3, R4 }

    public TianshuVisualPacket(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130066_(Visual.class), b.readLong());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        b.m_130068_(visual);
        b.writeLong(at);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TianshuVisualRenderer.accept(this)));
        context.setPacketHandled(true);
    }
}
