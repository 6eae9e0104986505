package com.example.mymod.Divine;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A flat vector halo drawn as ribbons and soft dots in two render types: solid line art
 * and an additive glow.
 *
 * The parts:
 *  - an outer and an inner ring with a slowly turning ring of twelve leaves between them;
 *  - six counter-turning petal circles (a seed-of-life) inside, with sap climbing along
 *    them twice per beat;
 *  - seven strands hanging from the bottom of the outer ring;
 *  - a sprout on top whose leaves open with the bloom;
 *  - a short swaying chain whose last link is broken and sparks;
 *  - leaf-shaped seeds drifting down from the outer ring;
 *  - an echo ring expanding from the outer ring after the bloom.
 */
final class MotherHalo {
    private MotherHalo() {}

    private static final float R = 0.95F;

    private static final int LINE = 0xF2DCA6;
    private static final int LINE_DEEP = 0xC9A15A;
    private static final int SAP = 0xFFB347;
    // Green for the sprout leaves and every third ring leaf.
    private static final int SPROUT = 0xB9E0A2;
    private static final int SPARK = 0xFFE7B0;

    private static final double BEAT = 60.0;
    // How long a climb takes; the first climb of each beat ends, and the bloom starts, this many seconds in.
    private static final double CLIMB = 24.0;

    private static final RenderType LINES = Types.lineArt();
    private static final RenderType GLOW = Types.lightArt();
    // Dedicated buffers for both render types, flushed once per render call.
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            LINES, new BufferBuilder(65536),
            GLOW, new BufferBuilder(65536)
    ), new BufferBuilder(256));
    private static final int SEEDS = 12;
    private static final float INNER = 0.875F;

    static void render(PoseStack pose, double time, float intensity) {
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer lines = BUFFERS.m_6299_(LINES);
        VertexConsumer glow = BUFFERS.m_6299_(GLOW);
        // For negative time the remainder is negative, so bloom, both climbs, the leaf lighting
        // and the echo all stay off.
        double inBeat = time % BEAT;
        float meet = bloom(inBeat);
        // Everything anchored to the rings swells slightly with the bloom.
        float swell = 1F + 0.012F * meet;
        roots(lines, glow, m, time, swell, intensity);
        sap(glow, m, time, inBeat, swell, intensity);
        sprout(lines, glow, m, time, meet, swell, intensity);
        chain(lines, glow, m, time, swell, intensity);
        seeds(lines, glow, m, time, intensity);
        echo(glow, m, inBeat, intensity);
        // This must come after all geometry has been added. Any other render type falls into the
        // 256-byte default buffer.
        BUFFERS.m_109911_(); // flush both buffers
    }

    // ---- geometry -------------------------------------------------------------

    /** Points along a circular arc from {@code from} to {@code to}, in {@code n} segments. */
    private static float[][] circle(float cx, float cy, float radius, int n, double from, double to) {
        // The arc has n + 1 points, so n must be positive; for a full turn the last point meets
        // the first.
        float[] xs = new float[n + 1];
        float[] ys = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = from + (to - from) * i / n;
            xs[i] = cx + (float) Math.cos(t) * radius;
            ys[i] = cy + (float) Math.sin(t) * radius;
        }
        return new float[][]{xs, ys};
    }

    private static float[] widths(int n, float w) {
        // One width per point, matching the n + 1 points from circle.
        float[] ws = new float[n + 1];
        Arrays.fill(ws, w);
        return ws;
    }

    /**
     * The frame: outer and inner ring, the turning ring of twelve leaves with its ticks,
     * the counter-turning petal circles and the strands below the outer ring.
     */
    private static void roots(VertexConsumer lines, VertexConsumer glow, Matrix4f m, double time, float swell, float intensity) {
        // Outer frame and inner ring, each as a wide deep band, a bright line on top and a faint glow.
        for (float radius : new float[]{R, INNER}) {
            float[][] c = circle(0, 0, radius * swell, 128, 0, Math.PI * 2);
            // Exact float comparison works here because radius is read from an array holding R
            // itself.
            float w = radius == R ? 0.016F : 0.010F;
            ribbon(lines, m, c[0], c[1], widths(128, w * 1.9F), LINE_DEEP, 0.55F * intensity);
            ribbon(lines, m, c[0], c[1], widths(128, w), LINE, 0.95F * intensity);
            ribbon(glow, m, c[0], c[1], widths(128, 0.030F), LINE, 0.05F * intensity);
        }

        // Twelve leaves turning slowly counter-clockwise between the two rings; every third
        // one is green.
        double turn = time * 0.0035;
        // Midway between INNER and R: (0.875 + 0.95) / 2 = 0.9125.
        float mid = 0.9125F * swell;
        for (int i = 0; i < 12; i++) {
            // An increasing angle turns counter-clockwise; at 0.0035 rad/s a full turn takes about
            // 1795 seconds.
            double a = turn + Math.PI * 2 * i / 12;
            float x = (float) Math.cos(a) * mid;
            float y = (float) Math.sin(a) * mid;
            leaf(lines, m, x, y, (float) a, 0.090F, 0.026F, i % 3 == 0 ? SPROUT : LINE, 0.95F * intensity, true);
            // A tick across the band, halfway to the next leaf.
            double tick = a + Math.PI / 12;
            float tc = (float) Math.cos(tick);
            float ts = (float) Math.sin(tick);
            // The tick spans the band from INNER to R.
            ribbon(lines, m, new float[]{tc * INNER * swell, tc * R * swell},
                new float[]{ts * INNER * swell, ts * R * swell}, widths(1, 0.004F), LINE_DEEP, 0.80F * intensity);
        }

        // The seed of life: six petal circles through the centre, turning the other way.
        double counter = -time * 0.002;
        // This is 0.45 * R. Each petal's radius equals its centre's distance, so every circle
        // passes through the origin and reaches out to 2 * 0.4275 = 0.855, inside INNER.
        float petal = 0.42749998F;
        for (int k = 0; k < 6; k++) {
            double a = counter + Math.PI * k / 3;
            float cx = (float) Math.cos(a) * petal * swell;
            float cy = (float) Math.sin(a) * petal * swell;
            float[][] c = circle(cx, cy, petal * swell, 72, 0, Math.PI * 2);
            ribbon(lines, m, c[0], c[1], widths(72, 0.008F), LINE_DEEP, 0.70F * intensity);
        }

        // Seven strands hanging from the bottom of the outer ring, gathering toward the centre.
        for (int i = -3; i <= 3; i++) {
            // The strands are 0.16 rad apart, covering +-0.48 rad about straight down.
            double a = -Math.PI / 2 + i * 0.16;
            float x0 = (float) Math.cos(a) * R * swell;
            float y0 = (float) Math.sin(a) * R * swell;
            float x1 = i * 0.012F;
            // The middle strand gets 0.06 extra and the outer ones none. The tips gather within
            // +-0.036 of centre.
            float y1 = -R * swell - 0.12F - (3 - Math.abs(i)) * 0.020F; // the middle strand hangs lowest
            ribbon(lines, m, new float[]{x0, x1}, new float[]{y0, y1}, new float[]{0.006F, 0.0025F}, LINE_DEEP, 0.75F * intensity);
        }
    }

    /**
     * Bloom strength: full {@link #CLIMB} seconds into the beat, then fading to zero over
     * 18 seconds.
     */
    private static float bloom(double inBeat) {
        double t = inBeat - CLIMB;
        if (t < 0) return 0;
        // For example, 33 seconds into the beat gives 0.5, and it is zero from 42 on.
        return (float) Math.max(0, 1 - t / 18.0);
    }

    // ---- the climb -------------------------------------------------------------

    /** Progress of a climb started {@code at} seconds into the beat: -1 outside its 30s
     *  window, else 0..1 over {@link #CLIMB} seconds. */
    private static float climb(double inBeat, double at) {
        double t = inBeat - at;
        // The 30-second window is the 24-second climb plus the 6-second fade in sap.
        if (t < 0 || t > 30) return -1;
        return (float) Math.min(1, t / CLIMB);
    }

    private static void sap(VertexConsumer glow, Matrix4f m, double time, double inBeat, float swell, float intensity) {
        // These must match counter and petal in roots, or the sap would leave the petal circles it
        // climbs.
        double counter = -time * 0.002;
        float petal = 0.42749998F;
        // Climbs start 0 and 9 seconds into the beat; the second runs at 0.65 strength and is gone
        // by 39 seconds.
        for (double at : new double[]{0, 9}) {
            float c = climb(inBeat, at);
            if (c < 0) continue;
            // Once the climb is complete it fades out over 6 seconds.
            float fade = c >= 1 ? (float) Math.max(0, 1 - (inBeat - at - 24) / 6.0) : 1;
            float strength = (at == 0 ? 1.0F : 0.65F) * fade * intensity;
            for (int k = 0; k < 6; k++) {
                double a = counter + Math.PI * k / 3;
                float cx = (float) Math.cos(a) * petal * swell;
                float cy = (float) Math.sin(a) * petal * swell;
                // One stroke along each half of the petal circle, from the centre of the
                // halo toward the petal's far side.
                for (int side = -1; side <= 1; side += 2) {
                    int n = 16;
                    float[] xs = new float[n + 1];
                    float[] ys = new float[n + 1];
                    float[] ws = new float[n + 1];
                    float[] as = new float[n + 1];
                    for (int i = 0; i <= n; i++) {
                        // The tail lags the head by 0.3, so the stroke lengthens as it climbs.
                        float u = Mth.m_14036_(c - 0.30F * (1 - (float) i / n), 0, 1);
                        // Since each petal's radius equals its centre's distance from the origin,
                        // the angle a + PI is the point at the halo centre, so u = 0 starts there
                        // and u = 1 reaches the petal's far side at angle a.
                        double t = a + Math.PI + side * Math.PI * u;
                        xs[i] = cx + (float) Math.cos(t) * petal * swell;
                        ys[i] = cy + (float) Math.sin(t) * petal * swell;
                        // Even width; alpha rises toward the head.
                        ws[i] = 0.012F;
                        // Alpha is 0 at the tail, 0.25 halfway and 1 at the head.
                        as[i] = (float) Math.pow((float) i / n, 2);
                    }
                    ribbonAlpha(glow, m, xs, ys, ws, as, SAP, 0.7F * strength);
                    // A soft dot marks the head of the stroke.
                    soft(glow, m, xs[n], ys[n], 0.060F, SAP, 0.45F * strength);
                }
            }
        }

        // After the climb the twelve ring leaves light up one after another, 1.2s apart,
        // each fading over 12 seconds.
        double t = inBeat - CLIMB;
        if (t >= 0 && t < 30) {
            // Must match turn and mid in roots so each glow lands on its ring leaf.
            double turn = time * 0.0035;
            float mid = 0.9125F * swell;
            for (int i = 0; i < 12; i++) {
                double lit = t - i * 1.2;
                // Leaf i lights 1.2 * i seconds in, so the last lights at 13.2 and is dark by
                // 25.2, inside the 30-second window.
                if (lit < 0 || lit > 12) continue;
                float glowAt = (float) (1 - lit / 12.0);
                double a = turn + Math.PI * 2 * i / 12;
                soft(glow, m, (float) Math.cos(a) * mid, (float) Math.sin(a) * mid, 0.090F, SAP, 0.6F * glowAt * intensity);
            }
        }
    }

    /** The sprout on top of the outer ring: two green leaves that open with the bloom, a middle leaf and a glow. */
    private static void sprout(VertexConsumer lines, VertexConsumer glow, Matrix4f m, double time,
                               float meet, float swell, float intensity) {
        float top = R * swell;
        // The angle is measured from straight up: about 0.35 at rest and up to 0.60 at the bloom
        // peak, plus or minus 0.04.
        float open = 0.35F + 0.25F * meet + 0.04F * (float) Math.sin(time * 0.05); // opens with the bloom and sways slightly
        for (int side = -1; side <= 1; side += 2) {
            leaf(lines, m, 0, top + 0.02F, (float) (Math.PI / 2 - side * open), 0.20F, 0.07F, SPROUT, 0.9F * intensity);
        }
        leaf(lines, m, 0, top + 0.02F, (float) (Math.PI / 2), 0.13F, 0.05F, LINE, 0.95F * intensity); // the middle leaf between the pair
        soft(glow, m, 0, top + 0.05F, 0.16F + 0.12F * meet, SAP, (0.18F + 0.55F * meet) * intensity);
    }

    /**
     * One ring expanding from the outer frame after the bloom starts, fading as it grows.
     */
    private static void echo(VertexConsumer glow, Matrix4f m, double inBeat, float intensity) {
        // 24 is CLIMB. The echo lasts until 50 seconds into the beat.
        double t = inBeat - 24;
        if (t < 0 || t > 26) return;
        float u = (float) (t / 26.0);
        // For example, u = 0.5 gives 1 - 0.25 = 0.75, so r = 0.95 * 1.21 = 1.1495. The largest is
        // 1.28 * R = 1.216.
        float r = R * (1 + 0.28F * (1 - (1 - u) * (1 - u))); // growth eased out
        int n = 72;
        float[] xs = new float[n + 1];
        float[] ys = new float[n + 1];
        float[] ws = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            double theta = Math.PI * 2 * i / n;
            xs[i] = (float) Math.cos(theta) * r;
            ys[i] = (float) Math.sin(theta) * r;
            ws[i] = 0.012F;
        }
        ribbon(glow, m, xs, ys, ws, LINE, 0.45F * (1 - u) * intensity);
    }

    // ---- chain + seeds --------------------------------------------------------

    /**
     * A short chain hanging below the outer ring, swaying more with each link and fading
     * toward its end. The last link is broken open and flickers with a spark.
     */
    private static void chain(VertexConsumer lines, VertexConsumer glow, Matrix4f m, double time, float swell, float intensity) {
        float sway = 0.10F * (float) Math.sin(time * 0.045) + 0.04F * (float) Math.sin(time * 0.110);
        float x = 0;
        float y = -R * swell - 0.03F; // just below the outer ring
        float dirX = (float) Math.sin(sway);
        float dirY = (float) -Math.cos(sway);
        int links = 6;
        for (int i = 0; i < links; i++) {
            float length = 0.120F;
            float cx = x + dirX * length * 0.5F;
            float cy = y + dirY * length * 0.5F;
            // The first link is at full strength and the sixth at 1 - 5/6 * 0.75 = 0.375.
            float fade = (1 - (float) i / links * 0.75F) * intensity;
            float angle = (float) Math.atan2(dirY, dirX);
            boolean broken = i == links - 1;
            // Alternate oval links and straight bars; the broken last link is always an oval.
            if (i % 2 == 0 || broken) {
                ellipse(lines, m, cx, cy, length * 0.62F, 0.036F, angle, 0.011F, LINE, 0.9F * fade, broken);
            } else {
                ribbon(lines, m, new float[]{x + dirX * 0.015F, x + dirX * (length - 0.015F)},
                        new float[]{y + dirY * 0.015F, y + dirY * (length - 0.015F)}, new float[]{0.012F, 0.012F}, LINE_DEEP, 0.9F * fade);
            }

            if (broken) {
                float flicker = 0.6F + 0.4F * (float) Math.sin(time * 0.6);
                soft(glow, m, cx + dirX * length * 0.3F, cy + dirY * length * 0.3F, 0.060F, SPARK, 0.8F * flicker * intensity);
            }
            // Advancing 0.86 of a length overlaps neighbouring links by 14%.
            x += dirX * length * 0.86F;
            y += dirY * length * 0.86F;
            // Each link sways 12% more; a 0.14 rad sway becomes about 0.247 rad at the sixth link.
            sway *= 1.12F;
            dirX = (float) Math.sin(sway);
            dirY = (float) -Math.cos(sway);
        }
    }

    /**
     * Nine leaf-shaped seeds drifting down from the outer ring while spinning, each on a
     * 70s cycle offset from the others, fading in quickly and out slowly.
     */
    private static void seeds(VertexConsumer lines, VertexConsumer glow, Matrix4f m, double time, float intensity) {
        double life = 70.0;
        for (int i = 0; i < 9; i++) {
            // The offset of life / 9, about 7.8 seconds, spaces the nine seeds evenly through the
            // cycle.
            double t = time + i * life / 9;
            // The cycle number changes the hashes, so every pass picks a new start.
            int cycle = (int) Math.floor(t / life);
            float u = (float) (t % life / life);
            float seed = hash(i * 31 + cycle * 7);
            // Each cycle picks a new starting point on the outer ring.
            double theta = -Math.PI / 10 - seed * Math.PI * 0.8 * (hash(i + cycle) > 0.5F ? 1 : -1);
            float x = (float) Math.cos(theta) * R + (float) Math.sin(u * 6.0 + i) * 0.06F;
            // Each seed drops 0.9 over its cycle.
            float y = (float) Math.sin(theta) * R - u * 0.9F;
            // Alpha reaches 1 at u = 0.15, 10.5 seconds in, and falls to 0 at the end of the
            // cycle.
            float alpha = (u < 0.15F ? u / 0.15F : 1 - (u - 0.15F) / 0.85F) * intensity;
            float spin = (float) (time * 0.08 + i);
            leaf(lines, m, x, y, spin, 0.050F, 0.018F, LINE, 0.85F * alpha, true);
            soft(glow, m, x, y, 0.050F, SPARK, 0.35F * alpha);
        }
    }

    // ---- vertex helpers -------------------------------------------------------

    /** A leaf starting at (x, y) and pointing along {@code angle}. */
    private static void leaf(VertexConsumer vc, Matrix4f m, float x, float y, float angle,
                             float length, float width, int rgb, float alpha) {
        leaf(vc, m, x, y, angle, length, width, rgb, alpha, false);
    }

    /** A leaf whose width follows a half sine along its length; when {@code centred},
     *  (x, y) is its middle rather than its base. */
    private static void leaf(VertexConsumer vc, Matrix4f m, float x, float y, float angle,
                             float length, float width, int rgb, float alpha, boolean centred) {
        int segs = 10;
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        float ox = centred ? x - dx * length * 0.5F : x;
        float oy = centred ? y - dy * length * 0.5F : y;

        int a = alphaByte(alpha);
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        for (int s = 0; s < segs; s++) {
            float t0 = s / (float) segs;
            float t1 = (s + 1) / (float) segs;
            // sin is 0 at both ends, so the leaf comes to a point at base and tip. The width is a
            // half-width on each side.
            float w0 = (float) Math.sin(t0 * Math.PI) * width;
            float w1 = (float) Math.sin(t1 * Math.PI) * width;
            float x0 = ox + dx * length * t0;
            float y0 = oy + dy * length * t0;
            float x1 = ox + dx * length * t1;
            float y1 = oy + dy * length * t1;
            vc.m_252986_(m, x0 - dy * w0, y0 + dx * w0, 0).m_6122_(r, g, b, a).m_5752_();
            vc.m_252986_(m, x1 - dy * w1, y1 + dx * w1, 0).m_6122_(r, g, b, a).m_5752_();
            vc.m_252986_(m, x1 + dy * w1, y1 - dx * w1, 0).m_6122_(r, g, b, a).m_5752_();
            vc.m_252986_(m, x0 + dy * w0, y0 - dx * w0, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /** A rotated ellipse outline as a ribbon; a broken one leaves out five of its 28 segments. */
    private static void ellipse(VertexConsumer vc, Matrix4f m, float cx, float cy, float rx, float ry,
                                float angle, float width, int rgb, float alpha, boolean broken) {
        int n = 28;
        int gap = broken ? 5 : 0;
        // A broken ring drops five segments; a whole one keeps n + 1 points, with the last point
        // meeting the first to close it.
        float[] xs = new float[n + 1 - gap];
        float[] ys = new float[n + 1 - gap];
        float[] ws = new float[n + 1 - gap];
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        for (int i = 0; i <= n - gap; i++) {
            double t = Math.PI * 2 * (i + gap * 0.5) / n + Math.PI / 2; // the gap is centred on the top of the unrotated ellipse
            float ex = (float) Math.cos(t) * rx;
            float ey = (float) Math.sin(t) * ry;
            xs[i] = cx + ex * c - ey * s;
            ys[i] = cy + ex * s + ey * c;
            ws[i] = width;
        }
        ribbon(vc, m, xs, ys, ws, rgb, alpha);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, float[] xs, float[] ys, float[] ws, int rgb, float alpha) {
        float[] as = new float[xs.length];
        Arrays.fill(as, 1);
        ribbonAlpha(vc, m, xs, ys, ws, as, rgb, alpha);
    }

    /** A polyline ribbon with per-point alpha and width. */
    private static void ribbonAlpha(VertexConsumer vc, Matrix4f m, float[] xs, float[] ys, float[] ws,
                                    float[] as, int rgb, float alpha) {
        // At or below this threshold the alpha rounds to at most 1 of 255, so nothing visible is
        // drawn.
        if (alpha <= 0.004F) return;
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // ws and as must have at least as many entries as xs. Widths are half-widths, offset to
        // each side. Every segment is its own quad, so corners are not joined.
        for (int i = 0; i < xs.length - 1; i++) {
            float dx = xs[i + 1] - xs[i];
            float dy = ys[i + 1] - ys[i];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Skipping near-zero segments keeps the division below from blowing up.
            if (len < 1.0E-5F) continue;
            float nx = -dy / len;
            float ny = dx / len;
            int a0 = alphaByte(alpha * as[i]);
            int a1 = alphaByte(alpha * as[i + 1]);
            vc.m_252986_(m, xs[i] + nx * ws[i], ys[i] + ny * ws[i], 0).m_6122_(r, g, b, a0).m_5752_();
            vc.m_252986_(m, xs[i + 1] + nx * ws[i + 1], ys[i + 1] + ny * ws[i + 1], 0).m_6122_(r, g, b, a1).m_5752_();
            vc.m_252986_(m, xs[i + 1] - nx * ws[i + 1], ys[i + 1] - ny * ws[i + 1], 0).m_6122_(r, g, b, a1).m_5752_();
            vc.m_252986_(m, xs[i] - nx * ws[i], ys[i] - ny * ws[i], 0).m_6122_(r, g, b, a0).m_5752_();
        }
    }

    private static void soft(VertexConsumer vc, Matrix4f m, float cx, float cy, float radius, int rgb, float alpha) {
        if (alpha <= 0.004F) return;
        int a = alphaByte(alpha);
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Twelve 30-degree sectors. Each quad repeats the centre vertex to form a triangle, with
        // alpha fading to zero at the rim.
        for (int s = 0; s < 12; s++) {
            double a0 = s * Math.PI / 6;
            double a1 = (s + 1) * Math.PI / 6;
            vc.m_252986_(m, cx, cy, 0).m_6122_(r, g, b, a).m_5752_();
            vc.m_252986_(m, cx + (float) Math.cos(a0) * radius, cy + (float) Math.sin(a0) * radius, 0)
                    .m_6122_(r, g, b, 0).m_5752_();
            vc.m_252986_(m, cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius, 0)
                    .m_6122_(r, g, b, 0).m_5752_();
            vc.m_252986_(m, cx, cy, 0).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Out-of-range alpha is clamped; negative values give 0 and values above 1 give 255.
     */
    private static int alphaByte(float alpha) {
        return Mth.m_14045_(Math.round(alpha * 255), 0, 255);
    }

    private static float hash(int n) {
        int x = n * 739982445 + 695872825;
        x ^= x >>> 13;
        x *= 1540483477;
        x ^= x >>> 15;
        // The multiplications wrap on overflow. The low 24 bits scaled by 2^24 give a value in [0,
        // 1).
        return (x & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Render types for the line art and its glow: position and colour quads, no culling,
     * no depth test and no depth writes; the glow blends additively.
     */
    private static final class Types extends RenderType {
        /**
         * The constructor is never called; the subclass only gives access to RenderType's
         * protected members.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable enter, Runnable exit) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, enter, exit);
        }

        static RenderType lineArt() {
            // QUADS matches the four vertices every helper emits per segment.
            return RenderType.m_173215_("mother_halo_lines", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    65536, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        static RenderType lightArt() {
            return RenderType.m_173215_("mother_halo_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    65536, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
