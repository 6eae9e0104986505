// Stand-in for Minecraft's Screen: a titled screen sized to the window, drawn and handed input by the host.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    /** font */ protected net.minecraft.client.gui.Font f_96547_;
    public int f_96543_, f_96544_;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }
    /** init */ protected void m_7856_() {}
    /** removed */ public void m_7861_() {}
    /** isPauseScreen */ public boolean m_7043_() { return true; }
    /** getTitle */ public Component m_96636_() { return f_96539_; }
    /** tick */ public void m_86600_() {}
    /** render */ public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    /** shouldCloseOnEsc */ public boolean m_6913_() { return true; }
    /** onClose */ public void m_7379_() { f_96541_.m_91152_(null); }
    /** mouseClicked */ public boolean m_6375_(double x, double y, int button) { return false; }
    /** mouseReleased */ public boolean m_6348_(double x, double y, int button) { return false; }
    /** mouseDragged */ public boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }
    /** mouseScrolled */ public boolean m_6050_(double x, double y, double delta) { return false; }
    /** keyPressed: escape (256) closes the screen when it allows */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }
    /** keyReleased */ public boolean m_7920_(int key, int scanCode, int modifiers) { return false; }
    /** charTyped: to the focused widget */ public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }

    private static boolean shiftDown;
    /** hasShiftDown */ public static boolean m_96638_() { return shiftDown; }
    /** The host holds shift down or lets it go. */
    public static void setShiftDown(boolean down) { shiftDown = down; }

    private net.minecraft.client.gui.components.events.GuiEventListener focused;
    /** addRenderableWidget */
    protected <T extends net.minecraft.client.gui.components.events.GuiEventListener & net.minecraft.client.gui.components.Renderable> T m_142416_(T widget) {
        return widget;
    }
    /** setInitialFocus */
    protected void m_264313_(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }
    /** renderBackground: drawing is a no-op */ public void m_280273_(net.minecraft.client.gui.GuiGraphics graphics) {}
}
