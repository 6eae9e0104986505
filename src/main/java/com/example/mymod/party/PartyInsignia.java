package com.example.mymod.party;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One insignia on a party member's plate: where it comes from (its source id),
 * its rank, how many clears it counts, the best difficulty cleared and whether
 * a clear was solo.
 */
public record PartyInsignia(String source, int rank, int clears, int bestDifficulty, boolean solo) {

    public static PartyInsignia read(FriendlyByteBuf buf) {
        return new PartyInsignia(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean());
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(source, 64);
        buf.m_130130_(rank);
        buf.m_130130_(clears);
        buf.m_130130_(bestDifficulty);
        buf.writeBoolean(solo);
    }
}
