// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The characters of the line, without styling. */
    String plainText();

    static FormattedCharSequence of(String text) { return () -> text; }


    /** forward */ static FormattedCharSequence m_13714_(String text, Style style) { return () -> text; }
}
