package com.example.mymod.LootToken.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A drawing canvas laid over the screen at its own scale, so that a 640×360
 * design area always fits whatever the window and GUI scale are. Canvas units
 * are {@link #scale} GUI pixels each; the canvas covers the whole screen, so it
 * is wider or taller than the design area when the window's shape differs.
 */
public final class WarpCanvas {
    /** The design area every screen built on a canvas is laid out in. */
    public static final float CORE_W = 640, CORE_H = 360;

    /** GUI pixels per canvas unit. */
    public float scale = 1;
    /** The canvas size in canvas units. */
    public float width = CORE_W, height = CORE_H;
    /** The screen's edges in canvas units. */
    public float screenLeft, screenTop, screenRight = CORE_W, screenBottom = CORE_H;

    /** Fits the design area into a GUI of this size; called once a frame before drawing. */
    public void layout(Window window, int guiWidth, int guiHeight) {
        scale = Math.max(1.0E-3F, Math.min(guiWidth / CORE_W, guiHeight / CORE_H));
        width = guiWidth / scale;
        height = guiHeight / scale;
        screenLeft = 0;
        screenTop = 0;
        screenRight = width;
        screenBottom = height;
    }

    /** A GUI x (such as the mouse's) in canvas units. */
    public float x(double guiX) {
        return (float) (guiX / scale);
    }

    public float y(double guiY) {
        return (float) (guiY / scale);
    }

    /** Everything drawn until {@link #pop} is in canvas units. */
    public void push(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
    }

    public void pop(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }

    /** Clips drawing to a box given in canvas units, until the GUI's scissor is disabled. */
    public void scissor(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        graphics.m_280588_((int) Math.floor(x0 * scale), (int) Math.floor(y0 * scale),
                (int) Math.ceil(x1 * scale), (int) Math.ceil(y1 * scale));
    }
}
