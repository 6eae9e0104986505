/*
 * Carries one entity's stasis-field state from server to client; the buffer constructor and encode
 * mirror each other field for field, and handle drops out-of-range values before calling the
 * client receiver.
 */
package com.example.mymod.networking;

import com.example.mymod.stasisarmor.client.StasisFieldClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client stasis-field state for one entity. */
public record StasisFieldPacket(int entity, int fill, int threshold, int flags, int timer, int event, int dir, int strength) {
    /**
     * Bit flags combined with OR; all three set give 7, the highest flags value handle accepts.
     */
    public static final int BROKEN = 1, REFORMING = 2, COCOON = 4;
    public static final int NONE = 0, HIT = 1, BREAK = 2, COCOON_SPENT = 3, REFORM = 4;

    public StasisFieldPacket(FriendlyByteBuf b) {
        this(b.m_130242_(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(),
                b.m_130242_(), b.readUnsignedByte(), b.m_130242_() - 1, b.readUnsignedByte());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(entity); b.writeByte(fill); b.writeByte(threshold); b.writeByte(flags);
        // dir goes out shifted up by one, so -1 is sent as 0, and the buffer constructor subtracts
        // the one again.
        b.m_130130_(timer); b.writeByte(event); b.m_130130_(dir + 1); b.writeByte(strength);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Fields read as unsigned bytes can't be negative, so the check below gives lower bounds
        // only to timer and dir.
        context.enqueueWork(() -> {
            // Out-of-range values are dropped instead of reaching the client hook.
            if (fill > 100 || threshold > 100 || flags > 7 || timer < 0 || timer > 1200 || event > 4 || dir < -1 || dir > 255 || strength > 100) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StasisFieldClient.receive(this));
        });
        context.setPacketHandled(true);
    }
}
