package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: whether a Gentleman run is active, its phase (an ordinal of GentlemanRun.Phase) and the game time the phase began. */
public record GentlemanStatePacket(boolean active, int phase, long phaseStart) {

    public static final GentlemanStatePacket INACTIVE = new GentlemanStatePacket(false, 0, 0L);

    public GentlemanStatePacket(FriendlyByteBuf b) {
        this(b.readBoolean(), b.m_130242_(), b.readLong());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(active);
        b.m_130130_(phase);
        b.writeLong(phaseStart);
    }

    /** The phase, or null for an ordinal this client does not know. */
    public GentlemanRun.Phase phaseValue() {
        GentlemanRun.Phase[] phases = GentlemanRun.Phase.values();
        return phase >= 0 && phase < phases.length ? phases[phase] : null;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GentlemanHud.accept(this)));
        context.setPacketHandled(true);
    }
}
