/*
 * Short page-unit names for HudPainter and WarpDraw drawing, used across the tome's pages. Most
 * methods pass their arguments straight through. Text wrapping and the corner brackets are worked
 * out here.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing helpers for the tome's pages, in page units.
 */
final class TomeDraw {
    /** The scale of small print: captions, states and fine lines. */
    static final float small = 0.75f;

    /**
     * Not instantiable; every member is static.
     */
    private TomeDraw() {
    }

    static int argb(int rgb, float alpha) {
        return HudPainter.argb(rgb, alpha);
    }

    static int mix(int from, int to, float t) {
        return HudPainter.blend(from, to, t);
    }

    static Component plain(Component text) {
        return WarpDraw.plain(text);
    }

    static float easeOut(float t) {
        return WarpDraw.easeOut(t);
    }

    /** The text wrapped to a width in page units at this scale. */
    static List<FormattedCharSequence> wrap(Font font, Component text, float width, float scale) {
        // Wrapping works in unscaled font units, so the width is divided by the scale: 150 units
        // at small print (0.75) wraps at 200. The result is floored at 1, so even a tiny width
        // gives the font a positive limit.
        return font.m_92923_(text, Math.max(1, (int) (width / scale)));
    }

    static void text(GuiGraphics graphics, Font font, FormattedCharSequence text, float x, float y, float scale,
                     int argb, boolean shadow) {
        // The last argument is 0, as in the tome's head lines.
        WarpDraw.text(graphics, font, text, x, y, scale, argb, shadow, 0);
    }

    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float r, int rgb, float alpha) {
        WarpDraw.roundedRect(p, x0, y0, x1, y1, r, rgb, alpha);
    }

    /** A rounded box shaded from its top colour to its bottom colour. */
    static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float r,
                            int top, float topAlpha, int bottom, float bottomAlpha) {
        // The one radius is used for all four corners.
        WarpDraw.roundedRect(p, x0, y0, x1, y1, r, r, r, r, top, topAlpha, bottom, bottomAlpha);
    }

    static void roundedOutline(HudPainter p, float x0, float y0, float x1, float y1, float r,
                               float width, int rgb, float alpha) {
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, r, width, rgb, alpha);
    }

    static void shadow(HudPainter p, float x0, float y0, float x1, float y1, float radius, float spread, float alpha) {
        WarpDraw.shadow(p, x0, y0, x1, y1, radius, spread, alpha);
    }

    static void closedStroke(HudPainter p, float[] xs, float[] ys, int n, float width, int rgb, float alpha) {
        WarpDraw.closedStroke(p, xs, ys, n, width, rgb, alpha);
    }

    /** Corner brackets of the given arm length inside a box. */
    static void brackets(HudPainter p, float x0, float y0, float x1, float y1, float arm,
                         float width, int rgb, float alpha) {
        // Each corner gets two arms running inward along its two edges, eight lines in all, so the
        // middle of each edge stays empty.
        p.line(x0, y0, x0 + arm, y0, width, rgb, alpha);
        p.line(x0, y0, x0, y0 + arm, width, rgb, alpha);
        p.line(x1, y0, x1 - arm, y0, width, rgb, alpha);
        p.line(x1, y0, x1, y0 + arm, width, rgb, alpha);
        p.line(x0, y1, x0 + arm, y1, width, rgb, alpha);
        p.line(x0, y1, x0, y1 - arm, width, rgb, alpha);
        p.line(x1, y1, x1 - arm, y1, width, rgb, alpha);
        p.line(x1, y1, x1, y1 - arm, width, rgb, alpha);
    }
}
