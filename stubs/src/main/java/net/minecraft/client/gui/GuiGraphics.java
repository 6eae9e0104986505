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
    /** fillGradient */ public void m_280024_(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}
}
