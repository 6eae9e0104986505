// Stand-in for Minecraft's IntArrayTag.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Clones the array in and out, where Minecraft's IntArrayTag shares it.
 */
public class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) { this.values = values.clone(); }

    /** getAsIntArray */ public int[] m_128648_() { return values.clone(); }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(values); }
    @Override public String m_7916_() { return Arrays.toString(values); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(values, t.values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
