/*
 * Tells the client to start or stop the visuals for one grand-judgment cast, identified by a UUID.
 * The static start, end and land factories build the three kinds of message. toBytes and the
 * buffer constructor share one fixed layout: action, cast id, three vectors, a distance and a
 * byte-sized family. On receipt, handle sends START to GrandJudgmentClientState.start and both
 * other actions to its end method, passing a flag that marks a landing.
 */
package com.example.mymod.networking;

import com.example.mymod.trident.GrandJudgmentClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class GrandJudgmentVisualPacket {
    private final Action action;
    private final UUID castId;
    private final Vec3 position;
    private final Vec3 direction;
    private final Vec3 target;
    /**
     * Only START messages set this; end and land send 0.0.
     */
    private final double maxTravelDistance;
    /**
     * Travels as a single byte, so only values that fit in a byte arrive unchanged.
     */
    private final int family;

    /**
     * Used by end and land, which have no family, so family defaults to 0.
     */
    private GrandJudgmentVisualPacket(Action action, UUID castId, Vec3 position, Vec3 direction, Vec3 target, double maxTravelDistance) {
        this(action, castId, position, direction, target, maxTravelDistance, 0);
    }

    private GrandJudgmentVisualPacket(Action action, UUID castId, Vec3 position, Vec3 direction, Vec3 target, double maxTravelDistance, int family) {
        this.action = action;
        this.castId = castId;
        this.position = position;
        this.direction = direction;
        this.target = target;
        this.maxTravelDistance = maxTravelDistance;
        this.family = family;
    }

    public static GrandJudgmentVisualPacket start(UUID castId, Vec3 position, Vec3 direction, Vec3 target, double maxTravelDistance, int family) {
        return new GrandJudgmentVisualPacket(Action.START, castId, position, direction, target, maxTravelDistance, family);
    }

    public static GrandJudgmentVisualPacket end(UUID castId, Vec3 position, Vec3 direction) {
        // END and LAND repeat position as target so that all three vectors are always non-null for
        // writeVec3.
        return new GrandJudgmentVisualPacket(Action.END, castId, position, direction, position, 0.0D);
    }

    public static GrandJudgmentVisualPacket land(UUID castId, Vec3 position, Vec3 direction) {
        return new GrandJudgmentVisualPacket(Action.LAND, castId, position, direction, position, 0.0D);
    }

    /**
     * Must mirror toBytes field for field; the family byte is widened back to int.
     */
    public GrandJudgmentVisualPacket(FriendlyByteBuf buffer) {
        this.action = buffer.m_130066_(Action.class);
        this.castId = buffer.m_130259_();
        this.position = readVec3(buffer);
        this.direction = readVec3(buffer);
        this.target = readVec3(buffer);
        this.maxTravelDistance = buffer.readDouble();
        this.family = buffer.readByte();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.m_130077_(this.castId);
        writeVec3(buffer, this.position);
        writeVec3(buffer, this.direction);
        writeVec3(buffer, this.target);
        buffer.writeDouble(this.maxTravelDistance);
        buffer.writeByte(this.family);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Deferred to the main thread, where client state is touched.
        context.enqueueWork(() -> {
            if (this.action == Action.START) {
                GrandJudgmentClientState.start(this.castId, this.position, this.direction, this.target, this.maxTravelDistance, this.family);
            } else {
                // Both END and LAND end the cast; the final argument is true only for LAND.
                GrandJudgmentClientState.end(this.castId, this.position, this.direction, this.action == Action.LAND);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        // Writes the three components in the order that readVec3 passes them back to the Vec3
        // constructor.
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    public enum Action {
        START,
        END,
        LAND
    }
}
