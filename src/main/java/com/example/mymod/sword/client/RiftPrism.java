/*
 * Draws a prismatic rift effect through the brush returned by ctx.brush(), with one RiftLook
 * callback for each stage: charging ring, scabbard edges, draw arc, lingering cut, swing trail,
 * hit mark and ground burst. Each callback turns positions and time values such as hold, age, time
 * and ctx.now() into glow-layer lines, ribbons, triangles, quads and glints, and keeps no state
 * between calls. Colours are fixed RGB constants, and spectrum() cycles through them for hues that
 * vary per segment. Per-element variation comes from RiftLook.hash and RiftLook.scatter, keyed by
 * the seed plus an index.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Prismatic look for the rift: cyan and magenta edges split around a white core, with violet fills. */
final class RiftPrism implements RiftLook {
    /**
     * Single shared instance; the private constructor keeps any others from being made.
     */
    static final RiftPrism INSTANCE = new RiftPrism();
    private RiftPrism() {}

    /**
     * Packed 0xRRGGBB colours; alpha is always passed separately to the brush.
     */
    static final int CYAN = 0x48F0FF, MAGENTA = 0xFF4FD8, YELLOW = 0xFFE45A;
    static final int WHITE = 0xFFFFFF, VIOLET = 0x8C6BFF;

    static int spectrum(double u) {
        // u - floor(u) wraps any u into [0, 1), so 1.3 and -0.7 both give 0.3; the ramp starts and
        // ends on CYAN, so the colour has no jump at the wrap.
        return VictoryBrush.ramp((float) (u - Math.floor(u)),
                CYAN, VIOLET, MAGENTA, YELLOW, CYAN);
    }

    @Override
    public void ring(Ctx ctx, Vec3 feet, double range, double hold, float alpha, long seed) {
        VictoryBrush g = ctx.brush();
        Vec3 at = feet.m_82520_(0, 0.05, 0);
        float k = RiftLook.span(hold, 0, 17);             // becomes a full circle as it grows
        int dashes = 24;
        // With k = 0, each dash slot loses 0.55 of its width, so dash 0 runs from 0.275/24 to
        // 0.725/24 of a turn; with k = 1 the gap is 0 and the arcs join.
        double gap = (1 - k) * 0.55;
        for (int i = 0; i < dashes; i++) {
            // 6.2831854820251465 is a full turn in radians; the ctx.now() term turns the whole
            // ring slowly over time.
            double a0 = 6.2831854820251465 * (i + gap * 0.5) / dashes + ctx.now() * 0.01;
            double a1 = 6.2831854820251465 * (i + 1 - gap * 0.5) / dashes + ctx.now() * 0.01;
            g.circle(g.glow, at, new Vec3(1, 0, 0), new Vec3(0, 0, 1), range, 0.05, a0, a1,
                    spectrum(i / (double) dashes), 0.50f * alpha);
        }
        // Two ground rings offset either way, converging as the hold grows.
        double off = 0.25 * (1 - k);
        g.groundCircle(g.glow, at.m_82520_(off, 0, -off), range, 0.02, CYAN, 0.35f * alpha);
        g.groundCircle(g.glow, at.m_82520_(-off, 0, off), range, 0.02, MAGENTA, 0.35f * alpha);
    }

    @Override
    public void scabbard(Ctx ctx, Vec3 mouth, Vec3 end, Vec3 side, double halfWidth, float alpha) {
        VictoryBrush g = ctx.brush();
        // Two fine coloured lines where the sheath edges are.
        g.line(g.glow, mouth.m_82549_(side.m_82490_(halfWidth)), end, 0.012, CYAN, 0.7f * alpha);
        g.line(g.glow, mouth.m_82546_(side.m_82490_(halfWidth)), end, 0.012, MAGENTA, 0.7f * alpha);
    }

    @Override
    public void draw(Ctx ctx, Vec3 chest, Vec3 forward, double range, double age, boolean perfect, long seed) {
        VictoryBrush g = ctx.brush();
        Vec3 right = VictoryBrush.right(forward);
        float lead = RiftLook.easeOut(RiftLook.span(age, 0.6, 1.6));
        float fade = 1 - RiftLook.span(age, 3.0, 4.5);
        // Returning here skips building three ribbons once the arc has fully faded.
        if (fade <= 0) return;
        int[] cols = {CYAN, WHITE, MAGENTA};
        for (int band = 0; band < 3; band++) {
            int n = 22;
            Vec3[] pts = new Vec3[n]; float[] w = new float[n]; float[] al = new float[n];
            int[] col = RiftLook.fill(n, cols[band]);
            // Band 1 stays at radius 2.0, and bands 0 and 2 sit either side of it at (band - 1)
            // times 0.09 times (1 + 2·span); at span 0 that gives 1.91, 2.0 and 2.09.
            double radius = 2.0 + (band - 1) * 0.09 * (1 + 2 * RiftLook.span(age, 1.5, 3.0));
            for (int i = 0; i < n; i++) {
                double u = i / (n - 1.0);
                double ang = Mth.m_14139_(u, -1.2, 1.2) * lead;
                pts[i] = chest.m_82549_(forward.m_82490_(Math.cos(ang) * radius))
                        .m_82549_(right.m_82490_(Math.sin(ang) * radius));
                // The white middle band is drawn thinner than its coloured neighbours.
                w[i] = band == 1 ? 0.02f : 0.035f;
                // Alpha rises along the arc: at u = 1 it is fade × 1.0, and at u = 0 it is fade ×
                // (0.3 + 0.7·e^-2.5), about 0.36 × fade.
                al[i] = (float) (fade * (0.3 + 0.7 * Math.exp(-(1 - u) * 2.5)));
            }
            g.ribbon(g.glow, pts, n, w, al, col);
        }
        if (perfect) g.glint(g.glow, chest.m_82549_(right.m_82490_(2.0)), 1.2 * (1 - RiftLook.span(age, 1.5, 5.0)),
                6, 0.3, WHITE, 0.8f);
    }

    @Override
    public void cut(Ctx ctx, Vec3 at, Vec3 axis, double length, CutTime time, int index,
                    long seed, Vec3 previous) {
        VictoryBrush g = ctx.brush();
        float fade = 1 - time.orphan();
        // The cut opens: the line draws out, then its coloured edges move apart.
        double half = length * 0.5 * RiftLook.easeOut(RiftLook.span(time.age(), 0.0, 1.2));
        Vec3 side = RiftLook.facing(axis, at, ctx.camera());
        // The edge separation starts at 0.03 and grows by up to 0.05 while the cut is open.
        double apart = 0.03 + 0.05 * RiftLook.easeOut(RiftLook.span(time.age(), 0.5, 3.0));
        // BROKEN: the halves shear along the cut, spread further apart and fade out.
        double shear = 0;
        float gone = 1;
        if (time.isBroken()) {
            apart += 0.25 * RiftLook.easeOut(RiftLook.span(time.broken(), 0.0, 5.0));
            shear = 0.9 * RiftLook.easeOut(RiftLook.span(time.broken(), 0.0, 6.0));
            gone = 1 - RiftLook.span(time.broken(), 3.0, 6.0);
        }
        // gone multiplies into fade, so a broken cut disappears fully at the end of its gone span;
        // anything under 0.01 is skipped.
        fade *= gone; if (fade <= 0.01f) return;
        Vec3 a = at.m_82546_(axis.m_82490_(half)), b = at.m_82549_(axis.m_82490_(half));
        // up and dn use apart and shear with opposite signs, so the cyan and magenta edges move
        // away from the core symmetrically.
        Vec3 up = side.m_82490_(apart).m_82549_(axis.m_82490_(shear));
        Vec3 dn = side.m_82490_(-apart).m_82549_(axis.m_82490_(-shear));
        g.line(g.glow, a.m_82549_(up), b.m_82549_(up), 0.016, CYAN, 0.85f * fade);
        g.line(g.glow, a.m_82549_(dn), b.m_82549_(dn), 0.016, MAGENTA, 0.85f * fade);
        // White core line between the edges.
        g.line(g.glow, a, b, 0.010, WHITE, fade * (time.isBroken() ? 1 - RiftLook.span(time.broken(), 0, 2) : 1));
        g.line(g.glow, a, b, 0.14, VIOLET, 0.08f * fade);   // faint sheet hanging between the edges
        // Triangular shards on both sides of the cut.
        int shards = 7;
        for (int k = 0; k < shards; k++) {
            // Each of the seven shards sits at the centre of its slot along the cut (k = 0 gives
            // 1/14, about 0.071), moved by 0.08 times (hash - 0.5); the key index*23 + k gives
            // each cut its own set.
            double u = (k + 0.5) / shards + (RiftLook.hash(seed, index * 23 + k) - 0.5) * 0.08;
            Vec3 p = a.m_165921_(b, u);
            double size = 0.08 + 0.09 * RiftLook.hash(seed, index * 23 + k + 3);
            double spin = ctx.now() * 0.08 + k;
            // BROKEN: the shards take the scatter and tumble.
            Vec3 fly = Vec3.f_82478_;
            if (time.isBroken()) {
                Vec3 dir = RiftLook.scatter(seed, index * 29 + k).m_82549_(side.m_82490_(k % 2 == 0 ? 1 : -1)).m_82541_();
                fly = dir.m_82490_(1.6 * RiftLook.easeOut(RiftLook.span(time.broken(), 0, 6)));
                spin += time.broken() * 0.6;
            }
            // Even shards go to one side and odd shards to the other, pushed out by the edge
            // separation plus their own size so they clear the coloured lines.
            p = p.m_82549_(side.m_82490_((k % 2 == 0 ? 1 : -1) * (apart + size))).m_82549_(fly);
            Vec3 n1 = RiftLook.rotate(side, axis, spin), n2 = axis;
            Vec3 tip = p.m_82549_(n1.m_82490_(size)), l = p.m_82549_(n2.m_82490_(size * 0.45)), r = p.m_82546_(n2.m_82490_(size * 0.45));
            // Shard colour drifts through the spectrum over time, starting from its position along
            // the cut.
            int col = spectrum(u + ctx.now() * 0.02);
            g.tri(g.glow, tip, WHITE, 0.55f * fade, l, col, 0.25f * fade, r, col, 0.25f * fade);
            // A short streak trails behind each flying shard, opposite to its travel.
            if (time.isBroken()) g.line(g.glow, p, p.m_82546_(fly.m_82490_(0.35)), 0.012, col, 0.5f * fade);
        }
    }

    @Override
    public void trail(Ctx ctx, Vec3[] roots, Vec3[] tips, float[] fade, int n, boolean finisher, long seed) {
        VictoryBrush g = ctx.brush();
        int[] cols = {CYAN, WHITE, MAGENTA};
        for (int band = 0; band < 3; band++) {
            Vec3[] pts = new Vec3[n]; float[] w = new float[n]; float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                // Bands spread from the tip toward the root as the trail fades.
                double off = (0.04 + 0.12 * (1 - fade[i])) * band;
                // The offset is divided by the tip-root value, floored at 0.3, so short or
                // zero-length blades never divide by zero.
                pts[i] = tips[i].m_165921_(roots[i], off / Math.max(0.3, tips[i].m_82554_(roots[i])));
                w[i] = band == 1 ? 0.012f : 0.020f;
                al[i] = fade[i] * (band == 1 ? 1 : 0.8f);
            }
            g.ribbon(g.glow, pts, n, w, al, RiftLook.fill(n, cols[band]));
        }
        // Faint violet quads between roots and tips.
        for (int i = 0; i < n - 1; i++)
            g.quad(g.glow, roots[i], VIOLET, 0f, roots[i + 1], VIOLET, 0f,
                    tips[i + 1], VIOLET, 0.12f * fade[i + 1], tips[i], VIOLET, 0.12f * fade[i]);
        // A finisher reads index n - 1, so it needs n ≥ 1.
        if (finisher) {
            Vec3 last = tips[n - 1];
            g.glint(g.glow, last, 0.6 * fade[n - 1], 6, seed % 5, WHITE, 0.6f * fade[n - 1]);
        }
    }

    @Override
    public void hit(Ctx ctx, Vec3 at, int carried, double age, boolean perfect, long seed) {
        VictoryBrush g = ctx.brush();
        float f = 1 - RiftLook.span(age, 1.0, 8.0);
        if (f <= 0) return;
        double grow = RiftLook.easeOut(RiftLook.span(age, 0.0, 5.0));
        // A fracture around the point: six spokes, a ring and a white centre.
        Vec3[] basis = g.billboard(at);
        for (int r = 0; r < 6; r++) {
            // The six spokes are 60° apart, and all of them share one per-seed rotation from
            // hash(seed, 1).
            double ang = r * 6.2831855F / 6 + RiftLook.hash(seed, 1);
            Vec3 d = basis[0].m_82490_(Math.cos(ang)).m_82549_(basis[1].m_82490_(Math.sin(ang)));
            g.line(g.glow, at.m_82549_(d.m_82490_(0.15)), at.m_82549_(d.m_82490_(0.5 + 1.1 * grow)), 0.03, 0.005,
                    spectrum(r / 6.0), 0.8f * f, WHITE, 0f);
        }
        // The ring's inner and outer radii grow together, keeping its width at 0.06.
        g.ring(g.glow, at, basis[0], basis[1], 0.4 + grow, 0.46 + grow, 0, 6.2831854820251465, CYAN, 0.50f * f, MAGENTA, 0f);
        g.sprite(g.glow, at, 0.3, 0xFFFFFF, 0.5f * f);
    }

    @Override
    public void burst(Ctx ctx, Vec3 feet, Vec3 facing, double range, double age, List<Vec3> targets, long seed) {
        VictoryBrush g = ctx.brush();
        Sweep s = RiftLook.sweep(feet, facing, range, targets, seed);
        Vec3 a = s.from(), b = s.to(), axis = s.axis(), up = UP;
        // Negative age is the wind-up before impact: only the splitting line is drawn, and the
        // method returns early.
        if (age < 0) {
            // Before it lands: a flickering white line splitting into cyan and magenta.
            float g0 = RiftLook.span(age, -8.0, 8.0);
            // The flicker key floor((age + 8) × 3) changes three times per unit of age, and a
            // frame is hidden when its hash is 0.3 or lower.
            boolean on = RiftLook.hash(seed, (int) Math.floor((age + 8) * 3)) > 0.3f;  // flicker
            if (!on) return;
            double split = 0.04 * g0;
            g.line(g.glow, a, b, 0.010, WHITE, 0.8f * g0);
            g.line(g.glow, a.m_82549_(up.m_82490_(split)), b.m_82549_(up.m_82490_(split)), 0.010, CYAN, 0.6f * g0);
            g.line(g.glow, a.m_82546_(up.m_82490_(split)), b.m_82546_(up.m_82490_(split)), 0.010, MAGENTA, 0.6f * g0);
            return;
        }
        // Nothing is drawn after age 32.
        if (age > 32) return;                              // end of life
        float fade = 1 - RiftLook.span(age, 18, 12);
        // Cyan and magenta edges shift apart along the axis around the white core.
        double shift = 0.55 * RiftLook.envelope(age, 24, 1, 16);
        g.line(g.glow, a, b, 0.40, VIOLET, 0.12f * fade);   // the cavity it leaves
        g.line(g.glow, a, b, 0.035, WHITE, 1.0f * fade);    // the open wound
        g.line(g.glow, a.m_82549_(axis.m_82490_(shift)).m_82549_(up.m_82490_(0.07)), b.m_82549_(axis.m_82490_(shift)).m_82549_(up.m_82490_(0.07)), 0.026, CYAN, fade);
        g.line(g.glow, a.m_82546_(axis.m_82490_(shift)).m_82546_(up.m_82490_(0.07)), b.m_82546_(axis.m_82490_(shift)).m_82546_(up.m_82490_(0.07)), 0.026, MAGENTA, fade);
        // Glints at both ends, fading out early.
        float tips = 1 - RiftLook.span(age, 1, 6);
        g.glint(g.glow, a, 0.9, 4, 0.2, CYAN, 0.8f * tips);
        g.glint(g.glow, b, 0.9, 4, 0.2, MAGENTA, 0.8f * tips);
        // A cyan slab rises above the cut and a magenta one hangs below it, each outlined
        // and faintly filled.
        Vec3 sA = axis.m_82490_(shift), sB = axis.m_82490_(-shift);
        // The cyan slab reaches 2.6 above the cut and the magenta one 1.4 below it.
        Vec3 ta = a.m_82549_(up.m_82490_(2.6)), tb = b.m_82549_(up.m_82490_(2.6));
        Vec3 ba = a.m_82546_(up.m_82490_(1.4)), bb = b.m_82546_(up.m_82490_(1.4));
        float slab = 0.7f * fade;
        g.line(g.glow, ta, tb, 0.01, WHITE, 0.15f * fade);                         // faint white top edge
        g.line(g.glow, ta.m_82549_(sA), tb.m_82549_(sA), 0.020, CYAN, slab);
        g.line(g.glow, a.m_82549_(sA), ta.m_82549_(sA), 0.020, CYAN, slab);
        g.line(g.glow, b.m_82549_(sA), tb.m_82549_(sA), 0.020, CYAN, slab);
        g.quad(g.glow, a.m_82549_(sA), CYAN, 0.12f * fade, b.m_82549_(sA), CYAN, 0.12f * fade,
                                                                                   tb.m_82549_(sA), CYAN, 0f, ta.m_82549_(sA), CYAN, 0f);
        g.line(g.glow, ba.m_82549_(sB), bb.m_82549_(sB), 0.020, MAGENTA, slab);
        g.line(g.glow, a.m_82549_(sB), ba.m_82549_(sB), 0.020, MAGENTA, slab);
        g.line(g.glow, b.m_82549_(sB), bb.m_82549_(sB), 0.020, MAGENTA, slab);
        g.quad(g.glow, a.m_82549_(sB), MAGENTA, 0.12f * fade, b.m_82549_(sB), MAGENTA, 0.12f * fade,
                                                                                   bb.m_82549_(sB), MAGENTA, 0f, ba.m_82549_(sB), MAGENTA, 0f);
        // Fading lines across both slabs.
        for (int k = 1; k <= 4; k++) {
            Vec3 o1 = up.m_82490_(0.55 * k);
            g.line(g.glow, a.m_82549_(sA).m_82549_(o1), b.m_82549_(sA).m_82549_(o1), 0.008, CYAN, 0.3f * fade * (1 - k / 5f));
            // The magenta lines use 0.6 of the cyan spacing, so at k = 4 cyan sits 2.2 up and
            // magenta 1.32 down, both inside their slabs; alpha falls from 0.24 × fade at k = 1 to
            // 0.06 × fade at k = 4.
            g.line(g.glow, a.m_82549_(sB).m_82546_(o1.m_82490_(0.6)), b.m_82549_(sB).m_82546_(o1.m_82490_(0.6)), 0.008, MAGENTA, 0.3f * fade * (1 - k / 5f));
        }
        // Shards scatter outward and fall; each is a filled triangle with coloured edges.
        float fly = RiftLook.easeOut(RiftLook.span(age, 0.0, 12.0));
        for (int i = 0; i < 28; i++) {
            Vec3 base = a.m_165921_(b, RiftLook.hash(seed, i + 500));
            Vec3 dir = RiftLook.scatter(seed, i + 520);
            // The outward drift grows with fly, and the drop grows with fly squared, which gives a
            // falling arc that reaches 3.0 out and 1.2 down.
            Vec3 at = base.m_82549_(dir.m_82490_(3.0 * fly)).m_82520_(0, -1.2 * fly * fly, 0); // drifts, falls
            double spin = age * 0.3 + i;
            Vec3 p = RiftLook.perpendicular(dir), q = dir.m_82537_(p).m_82541_();
            double size = 0.35 + 0.3 * RiftLook.hash(seed, i + 540);
            Vec3 v0 = at.m_82549_(RiftLook.rotate(p, dir, spin).m_82490_(size));
            // The vertex angles are 2.1 radians apart, about a third of a turn each, which gives a
            // roughly even triangle that spins with age.
            Vec3 v1 = at.m_82549_(RiftLook.rotate(p, dir, spin + 2.1).m_82490_(size));
            Vec3 v2 = at.m_82549_(RiftLook.rotate(q, dir, spin + 4.2).m_82490_(size * 0.8));
            float sa = (1 - RiftLook.span(age, 6, 12)) * 0.85f;
            g.tri(g.glow, v0, VIOLET, 0.12f * sa, v1, VIOLET, 0.12f * sa, v2, VIOLET, 0.12f * sa); // filled prism
            g.line(g.glow, v0, v1, 0.016, CYAN, sa);
            g.line(g.glow, v1, v2, 0.016, MAGENTA, sa);
            g.line(g.glow, v2, v0, 0.012, WHITE, sa);
        }
        // Glints over each struck target: cyan and magenta either side along the axis,
        // white in the centre.
        for (int i = 0; i < Math.min(32, targets.size()); i++) {
            Vec3 t = targets.get(i);
            float k = 1 - RiftLook.span(age, 0, 8);
            if (k <= 0) continue;
            // The cyan and magenta glints straddle the target along the axis, 0.12 apart at first
            // and 0.42 apart as k reaches 0.
            Vec3 off = axis.m_82490_((0.12 + 0.3 * (1 - k)) * 1.0);  // straddles the cut without touching it
            g.glint(g.glow, t.m_82546_(off), 1.0 * k, 4, 0.3, CYAN, 0.7f * k);
            g.glint(g.glow, t.m_82549_(off), 1.0 * k, 4, 0.3, MAGENTA, 0.7f * k);
            g.glint(g.glow, t, 0.7 * k, 6, 0.0, WHITE, 0.8f * k);
        }
    }
}
