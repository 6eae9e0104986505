// Stand-in for Minecraft's FormattedText: text that can be measured and split.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** of: plain text */
    static FormattedText m_130775_(String text) { return () -> text; }
}
