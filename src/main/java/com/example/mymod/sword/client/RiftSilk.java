/*
 * Draws the calligraphy version of each rift effect through the VictoryBrush that each RiftLook
 * callback gets from its Ctx. The strokes are ink quads, lines, sprites and ground strips in four
 * fixed colours, mostly in the matter layer, with faint paper-coloured lines and ribbons in the
 * glow layer. Each effect's shape comes only from its arguments: the time values drive growth and
 * fading, and RiftLook.hash, keyed by the seed and small salts, picks patches, flecks and drops
 * instead of any stored state. Two helpers are shared: stroke draws a tapered ink strip with
 * patchy wash edges, and seal stamps the red square used by draw and hit.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Calligraphy look: slashes land as brush strokes — a narrow entry, a body that
// swells and then thins toward the tail, and a patchy wet edge.
final class RiftSilk implements RiftLook {
    /**
     * The private constructor leaves this as the only instance, and the class holds no per-effect
     * state.
     */
    static final RiftSilk INSTANCE = new RiftSilk();

    /**
     * Packed RGB colours with no alpha, passed beside a separate float alpha on every brush call.
     */
    static final int INK = 0x0C0B10, WASH = 0x2A2833, PAPER = 0xF3EDE0, SEAL = 0xC8322A;

    private RiftSilk() {}

    // One brush stroke from a to e: a solid ink core and, in patches, a wash along both edges.
    static void stroke(VictoryBrush b, Vec3 a, Vec3 e, Vec3 side, double width, float alpha, double drawn, long seed, int salt) {
        // Nothing is drawn for a near-invisible or barely started stroke, so callers may pass zero
        // alpha or progress freely.
        if (alpha <= 0.01f || drawn <= 0.01) return;
        int segs = 20;
        // Turns the drawn fraction into a segment count out of 19, at least 1: drawn 0.5 gives
        // round(9.5)=10 segments, drawn 1 gives 19, and drawn 0.02 rounds to 0 but is raised to 1.
        int last = (int) Math.max(1L, Math.min(segs - 1, Math.round(drawn * (segs - 1))));
        for (int i = 0; i < last; i++) {
            double u0 = i / (segs - 1.0), u1 = (i + 1) / (segs - 1.0);
            // Core and wash widths both follow body, so the wash always starts at the core's edge
            // (0.55 of the width) and ends at the full width.
            double w0 = width * body(u0), w1 = width * body(u1);
            Vec3 p0 = a.m_165921_(e, u0), p1 = a.m_165921_(e, u1);
            float ink = alpha * 0.94f;
            b.quad(b.matter, p0.m_82549_(side.m_82490_(w0 * 0.55)), INK, ink, p1.m_82549_(side.m_82490_(w1 * 0.55)), INK, ink,
                    p1.m_82546_(side.m_82490_(w1 * 0.55)), INK, ink, p0.m_82546_(side.m_82490_(w0 * 0.55)), INK, ink);
            for (int s = -1; s <= 1; s += 2) {
                // the wet edge shows less often toward the tail
                float wet = RiftLook.hash(seed, salt * 37 + s * 11 + (int) (u0 * 11)) > 0.18 + 0.6 * u0 ? 1f : 0f;
                if (wet <= 0) continue;
                Vec3 in0 = p0.m_82549_(side.m_82490_(s * w0 * 0.55)), in1 = p1.m_82549_(side.m_82490_(s * w1 * 0.55));
                Vec3 out0 = p0.m_82549_(side.m_82490_(s * w0)), out1 = p1.m_82549_(side.m_82490_(s * w1));
                // The inner edge is near-opaque ink and the outer edge is lighter wash, so each
                // side fades outward.
                b.quad(b.matter, in0, INK, ink * 0.85f, in1, INK, ink * 0.85f, out1, WASH, ink * 0.55f, out0, WASH, ink * 0.55f);
            }
        }
    }

    // Stroke width along its length: a short swelling entry, then thinning toward the tail.
    private static double body(double u) {
        // The entry ramps from 0.55 at u=0 to 1.0 just below u=0.1, meeting the flat value 1 there
        // with no jump.
        double land = u < 0.1 ? 0.55 + 4.5 * u : 1;
        // The taper keeps width near 1 for most of the stroke and drops to 0.08 at u=1: at u=0.1
        // the factor is about 0.994.
        return land * (1 - Math.pow(u, 2.2) * 0.92);
    }

    @Override
    public void ring(Ctx cx, Vec3 at, double radius, double spin, float intensity, long seed) {
        var b = cx.brush();
        // The slight lift keeps the ground strips above the surface they are drawn on.
        Vec3 c = at.m_82520_(0, 0.04, 0);
        float inY = RiftLook.span(spin, 1, 16), outY = RiftLook.span(spin, 21, 16);
        int segs = 64;
        double start = RiftLook.hash(seed, 1) * (float) Math.PI * 2;
        // inY scales the winding, so the ring grows around its circle as spin advances, and outY
        // later fades it.
        double wind = (float) Math.PI * 2 * 1.04 * inY;   // a little more than a full turn, so the ends overlap
        Vec3 prev = null;
        // The loop visits segs+1 points; the first only sets prev, so 64 strips are drawn between
        // them.
        for (int i = 0; i <= segs; i++) {
            double u = (double) i / segs;
            double a = start + wind * u;
            double wob = 0.04 * Math.sin(u * 23 + seed % 7);
            Vec3 p = c.m_82520_(Math.cos(a) * (radius + wob), 0, Math.sin(a) * (radius + wob));
            if (prev != null && inY > 0) {
                // The width runs from 0.09 at the start to about 0.214 near u=0.45, then back to
                // 0.09 from u≈0.91 on.
                double w = 0.09 + 0.16 * Math.sin(Math.PI * Math.min(1, u * 1.1)) * (1 - 0.5 * u);
                // A dry segment needs u above 0.7 and a hash under a bar that grows to 0.66 at
                // u=1, so the tail gets drier toward its end.
                float dry = u > 0.7 && RiftLook.hash(seed, i) < (u - 0.7) * 2.2 ? 0.35f : 1f;  // dry brush into a narrow tail
                b.groundStrip(b.matter, prev, p, w, w, INK, 0.8f * intensity * dry * (1 - outY * 0.7f), INK, 0.8f * intensity * dry * (1 - outY * 0.7f));
                // As outY grows the ink dims to 30% and a wash widens to four times the stroke
                // width.
                if (outY > 0) b.groundStrip(b.matter, prev, p, w * (1 + 3 * outY), w * (1 + 3 * outY), WASH, 0.18f * outY * intensity, WASH, 0.18f * outY * intensity);
            }
            prev = p;
        }
        // The paper glow shows only while the ring is fully wound and not yet fading.
        if (inY >= 1 && outY <= 0) b.groundCircle(b.glow, c, radius, 0.25, PAPER, 0.10f * intensity);
    }

    @Override
    public void scabbard(Ctx cx, Vec3 shoulder, Vec3 tip, Vec3 right, double halfW, float k) {
        var b = cx.brush();
        // Two light strokes outline the sheath; a red cord hangs from the mouth.
        b.line(b.matter, shoulder.m_82549_(right.m_82490_(halfW)), tip, 0.016, INK, 0.85f * k);
        b.line(b.matter, shoulder.m_82549_(right.m_82490_(-halfW)), tip, 0.016, INK, 0.85f * k);
        // The red cord hangs straight down from the shoulder, whatever way the sheath points.
        Vec3 hilt = shoulder.m_82520_(0, -0.18, 0);
        b.line(b.matter, shoulder, hilt, 0.012, SEAL, 0.9f * k);
        b.sprite(b.matter, hilt, 0.035, SEAL, 0.9f * k);
    }

    @Override
    public void draw(Ctx cx, Vec3 sheath, Vec3 forward, double len, double s, boolean perfect, long seed) {
        var b = cx.brush();
        Vec3 flat = VictoryBrush.right(forward);
        double pull = RiftLook.easeOut(RiftLook.span(s, 0.6, 1.7));
        float fade = 1 - RiftLook.span(s, 5.0, 6.0);
        // Both ends sit 2.3 ahead of the sheath; from is 2.0 to one side and raised 0.10, to is
        // 2.2 to the other side and lowered 0.15, so the stroke slants across.
        Vec3 from = sheath.m_82549_(forward.m_82490_(2.3)).m_82546_(flat.m_82490_(2.0)).m_82520_(0, 0.10, 0);
        Vec3 to = sheath.m_82549_(forward.m_82490_(2.3)).m_82549_(flat.m_82490_(2.2)).m_82520_(0, -0.15, 0);
        Vec3 axis = to.m_82546_(from).m_82541_(), back = RiftLook.facing(axis, from.m_82549_(to).m_82490_(0.5), cx.camera());
        // pull drives the drawn fraction and fade the alpha, so the stroke is painted out over
        // time and then fades.
        stroke(b, from, to, back, 0.20, fade, pull, seed, 5);
        b.line(b.glow, from, to, 0.35, PAPER, 0.08f * fade);
        // The perfect-draw seal sits 0.25 above the stroke's tail end.
        if (perfect) seal(b, to.m_82520_(0, 0.25, 0), 0.22, 1 - RiftLook.span(s, 4, 6), s, seed);
    }

    // One stroke, head to tail, with a few ink flecks past its tail. Broken, the
    // two halves drift apart and a wash rises from the cut.
    @Override
    public void cut(Ctx cx, Vec3 mid, Vec3 axis, double len, CutTime t, int salt, long seed, Vec3 previous) {
        var b = cx.brush();
        // orphan() dims every part of the cut, the intact stroke and the broken halves alike.
        float k = 1 - t.orphan();
        double wet = RiftLook.easeOut(RiftLook.span(t.age(), 0, 1.4));   // ink lands behind the edge
        Vec3 across = RiftLook.facing(axis, mid, cx.camera());
        Vec3 a = mid.m_82546_(axis.m_82490_(len * 0.5)), c = mid.m_82549_(axis.m_82490_(len * 0.5));
        if (!t.isBroken()) {
            stroke(b, a, c, across, 0.17, k, wet, seed, salt);
            b.line(b.glow, a, c, 0.22, PAPER, 0.07f * k);
            // flecks near the tail, shown once the stroke has reached them
            for (int j = 0; j < 4; j++) {
                // Flecks are placed near and slightly past the tail; past-the-tail positions are
                // capped at 1.10 of the length.
                double f = 0.75 + 0.30 * RiftLook.hash(seed, salt * 11 + j);
                Vec3 p = a.m_165921_(c, Math.min(1.10, f)).m_82549_(across.m_82490_((RiftLook.hash(seed, salt * 11 + j + 5) - 0.5) * 0.4));
                // A fleck shows once wet reaches its position f, or reaches the tail for flecks past it.
                b.sprite(b.matter, p, 0.02 + 0.03 * RiftLook.hash(seed, salt + j), INK, 0.85f * k * (wet >= Math.min(1, f) ? 1 : 0));
            }
            return;
        }
        // peel moves the halves apart and thins them, while drain fades them out; once drain
        // reaches zero nothing is drawn.
        float peel = RiftLook.easeOut(RiftLook.span(t.broken(), 0, 6));
        float drain = 1 - RiftLook.span(t.broken(), 3, 8);
        if (drain <= 0) return;
        Vec3 drop = across.m_82490_(0.04 + 0.32 * peel);
        // Each half is a full stroke, offset along across by ±drop; the upper half rises 0.15*peel
        // at its tail and the lower sinks 0.10*peel, and both narrow from 0.07 to 0.028 at full
        // peel.
        stroke(b, a.m_82549_(drop), c.m_82549_(drop).m_82520_(0, 0.15 * peel, 0), across, 0.07 * (1 - peel * 0.6), k * drain, 1, seed, salt);
        // Salt+40 gives the second half its own wet-edge pattern.
        stroke(b, a.m_82546_(drop), c.m_82546_(drop).m_82520_(0, -0.10 * peel, 0), across, 0.07 * (1 - peel * 0.6), k * drain, 1, seed, salt + 40);
        for (int j = 0; j < 7; j++) {
            // Wash puffs sit along the cut and rise up to 0.9*peel times a per-puff factor.
            Vec3 p = a.m_165921_(c, RiftLook.hash(seed, salt * 19 + j)).m_82520_(0, 0.9 * peel * (0.4 + RiftLook.hash(seed, j)), 0);
            b.sprite(b.matter, p, 0.08 + 0.18 * peel, WASH, 0.35f * drain * k);
        }
    }

    // The tip edge is a solid ink band; the wash below it shows only in patches.
    @Override
    public void trail(Ctx cx, Vec3[] base, Vec3[] tip, float[] fade, int n, boolean finisher, long seed) {
        var b = cx.brush();
        double lift = finisher ? 0.50 : 0.36;   // a deeper band for the finisher
        // Segments join entries i and i+1, so n below 2 draws nothing; the arrays need at least n
        // entries.
        for (int i = 0; i < n - 1; i++) {
            float f0 = fade[i], f1 = fade[i + 1];
            if (f0 <= 0.02f && f1 <= 0.02f) continue;   // nothing to print
            // w marks how far the band reaches toward the base (0.36, or 0.50 for a finisher), and
            // m splits that span into ink band and wash.
            Vec3 w0 = tip[i].m_165921_(base[i], lift), w1 = tip[i + 1].m_165921_(base[i + 1], lift);
            Vec3 m0 = tip[i].m_165921_(w0, 0.55), m1 = tip[i + 1].m_165921_(w1, 0.55);
            float a0 = 0.9f * f0, a1 = 0.9f * f1;
            b.quad(b.matter, tip[i], INK, a0, tip[i + 1], INK, a1, m1, INK, a1, m0, INK, a0);   // the ink band at the tip
            // The bar is 0 at full fade and 0.35 at fade 0, so the wash grows patchier as the
            // trail fades.
            if (RiftLook.hash(seed, i * 3 + 1) > 0.35 * (1 - f0))
                b.quad(b.matter, m0, WASH, a0 * 0.7f, m1, WASH, a1 * 0.7f, w1, WASH, 0, w0, WASH, 0);
        }
    }

    @Override
    public void hit(Ctx cx, Vec3 at, int n, double s, boolean perfect, long seed) {
        var b = cx.brush();
        float k = 1 - RiftLook.span(s, 6, 8);
        if (k <= 0) return;
        // The seal grows with n by 0.008 each, capped at 0.12: n=15 and above give size 0.36.
        seal(b, at.m_82520_(0, 0.25, 0), 0.24 + Math.min(0.12, n * 0.008), k, s, seed);
        // ink droplets fling outward and hang
        for (int j = 0; j < 6; j++) {
            Vec3 d = RiftLook.scatter(seed, j);
            double fly = 0.2 + 0.7 * RiftLook.easeOut(RiftLook.span(s, 0, 4));
            b.sprite(b.matter, at.m_82549_(d.m_82490_(fly)), 0.05 + 0.06 * RiftLook.hash(seed, j + 9), INK, 0.8f * k);
        }
    }

    /**
     * Draws a red square facing the camera, with paper-coloured strokes that read as a character
     * cut out of it.
     */
    static void seal(VictoryBrush b, Vec3 c, double size, float k, double s, long seed) {
        if (k <= 0.01f) return;
        // pop starts near 1.5 and eases to 1 over the first span of s, so the stamp shrinks as it
        // lands.
        double pop = 1 + 0.5 * (1 - RiftLook.easeOut(RiftLook.span(s, 0, 2)));   // a stamp crashes down
        size *= pop;
        Vec3[] basis = b.billboard(c);
        Vec3 r = basis[0].m_82490_(size), u = basis[1].m_82490_(size);
        b.quad(b.matter, c.m_82546_(r).m_82546_(u), SEAL, 0.82f * k, c.m_82549_(r).m_82546_(u), SEAL, 0.82f * k,
                c.m_82549_(r).m_82549_(u), SEAL, 0.82f * k, c.m_82546_(r).m_82549_(u), SEAL, 0.82f * k);
        // Four vertical marks start 0.6*size above centre at hashed horizontal offsets within
        // ±0.6*size, with lengths between 0.7 and 1.2 times size.
        for (int j = 0; j < 4; j++) {
            double t = RiftLook.hash(seed, j * 3);
            Vec3 p0 = c.m_82549_(basis[0].m_82490_(size * (t * 1.2 - 0.6))).m_82549_(basis[1].m_82490_(size * 0.6));
            Vec3 p1 = p0.m_82549_(basis[1].m_82490_(-size * (0.7 + 0.5 * RiftLook.hash(seed, j * 3 + 1))));
            b.line(b.matter, p0, p1, size * 0.07, PAPER, 0.9f * k);   // reversed in the seal
        }
        // A horizontal bar just above centre, 1.2*size wide, crosses the vertical marks.
        b.line(b.matter, c.m_82549_(basis[0].m_82490_(-size * 0.6)).m_82549_(basis[1].m_82490_(size * 0.05)),
                c.m_82549_(basis[0].m_82490_(size * 0.6)).m_82549_(basis[1].m_82490_(size * 0.05)), size * 0.06, PAPER, 0.9f * k);
    }

    @Override
    public void burst(Ctx cx, Vec3 origin, Vec3 forward, double reach, double s, List<Vec3> hits, long seed) {
        var b = cx.brush();
        Sweep sw = RiftLook.sweep(origin, forward, reach, hits, seed);
        int segs = 44;
        // The spine is built once per call, and both the pre-phase drops and the main stroke use
        // these same points.
        Vec3[] spine = new Vec3[segs];
        for (int i = 0; i < segs; i++) {
            double u = i / (segs - 1.0);
            // Each point gets a vertical wave of one full cycle (amplitude 0.45, easing off toward
            // the end) and a forward bow peaking at 0.9 in the middle.
            spine[i] = sw.from().m_165921_(sw.to(), u).m_82520_(0, 0.45 * Math.sin(u * Math.PI * 2) * (1 - u * 0.3), 0)
                    .m_82549_(sw.forward().m_82490_(0.9 * Math.sin(u * Math.PI)));
        }
        if (s < 0) {   // ink drops fall onto the line before it is drawn
            float wet = RiftLook.span(s, -8, 8);
            for (int i = 0; i < segs; i += 2) {
                // Drops are staggered: a drop whose hash is 0.5 starts falling when wet passes 0.3
                // and lands at 0.7.
                float k = Mth.m_14036_((wet - RiftLook.hash(seed, i + 200) * 0.6f) / 0.4f, 0, 1);
                if (k <= 0) continue;
                // Each drop starts 2.2 above its spine point and lands on it when k reaches 1.
                Vec3 p = spine[i].m_82520_(0, 2.2 * (1 - VictoryBrush.easeIn(k)), 0);   // falling from above
                b.sprite(b.matter, p, 0.05 + 0.04 * k, INK, 0.85f * k);
            }
            b.ribbon(b.glow, spine, segs, RiftLook.fill(segs, 0.06f), RiftLook.fill(segs, 0.12f * wet), RiftLook.fill(segs, PAPER));
            return;
        }
        // Past s=32 the effect has fully faded, so the call draws nothing.
        if (s > 32) return;
        float life = 1 - RiftLook.span(s, 18, 12);
        float g = RiftLook.easeOut(RiftLook.span(s, 0, 3));
        // The visible point count grows with g: g=0 still gives 2 points (one quad), g=0.5 gives
        // 23, and g=1 gives all 44.
        int visible = Math.max(2, (int) Math.ceil(g * (segs - 1)) + 1);
        Vec3 prevL = null, prevR = null;
        for (int i = 0; i < visible; i++) {
            double u = i / (segs - 1.0);
            // The tangent uses the neighbours on both sides, with indexes clamped at the ends, so
            // the first and last points still get a direction.
            Vec3 tan = spine[Math.min(segs - 1, i + 1)].m_82546_(spine[Math.max(0, i - 1)]).m_82541_();
            Vec3 nor = RiftLook.facing(tan, spine[i], cx.camera());
            double w = 0.08 + 0.34 * Math.sin(Math.PI * Math.min(1, u * 1.1)) * (1 - 0.45 * u); // brush swells then lifts
            Vec3 l = spine[i].m_82549_(nor.m_82490_(w)), r = spine[i].m_82549_(nor.m_82490_(-w));
            if (prevL != null) {
                // The dry chance starts past u=0.78 and rises to a bar of 0.66 at the tail.
                boolean dry = u > 0.78 && RiftLook.hash(seed, i + 400) < (u - 0.78) * 3;   // the hand empties
                float ink = (dry ? 0.35f : 0.93f) * life;
                b.quad(b.matter, prevL, INK, ink, l, INK, ink, r, INK, ink, prevR, INK, ink);
                if (RiftLook.hash(seed, i + 450) > 0.4f)   // a thin wash line along the stroke's edge
                    b.line(b.matter, prevL.m_82549_(nor.m_82490_(0.05)), l.m_82549_(nor.m_82490_(0.05)), 0.012, WASH, 0.6f * life);
            }
            prevL = l;
            prevR = r;
        }
        // a pale glow along the drawn part of the stroke
        float wash = RiftLook.envelope(s - 1, 18, 1, 12);
        if (wash > 0.01f) {
            // Only the drawn prefix of the spine is copied, so the glow never runs ahead of the
            // ink.
            Vec3[] sub = Arrays.copyOf(spine, visible);
            b.ribbon(b.glow, sub, visible, RiftLook.fill(visible, 0.02f), RiftLook.fill(visible, 0.90f * wash), RiftLook.fill(visible, PAPER));
            b.ribbon(b.glow, sub, visible, RiftLook.fill(visible, 0.16f), RiftLook.fill(visible, 0.14f * wash), RiftLook.fill(visible, PAPER));
        }
        // At most 32 targets get splashes, each drawn from seed + i*31 so that targets scatter
        // differently.
        for (int i = 0; i < Math.min(32, hits.size()); i++) {   // ink splashes around each target and drips down
            Vec3 h = hits.get(i);
            float crack = RiftLook.easeOut(RiftLook.span(s, 1, 4));
            if (crack <= 0) continue;
            for (int j = 0; j < 7; j++) {
                Vec3 d = RiftLook.scatter(seed + i * 31L, j);
                // Drops spread out as crack grows, then sink by up to 0.4 as s advances.
                Vec3 p = h.m_82549_(d.m_82490_(0.25 + 0.45 * crack)).m_82520_(0, -0.4 * RiftLook.span(s, 4, 14), 0);
                b.sprite(b.matter, p, 0.07 + 0.08 * RiftLook.hash(seed + i, j), INK, 0.88f * life);
            }
            // The drip is a line that tapers from 0.03 to 0.01 and fades to zero alpha at its
            // lower end.
            b.line(b.matter, h.m_82520_(0, -0.1, 0), h.m_82520_(0, -0.1 - 0.7 * RiftLook.span(s, 3, 12), 0), 0.03, 0.01, INK, 0.8f * life, INK, 0);
        }
        // the seal, stamped above the end of the stroke
        if (s > 3) {
            float stamp = RiftLook.easeOut(RiftLook.span(s, 3, 2)) * life;
            Vec3 c = spine[segs - 1].m_82520_(0, 0.55, 0);
            Vec3[] basis = b.billboard(c);
            // The seal starts at 0.525 when stamp is 0 and settles to 0.42 when stamp reaches 1.
            double size = 0.42 * (1.25 - 0.25 * stamp);   // crashes down, settles
            Vec3 r = basis[0].m_82490_(size), u = basis[1].m_82490_(size);
            b.quad(b.matter, c.m_82546_(r).m_82546_(u), SEAL, 0.95f * stamp, c.m_82549_(r).m_82546_(u), SEAL, 0.95f * stamp,
                    c.m_82549_(r).m_82549_(u), SEAL, 0.95f * stamp, c.m_82546_(r).m_82549_(u), SEAL, 0.95f * stamp);
            // the character, reversed out of the seal
            Vec3 x6 = basis[0].m_82490_(size * 0.6), y45 = basis[1].m_82490_(size * 0.45);
            // Two horizontal strokes and one slanted vertical stroke make up the character cut out
            // of the seal.
            b.line(b.matter, c.m_82546_(x6).m_82549_(y45), c.m_82549_(x6).m_82549_(y45), 0.035, PAPER, 0.95f * stamp);
            b.line(b.matter, c.m_82546_(x6).m_82546_(basis[1].m_82490_(size * 0.15)), c.m_82549_(x6).m_82546_(basis[1].m_82490_(size * 0.15)), 0.035, PAPER, 0.95f * stamp);
            b.line(b.matter, c.m_82549_(basis[1].m_82490_(size * 0.75)), c.m_82546_(basis[1].m_82490_(size * 0.75)).m_82546_(basis[0].m_82490_(size * 0.1)), 0.035, PAPER, 0.95f * stamp);
        }
    }
}
