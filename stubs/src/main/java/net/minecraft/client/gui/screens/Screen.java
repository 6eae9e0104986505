// Stand-in for Minecraft's Screen: a titled screen sized to the window.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_, f_96544_;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }
    /** init */ protected void m_7856_() {}
    /** removed */ public void m_7861_() {}
    /** isPauseScreen */ public boolean m_7043_() { return true; }
}
