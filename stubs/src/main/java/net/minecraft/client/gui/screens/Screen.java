// Stand-in for Minecraft's Screen: a title, a size, the widgets it holds and the input it hands on to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener, Renderable {
    /** title */ protected final Component f_96539_;
    /** minecraft */ protected Minecraft f_96541_;
    /** width, height */ public int f_96543_, f_96544_;
    /** font */ protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private static boolean shiftDown;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** getTitle */ public Component m_96636_() { return f_96539_; }

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        children.clear();
        renderables.clear();
        focused = null;
        m_7856_();
    }

    /** init */ protected void m_7856_() {}
    /** tick */ public void m_86600_() {}
    /** removed */ public void m_7861_() {}
    /** isPauseScreen */ public boolean m_7043_() { return true; }
    /** shouldCloseOnEsc */ public boolean m_6913_() { return true; }
    /** onClose */ public void m_7379_() { f_96541_.m_91152_(null); }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }
    /** setInitialFocus */ protected void m_264313_(GuiEventListener listener) { setFocused(listener); }
    private void setFocused(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    /** renderBackground */ public void m_280273_(GuiGraphics graphics) {}
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        // 256 is GLFW's Escape.
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }
    @Override public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }
    @Override public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener child : children) if (child.m_6375_(x, y, button)) { setFocused(child); return true; }
        return false;
    }
    @Override public boolean m_6348_(double x, double y, int button) { return focused != null && focused.m_6348_(x, y, button); }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return focused != null && focused.m_7979_(x, y, button, dx, dy);
    }
    @Override public boolean m_6050_(double x, double y, double delta) {
        for (GuiEventListener child : children) if (child.m_6050_(x, y, delta)) return true;
        return false;
    }

    /** hasShiftDown */ public static boolean m_96638_() { return shiftDown; }
    /** Sets whether shift is held, as the keyboard would. */ public static void setShiftDown(boolean down) { shiftDown = down; }
}
