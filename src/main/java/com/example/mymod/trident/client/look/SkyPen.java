/*
 * Draws coloured discs, rings and jagged bolts as quads into three shared render batches. A caller
 * first sets the camera matrix, eye position and a distance limit with begin. It then takes a
 * consumer from shade, add or solid, feeds it through the static shape helpers, and ends one batch
 * or flushes all three. Every consumer handed out is the same Far wrapper, which pulls distant
 * vertices in to the limit before transforming them, and sky and ground switch that pull on and
 * off between shapes. The colour, easing and hash helpers are pure functions used to pick alphas,
 * tints and bolt offsets.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SkyPen {
    /**
     * SHADE is this class's own quad type, while ADD and SOLID reuse JudgmentSpear's types, so
     * geometry drawn here lands in batches keyed by those same types.
     */
    public static final RenderType SHADE = Types.shade();
    public static final RenderType ADD = JudgmentSpear.GLOW;
    public static final RenderType SOLID = JudgmentSpear.SOLID;

    /**
     * Static, so every SkyPen instance shares these builders, and ending a type draws whatever any
     * instance has queued for it.
     */
    private static final MultiBufferSource.BufferSource BUFFERS;

    static {
        // Each of the three types gets its own builder, so their vertices pile up separately until
        // that type is ended; the 256-byte builder serves any other type asked of BUFFERS.
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        fixed.put(SHADE, new BufferBuilder(1024 * 1024));
        fixed.put(SOLID, new BufferBuilder(256 * 1024));
        fixed.put(ADD, new BufferBuilder(1024 * 1024));
        BUFFERS = MultiBufferSource.m_109900_(fixed, new BufferBuilder(256));
    }

    /**
     * There is one wrapper per pen, and into rebinds its target, so only the consumer from the
     * latest shade, add or solid call is live; writing to one fetched earlier sends vertices to
     * the newer batch.
     */
    private final Far far = new Far();
    public Matrix4f m;
    private Vec3 eye = Vec3.f_82478_;

    /**
     * Until begin runs, far's limit is 0, so it would pull every vertex onto its eye point.
     */
    private double limit;

    /**
     * Must run before any drawing, since it both stores the matrix callers pass to the shape
     * helpers and aims the wrapper's clamp at this eye and limit.
     */
    void begin(Matrix4f m, Vec3 eye, double limit) {
        this.m = m;
        this.eye = eye;
        this.limit = limit;
        far.at(eye, limit);
    }

    /**
     * Restores the begin limit after a ground call.
     */
    public void sky() {
        far.at(eye, limit);
    }

    public void ground() {
        // With an infinite limit the test d > limit is never true, so no vertex is moved.
        far.at(eye, Double.POSITIVE_INFINITY);
    }

    public VertexConsumer shade() {
        return far.into(BUFFERS.m_6299_(SHADE));
    }

    public VertexConsumer add() {
        return far.into(BUFFERS.m_6299_(ADD));
    }

    public VertexConsumer solid() {
        return far.into(BUFFERS.m_6299_(SOLID));
    }

    public void end(RenderType type) {
        BUFFERS.m_109912_(type);
    }

    /**
     * Ends the batches in a fixed order: SHADE, then SOLID, then ADD.
     */
    public void flush() {
        BUFFERS.m_109912_(SHADE);
        BUFFERS.m_109912_(SOLID);
        BUFFERS.m_109912_(ADD);
    }

    /**
     * rgb is unpacked as 0xRRGGBB and alpha scaled to 0–255 with clamping; for example alpha 0.5
     * gives round(127.5) = 128, and alpha 1.2 gives 306, clamped to 255.
     */
    public static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int rgb, float alpha) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Mth.m_14045_(Math.round(alpha * 255), 0, 255))
                .m_5752_();
    }

    /**
     * Emits the corners in the order given, each with its own alpha, so callers must pass them in
     * winding order around the quad.
     */
    public static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alphaA, float alphaB, float alphaC, float alphaD) {
        vertex(vc, m, a, rgb, alphaA);
        vertex(vc, m, b, rgb, alphaB);
        vertex(vc, m, c, rgb, alphaC);
        vertex(vc, m, d, rgb, alphaD);
    }

    /**
     * Draws a fan of n wedges between the centre and the ring of radius r in the plane of u and v,
     * fading from the centre alpha to the edge alpha; n ≤ 0 draws nothing.
     */
    public static void disc(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double r, int rgb, float centre, float edge, int n) {
        // Skips the disc only when both alphas are at most 0.003.
        if (Math.max(centre, edge) <= 0.003F) {
            return;
        }
        for (int i = 0; i < n; i++) {
            double a0 = 6.2831853071795864D * i / n;
            double a1 = 6.2831853071795864D * (i + 1) / n;
            Vec3 p0 = c.m_82549_(u.m_82490_(Math.cos(a0) * r)).m_82549_(v.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = c.m_82549_(u.m_82490_(Math.cos(a1) * r)).m_82549_(v.m_82490_(Math.sin(a1) * r));
            // First and last corners are both the centre, so each quad collapses to a triangle
            // wedge; with n = 4 the wedges span 0–90°, 90–180° and so on.
            quad(vc, m, c, p0, p1, c, rgb, centre, edge, edge, centre);
        }
    }

    /**
     * Draws a soft ring: per segment, one quad fades in from 0 at r − w to full alpha at r, and a
     * second fades back to 0 at r + w.
     */
    public static void band(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 u, Vec3 v, double r, double w, int rgb, float alpha, int n) {
        if (alpha <= 0.003F) {
            return;
        }
        for (int i = 0; i < n; i++) {
            double a0 = 6.2831853071795864D * i / n;
            double a1 = 6.2831853071795864D * (i + 1) / n;
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));

            // The inner radius stops at 0, so r = 1, w = 3 gives an inner edge at the centre and
            // an outer edge at 4.
            Vec3 in0 = c.m_82549_(d0.m_82490_(Math.max(0.0, r - w)));
            Vec3 in1 = c.m_82549_(d1.m_82490_(Math.max(0.0, r - w)));
            Vec3 m0 = c.m_82549_(d0.m_82490_(r));
            Vec3 m1 = c.m_82549_(d1.m_82490_(r));
            Vec3 o0 = c.m_82549_(d0.m_82490_(r + w));
            Vec3 o1 = c.m_82549_(d1.m_82490_(r + w));

            quad(vc, m, in0, m0, m1, in1, rgb, 0.0F, alpha, alpha, 0.0F);
            quad(vc, m, m0, o0, o1, m1, rgb, alpha, 0.0F, 0.0F, alpha);
        }
    }

    /**
     * Splits a to b into n ribbon segments and offsets every interior point sideways by hashed
     * amounts, so one seed always yields the same shape.
     */
    public static void bolt(VertexConsumer vc, Matrix4f m, Vec3 eye, Vec3 a, Vec3 b, long seed, float width, int rgb, float alpha, int n, double jag) {
        if (alpha <= 0.005F) {
            return;
        }
        Vec3 along = b.m_82546_(a);
        double len = along.m_82553_();
        // Guards the normalisation just below against a near-zero length.
        if (len < 1.0E-4D) {
            return;
        }
        Vec3[] ax = across(along.m_82490_(1.0D / len));
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            Vec3 next = a.m_82549_(along.m_82490_(t));
            // The last point is left at b, so the bolt always ends exactly on its endpoints.
            if (i < n) {
                // Each hash minus 0.5 lies in [−0.5, 0.5), so with len 10 and jag 0.1 a point
                // moves up to ±0.5 along each of the two cross axes.
                next = next.m_82549_(ax[0].m_82490_((hash(seed * 5L + i) - 0.5D) * len * jag))
                        .m_82549_(ax[1].m_82490_((hash(seed * 7L + i) - 0.5D) * len * jag));
            }
            JudgmentSpear.ribbon(vc, m, prev, next, width, rgb, alpha, eye);
            prev = next;
        }
    }

    /**
     * Returns two unit vectors at right angles to dir and to each other, found by crossing dir
     * with world up and then crossing dir with that result.
     */
    public static Vec3[] across(Vec3 dir) {
        Vec3 a = dir.m_82537_(new Vec3(0, 1, 0));
        // When dir is nearly parallel to up, that cross product is too short to normalise, so the
        // x axis is used instead.
        if (a.m_82556_() < 1.0E-4D) {
            a = dir.m_82537_(new Vec3(1, 0, 0));
        }
        a = a.m_82541_();
        return new Vec3[]{a, dir.m_82537_(a).m_82541_()};
    }

    public static float hash(long n) {
        long x = n * -7046029254386353131L + 7146057691288625177L;
        x ^= x >>> 31;
        x *= -4658895280553007687L;
        x ^= x >>> 29;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (x >>> 40) / 16_777_216F;
    }

    /**
     * Blends each 8-bit channel linearly with t clamped to 0–1; mixing 0x000000 to 0xFF0000 at 0.5
     * gives red round(127.5) = 128, so 0x800000. Bits above 24 are dropped.
     */
    public static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        int r = Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Smoothstep on the clamped value: 0.25 maps to 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
     */
    public static float smooth(float v) {
        v = Mth.m_14036_(v, 0F, 1F);
        return v * v * (3 - 2 * v);
    }

    /**
     * Cubic ease-out: 0.5 maps to 1 − 0.125 = 0.875.
     */
    public static float easeOut(float v) {
        float u = 1 - Mth.m_14036_(v, 0F, 1F);
        return 1 - u * u * u;
    }

    /**
     * Where t falls between from and to, clamped; span(0.75, 0.5, 1) is 0.5.
     */
    public static float span(float t, float from, float to) {
        return Mth.m_14036_((t - from) / (to - from), 0F, 1F);
    }

    /** Pulls vertices farther than the limit back onto a sphere around the eye, then transforms them. */
    private static final class Far implements VertexConsumer {
        private VertexConsumer to;
        private double ex, ey, ez;
        private double limit;

        void at(Vec3 eye, double limit) {
            this.ex = eye.f_82479_;
            this.ey = eye.f_82480_;
            this.ez = eye.f_82481_;
            this.limit = limit;
        }

        VertexConsumer into(VertexConsumer to) {
            this.to = to;
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
            // Example: eye at the origin, limit 100 and a point at (300, 0, 0) gives d = 300 and k
            // = 1/3, moving the point to (100, 0, 0) on the same ray.
            double dx = x - ex, dy = y - ey, dz = z - ez;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > limit) {
                double k = limit / d;
                x = (float) (ex + dx * k);
                y = (float) (ey + dy * k);
                z = (float) (ez + dz * k);
            }
            // Applies the matrix's rotation, scale and translation terms only, then forwards the
            // result through the plain position call.
            to.m_5483_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            to.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            to.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            to.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            to.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            to.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            to.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            to.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            to.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            to.m_141991_();
        }
    }

    /**
     * Subclasses RenderType to reach its protected factory and state fields from shade.
     */
    private static final class Types extends RenderType {
        private Types(String s, VertexFormat f, VertexFormat.Mode m,
                      int b, boolean c, boolean sort, Runnable setup, Runnable clear) {
            super(s, f, m, b, c, sort, setup, clear);
        }

        /**
         * A quad type with position and colour per vertex, 256 KiB of buffer and sorting turned
         * on.
         */
        static RenderType shade() {
            return RenderType.m_173215_("judgment_look_shade", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 256 * 1024, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
