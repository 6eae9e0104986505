// Stand-in for Minecraft's GuiGraphics: a pose stack and a buffer source; fills and text draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    /** pose */ public PoseStack m_280168_() { return pose; }
    /** bufferSource */ public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    /** flush */ public void m_280262_() { buffers.m_109911_(); }
    /** guiWidth */ public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    /** guiHeight */ public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    /** fill */ public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    /** fillGradient */ public void m_280024_(int x0, int y0, int x1, int y1, int top, int bottom) {}
    /** enableScissor */ public void m_280588_(int x0, int y0, int x1, int y1) {}
    /** disableScissor */ public void m_280618_() {}
    /** drawString(String, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }
    /** drawString(Component, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.m_92852_(text); }
    /** drawString(FormattedCharSequence, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.m_92724_(text); }
    /** drawString(Component) */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) { m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true); }
    /** drawWordWrap */
    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) { m_280649_(font, line, x, y, color, false); y += font.f_92710_; }
    }
    /** renderTooltip(lines) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}
}
