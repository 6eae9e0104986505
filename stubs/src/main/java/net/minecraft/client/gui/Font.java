// Stand-in for Minecraft's Font: a plain width per character (6 pixels).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    /** width */ public int m_92852_(Component text) { return m_92895_(text.getString()); }
    /** width(String) */ public int m_92895_(String text) { return text == null ? 0 : 6 * text.codePointCount(0, text.length()); }
}
