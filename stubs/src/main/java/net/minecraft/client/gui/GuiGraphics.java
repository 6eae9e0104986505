// Stand-in for Minecraft's GuiGraphics: its pose stack and scissor stack; drawing is a no-op.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) { }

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

    /**
     * Scissor rectangles are only stacked here; Minecraft's GuiGraphics also clips its drawing to
     * the top rectangle.
     */
    private final java.util.Deque<int[]> scissors = new java.util.ArrayDeque<>();
    /** enableScissor */ public void m_280588_(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    /** disableScissor */ public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * This stub makes a buffer source of its own, whereas Minecraft's GuiGraphics draws into the
     * one it is given or the client's render buffers.
     */
    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
            net.minecraft.client.renderer.MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(256));
    /** bufferSource */ public net.minecraft.client.renderer.MultiBufferSource.BufferSource m_280091_() { return buffers; }
    /** drawString(Component) */
    public int m_280430_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    /** drawCenteredString */
    public void m_280653_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) { m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true); }
    /** drawWordWrap: line under line at the font's height */
    public void m_280554_(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) {
        for (net.minecraft.util.FormattedCharSequence line : font.m_92923_(text, width)) { m_280649_(font, line, x, y, color, false); y += font.f_92710_; }
    }
    /** renderTooltip(lines): drawing is a no-op */
    public void m_280245_(Font font, java.util.List<? extends net.minecraft.util.FormattedCharSequence> lines, int x, int y) {}

    /** With the buffer source it draws into. */
    public GuiGraphics(Minecraft minecraft, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) { this(minecraft); }
}
