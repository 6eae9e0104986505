// Stand-in for Minecraft's Style: colour and the bold/italic flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, false, false);
    private final TextColor color;
    private final boolean bold;
    private final boolean italic;

    private Style(TextColor color, boolean bold, boolean italic) { this.color = color; this.bold = bold; this.italic = italic; }

    /** getColor */ public TextColor m_131135_() { return color; }
    /** isBold */ public boolean m_131154_() { return bold; }
    /** isItalic */ public boolean m_131161_() { return italic; }
    /** withColor */ public Style m_131148_(TextColor c) { return new Style(c, bold, italic); }
    /** withBold */ public Style m_131136_(Boolean b) { return new Style(color, b != null && b, italic); }
    /** withItalic */ public Style m_131155_(Boolean b) { return new Style(color, bold, b != null && b); }
    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.BOLD) return m_131136_(true);
        if (f == ChatFormatting.ITALIC) return m_131155_(true);
        if (f.m_126665_() != null) return m_131148_(TextColor.m_131270_(f));
        return this;
    }
    /** applyTo: this style over the other's unset parts */
    public Style m_131146_(Style other) {
        return new Style(color != null ? color : other.color, bold || other.bold, italic || other.italic);
    }
}
