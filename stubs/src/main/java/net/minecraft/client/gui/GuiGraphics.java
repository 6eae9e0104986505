// Stand-in for Minecraft's GuiGraphics: its pose stack and scissor stack; drawing is a no-op.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    /** pose */ public PoseStack m_280168_() { return pose; }
    public PoseStack pose() { return m_280168_(); }
    /** flush */ public void m_280262_() {}

    /** drawString(Component): returns the x after the text */
    public int m_280614_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) { return x + font.m_92852_(text); }
    /** drawString(FormattedCharSequence) */
    public int m_280649_(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.m_92724_(text); }
    /** drawString(String) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }
    /** fill */ public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    /** fill(renderType, ...) */ public void m_285944_(net.minecraft.client.renderer.RenderType type, int x0, int y0, int x1, int y1, int color) {}
    /** fillGradient: top colour to bottom colour */ public void m_280024_(int x0, int y0, int x1, int y1, int top, int bottom) {}
    /** renderItem */ public void m_280480_(net.minecraft.world.item.ItemStack stack, int x, int y) {}

    private final java.util.Deque<int[]> scissors = new java.util.ArrayDeque<>();
    /** enableScissor */ public void m_280588_(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    /** disableScissor */ public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }
}
