package com.example.mymod.networking;

import com.example.mymod.victory.client.VictoryClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> nearby clients: one step of a Victory cast. effectType: 1 ultimate charge (duration
 * ticks), 2 strike, 3 follow-up strike, 4 rank up, 5 charge cancelled, 6 follow-up charge, 7 cast
 * ended, 8 self-charge start, 9 self-charge raise (duration = ticks to the ready cue), 10
 * self-charge stop, 11 top rank reached, 12 energy full. (dirX, dirZ) is the facing on the ground,
 * tier the rank (0..4) and energy the bar fill (0..1).
 */
public record VictoryVisualPacket(int actorId, int effectType, double x, double y, double z,
                                  float dirX, float dirZ, int duration, int tier, float energy) {

    public VictoryVisualPacket(FriendlyByteBuf b) {
        this(b.m_130242_(), b.readUnsignedByte(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readFloat(), b.m_130242_(), b.readUnsignedByte(), b.readFloat());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(actorId); b.writeByte(effectType);
        b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
        b.writeFloat(dirX); b.writeFloat(dirZ);
        b.m_130130_(duration); b.writeByte(tier); b.writeFloat(energy);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VictoryClientEffects.handle(this)));
        context.setPacketHandled(true);
    }
}
