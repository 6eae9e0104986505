/*
 * Sends the client a batch of arena feed events (hits, falls, replays and similar), which
 * ArenaBroadcast receives on the client thread. Each event holds a type, two ints, a side, an
 * amount and a short skill key. Decoding accepts at most 512 events and rebuilds them as an
 * unmodifiable list.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaFeedPacket(List<Event> events) {

    public enum Type { HIT, FALL, ART, SLOW, REPLAY, HOT, SHIELD, SPONSOR }

    /**
     * side goes over the wire as a single byte and comes back signed, so only values from -128 to
     * 127 survive. For example, 1 returns as 1, but 200 returns as -56.
     */
    public record Event(Type type, int subject, int other, int side, float amount, String skill) {
        static Event read(FriendlyByteBuf b) {
            // skill is capped at 32 characters on both read and write. The field order here must
            // match write().
            return new Event(b.m_130066_(Type.class), b.m_130242_(), b.m_130242_(),
                    b.readByte(), b.readFloat(), b.m_130136_(32));
        }

        void write(FriendlyByteBuf b) {
            b.m_130068_(type);
            b.m_130130_(subject);
            b.m_130130_(other);
            b.writeByte(side);
            b.writeFloat(amount);
            b.m_130072_(skill, 32);
        }
    }

    public EmberArenaFeedPacket(FriendlyByteBuf buf) {
        this(readEvents(buf));
    }

    private static List<Event> readEvents(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // A count outside 0..512 throws before any list is allocated.
        if (size < 0 || size > 512) throw new IllegalArgumentException("Oversized ember arena feed");
        List<Event> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) events.add(Event.read(buf));
        return List.copyOf(events);
    }

    public void encode(FriendlyByteBuf buf) {
        // The count is written first so readEvents can size and check the list. Nothing limits it
        // here, so more than 512 events encode but fail to decode.
        buf.m_130130_(events.size());
        for (Event e : events) e.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArenaBroadcast.receive(this)));
        c.setPacketHandled(true);
    }
}
