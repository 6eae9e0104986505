/*
 * Carries one step of a Celestial Rift Iai cast from server to client as a flat record of
 * seventeen fields, so every kind shares one wire layout. Servers build it through the per-kind
 * factories, which zero the fields a kind leaves unused. encode writes all seventeen fields in
 * declaration order, and the buffer constructor reads them back in that same order. On the client,
 * handle queues the work for the main thread and hands the whole record to
 * CelestialRiftIai.receive.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.client.CelestialRiftIai;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one event of a Celestial Rift Iai cast, keyed by caster and seed. kind is
 * RELEASE, CUT, RESOLVE, HIT, REFUSE or BURST; CelestialRiftIai.receive reads the fields each kind
 * fills. index carries the cut index for a cut, the cut count for a hit and the delay in ticks for
 * a burst.
 */
public record CelestialRiftIaiPacket(int kind, int caster, long seed, double x, double y, double z,
                                     float yaw, float tilt, float length, float range, int index,
                                     int cuts, int energy, int interval, boolean perfect, boolean empowered,
                                     int profile) {

    /**
     * The codes run from 0 to 5, so each fits in the single byte that encode writes with writeByte
     * and the decoder reads back with readByte; a new kind must stay within one signed byte.
     */
    public static final int RELEASE = 0, CUT = 1, RESOLVE = 2, HIT = 3, REFUSE = 4, BURST = 5;

    /**
     * A release leaves tilt, length and index at zero. It is the only factory that passes interval
     * and empowered through; every other one sends interval 0 and empowered false.
     */
    public static CelestialRiftIaiPacket release(int caster, long seed, double x, double y, double z, float yaw,
                                                 float range, int energy, int cuts, int interval, boolean perfect,
                                                 boolean empowered, int profile) {
        return new CelestialRiftIaiPacket(RELEASE, caster, seed, x, y, z, yaw, 0.0F, 0.0F, range, 0, cuts, energy,
                interval, perfect, empowered, profile);
    }

    /**
     * A cut carries its heading as yaw plus tilt, a length, its own index and the total cuts.
     * Range, interval and empowered are zeroed.
     */
    public static CelestialRiftIaiPacket cut(int caster, long seed, double x, double y, double z, float yaw,
                                             float tilt, float length, int index, int cuts, int energy,
                                             boolean perfect, int profile) {
        return new CelestialRiftIaiPacket(CUT, caster, seed, x, y, z, yaw, tilt, length, 0.0F, index, cuts, energy,
                0, perfect, false, profile);
    }

    /**
     * A resolve carries a range and energy but no yaw, tilt, length or cut numbers; index and cuts
     * are both 0.
     */
    public static CelestialRiftIaiPacket resolve(int caster, long seed, double x, double y, double z, float range,
                                                 int energy, boolean perfect, int profile) {
        return new CelestialRiftIaiPacket(RESOLVE, caster, seed, x, y, z, 0.0F, 0.0F, 0.0F, range, 0, 0, energy, 0,
                perfect, false, profile);
    }

    /**
     * The count argument goes into index, not into cuts. For example, hit(..., 4, ...) sends index
     * 4 and cuts 0, so a reader must take a hit's count from index.
     */
    public static CelestialRiftIaiPacket hit(int caster, long seed, double x, double y, double z, int count,
                                             int energy, boolean perfect, int profile) {
        return new CelestialRiftIaiPacket(HIT, caster, seed, x, y, z, 0.0F, 0.0F, 0.0F, 0.0F, count, 0, energy, 0,
                perfect, false, profile);
    }

    /**
     * A refusal names only the caster: seed, position and every other number are zero and both
     * flags are false, so only kind and caster carry meaning.
     */
    public static CelestialRiftIaiPacket refuse(int caster) {
        return new CelestialRiftIaiPacket(REFUSE, caster, 0L, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0,
                false, false, 0);
    }

    /**
     * The delay argument travels in index and the range in range, while perfect and empowered are
     * always false for a burst.
     */
    public static CelestialRiftIaiPacket burst(int caster, long seed, double x, double y, double z, float range,
                                               int energy, int delay, int profile) {
        return new CelestialRiftIaiPacket(BURST, caster, seed, x, y, z, 0.0F, 0.0F, 0.0F, range, delay, 0, energy, 0,
                false, false, profile);
    }

    /** Read order matches encode. */
    public CelestialRiftIaiPacket(FriendlyByteBuf buffer) {
        // The fields are read by position, and each m_130242_ call here pairs with an m_130130_
        // write in encode. Moving, adding or dropping a field on one side alone shifts every later
        // read.
        this(buffer.readByte(), buffer.m_130242_(), buffer.readLong(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(kind);
        buffer.m_130130_(caster);
        buffer.writeLong(seed);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yaw);
        buffer.writeFloat(tilt);
        buffer.writeFloat(length);
        buffer.writeFloat(range);
        buffer.m_130130_(index);
        buffer.m_130130_(cuts);
        buffer.m_130130_(energy);
        buffer.m_130130_(interval);
        // perfect is written before empowered, and the decoder takes the two readBoolean calls in
        // that same order, so swapping them would silently exchange the flags.
        buffer.writeBoolean(perfect);
        buffer.writeBoolean(empowered);
        buffer.m_130130_(profile);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client class is named only inside the client-dist lambda.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftIai.receive(this)));
        // The packet is marked handled at once on the network thread, before the queued work has
        // run on the main thread.
        context.setPacketHandled(true);
    }
}
