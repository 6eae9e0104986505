// Stand-in for Minecraft's Component: literal and translatable text; with no language file a key shows as itself.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    /** The text of this component alone, without its siblings. */
    String contentText();
    Style m_7383_();
    List<Component> m_7360_();
    MutableComponent m_6881_();
    /** getContents */
    ComponentContents m_214077_();

    default String getString() {
        StringBuilder sb = new StringBuilder(contentText());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }
    /** getVisualOrderText: the text as one line */
    default net.minecraft.util.FormattedCharSequence m_7532_() { return net.minecraft.util.FormattedCharSequence.of(getString()); }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key) { return m_237115_(key); }
    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }
    static MutableComponent empty() { return m_237119_(); }
}
