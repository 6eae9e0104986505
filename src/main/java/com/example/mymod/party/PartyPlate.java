package com.example.mymod.party;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A party member's badge collection: several insignias at once, with the
 * first one on display, plus a VIP level clamped to 0..99.
 */
public record PartyPlate(List<PartyInsignia> insignias, int vip) {
    public static final PartyPlate NONE = new PartyPlate(List.of(), 0);

    /**
     * How many insignia a single member's plate can carry on the wire, so a
     * received count can never turn into an absurd amount of allocation work.
     */
    private static final int MAX_INSIGNIAS = 16;

    public PartyPlate {
        // List.copyOf makes the plate immutable and throws on a null list or a null insignia.
        insignias = List.copyOf(insignias);
        // Also applies to values read off the wire: 150 becomes 99, and -5 becomes 0.
        vip = Math.max(0, Math.min(99, vip));
    }

    public PartyPlate(List<PartyInsignia> insignias) {
        this(insignias, 0);
    }

    /** The default badge shown in the nameplate; null when the member has no insignia at all. */
    @Nullable
    public PartyInsignia displayed() {
        return insignias.isEmpty() ? null : insignias.get(0);
    }

    /** Looks up a specific insignia the player holds, if they hold one from that source. */
    @Nullable
    public PartyInsignia find(String source) {
        for (PartyInsignia insignia : insignias) {
            if (insignia.source().equals(source)) return insignia;
        }
        return null;
    }

    public static PartyPlate read(FriendlyByteBuf buf) {
        // The writer applies the same cap of 16, so both sides agree on the count for any plate
        // built here.
        int size = Math.min(MAX_INSIGNIAS, buf.m_130242_());
        PartyInsignia[] list = new PartyInsignia[size];
        for (int i = 0; i < list.length; i++) list[i] = PartyInsignia.read(buf);
        // vip follows the insignia, matching the order in write.
        return new PartyPlate(List.of(list), buf.m_130242_());
    }

    public void write(FriendlyByteBuf buf) {
        // Only the first 16 are sent. The head, which is the displayed insignia, is always kept.
        int size = Math.min(MAX_INSIGNIAS, insignias.size());
        buf.m_130130_(size);
        for (int i = 0; i < size; i++) insignias.get(i).write(buf);
        buf.m_130130_(vip);
    }
}
