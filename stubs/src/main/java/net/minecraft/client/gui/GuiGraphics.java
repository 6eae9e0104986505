// Stand-in for Minecraft's GuiGraphics: a real pose stack and scissor stack; drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** pose */ public PoseStack m_280168_() { return pose; }
    /** flush */ public void m_280262_() {}

    /** drawString(Component): returns the x after the text */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.m_92852_(text); }
    /** drawString(FormattedCharSequence) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.m_92724_(text); }
    /** drawString(String) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.m_92895_(text); }

    /** fill */ public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    /** fillGradient */ public void m_280024_(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}
    /** renderItem */ public void m_280480_(ItemStack stack, int x, int y) {}

    /** enableScissor */ public void m_280588_(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    /** disableScissor */ public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }
}
