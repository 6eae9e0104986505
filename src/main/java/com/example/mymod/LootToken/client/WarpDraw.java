package com.example.mymod.LootToken.client;

import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Drawing helpers for screens laid out on a {@link WarpCanvas}: text at any
 * position, scale and depth, items at any size, rounded panels and easing.
 * Colours passed to the text methods are 0xAARRGGBB (see {@link #argb}).
 */
public final class WarpDraw {
    private WarpDraw() {
    }

    // -- Painters and colour ------------------------------------------------------

    public static HudPainter paint(GuiGraphics graphics, WarpCanvas canvas, boolean additive) {
        return HudPainter.begin(graphics, additive, canvas.scale);
    }

    public static void end(HudPainter painter) {
        painter.end();
    }

    public static int argb(int rgb, float alpha) {
        return HudPainter.argb(rgb, alpha);
    }

    public static int mix(int from, int to, float t) {
        return HudPainter.blend(from, to, t);
    }

    /** A stable pseudo-random value in 0..1 for a seed. */
    public static float hash(int seed) {
        int h = seed * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Smoothstep of t clamped to 0..1. */
    public static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** A cubic ease-out of t clamped to 0..1: fast start, soft landing. */
    public static float easeOut(float t) {
        t = Math.max(0, Math.min(1, t));
        float u = 1 - t;
        return 1 - u * u * u;
    }

    // -- Text ---------------------------------------------------------------------

    /** The text without its style, such as an item's rarity colour. */
    public static Component plain(Component text) {
        return Component.m_237113_(text.getString());
    }

    public static float width(Font font, Component text, float scale) {
        return font.m_92852_(text) * scale;
    }

    /** The text cut with an ellipsis to fit maxWidth at this scale; unchanged when it fits. */
    public static Component fit(Font font, Component text, float maxWidth, float scale) {
        if (width(font, text, scale) <= maxWidth) return text;
        int room = Math.max(0, (int) (maxWidth / scale) - font.m_92895_("\u2026"));
        return Component.m_237113_(font.m_92834_(text.getString(), room) + "\u2026").m_130948_(text.m_7383_());
    }

    public static void text(GuiGraphics graphics, Font font, Component text, float x, float y, float scale,
                            int argb, boolean shadow, float z) {
        text(graphics, font, text.m_7532_(), x, y, scale, argb, shadow, z);
    }

    /** Text with its left edge at x, drawn at the given scale and depth; nearly clear text is skipped. */
    public static void text(GuiGraphics graphics, Font font, FormattedCharSequence text, float x, float y, float scale,
                            int argb, boolean shadow, float z) {
        if ((argb >>> 24) < 4) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, z);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(font, text, 0, 0, argb, shadow);
        graphics.m_280168_().m_85849_();
    }

    public static void centered(GuiGraphics graphics, Font font, Component text, float cx, float y, float scale,
                                int argb, boolean shadow, float z) {
        text(graphics, font, text, cx - width(font, text, scale) * 0.5F, y, scale, argb, shadow, z);
    }

    public static void right(GuiGraphics graphics, Font font, Component text, float rightX, float y, float scale,
                             int argb, boolean shadow, float z) {
        text(graphics, font, text, rightX - width(font, text, scale), y, scale, argb, shadow, z);
    }

    /** Bold text: the text drawn twice, the second copy a hair to the right. */
    public static void bold(GuiGraphics graphics, Font font, Component text, float x, float y, float scale,
                            int argb, boolean shadow, float z) {
        text(graphics, font, text, x, y, scale, argb, shadow, z);
        text(graphics, font, text, x + 0.5F * scale, y, scale, argb, false, z);
    }

    public static int lineCount(Font font, Component text, float width, float scale) {
        return font.m_92923_(text, Math.max(1, (int) (width / scale))).size();
    }

    /**
     * The text wrapped to width, at most maxLines lines of lineHeight each.
     *
     * @return the height drawn
     */
    public static float paragraph(GuiGraphics graphics, Font font, Component text, float x, float y, float width,
                                  float scale, float lineHeight, int argb, int maxLines, boolean shadow, float z) {
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(1, (int) (width / scale)));
        int shown = Math.min(maxLines, lines.size());
        for (int i = 0; i < shown; i++) {
            text(graphics, font, lines.get(i), x, y + i * lineHeight, scale, argb, shadow, z);
        }
        return shown * lineHeight;
    }

    /** An item icon centred on (cx, cy), size units across, at depth z. */
    public static void item(GuiGraphics graphics, ItemStack stack, float cx, float cy, float size, float z) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, z);
        graphics.m_280168_().m_85841_(size / 16.0F, size / 16.0F, 1.0F);
        graphics.m_280480_(stack, -8, -8);
        graphics.m_280168_().m_85849_();
    }

    // -- Shapes -------------------------------------------------------------------

    public static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1, float r, int rgb, float alpha) {
        roundedRect(p, x0, y0, x1, y1, r, r, r, r, rgb, alpha, rgb, alpha);
    }

    /**
     * A panel with its own radius at each corner (top-left, top-right,
     * bottom-right, bottom-left), shaded from its top colour to its bottom colour.
     */
    public static void roundedRect(HudPainter p, float x0, float y0, float x1, float y1,
                                   float tl, float tr, float br, float bl,
                                   int top, float topAlpha, int bottom, float bottomAlpha) {
        float[][] pts = outline(x0, y0, x1, y1, tl, tr, br, bl);
        float[] xs = pts[0], ys = pts[1];
        float cx = (x0 + x1) * 0.5F, cy = (y0 + y1) * 0.5F;
        float h = Math.max(1.0E-4F, y1 - y0);
        int cc = HudPainter.blend(top, bottom, 0.5F);
        float ca = (topAlpha + bottomAlpha) * 0.5F;
        for (int i = 0; i < xs.length; i++) {
            int j = (i + 1) % xs.length;
            float ti = (ys[i] - y0) / h, tj = (ys[j] - y0) / h;
            p.tri(cx, cy, cc, ca,
                    xs[i], ys[i], HudPainter.blend(top, bottom, ti), topAlpha + (bottomAlpha - topAlpha) * ti,
                    xs[j], ys[j], HudPainter.blend(top, bottom, tj), topAlpha + (bottomAlpha - topAlpha) * tj);
        }
    }

    public static void roundedOutline(HudPainter p, float x0, float y0, float x1, float y1, float r,
                                      float width, int rgb, float alpha) {
        float[][] pts = outline(x0, y0, x1, y1, r, r, r, r);
        closedStroke(p, pts[0], pts[1], pts[0].length, width, rgb, alpha);
    }

    /** A soft drop shadow around a box: rounded layers that spread out and fade. */
    public static void shadow(HudPainter p, float x0, float y0, float x1, float y1, float radius, float spread, float alpha) {
        int layers = 4;
        for (int k = 1; k <= layers; k++) {
            float grow = spread * k / layers;
            float r = radius + grow;
            roundedRect(p, x0 - grow, y0 - grow, x1 + grow, y1 + grow, r, 0x000000, alpha / layers);
        }
    }

    /** A closed polyline through n points. */
    public static void closedStroke(HudPainter p, float[] xs, float[] ys, int n, float width, int rgb, float alpha) {
        float[] cx = new float[n + 1], cy = new float[n + 1];
        System.arraycopy(xs, 0, cx, 0, n);
        System.arraycopy(ys, 0, cy, 0, n);
        cx[n] = xs[0];
        cy[n] = ys[0];
        p.stroke(cx, cy, HudPainter.fill(n + 1, width * 0.5F), HudPainter.fill(n + 1, rgb),
                HudPainter.fill(n + 1, alpha), n + 1);
    }

    /** The outline of a rounded box, clockwise from the top-left arc, as {xs, ys}. */
    private static float[][] outline(float x0, float y0, float x1, float y1, float tl, float tr, float br, float bl) {
        float limit = Math.min(x1 - x0, y1 - y0) * 0.5F;
        float[] radii = {Math.min(tl, limit), Math.min(tr, limit), Math.min(br, limit), Math.min(bl, limit)};
        float[] cxs = {x0 + radii[0], x1 - radii[1], x1 - radii[2], x0 + radii[3]};
        float[] cys = {y0 + radii[0], y0 + radii[1], y1 - radii[2], y1 - radii[3]};
        int steps = 4;
        float[] xs = new float[4 * (steps + 1)], ys = new float[4 * (steps + 1)];
        int k = 0;
        for (int corner = 0; corner < 4; corner++) {
            double start = Math.PI + corner * Math.PI / 2;
            for (int s = 0; s <= steps; s++) {
                double a = start + Math.PI / 2 * s / steps;
                xs[k] = cxs[corner] + (float) Math.cos(a) * radii[corner];
                ys[k] = cys[corner] + (float) Math.sin(a) * radii[corner];
                k++;
            }
        }
        return new float[][] {xs, ys};
    }
}
