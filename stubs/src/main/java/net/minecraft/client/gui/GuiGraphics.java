// Stand-in for Minecraft's GuiGraphics: its pose stack; drawing is a no-op.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    /** pose */ public PoseStack m_280168_() { return pose; }
    /** flush */ public void m_280262_() {}
    /** drawString: nothing is drawn; the x after the text is returned */
    public int m_280614_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) { return x + font.m_92852_(text); }
    /** fill */ public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    /** fillGradient */ public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    /** fill(renderType, ...) */ public void m_285944_(net.minecraft.client.renderer.RenderType type, int x1, int y1, int x2, int y2, int color) {}
}
