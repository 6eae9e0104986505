// Stand-in for Minecraft's NBT Tag.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    /** getId */
    byte m_7060_();
    /** copy */
    Tag m_6426_();
    /** getAsString */
    String m_7916_();
}
