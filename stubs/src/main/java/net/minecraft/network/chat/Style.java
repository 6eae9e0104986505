// Stand-in for Minecraft's Style: colour, the bold/italic flags, the insertion and the font.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, false, false);
    private final TextColor color;
    private final boolean bold;
    private final boolean italic;
    private final String insertion;
    private final net.minecraft.resources.ResourceLocation font;

    private Style(TextColor color, boolean bold, boolean italic) { this(color, bold, italic, null, null); }
    private Style(TextColor color, boolean bold, boolean italic, String insertion, net.minecraft.resources.ResourceLocation font) {
        this.color = color; this.bold = bold; this.italic = italic; this.insertion = insertion; this.font = font;
    }

    /** getColor */ public TextColor m_131135_() { return color; }
    /** isBold */ public boolean m_131154_() { return bold; }
    /** isItalic */ public boolean m_131161_() { return italic; }
    /** getInsertion */ public String m_131189_() { return insertion; }
    /** withColor */ public Style m_131148_(TextColor c) { return new Style(c, bold, italic, insertion, font); }
    /** withBold */ public Style m_131136_(Boolean b) { return new Style(color, b != null && b, italic, insertion, font); }
    /** withItalic */ public Style m_131155_(Boolean b) { return new Style(color, bold, b != null && b, insertion, font); }
    /** withInsertion */ public Style m_131138_(String text) { return new Style(color, bold, italic, text, font); }
    /** withFont */ public Style m_131150_(net.minecraft.resources.ResourceLocation f) { return new Style(color, bold, italic, insertion, f); }
    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.BOLD) return m_131136_(true);
        if (f == ChatFormatting.ITALIC) return m_131155_(true);
        if (f.m_126665_() != null) return m_131148_(TextColor.m_131270_(f));
        return this;
    }
    /** withColor(formatting) */ public Style m_131140_(ChatFormatting f) { return m_131148_(TextColor.m_131270_(f)); }
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;
    private boolean underlined;
    /** withUnderlined */ public Style m_131162_(Boolean b) { Style s = copy(); s.underlined = b != null && b; return s; }
    /** withClickEvent */ public Style m_131142_(ClickEvent e) { Style s = copy(); s.clickEvent = e; return s; }
    /** withHoverEvent */ public Style m_131144_(HoverEvent e) { Style s = copy(); s.hoverEvent = e; return s; }
    private Style copy() { Style s = new Style(color, bold, italic, insertion, font); s.clickEvent = clickEvent; s.hoverEvent = hoverEvent; s.underlined = underlined; return s; }
    /** applyTo: this style over the other's unset parts */
    public Style m_131146_(Style other) {
        // Click, hover and underline are dropped from the result, and a false flag here cannot
        // override the other's true, unlike Minecraft, where unset differs from false.
        return new Style(color != null ? color : other.color, bold || other.bold, italic || other.italic,
                insertion != null ? insertion : other.insertion, font != null ? font : other.font);
    }

    /** withColor(int rgb) */ public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
}
