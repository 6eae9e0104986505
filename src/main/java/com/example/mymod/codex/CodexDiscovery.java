package com.example.mymod.codex;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One discovered codex entry: the game day it was found, the dimension and
 * biome where, how, and whether its page has been read since.
 */
public record CodexDiscovery(String entryId, int day, String dimension, String biome,
                             CodexDiscoverySource source, boolean read) {

    public static CodexDiscovery read(FriendlyByteBuf buf) {
        return new CodexDiscovery(buf.m_130277_(), buf.m_130242_(), buf.m_130277_(), buf.m_130277_(),
                buf.m_130066_(CodexDiscoverySource.class), buf.readBoolean());
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130070_(entryId);
        buf.m_130130_(day);
        buf.m_130070_(dimension);
        buf.m_130070_(biome);
        buf.m_130068_(source);
        buf.writeBoolean(read);
    }
}
