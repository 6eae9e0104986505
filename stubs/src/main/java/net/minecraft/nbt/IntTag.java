// Stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int v) { super(v, TAG_INT); }
    /** valueOf */
    public static IntTag m_128679_(int v) { return new IntTag(v); }
}
