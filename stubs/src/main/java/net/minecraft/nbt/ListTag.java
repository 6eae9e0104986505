// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Takes elements of any mix of types, where Minecraft's rejects mismatched ones.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte m_7060_() { return TAG_LIST; }
    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : this) copy.add(t.m_6426_());
        return copy;
    }
    @Override public String m_7916_() { return toString(); }
    /** getCompound */
    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getString */
    public String m_128778_(int i) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.m_7916_() : ""; }
}
