/*
 * Emits camera-relative quads into a caller-supplied VertexConsumer to draw the court's rose
 * window and its beam. window is the entry point: it lays the rings, spokes and petals out as flat
 * quads at the centre's height, using ring for the two annuli and quad for every four-vertex
 * shape. The window and the beam are each skipped on their own when their alpha is at most 0.004
 * or their input is missing. No state is kept between calls; the caller supplies the consumer and
 * the matrix.
 */
package com.example.mymod.gentleman.lance.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The court's regalia drawn as light: a rose window hanging flat in the sky (an outer rim, an inner
 * ring, twelve spokes and twelve petals, turning by spin) and a beam of light falling from it to
 * the feet below. Positions are in world coordinates; the matrix makes them camera-relative.
 */
public final class CourtRegalia {

    /**
     * RGB triples in the 0..1 range; alpha is supplied separately for each vertex.
     */
    private static final float[] GOLD = {1.0F, 0.85F, 0.45F};
    private static final float[] ROSE = {1.0F, 0.62F, 0.72F};
    private static final float[] PALE = {1.0F, 0.96F, 0.86F};
    private static final int SPOKES = 12;
    /**
     * Each ring is drawn as 48 quads.
     */
    private static final int SEGMENTS = 48;

    private CourtRegalia() {}

    public static void window(VertexConsumer out, Matrix4f m, Vec3 center, double radius, double spin,
                              float alpha, Vec3 feet, float beamAlpha) {
        // The window needs a positive radius; the beam below is tested independently, so either
        // can be drawn alone.
        if (alpha > 0.004F && radius > 0) {
            ring(out, m, center, radius * 0.94, radius, spin, GOLD, alpha);
            // The inner rose ring turns against the spin (-spin) at 80% alpha, spanning 0.40 to
            // 0.46 of the radius.
            ring(out, m, center, radius * 0.40, radius * 0.46, -spin, ROSE, 0.8F * alpha);
            for (int i = 0; i < SPOKES; i++) {
                double a = spin + Math.PI * 2 * i / SPOKES;
                double w = radius * 0.015;
                double c = Math.cos(a), s = Math.sin(a);
                // (px, pz) is the spoke direction turned a quarter turn and scaled to 1.5% of the
                // radius; adding and subtracting it gives the spoke width, e.g. radius 10 gives a
                // spoke 0.3 blocks wide.
                double px = -s * w, pz = c * w;
                // Spokes run from the inner ring's outer edge (0.46) to the rim's inner edge
                // (0.94), joining the rings without overlapping them.
                double r0 = radius * 0.46, r1 = radius * 0.94;
                quad(out, m,
                        center.f_82479_ + c * r0 + px, center.f_82480_, center.f_82481_ + s * r0 + pz, GOLD, 0.7F * alpha,
                        center.f_82479_ + c * r1 + px, center.f_82480_, center.f_82481_ + s * r1 + pz, GOLD, 0.7F * alpha,
                        center.f_82479_ + c * r1 - px, center.f_82480_, center.f_82481_ + s * r1 - pz, GOLD, 0.7F * alpha,
                        center.f_82479_ + c * r0 - px, center.f_82480_, center.f_82481_ + s * r0 - pz, GOLD, 0.7F * alpha);
                // A petal between this spoke and the next: a diamond from the inner ring outward.
                double mid = a + Math.PI / SPOKES;
                // mid lies half a spoke gap past this spoke, 15 degrees with twelve spokes.
                double cm = Math.cos(mid), sm = Math.sin(mid), half = radius * 0.12;
                // The petal diamond starts at 0.5, is widest at 0.66 (0.12 of the radius to each
                // side) and ends at 0.82; its alpha fades from 0.6 at the base to 0.05 at the pale
                // tip.
                double tip = radius * 0.82, base = radius * 0.5, waist = radius * 0.66;
                quad(out, m,
                        center.f_82479_ + cm * base, center.f_82480_, center.f_82481_ + sm * base, ROSE, 0.6F * alpha,
                        center.f_82479_ + cm * waist - sm * half, center.f_82480_, center.f_82481_ + sm * waist + cm * half, ROSE, 0.2F * alpha,
                        center.f_82479_ + cm * tip, center.f_82480_, center.f_82481_ + sm * tip, PALE, 0.05F * alpha,
                        center.f_82479_ + cm * waist + sm * half, center.f_82480_, center.f_82481_ + sm * waist - cm * half, ROSE, 0.2F * alpha);
            }
        }
        if (beamAlpha > 0.004F && feet != null) {
            // Two crossed vertical sheets from the window down to the feet, bright at the top.
            double w = Math.max(0.4, radius * 0.08);
            // Half-width w is 8% of the radius but never under 0.4 blocks; k = 0 lays a sheet
            // along x and k = 1 one along z, so the two cross at right angles.
            for (int k = 0; k < 2; k++) {
                double dx = k == 0 ? w : 0, dz = k == 0 ? 0 : w;
                quad(out, m,
                        center.f_82479_ - dx, center.f_82480_, center.f_82481_ - dz, PALE, beamAlpha,
                        center.f_82479_ + dx, center.f_82480_, center.f_82481_ + dz, PALE, beamAlpha,
                        feet.f_82479_ + dx, feet.f_82480_, feet.f_82481_ + dz, GOLD, 0.3F * beamAlpha,
                        feet.f_82479_ - dx, feet.f_82480_, feet.f_82481_ - dz, GOLD, 0.3F * beamAlpha);
            }
        }
    }

    private static void ring(VertexConsumer out, Matrix4f m, Vec3 c, double r0, double r1, double spin,
                             float[] rgb, float alpha) {
        for (int i = 0; i < SEGMENTS; i++) {
            // Segment i spans 7.5 degrees offset by spin; the last segment's a1 equals 2π plus
            // spin, so it meets the first segment's a0 and closes the ring.
            double a0 = spin + Math.PI * 2 * i / SEGMENTS, a1 = spin + Math.PI * 2 * (i + 1) / SEGMENTS;
            quad(out, m,
                    c.f_82479_ + Math.cos(a0) * r0, c.f_82480_, c.f_82481_ + Math.sin(a0) * r0, rgb, alpha,
                    c.f_82479_ + Math.cos(a0) * r1, c.f_82480_, c.f_82481_ + Math.sin(a0) * r1, rgb, alpha,
                    c.f_82479_ + Math.cos(a1) * r1, c.f_82480_, c.f_82481_ + Math.sin(a1) * r1, rgb, alpha,
                    c.f_82479_ + Math.cos(a1) * r0, c.f_82480_, c.f_82481_ + Math.sin(a1) * r0, rgb, alpha);
        }
    }

    /**
     * Keeps alphas within 0..1, since callers pass scaled values such as 0.7F * alpha without
     * checking.
     */
    private static float clamp(float alpha) {
        return Math.max(0F, Math.min(1F, alpha));
    }

    /**
     * Writes four vertices in order as one quad; each is given only a position transformed by m
     * and a colour with clamped alpha before being ended.
     */
    private static void quad(VertexConsumer out, Matrix4f m,
                             double x0, double y0, double z0, float[] c0, float a0,
                             double x1, double y1, double z1, float[] c1, float a1,
                             double x2, double y2, double z2, float[] c2, float a2,
                             double x3, double y3, double z3, float[] c3, float a3) {
        out.m_252986_(m, (float) x0, (float) y0, (float) z0).m_85950_(c0[0], c0[1], c0[2], clamp(a0)).m_5752_();
        out.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(c1[0], c1[1], c1[2], clamp(a1)).m_5752_();
        out.m_252986_(m, (float) x2, (float) y2, (float) z2).m_85950_(c2[0], c2[1], c2[2], clamp(a2)).m_5752_();
        out.m_252986_(m, (float) x3, (float) y3, (float) z3).m_85950_(c3[0], c3[1], c3[2], clamp(a3)).m_5752_();
    }
}
