/*
 * Sends the client a list of past arena editions with left and right title counts, for ArenaFans
 * to show. Decoding reads the editions through a capped list reader and then the two title counts,
 * matching the order in which encode() writes them. handle() queues the hand-off and runs it only
 * on the client distribution.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaFans;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * At most MAX editions decode in one packet. A longer list still encodes, but the receiving side
 * throws.
 */
public record EmberArenaFansPacket(List<Edition> editions, int titlesLeft, int titlesRight) {

    /** most editions accepted in one packet */
    private static final int MAX = 64;

    public record Edition(int number, int champion, int winsLeft, int winsRight,
                          String format, int venue,
                          int mvpUnit, int mvpSide, float mvpDealt,
                          int gods, boolean comeback, boolean knight, long when) {
        /**
         * Fields are read in the order write() emits them. format is capped at 64 characters at
         * both ends.
         */
        static Edition read(FriendlyByteBuf b) {
            return new Edition(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.m_130136_(64), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readFloat(),
                    b.m_130242_(), b.readBoolean(), b.readBoolean(), b.readLong());
        }

        void write(FriendlyByteBuf b) {
            b.m_130130_(number);
            b.m_130130_(champion);
            b.m_130130_(winsLeft);
            b.m_130130_(winsRight);
            b.m_130072_(format, 64);
            b.m_130130_(venue);
            b.m_130130_(mvpUnit);
            b.m_130130_(mvpSide);
            b.writeFloat(mvpDealt);
            b.m_130130_(gods);
            b.writeBoolean(comeback);
            b.writeBoolean(knight);
            b.writeLong(when);
        }
    }

    /**
     * The edition list comes first and the two title counts after it, as encode() lays them out.
     */
    public EmberArenaFansPacket(FriendlyByteBuf b) {
        this(read(b, MAX, Edition::read), b.m_130242_(), b.m_130242_());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_236828_(editions, (bb, e) -> e.write(bb));
        b.m_130130_(titlesLeft);
        b.m_130130_(titlesRight);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // DistExecutor runs ArenaFans.receive only on the client, so a dedicated server never
        // touches client classes.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArenaFans.receive(this)));
        c.setPacketHandled(true);
    }

    private static <T> List<T> read(FriendlyByteBuf b, int max,
                                    Function<FriendlyByteBuf, T> reader) {
        // The count is checked before anything is allocated, so a negative or oversized count
        // throws IllegalArgumentException and no huge list is built. The result is an unmodifiable
        // copy.
        int size = b.m_130242_();
        if (size < 0 || size > max) throw new IllegalArgumentException("Oversized ember arena fans");
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(b));
        return List.copyOf(values);
    }
}
