// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters of the line, without styling. */
    String plainText();

    static FormattedCharSequence of(String text) { return () -> text; }
}
