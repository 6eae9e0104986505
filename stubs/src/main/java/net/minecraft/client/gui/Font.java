// Stand-in for Minecraft's Font: every character is 6 pixels wide, lines 9 high; splitting is by width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.client.StringSplitter;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** How text is laid over the world: normally, seen through walls, or offset. */
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** drawInBatch: nothing is drawn; returns the x after the text */
    public int m_272077_(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
                         org.joml.Matrix4f matrix, net.minecraft.client.renderer.MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }

    /** lineHeight */ public final int f_92710_ = 9;

    /** width(String) */ public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    /** width(FormattedText) */ public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }
    public int width(String text) { return m_92895_(text); }
    public int width(FormattedText text) { return m_92852_(text); }
    /** width(FormattedCharSequence) */ public int m_92724_(FormattedCharSequence text) { return m_92895_(text.plainText()); }

    /** plainSubstrByWidth: the longest start of the text that fits */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** split: the text wrapped at spaces (or mid-word when a word is too long) to lines of at most maxWidth */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrapLines(text.getString(), maxWidth)) lines.add(FormattedCharSequence.of(line));
        return lines;
    }

    /** getSplitter */ public StringSplitter m_92865_() { return new StringSplitter(this); }

    /** The text wrapped to lines no wider than maxWidth. */
    public List<String> wrapLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > per) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, per));
                    word = word.substring(per);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > per) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** drawInBatch(FormattedCharSequence): drawing is a no-op; gives the x after the text */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
                         net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(text);
    }
    /** drawInBatch8xOutline: drawing is a no-op */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outline, org.joml.Matrix4f matrix,
                          net.minecraft.client.renderer.MultiBufferSource buffers, int light) {}
}
