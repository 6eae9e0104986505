// Stand-in for Minecraft's Font: every character is six pixels wide, a line nine high; drawing is a no-op.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;
    /** lineHeight */ public final int f_92710_ = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** width(String) */ public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    /** width(FormattedText) */ public int m_92852_(Component text) { return m_92895_(text.getString()); }
    /** width(FormattedCharSequence) */ public int m_92724_(FormattedCharSequence text) { return m_92895_(text.plainText()); }

    /** plainSubstrByWidth: the longest start of the text that fits */
    public String m_92834_(String text, int width) {
        int n = Math.max(0, Math.min(text.length(), width / CHAR_WIDTH));
        return text.substring(0, n);
    }

    /** split: the text broken at spaces into lines no wider than width (a longer word is cut) */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { String done = line.toString(); lines.add(() -> done); line.setLength(0); }
                    String head = word.substring(0, perLine);
                    lines.add(() -> head);
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    String done = line.toString(); lines.add(() -> done); line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            String last = line.toString();
            lines.add(() -> last);
        }
        return lines;
    }

    /** drawInBatch(String) */
    public int m_272078_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }
    /** drawInBatch(Component) */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92852_(text);
    }
    /** drawInBatch(FormattedCharSequence) */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(text);
    }
    /** drawInBatch8xOutline */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outline, Matrix4f matrix,
                          MultiBufferSource buffers, int light) {}
}
