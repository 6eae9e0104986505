// Stand-in for Minecraft's FormattedCharSequence: styled text in display order, here its plain characters.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */ FormattedCharSequence f_13691_ = () -> "";

    /** The characters in display order. */
    String plainText();

    /** forward */ static FormattedCharSequence m_13714_(String text, Style style) { return () -> text; }
}
