// Stand-in for Minecraft's GuiEventListener: input a screen hands on to its parts.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked */ default boolean m_6375_(double x, double y, int button) { return false; }
    /** mouseReleased */ default boolean m_6348_(double x, double y, int button) { return false; }
    /** mouseDragged */ default boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }
    /** mouseScrolled */ default boolean m_6050_(double x, double y, double delta) { return false; }
    /** keyPressed */ default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
    /** charTyped */ default boolean m_5534_(char c, int modifiers) { return false; }
    /** setFocused */ default void m_93692_(boolean focused) {}
}
