/*
 * Two message records carry the sword's network traffic. Input sends a one-byte action code from a
 * client, and the server queues RebirthCombat.input for the sending player. Visual carries an
 * effect event to clients, with position, seed, target and up to 48 entity ids, where it is passed
 * to RebirthClient.accept. Each buffer constructor must read fields in exactly the order that
 * encode writes them.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.RebirthSword.client.RebirthClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Network messages of the Rebirth Sword: player input sent to the server, and
 *  visual events sent to clients. */
public final class RebirthPackets {

    private RebirthPackets() {}

    /** Client input for the sword, handled on the server. */
    public record Input(int kind) {

        public static final int PRESS = 0;
        public static final int CAST = 1;

        public Input(FriendlyByteBuf buf) {
            // writeByte keeps only the low eight bits and readByte sign-extends, so codes above
            // 127 arrive negative.
            this(buf.readByte());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // The sender is read before the work is queued, and a null sender drops the input.
            ServerPlayer sender = context.get().getSender();
            context.get().enqueueWork(() -> {
                if (sender != null) RebirthCombat.input(sender, kind);
            });
            context.get().setPacketHandled(true);
        }
    }

    /** A visual event for clients to render. */
    public record Visual(int kind, int entity, int step, long seed,
                         double x, double y, double z, float yaw, int count,
                         int target, int[] ids, long flags) {

        public static final int STRIKE = 0;
        public static final int HIT = 1;
        public static final int MARK = 2;
        public static final int START = 3;
        public static final int RAIN = 4;
        public static final int RETURN = 5;
        public static final int END = 6;
        public static final int PARRY = 7;

        /** Most entity ids carried in one message. */
        private static final int MAX_IDS = 48;

        public Visual(FriendlyByteBuf buf) {
            // entity, count and target use m_130242_, matching the m_130130_ calls in encode,
            // while kind and step use a single byte.
            this(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                    buf.m_130242_(), buf.m_130242_(), readIds(buf), buf.readLong());
        }

        private static int[] readIds(FriendlyByteBuf buf) {
            // A larger declared count reads only 48 ids and leaves the rest of the buffer unread;
            // encode never writes more than 48.
            int accepted = Math.min(MAX_IDS, buf.m_130242_());
            int[] ids = new int[accepted];
            for (int i = 0; i < accepted; i++) ids[i] = buf.m_130242_();
            return ids;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.m_130130_(entity);
            buf.writeByte(step);
            buf.writeLong(seed);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.m_130130_(count);
            buf.m_130130_(target);
            // At most MAX_IDS ids are written.
            int carried = Math.min(MAX_IDS, ids.length);
            buf.m_130130_(carried);
            for (int i = 0; i < carried; i++) buf.m_130130_(ids[i]);
            buf.writeLong(flags);
        }

        public static Visual of(int kind, int entity) {
            // The default target of -1 and the empty ids array are the values for an event with no
            // target.
            return new Visual(kind, entity, 0, 0L, 0, 0, 0, 0, 0, -1, new int[0], 0L);
        }

        /** Whether bit {@code index} of the flags is set. */
        public boolean flagged(int index) {
            // Indices of 64 or more are rejected because shifts of a long use only the low six
            // bits; for example, flags 0b101 report true for indices 0 and 2.
            return index < 64 && (flags >>> index & 1L) != 0;
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> {
                // Unknown kinds are ignored.
                if (kind < STRIKE || kind > PARRY) return;
                // DistExecutor runs the call only on the client distribution, so RebirthClient is
                // not loaded on a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RebirthClient.accept(this));
            });
            context.get().setPacketHandled(true);
        }
    }
}
