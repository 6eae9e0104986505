/*
 * Value record for one codex find, with a network encoding and an NBT encoding that must change
 * together with the fields. The buffer form writes and reads the fields positionally in one fixed
 * order, while the NBT form keys each field by name. asRead returns a copy with the read flag set
 * instead of changing the record.
 */
package com.example.mymod.codex;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * One discovered codex entry: the game day it was found, the dimension and
 * biome where, how, and whether its page has been read since.
 */
public record CodexDiscovery(String entryId, int day, String dimension, String biome,
                             CodexDiscoverySource source, boolean read) {

    /**
     * Reads the fields in exactly the order write puts them; reordering one side without the other
     * garbles every field after the change.
     */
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

    /** The same find, its page read. */
    public CodexDiscovery asRead() {
        // Records are immutable, so marking a page read means replacing the stored discovery with
        // this copy.
        return new CodexDiscovery(entryId, day, dimension, biome, source, true);
    }

    public static CodexDiscovery load(CompoundTag tag) {
        // The source is parsed back from its saved enum name with valueOf, so renaming a
        // CodexDiscoverySource constant breaks loading of finds saved under the old name.
        return new CodexDiscovery(tag.m_128461_("Entry"), tag.m_128451_("Day"), tag.m_128461_("Dimension"),
                tag.m_128461_("Biome"), CodexDiscoverySource.valueOf(tag.m_128461_("Source")), tag.m_128471_("Read"));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Entry", entryId);
        tag.m_128405_("Day", day);
        tag.m_128359_("Dimension", dimension);
        tag.m_128359_("Biome", biome);
        // Saved by constant name rather than ordinal, so reordering the enum keeps saved finds
        // intact.
        tag.m_128359_("Source", source.name());
        tag.m_128379_("Read", read);
        return tag;
    }
}
