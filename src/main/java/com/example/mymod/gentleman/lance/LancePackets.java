package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.gentleman.lance.client.LancePresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The lance's packets, all server -> client. */
public final class LancePackets {

    private LancePackets() {}

    /** A one-off cue on an entity (kind 1: a parry). */
    public record Cue(int entityId, int kind, int value) {
        public Cue(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId); b.m_130130_(kind); b.m_130130_(value);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LanceClient.cue(this)));
            context.setPacketHandled(true);
        }
    }

    /**
     * A bearer began an action (a LanceAction ordinal) at a point, facing yaw. Flags: bit 3 a
     * reversed sweep, bit 4 the finale, bits 5 to 7 haste steps (LanceSweep).
     */
    public record Visual(int entityId, int action, int flags, Vec3 point, float yaw) {
        public Visual(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130242_(), b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(entityId); b.m_130130_(action); b.m_130130_(flags);
            b.writeDouble(point.f_82479_); b.writeDouble(point.f_82480_); b.writeDouble(point.f_82481_);
            b.writeFloat(yaw);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LancePresentation.fromVisual(this)));
            context.setPacketHandled(true);
        }
    }

    /** The owner's own lance state: the skill running (3 = the Court of Honor) and its stage (0 call, 1 leap, 2 stand, 3 ended). */
    public record State(int skill, int stage) {
        public static final State IDLE = new State(0, 0);

        public State(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(skill); b.m_130130_(stage);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LanceClient.accept(this)));
            context.setPacketHandled(true);
        }
    }
}
