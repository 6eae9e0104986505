/*
 * Defines two network records: Input carries a key state from client to server, and Visual carries
 * one visual moment from server to client. Each buffer constructor reads fields in exactly the
 * order encode writes them, so the two must change together. Both handlers mark the packet handled
 * at once and defer their work through enqueueWork. Input passes its kind to JudgmentMelee for the
 * sending player; Visual drops unknown kinds and is passed to JudgmentClient on the client side
 * only.
 */
package com.example.mymod.trident;

import com.example.mymod.trident.client.JudgmentClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Wire payloads of the melee judgment. */
public final class JudgmentPackets {

    private JudgmentPackets() {
    }

    /** Client to server: the current key state, so the server resolves presses into intent. */
    public record Input(int kind) {

        /**
         * Values of kind; they travel as a single byte.
         */
        public static final int PRESS = 0, CHARGE = 1, RELEASE = 2, CANCEL = 3;

        public Input(FriendlyByteBuf buf) {
            this(buf.readByte());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            context.get().enqueueWork(() -> {
                // Nothing runs when no sending player is attached to the context.
                if (player != null) {
                    JudgmentMelee.input(player, kind);
                }
            });
            context.get().setPacketHandled(true);
        }
    }

    /**
     * Server to client: one visual moment, carrying entity ids as the server knows them.
     */
    public record Visual(int kind, int entity, int step, long seed, double x, double y, double z, float yaw,
                         float power, int count, int[] ids) {

        /**
         * handle accepts only kinds from STRIKE through REFUSE, so a kind added after REFUSE also
         * requires widening that check.
         */
        public static final int STRIKE = 0, HIT = 1, CHARGE = 2, UNCHARGE = 3, STORM = 4, BOLT = 5, CLOSE = 6,
                ABORT = 7, REFUSE = 8;

        public static final int SPIN_STEP = 4;

        /**
         * Limits the ids in both directions: encode writes at most 48 and readIds reads at most
         * 48, so a 60-id array arrives as its first 48. The count field is separate from the
         * length of ids.
         */
        private static final int MAX_IDS = 48;

        public Visual(FriendlyByteBuf buf) {
            this(buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                    buf.m_130242_(), readIds(buf));
        }

        private static int[] readIds(FriendlyByteBuf buf) {
            // The length read from the buffer is capped before the array is allocated.
            int count = Math.min(MAX_IDS, buf.m_130242_());
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = buf.m_130242_();
            }
            return ids;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.m_130130_(entity);
            buf.m_130130_(step);
            buf.writeLong(seed);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.writeFloat(power);
            buf.m_130130_(count);
            int written = Math.min(MAX_IDS, ids.length);
            buf.m_130130_(written);
            for (int i = 0; i < written; i++) {
                buf.m_130130_(ids[i]);
            }
        }

        /**
         * Builds a moment that carries only a kind and an entity; every other number is zero and
         * the id array is empty.
         */
        public static Visual of(int kind, int entity) {
            return new Visual(kind, entity, 0, 0L, 0.0, 0.0, 0.0, 0.0F, 0.0F, 0, new int[0]);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> {
                // Kinds outside the known range are dropped before any client code runs.
                if (kind < STRIKE || kind > REFUSE) {
                    return;
                }
                // Through DistExecutor, JudgmentClient is only reached when running on the client.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JudgmentClient.accept(this));
            });
            context.get().setPacketHandled(true);
        }
    }
}
