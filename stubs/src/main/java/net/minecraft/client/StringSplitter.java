// Stand-in for Minecraft's StringSplitter: wraps text by the font's widths.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final net.minecraft.client.gui.Font font;

    public StringSplitter(net.minecraft.client.gui.Font font) { this.font = font; }

    /** splitLines: the text as lines no wider than maxWidth */
    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : font.wrapLines(text.getString(), maxWidth)) lines.add(FormattedText.m_130775_(line));
        return lines;
    }
}
