/*
 * Sends the owner's stasis shield pool to their client. There, apply copies the current and
 * maximum shield, the broken timer and the cocoon flag into the local player's persistent data
 * under the StasisArmorHandler keys. The buffer constructor and encode use the same field order,
 * with pieces and reshape sent as single bytes.
 */
package com.example.mymod.networking;

import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> owner: the stasis shield pool. The client mirrors it into its own player's persistent
 * data under the keys the server keeps it in.
 */
public record SyncStasisDataPacket(float current, float max, int brokenTimer, int pieces,
                                   float rejectionThreshold, int reshape, boolean cocoonArmed) {

    public SyncStasisDataPacket(FriendlyByteBuf b) {
        // pieces and reshape are read unsigned, so they come back in 0..255. encode writes only
        // the low byte, so a value of 300 would arrive as 44.
        this(b.readFloat(), b.readFloat(), b.m_130242_(), b.readUnsignedByte(), b.readFloat(),
                b.readUnsignedByte(), b.readBoolean());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeFloat(current); b.writeFloat(max); b.m_130130_(brokenTimer); b.writeByte(pieces);
        b.writeFloat(rejectionThreshold); b.writeByte(reshape); b.writeBoolean(cocoonArmed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // apply reaches the client Minecraft instance, so it runs only on the client distribution
        // and on the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::apply));
        context.setPacketHandled(true);
    }

    private void apply() {
        var player = Minecraft.m_91087_().f_91074_;
        // If there is no local player yet, the update is dropped.
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        data.m_128350_(StasisArmorHandler.NBT_STASIS_CURRENT, current);
        data.m_128350_(StasisArmorHandler.NBT_STASIS_MAX, max);
        data.m_128405_(StasisArmorHandler.NBT_STASIS_BROKEN_TIMER, brokenTimer);
        data.m_128379_(StasisArmorHandler.NBT_STASIS_FIRST_HIT_PROT, cocoonArmed);
    }
}
