// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double in one class).
package net.minecraft.nbt;

public class NumericTag implements Tag {
    final Number value;
    private final byte id;

    NumericTag(Number value, byte id) { this.value = value; this.id = id; }

    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value.toString(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return m_7916_(); }
}
