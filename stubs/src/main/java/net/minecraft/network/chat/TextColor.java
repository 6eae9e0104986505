// Stand-in for Minecraft's TextColor: an RGB value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Without equals here, equal colours compare unequal, unlike Minecraft's TextColor, which compares
 * values.
 */
public final class TextColor {
    private final int value;
    private TextColor(int value) { this.value = value; }
    /** fromRgb */ public static TextColor m_131266_(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    /** fromLegacyFormat */ public static TextColor m_131270_(ChatFormatting f) { return f.m_126665_() == null ? null : new TextColor(f.m_126665_()); }
    /** getValue */ public int m_131265_() { return value; }
}
