/*
 * Carries a snapshot of an arena tournament from the server to the client and hands it to
 * ArenaSeries.receive on the client's main thread. The record's components are its whole state.
 * encode and the buffer constructor must walk them in exactly the same order, because nothing on
 * the wire marks field boundaries. The four list fields share one length-checked reader, and the
 * nested RoundRule and RoundView records serialise themselves inside that stream.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.ArenaSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Component order is the wire order: encode writes these fields in this sequence and the buffer
 * constructor reads them back in the same sequence, so adding or moving a field means changing
 * both.
 */
public record EmberTournamentPacket(boolean active, EmberArenaKinds.Stage stage, int stageTicks, String format, int winsNeeded, List<EmberTournamentPacket.RoundRule> rules, int round, int winsLeft, int winsRight, List<Integer> left, List<Integer> right, int sponsorLeft, int sponsorRight, int sponsorRoundLeft, int sponsorRoundRight, int limitTicks, boolean overtime, List<EmberTournamentPacket.RoundView> records, int champion, int seriesMvp, int sponsorUsed, int venue, int ascendant, long crowdSeed) {
    /**
     * Reads each field in encode's order. The format string uses the same 64 limit that encode
     * passes. Rules may hold up to 16 entries, while left, right and records may hold up to 64
     * each; a larger count makes read throw and decoding stops.
     */
    public EmberTournamentPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130066_(EmberArenaKinds.Stage.class), buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(), EmberTournamentPacket.read(buf, 16, RoundRule::read), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), EmberTournamentPacket.read(buf, 64, FriendlyByteBuf::m_130242_), EmberTournamentPacket.read(buf, 64, FriendlyByteBuf::m_130242_), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), EmberTournamentPacket.read(buf, 64, RoundView::read), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readLong());
    }

    /**
     * Tests bit number side of sponsorUsed; the shift binds before the mask. For example,
     * sponsorUsed 2 gives used(1) true and used(0) false.
     */
    public boolean used(int side) {
        return (this.sponsorUsed & 1 << side) != 0;
    }

    /**
     * Inactive placeholder state: -1 in the four sponsor slots and in champion and seriesMvp,
     * empty lists and strings, zero elsewhere, and OPENING as the stage.
     */
    public static EmberTournamentPacket none() {
        return new EmberTournamentPacket(false, EmberArenaKinds.Stage.OPENING, 0, "", 0, List.of(), 0, 0, 0, List.of(), List.of(), -1, -1, -1, -1, 0, false, List.of(), -1, -1, 0, 0, 0, 0L);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.active);
        buf.m_130068_(this.stage);
        buf.m_130130_(this.stageTicks);
        buf.m_130072_(this.format, 64);
        buf.m_130130_(this.winsNeeded);
        // Each list is written as a count followed by its entries, which is the shape the private
        // read helper consumes on the other side.
        buf.m_236828_(this.rules, (b, rule) -> rule.write(b));
        buf.m_130130_(this.round);
        buf.m_130130_(this.winsLeft);
        buf.m_130130_(this.winsRight);
        // Player ids are unboxed here, so a null element in left or right would fail during
        // encoding.
        buf.m_236828_(this.left, (b, id) -> b.m_130130_(id.intValue()));
        buf.m_236828_(this.right, (b, id) -> b.m_130130_(id.intValue()));
        buf.m_130130_(this.sponsorLeft);
        buf.m_130130_(this.sponsorRight);
        buf.m_130130_(this.sponsorRoundLeft);
        buf.m_130130_(this.sponsorRoundRight);
        buf.m_130130_(this.limitTicks);
        buf.writeBoolean(this.overtime);
        buf.m_236828_(this.records, (b, record) -> record.write(b));
        buf.m_130130_(this.champion);
        buf.m_130130_(this.seriesMvp);
        buf.m_130130_(this.sponsorUsed);
        buf.m_130130_(this.venue);
        buf.m_130130_(this.ascendant);
        buf.writeLong(this.crowdSeed);
    }

    /**
     * Work is queued onto the main thread rather than run on the network thread, and the packet is
     * marked handled straight away.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier means ArenaSeries is only reached when running on the client
        // distribution; on a server nothing is run.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaSeries.receive(this)));
        ctx.setPacketHandled(true);
    }

    /**
     * Reads a count, then applies reader that many times.
     */
    private static <T> List<T> read(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int count = buf.m_130242_();
        // A negative or over-limit count is rejected before any list is allocated. For example, a
        // count of 65 with max 64 throws.
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Oversized ember tournament");
        }
        ArrayList<T> out = new ArrayList<T>(count);
        for (int i = 0; i < count; ++i) {
            out.add(reader.apply(buf));
        }
        // List.copyOf returns an unmodifiable list, so receivers cannot change the decoded rules
        // or records.
        return List.copyOf(out);
    }

    /**
     * Per-round settings, written and read as three ints in component order.
     */
    public record RoundRule(int size, int damage, int seconds) {
        static RoundRule read(FriendlyByteBuf b) {
            return new RoundRule(b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            b.m_130130_(this.size);
            b.m_130130_(this.damage);
            b.m_130130_(this.seconds);
        }
    }

    /**
     * Result of one finished round; write and read both follow the component order, mixing ints,
     * one enum and three floats.
     */
    public record RoundView(int round, int size, int damage, int winner, EmberArenaKinds.Finish finish, int ticks, float dealtLeft, float dealtRight, int killsLeft, int killsRight, int mvpSide, int mvpUnit, int mvpIndex, float mvpDealt, int mvpKills) {
        static RoundView read(FriendlyByteBuf b) {
            return new RoundView(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130066_(EmberArenaKinds.Finish.class), b.m_130242_(), b.readFloat(), b.readFloat(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readFloat(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            b.m_130130_(this.round);
            b.m_130130_(this.size);
            b.m_130130_(this.damage);
            b.m_130130_(this.winner);
            b.m_130068_(this.finish);
            b.m_130130_(this.ticks);
            b.writeFloat(this.dealtLeft);
            b.writeFloat(this.dealtRight);
            b.m_130130_(this.killsLeft);
            b.m_130130_(this.killsRight);
            b.m_130130_(this.mvpSide);
            b.m_130130_(this.mvpUnit);
            b.m_130130_(this.mvpIndex);
            b.writeFloat(this.mvpDealt);
            b.m_130130_(this.mvpKills);
        }
    }
}
