package com.example.mymod.networking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> nearby clients: a Bing Jie (冰界) field of owner at center, with its consumed layers,
 * whether it is active, its end game time and its appearance profile. An inactive packet ends the
 * field; the client keeps the fields that are up.
 */
public record BingJieEffectPacket(UUID owner, Vec3 center, int layers, boolean active, long endTime,
                                  int appearanceProfile) {

    private static final Map<UUID, BingJieEffectPacket> CLIENT_FIELDS = new ConcurrentHashMap<>();

    public BingJieEffectPacket(FriendlyByteBuf b) {
        this(b.m_130259_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_(),
                b.readBoolean(), b.readLong(), b.m_130242_());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130077_(owner);
        b.writeDouble(center.f_82479_); b.writeDouble(center.f_82480_); b.writeDouble(center.f_82481_);
        b.m_130130_(layers); b.writeBoolean(active); b.writeLong(endTime); b.m_130130_(appearanceProfile);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (active) CLIENT_FIELDS.put(owner, this); else CLIENT_FIELDS.remove(owner);
        });
        context.setPacketHandled(true);
    }

    /** The field this client last heard of for owner, or null once it ended. */
    public static BingJieEffectPacket clientField(UUID owner) {
        return CLIENT_FIELDS.get(owner);
    }
}
