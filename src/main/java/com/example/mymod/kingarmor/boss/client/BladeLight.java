/*
 * Draws glowing effect geometry through a KingFxPainter's glow target: a swept crescent arc, a
 * band between two polylines, a straight slash and a burst of falling sparks. The crescent and the
 * band sample their shape step by step and join each sample to the previous one with quad, so
 * colour bands and alpha vary smoothly along the shape. Head and tail fractions in 0..1 choose
 * which part of the shape is drawn, so callers can grow or shrink it over time.
 */
package com.example.mymod.kingarmor.boss.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class BladeLight {

    /**
     * Three-component colours passed straight to the painter's vertex and streak calls.
     */
    static final float[] EDGE = {1.0f, 0.98f, 0.92f};

    static final float[] BODY = {1.0f, 0.80f, 0.42f};

    static final float[] HAZE = {1.0f, 0.22f, 0.12f};

    private BladeLight() {}

    static void crescent(KingFxPainter p, Vec3 c, Vec3 u, Vec3 v,
                         double r, double from, double to, double thick,
                         double head, double tail, float alpha) {
        head = Mth.m_14008_(head, 0.0, 1.0);
        tail = Mth.m_14008_(tail, 0.0, 1.0);
        // Spans thinner than 0.01 or near-invisible alpha draw nothing.
        if (head - tail < 0.01 || alpha <= 0.01f) return;
        // Segment count scales with arc angle times radius, with at least 6; an angle of pi at
        // radius 2 gives (int) 37.7 = 37.
        int n = Math.max(6, (int) (Math.abs(to - from) * r * 6));

        Vec3 pIn = null, pCore = null, pEdge = null, pOut = null, pHaze = null;
        float pA = 0;
        for (int i = 0; i <= n; i++) {
            double s = tail + (head - tail) * i / n;
            double th = from + (to - from) * s;
            Vec3 dir = u.m_82490_(Math.cos(th)).m_82549_(v.m_82490_(Math.sin(th)));
            // Width tapers to zero at both ends of the full arc, since the sine of pi times s is 0
            // at s = 0 and s = 1.
            double w = thick * Math.pow(Math.sin(Math.PI * s), 0.8);
            float k = (float) ((s - tail) / (head - tail));
            // Alpha rises from 30% at the visible tail to full at the head.
            float a = alpha * (0.30f + 0.7f * k);

            // Five radii from inner haze to outer fringe form four bands, each drawn as a quad
            // between the previous and current sample.
            Vec3 in   = c.m_82549_(dir.m_82490_(r - w));
            Vec3 core = c.m_82549_(dir.m_82490_(r - w * 0.28 - 0.02));
            Vec3 edge = c.m_82549_(dir.m_82490_(r));
            Vec3 out  = c.m_82549_(dir.m_82490_(r + 0.06 + w * 0.25));
            Vec3 haze = c.m_82549_(dir.m_82490_(r - w * 2.0));

            // The first sample has no predecessor, so it only seeds the previous-point variables.
            if (pIn != null) {
                quad(p, pHaze, haze, in, pIn, HAZE, 0, 0, a * 0.10f, pA * 0.10f);
                quad(p, pIn, in, core, pCore, BODY, pA * 0.20f, a * 0.20f, a * 0.95f, pA * 0.95f);
                quad(p, pCore, core, edge, pEdge, EDGE, pA, a, a, pA);
                quad(p, pEdge, edge, out, pOut, EDGE, pA, a, 0, 0);
            }
            pIn = in; pCore = core; pEdge = edge; pOut = out; pHaze = haze; pA = a;
        }
    }

    static void curtain(KingFxPainter p, Vec3[] low, Vec3[] high,
                        double head, double tail, float alpha) {
        // The high array is indexed in step with low, so it must have at least as many points as
        // low.
        int n = low.length - 1;
        if (n < 1 || head - tail < 0.01 || alpha <= 0.01f) return;
        Vec3 pl = null, pm = null, ph = null;
        float pA = 0;
        for (int i = 0; i <= 16; i++) {
            // Position along the polyline, in segment units
            double s = Mth.m_14139_(i / 16.0, tail, head) * n;
            // Clamping j keeps j + 1 in range; at s = n it gives j = n - 1 and f = 1, the last
            // point.
            int j = Math.min(n - 1, (int) s);
            double f = s - j;
            Vec3 lo  = low[j].m_165921_(low[j + 1], f);
            Vec3 hi  = high[j].m_165921_(high[j + 1], f);
            // The split point sits 78% of the way from low to high, dividing a dimmer lower band
            // from a brighter upper one.
            Vec3 mid = lo.m_165921_(hi, 0.78);
            float a = alpha * (0.25f + 0.75f * (i / 16f))
                    * (float) Math.sin(Math.PI * Math.min(1.0, s / n * 1.05));
            if (pl != null) {
                quad(p, pl, lo, mid, pm, BODY, 0, 0, a * 0.6f, pA * 0.6f);
                quad(p, pm, mid, hi, ph, EDGE, pA * 0.6f, a * 0.6f, a, pA);
            }
            pl = lo; pm = mid; ph = hi; pA = a;
        }
    }

    /**
     * Emits the corners in order previous-inner, current-inner, current-outer, previous-outer,
     * each with its own alpha.
     */
    private static void quad(KingFxPainter p, Vec3 a0, Vec3 b0, Vec3 b1, Vec3 a1,
                             float[] col, float aa0, float ab0, float ab1, float aa1) {
        p.vertex(p.glow, a0, col, aa0);
        p.vertex(p.glow, b0, col, ab0);
        p.vertex(p.glow, b1, col, ab1);
        p.vertex(p.glow, a1, col, aa1);
    }

    static void slash(KingFxPainter p, Vec3 c, Vec3 dir, double half, float alpha) {
        if (alpha <= 0.01f || half <= 0.01) return;
        Vec3 a = c.m_82546_(dir.m_82490_(half));
        Vec3 b = c.m_82549_(dir.m_82490_(half));

        // A wide, faint body streak sits under a thin edge streak; both peak at the centre and
        // fade to zero at the ends.
        p.streak(p.glow, a, c, 0.16, BODY, 0, alpha * 0.35f);
        p.streak(p.glow, c, b, 0.16, BODY, alpha * 0.35f, 0);
        p.streak(p.glow, a, c, 0.045, EDGE, 0, alpha);
        p.streak(p.glow, c, b, 0.045, EDGE, alpha, 0);
    }

    static void sparks(KingFxPainter p, Vec3 c, int seed, int count,
                       double speed, double age, double life) {
        // Outside its lifetime the burst draws nothing; inside it, alpha falls linearly to zero at
        // life.
        if (age < 0 || age > life) return;
        float a = (float) (1.0 - age / life);
        for (int k = 0; k < count; k++) {
            // Directions and speeds come from hashes of the seed, so the same seed gives the same
            // sparks every frame.
            double yaw = LegionArts.hash(seed + k * 3) * 6.2831855F;
            double pitch = (LegionArts.hash(seed + k * 5 + 1) - 0.3) * 1.6;
            double v = speed * (0.5 + LegionArts.hash(seed + k * 7 + 2));
            Vec3 dir = new Vec3(
                    Math.cos(yaw) * Math.cos(pitch),
                    Math.sin(pitch),
                    Math.sin(yaw) * Math.cos(pitch));

            // Head and a trailing point lagging 1.6 ticks behind, both under gravity
            Vec3 head = c.m_82549_(dir.m_82490_(v * age))
                    .m_82520_(0, -0.012 * age * age, 0);
            Vec3 tail = c.m_82549_(dir.m_82490_(v * Math.max(0, age - 1.6)))
                    .m_82520_(0, -0.012 * Math.max(0, age - 1.6) * Math.max(0, age - 1.6), 0);
            // Every third spark uses the edge colour and the rest the body colour.
            p.streak(p.glow, tail, head, 0.05,
                    k % 3 == 0 ? EDGE : BODY, 0, a);
        }
    }
}
