// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters up to its limit.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox implements GuiEventListener, Renderable {
    private String value = "";
    private int maxLength = 32;
    private boolean focused;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, offset) -> () -> text;

    /**
     * The font, bounds and message are ignored here, unlike Minecraft's EditBox, which keeps them.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) { }

    /** setMaxLength */ public void m_94199_(int length) { maxLength = length; if (value.length() > length) value = value.substring(0, length); }
    /** setFormatter */ public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    /** getValue */ public String m_94155_() { return value; }
    /** The text as it is shown. */ public FormattedCharSequence shown() { return formatter.apply(value, 0); }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    @Override public boolean m_5534_(char c, int modifiers) {
        if (!focused || c < ' ' || value.length() >= maxLength) return false;
        // Characters are only appended at the end here, while Minecraft inserts them at the
        // cursor.
        value += c;
        return true;
    }
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        // 259 is GLFW's Backspace.
        if (!focused || key != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
