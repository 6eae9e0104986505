package com.example.mymod.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import org.joml.Matrix4f;

/**
 * Flat vector painting for HUDs and screens: every shape is cut into coloured
 * triangles in one batch, drawn when {@link #end()} is called. Colours are
 * 0xRRGGBB with a separate alpha; an additive painter adds light instead of
 * covering.
 */
public final class HudPainter {
    private final BufferBuilder buffer;
    private final Matrix4f matrix;
    private final boolean additive;
    /** Screen pixels per unit: curves get more segments when drawn larger. */
    private final float scale;
    /** One screen pixel, in the units drawn with. */
    public final float px;
    private boolean open = true;

    private HudPainter(GuiGraphics graphics, boolean additive, float scale) {
        this.matrix = new Matrix4f(graphics.m_280168_().m_85850_().m_252922_());
        this.additive = additive;
        this.scale = scale;
        this.px = 1.0F / Math.max(scale, 1.0E-3F);
        this.buffer = Tesselator.m_85913_().m_85915_();
        this.buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
    }

    public static HudPainter begin(GuiGraphics graphics, boolean additive) {
        return begin(graphics, additive, 1.0F);
    }

    public static HudPainter begin(GuiGraphics graphics, boolean additive, float scale) {
        return new HudPainter(graphics, additive, scale);
    }

    /** Draws the batch and restores the usual blending. A second call does nothing. */
    public void end() {
        if (!open) return;
        open = false;
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(770, 1);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    // -- Colour helpers --------------------------------------------------------

    /** 0xRRGGBB and an alpha of 0..1 as 0xAARRGGBB; alpha is clamped. */
    public static int argb(int rgb, float alpha) {
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** Mixes two 0xRRGGBB colours channel by channel; t = 0 gives from, 1 gives to. */
    public static int blend(int from, int to, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return r << 16 | g << 8 | b;
    }

    /** n copies of one colour, for {@link #stroke}. */
    public static int[] fill(int n, int value) {
        int[] out = new int[n];
        Arrays.fill(out, value);
        return out;
    }

    /** n copies of one alpha or width, for {@link #stroke}. */
    public static float[] fill(int n, float value) {
        float[] out = new float[n];
        Arrays.fill(out, value);
        return out;
    }

    // -- Primitives -------------------------------------------------------------

    private void vertex(float x, float y, int rgb, float alpha) {
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
        buffer.m_252986_(matrix, x, y, 0).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, a).m_5752_();
    }

    public void tri(float x0, float y0, int c0, float a0,
                    float x1, float y1, int c1, float a1,
                    float x2, float y2, int c2, float a2) {
        vertex(x0, y0, c0, a0);
        vertex(x1, y1, c1, a1);
        vertex(x2, y2, c2, a2);
    }

    public void quad(float x0, float y0, int c0, float a0,
                     float x1, float y1, int c1, float a1,
                     float x2, float y2, int c2, float a2,
                     float x3, float y3, int c3, float a3) {
        tri(x0, y0, c0, a0, x1, y1, c1, a1, x2, y2, c2, a2);
        tri(x0, y0, c0, a0, x2, y2, c2, a2, x3, y3, c3, a3);
    }

    public void rect(float x0, float y0, float x1, float y1, int rgb, float alpha) {
        quad(x0, y0, rgb, alpha, x1, y0, rgb, alpha, x1, y1, rgb, alpha, x0, y1, rgb, alpha);
    }

    /** A rectangle shaded from its left edge to its right edge. */
    public void rectH(float x0, float y0, float x1, float y1, int left, float leftAlpha, int right, float rightAlpha) {
        quad(x0, y0, left, leftAlpha, x1, y0, right, rightAlpha, x1, y1, right, rightAlpha, x0, y1, left, leftAlpha);
    }

    /**
     * A horizontal band whose alpha runs from left to right, with its top and
     * bottom edges feathered to nothing over {@code feather}.
     */
    public void ribbon(float x0, float y0, float x1, float y1, float feather, int rgb, float leftAlpha, float rightAlpha) {
        float f = Math.min(feather, (y1 - y0) * 0.5F);
        quad(x0, y0, rgb, 0, x1, y0, rgb, 0, x1, y0 + f, rgb, rightAlpha, x0, y0 + f, rgb, leftAlpha);
        rectH(x0, y0 + f, x1, y1 - f, rgb, leftAlpha, rgb, rightAlpha);
        quad(x0, y1 - f, rgb, leftAlpha, x1, y1 - f, rgb, rightAlpha, x1, y1, rgb, 0, x0, y1, rgb, 0);
    }

    /** A line of the given width; the two-colour form shades from start to end. */
    public void line(float x0, float y0, float x1, float y1, float width, int rgb, float alpha) {
        line(x0, y0, x1, y1, width, rgb, alpha, rgb, alpha);
    }

    public void line(float x0, float y0, float x1, float y1, float width,
                     int c0, float a0, int c1, float a1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1.0E-4F) return;
        float nx = -dy / len * width * 0.5F, ny = dx / len * width * 0.5F;
        quad(x0 + nx, y0 + ny, c0, a0, x1 + nx, y1 + ny, c1, a1, x1 - nx, y1 - ny, c1, a1, x0 - nx, y0 - ny, c0, a0);
    }

    /**
     * A polyline through n points, each with its own half width, colour and alpha.
     */
    public void stroke(float[] xs, float[] ys, float[] halfWidths, int[] colors, float[] alphas, int n) {
        for (int i = 0; i + 1 < n; i++) {
            float dx = xs[i + 1] - xs[i], dy = ys[i + 1] - ys[i];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1.0E-4F) continue;
            float ux = -dy / len, uy = dx / len;
            float h0 = halfWidths[i], h1 = halfWidths[i + 1];
            quad(xs[i] + ux * h0, ys[i] + uy * h0, colors[i], alphas[i],
                    xs[i + 1] + ux * h1, ys[i + 1] + uy * h1, colors[i + 1], alphas[i + 1],
                    xs[i + 1] - ux * h1, ys[i + 1] - uy * h1, colors[i + 1], alphas[i + 1],
                    xs[i] - ux * h0, ys[i] - uy * h0, colors[i], alphas[i]);
        }
    }

    /** A filled convex polygon of n points, fanned from the first. */
    public void polygon(float[] xs, float[] ys, int n, int rgb, float alpha) {
        for (int i = 1; i + 1 < n; i++) {
            tri(xs[0], ys[0], rgb, alpha, xs[i], ys[i], rgb, alpha, xs[i + 1], ys[i + 1], rgb, alpha);
        }
    }

    private int segments(float radius, double sweep) {
        int full = Math.max(12, Math.min(96, Math.round(radius * scale * 1.5F)));
        return Math.max(2, (int) Math.ceil(full * Math.abs(sweep) / (Math.PI * 2)));
    }

    public void disc(float cx, float cy, float r, int rgb, float alpha) {
        glow(cx, cy, r, r, rgb, alpha, 1.0F);
    }

    /** Solid out to {@code inner}, then fading to nothing at {@code outer}. */
    public void softDisc(float cx, float cy, float inner, float outer, int rgb, float alpha) {
        if (inner > 0) disc(cx, cy, inner, rgb, alpha);
        band(cx, cy, inner, outer, 0, Math.PI * 2, rgb, alpha, 0);
    }

    public void glow(float cx, float cy, float r, int rgb, float alpha) {
        glow(cx, cy, r, r, rgb, alpha, 0.0F);
    }

    /**
     * An elliptical glow: full alpha out to {@code core} of the radii, then
     * fading to nothing at the rim.
     */
    public void glow(float cx, float cy, float rx, float ry, int rgb, float alpha, float core) {
        int n = segments(Math.max(rx, ry), Math.PI * 2);
        float c = Math.max(0.0F, Math.min(1.0F, core));
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float x0 = (float) Math.cos(a0), y0 = (float) Math.sin(a0);
            float x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
            if (c > 0) {
                tri(cx, cy, rgb, alpha, cx + x0 * rx * c, cy + y0 * ry * c, rgb, alpha,
                        cx + x1 * rx * c, cy + y1 * ry * c, rgb, alpha);
            }
            if (c < 1) {
                quad(cx + x0 * rx * c, cy + y0 * ry * c, rgb, alpha, cx + x1 * rx * c, cy + y1 * ry * c, rgb, alpha,
                        cx + x1 * rx, cy + y1 * ry, rgb, 0, cx + x0 * rx, cy + y0 * ry, rgb, 0);
            }
        }
    }

    /** A circle outline of the given width. */
    public void circle(float cx, float cy, float r, float width, int rgb, float alpha) {
        ring(cx, cy, r, width, 0, Math.PI * 2, rgb, alpha);
    }

    /** An arc of the given width from angle {@code from} to {@code to}, in radians. */
    public void ring(float cx, float cy, float r, float width, double from, double to, int rgb, float alpha) {
        band(cx, cy, r - width * 0.5F, r + width * 0.5F, from, to, rgb, alpha, alpha);
    }

    private void band(float cx, float cy, float r0, float r1, double from, double to,
                      int rgb, float innerAlpha, float outerAlpha) {
        int n = segments(r1, to - from);
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n, a1 = from + (to - from) * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quad(cx + c0 * r0, cy + s0 * r0, rgb, innerAlpha, cx + c1 * r0, cy + s1 * r0, rgb, innerAlpha,
                    cx + c1 * r1, cy + s1 * r1, rgb, outerAlpha, cx + c0 * r1, cy + s0 * r1, rgb, outerAlpha);
        }
    }

    /** A tick along a ray: from radius r0 to r1 at the given angle. */
    public void radial(float cx, float cy, double angle, float r0, float r1, float width, int rgb, float alpha) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        line(cx + c * r0, cy + s * r0, cx + c * r1, cy + s * r1, width, rgb, alpha);
    }

    /** A square diamond of half-diagonal r. */
    public void diamond(float cx, float cy, float r, int rgb, float alpha) {
        diamond(cx, cy, r, r, Math.PI / 2, rgb, alpha);
    }

    /**
     * A diamond with half-widths {@code across} and {@code along}, its long
     * axis turned to {@code angle}.
     */
    public void diamond(float cx, float cy, float across, float along, double angle, int rgb, float alpha) {
        float ux = (float) Math.cos(angle), uy = (float) Math.sin(angle);
        float vx = -uy, vy = ux;
        quad(cx + ux * along, cy + uy * along, rgb, alpha, cx + vx * across, cy + vy * across, rgb, alpha,
                cx - ux * along, cy - uy * along, rgb, alpha, cx - vx * across, cy - vy * across, rgb, alpha);
    }

    public void diamondOutline(float cx, float cy, float r, double angle, float width, int rgb, float alpha) {
        float[] xs = new float[5], ys = new float[5];
        for (int i = 0; i < 5; i++) {
            double a = angle + Math.PI / 2 * i;
            xs[i] = cx + (float) Math.cos(a) * r;
            ys[i] = cy + (float) Math.sin(a) * r;
        }
        stroke(xs, ys, fill(5, width * 0.5F), fill(5, rgb), fill(5, alpha), 5);
    }

    /** A star of the given points, outer and inner radius, turned by rotation. */
    public void star(float cx, float cy, int points, float outer, float inner, double rotation, int rgb, float alpha) {
        int n = points * 2;
        for (int i = 0; i < n; i++) {
            double a0 = rotation - Math.PI / 2 + Math.PI * i / points;
            double a1 = rotation - Math.PI / 2 + Math.PI * (i + 1) / points;
            float r0 = i % 2 == 0 ? outer : inner, r1 = i % 2 == 0 ? inner : outer;
            tri(cx, cy, rgb, alpha, cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0, rgb, alpha,
                    cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1, rgb, alpha);
        }
    }
}
