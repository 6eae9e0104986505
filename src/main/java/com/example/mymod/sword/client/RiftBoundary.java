package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/*
 * The boundary look of the rift sword:
 *
 *  1. The RING — the charge ring on the ground at the feet, 12 marks that light
 *     up as the hold gathers.
 *  2. The SCABBARD — two edge lines from the mouth to the end, and a glow at the mouth.
 *  3. THE DRAW — a crescent swept across the front of the chest; at perfect a white
 *     second pass, then a lens slit opening in front of the body.
 *  4. THE CUT — a lens in the world along the cut with a rim on both sides and a
 *     thread along the chord. Once broken it flares, reaches out, seals and throws
 *     white fragments.
 *  5. THE TRAIL — a portal slab between the blade tips and the roots, a faint glow
 *     sheet and hair-lines along the tips.
 *  6. HIT — a distortion disc, a growing halo and a glint at the wound.
 *  7. BURST — a converging line and motes while charging, then a lens torn along the
 *     sweep, and a lens through every target.
 */
final class RiftBoundary implements RiftLook {

    /**
     * Colours are packed 0xRRGGBB with no alpha byte; every call passes its opacity as a separate
     * float.
     */
    static final int EDGE = 0xCFE6FF;      // pale-blue edge
    static final int GLOW = 0x6E9CFF;      // soft blue glow
    static final int DEEP = 0x34479C;      // deep blue
    static final int WHITE = 0xF4F8FF;

    /**
     * A single shared instance; the private constructor keeps it the only one.
     */
    static final RiftBoundary INSTANCE = new RiftBoundary();
    private RiftBoundary() {}

    // RING — twelve marks on the ground, each lighting as the charge fills past its point.
    @Override
    public void ring(Ctx c, Vec3 feet, double range, double hold, float alpha, long seed) {
        VictoryBrush b = c.brush();
        Vec3 at = feet.m_82520_(0, 0.05, 0);
        // The 17 matches Stance.of in RiftHud, where the HUD stance ring finishes closing at hold
        // 17; change both together.
        float k = RiftLook.span(hold, 0, 17);
        b.groundCircle(b.glow, at, range, 0.05, GLOW, 0.32f * alpha);

        for (int i = 0; i < 12; i++) {
            // Twelve marks 30 degrees apart, with the whole ring turning slowly as c.now()
            // advances.
            double a = 6.2831855f * i / 12.0 + c.now() * 0.004;
            // A k of 0.5 rounds to 6 lit marks; unlit marks stay at a quarter strength so all
            // twelve remain visible.
            float lit = i < Math.round(k * 12f) ? 1f : 0.25f;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 in = at.m_82549_(d.m_82490_(range - 0.35));
            Vec3 out = at.m_82549_(d.m_82490_(range + 0.12));
            b.groundStrip(b.glow, in, out, 0.035, 0.035, EDGE, 0.55f * alpha * lit, EDGE, 0);
        }
    }

    // SCABBARD — two edge lines from either side of the mouth to the end, and a glow
    // at the mouth.
    @Override
    public void scabbard(Ctx c, Vec3 mouth, Vec3 end, Vec3 side, double halfWidth, float alpha) {
        VictoryBrush b = c.brush();
        // The mouth ends sit at 0.9 of halfWidth on either side, and both lines meet at end.
        b.line(b.glow, mouth.m_82549_(side.m_82490_(halfWidth * 0.9)), end, 0.012, EDGE, 0.7f * alpha);
        b.line(b.glow, mouth.m_82546_(side.m_82490_(halfWidth * 0.9)), end, 0.012, EDGE, 0.7f * alpha);
        // the mouth of the sheath
        b.sprite(b.glow, mouth, 0.16, GLOW, 0.35f * alpha);
    }

    // DRAW — a crescent sweeping across the front of the chest. At perfect a thin white
    // second pass runs over it before it fades.
    @Override
    public void draw(Ctx c, Vec3 chest, Vec3 forward, double range, double age, boolean perfect, long seed) {
        VictoryBrush b = c.brush();
        Vec3 right = VictoryBrush.right(forward);
        float lead = RiftLook.easeOut(RiftLook.span(age, 0.6, 1.6)), fade = 1f - RiftLook.span(age, 3, 5);
        // This returns before the slit as well, so nothing of the draw outlives the crescent's
        // fade.
        if (fade <= 0) return;

        int n = 24;
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n], a = new float[n];
        int[] col = new int[n];
        double radius = 2.0;
        for (int i = 0; i < n; i++) {
            double u = i / (double) (n - 1);                 // 0 = tail, 1 = leading tip
            // lead scales the whole angle, so at lead 0 every point sits straight ahead and the
            // crescent unfolds sideways from there.
            double ang = Mth.m_14139_(u, -1.25, 1.25) * lead;
            Vec3 d = forward.m_82490_(Math.cos(ang)).m_82549_(right.m_82490_(Math.sin(ang)));
            pts[i] = chest.m_82549_(d.m_82490_(radius));
            // wider and brighter towards the leading tip
            double fromLead = 1 - u;
            // At the tip the width is 0.19 and alpha equals fade; at the tail the width is about
            // 0.057 and alpha about 0.33 of fade.
            w[i] = (float) (0.05 + 0.14 * Math.exp(-fromLead * 3.0));
            a[i] = (float) (fade * (0.25 + 0.75 * Math.exp(-fromLead * 2.2)));
            // Only the last three points, indices 21 to 23, are white.
            col[i] = (i > n - 4) ? WHITE : EDGE;
        }
        b.ribbon(b.glow, pts, n, w, a, col);
        // perfect: a thin white second pass over the whole crescent
        if (perfect) {
            float f = 1f - RiftLook.span(age, 2, 6);
            // The arrays are overwritten only after the first ribbon call; keep that order or the
            // main crescent takes the thin white values.
            for (int i = 0; i < n; i++) { w[i] = 0.018f; a[i] = f; col[i] = WHITE; }
            b.ribbon(b.glow, pts, n, w, a, col);
        }

        // the slit: a lens across the front of the body that opens and closes again
        float slit = RiftLook.envelope(age, 9, 1.4, 6);
        if (slit > 0.01f) {
            // With radius 2, both ends sit 1.84 ahead of the chest and 2.1 to either side, giving
            // a slit 4.2 wide.
            Vec3 l = chest.m_82549_(forward.m_82490_(radius * 0.92)).m_82546_(right.m_82490_(radius * 1.05));
            Vec3 r = chest.m_82549_(forward.m_82490_(radius * 0.92)).m_82549_(right.m_82490_(radius * 1.05));
            Vec3 mid = l.m_82549_(r).m_82490_(0.5);
            Vec3 side = RiftLook.facing(r.m_82546_(l).m_82541_(), mid, c.camera());
            c.portal().lens(l, r, side, 0.11 * slit, 16);
            b.line(b.glow, l, r, 0.02, EDGE, 0.6f * slit);
        }
    }

    // CUT — a lens along the cut's axis with a crawling rim on both sides and a glowing
    // thread along the chord. Orphaned cuts fade out. Once broken the lens flares,
    // reaches out, seals, and white fragments fly off the chord.
    @Override
    public void cut(Ctx c, Vec3 at, Vec3 axis, double length, CutTime t, int index, long seed, Vec3 previous) {
        VictoryBrush b = c.brush();

        // The cut grows out from its centre to full length over its early age.
        double half = length * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0.0, 1.6));
        float fade  = 1f - t.orphan();
        double open = 0.065 * RiftLook.easeOut(RiftLook.span(t.age(), 0.3, 2.4));   // window opening

        double extend = 1.0;
        float flare = 0f;
        if (t.isBroken()) {
            double bt = t.broken();
            flare  = RiftLook.envelope(bt, 7.0, 0.8, 5.0);
            // At the flare peak the opening reaches up to 1.9 times its size, then the seal factor
            // drives it to zero.
            open   = open * (1 + 0.9 * flare) * (1f - RiftLook.span(bt, 1.5, 4.0));   // flares, then seals
            // The chord grows to at most 1.35 times its length while the break plays out.
            extend = 1 + 0.35 * RiftLook.easeOut(RiftLook.span(bt, 0.0, 5.0));         // chord reaching out
            fade  *= 1f - RiftLook.span(bt, 4.0, 6.0);
        }
        // This also covers orphaned cuts, because an orphan value of 1 makes fade zero.
        if (fade <= 0.01f) return;

        Vec3 start = at.m_82546_(axis.m_82490_(half * extend));
        Vec3 end   = at.m_82549_(axis.m_82490_(half * extend));
        Vec3 side  = RiftLook.facing(axis, at, c.camera());

        // Below this threshold the lens is skipped, but the rims still draw.
        if (open > 0.002) {
            c.portal().lens(start, end, side, open, 12);
        }

        // rim on both sides of the lens, following the portal's profile
        int n = 13;
        Vec3[] up = new Vec3[n], dn = new Vec3[n];
        float[] widths = RiftLook.fill(n, 0.012f), al = new float[n]; int[] col = RiftLook.fill(n, EDGE);
        // index shifts the phase so neighbouring cuts do not pulse in step; the amplitude is 0.15.
        double crawl = Math.sin(c.now() * 0.9 + index) * 0.15;
        for (int i = 0; i < n; i++) {
            double u = i / (double) (n - 1);
            // The floor of 0.012 keeps the rims apart after the lens seals, so a sealed cut still
            // shows two thin lines.
            double wd = RiftPortal.profile(u) * Math.max(open, 0.012);
            Vec3 p = start.m_165921_(end, u);
            up[i] = p.m_82549_(side.m_82490_(wd));
            dn[i] = p.m_82546_(side.m_82490_(wd));
            // Rim alpha swings between 0.6 and 0.9 of fade.
            al[i] = fade * (0.75f + (float) crawl * (float) Math.sin(u * 9 + c.now()));
        }
        b.ribbon(b.glow, up, n, widths, al, col);
        b.ribbon(b.glow, dn, n, widths, al, col);

        // the thread along the chord, brighter while the break flares
        b.line(b.glow, start, end, 0.16, GLOW, 0.16f * fade + 0.4f * flare);

        // fresh cut: a white flash that dies in seconds
        if (t.age() < 2.0) b.sprite(b.glow, at, 0.35 * (1 - t.age() / 2.0), WHITE, 0.6f * fade);

        // broken: white fragments thrown out from points along the chord
        if (t.isBroken()) {
            float s = 1f - RiftLook.span(t.broken(), 0.5, 7.0);
            for (int k = 0; k < 6; k++) {
                // Keyed on seed and index, so each fragment keeps the same origin from frame to
                // frame.
                double u = RiftLook.hash(seed, index * 13 + k);
                Vec3 from = start.m_165921_(end, u);
                // Adds 0.6 of side to each scattered direction, leaning the fragments towards one
                // side of the chord.
                Vec3 dir = RiftLook.scatter(seed, index * 17 + k).m_82549_(side.m_82490_(0.6)).m_82541_();
                double go = 0.3 + 1.4 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.5, 6.0));
                // Each fragment spans 0.6 to 1.0 of go; go runs from 0.3 to 1.7, so the streak
                // grows from 0.12 to 0.68 long.
                b.line(b.glow, from.m_82549_(dir.m_82490_(go * 0.6)), from.m_82549_(dir.m_82490_(go)), 0.015,
                       WHITE, 0.8f * s);
            }
        }
    }

    // TRAIL — three layers along the wake: a portal slab reaching from the tips
    // towards the roots, a faint glow sheet between roots and tips, and bright
    // hair-lines along the tips.
    @Override
    public void trail(Ctx c, Vec3[] roots, Vec3[] tips, float[] fade, int n, boolean finisher, long seed) {
        VictoryBrush b = c.brush();
        // how far the slab reaches from the tip towards the root
        double depth = finisher ? 0.30 : 0.20;
        // roots, tips and fade need at least n entries; with n below 2 no slab or sheet is drawn.
        for (int i = 0; i < n - 1; i++) {
            float f0 = fade[i], f1 = fade[i + 1];
            // A segment is skipped only when both ends are nearly invisible; one visible end still
            // draws the whole quad.
            if (f0 <= 0.02f && f1 <= 0.02f) continue;
            // The inner edge sits depth times fade from the tip, so the slab thins as the trail
            // fades.
            Vec3 in0 = tips[i].m_165921_(roots[i], depth * f0);
            Vec3 in1 = tips[i + 1].m_165921_(roots[i + 1], depth * f1);
            // The corners go around the quad as tip, tip, inner, inner; keep this order so the
            // edges do not cross.
            c.portal().quad(tips[i], tips[i + 1], in1, in0);
            // glow sheet: clear at the roots, faint at the tips
            b.quad(b.glow, roots[i], GLOW, 0, roots[i + 1], GLOW, 0,
                   tips[i + 1], GLOW, 0.22f * f1, tips[i], GLOW, 0.22f * f0);
        }
        // hair-lines along the tips
        int[] col = RiftLook.fill(n, EDGE);
        float[] w = new float[n];
        // The 0.005 floor keeps the width above zero where fade is zero.
        for (int i = 0; i < n; i++) w[i] = 0.025f * fade[i] + 0.005f;
        b.ribbon(b.glow, tips, n, w, fade, col);
    }

    // HIT — a distortion disc at the wound that shrinks away, a growing halo and a glint.
    @Override
    public void hit(Ctx c, Vec3 at, int carried, double age, boolean perfect, long seed) {
        VictoryBrush b = c.brush();
        // This returns before the disc too, so the whole hit vanishes together.
        float f = 1f - RiftLook.span(age, 1.0, 9.0); if (f <= 0) return;
        Vec3[] bb = b.billboard(at);
        double grow = RiftLook.easeOut(RiftLook.span(age, 0.0, 6.0));

        // distortion disc, larger with more carried charge
        float bt = RiftLook.span(age, 1.0, 5.0);
        // Carried 0 gives 0.294; the multiplier tops out at 1.6 from carried 18 on, giving 0.672.
        // The disc shrinks to nothing as bt reaches 1.
        c.portal().disc(at, bb[0], bb[1], 0.42 * (1 - bt) * Math.min(1.6, 0.7 + carried * 0.05));

        // The inner and outer halo radii grow from 0.25 and 0.30 to 1.15 and 1.24.
        b.halo(b.glow, at, 0.25 + grow * 0.90, 0.30 + grow * 0.94, EDGE, 0.45f * f, EDGE, 0);
        // impact glint at a seeded angle
        b.glint(b.glow, at, 0.9 + 0.5 * grow, 4, RiftLook.hash(seed, 3) * Math.PI, WHITE, 0.7f * f);
    }

    // BURST — before it lands (negative age) a line converges on the sweep and motes
    // gather onto it. Then a lens tears open along the sweep, and a vertical lens opens
    // through each target.
    @Override
    public void burst(Ctx c, Vec3 feet, Vec3 facing, double range, double age,
                      List<Vec3> targets, long seed) {
        VictoryBrush b = c.brush();
        // The sweep depends on targets as well as on facing.
        RiftLook.Sweep sweep = RiftLook.sweep(feet, facing, range, targets, seed);
        Vec3 start = sweep.from(), end = sweep.to(), mid = sweep.center(), axis = sweep.axis();
        Vec3 side = RiftLook.facing(axis, mid, c.camera());

        // charging: the line grows out from the middle and motes draw in onto it
        if (age < 0) {
            float g = RiftLook.span(age, -8, 8);                       // 0 empty -> 1 full
            double reach = sweep.length() * 0.5 * RiftLook.easeOut(g);
            Vec3 l = mid.m_82546_(axis.m_82490_(reach)), r = mid.m_82549_(axis.m_82490_(reach));
            b.line(b.glow, l, r, 0.012, EDGE, 0.85f * g);     // converging hairline
            b.line(b.glow, l, r, 0.14, GLOW, 0.12f * g);
            for (int i = 0; i < 22; i++) {
                // Hashed keys keep each mote's start and landing point fixed across frames.
                Vec3 on = start.m_165921_(end, RiftLook.hash(seed, i + 300));
                Vec3 from = on.m_82549_(RiftLook.scatter(seed, i + 320).m_82490_(2.8));
                b.sprite(b.glow, from.m_165921_(on, VictoryBrush.easeIn(g)), 0.04, EDGE, 0.85f * g);
            }
            // While charging, no tear, rim or target lens is drawn.
            return;
        }
        // Past age 32 the burst draws nothing.
        if (age > 32) return;

        float run = RiftLook.easeOut(RiftLook.span(age, 0.0, 2.5));
        // the lens tears open along the sweep
        double open = 0.60 * RiftLook.envelope(age, 30, 1.0, 20);
        // head runs from start to end as run goes from 0 to 1, so the lens and rims tear along the
        // sweep rather than appear whole.
        Vec3 head = start.m_165921_(end, run);
        if (open > 0.01) c.portal().lens(start, head, side, open, 28);
        // rim on both sides of the lens
        int n = 29;
        float rimA = 1f - RiftLook.span(age, 14, 16);
        Vec3[] up = new Vec3[n], down = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double u = i / (double) (n - 1);
            Vec3 p = start.m_165921_(head, u);
            double wd = RiftPortal.profile(u) * open;
            up[i] = p.m_82549_(side.m_82490_(wd)); down[i] = p.m_82546_(side.m_82490_(wd));
        }
        // The wide faint glow is drawn first, then the thin bright edge on top.
        b.ribbon(b.glow, up, n, RiftLook.fill(n, 0.14f), RiftLook.fill(n, 0.22f * rimA), RiftLook.fill(n, GLOW));
        b.ribbon(b.glow, down, n, RiftLook.fill(n, 0.14f), RiftLook.fill(n, 0.22f * rimA), RiftLook.fill(n, GLOW));
        b.ribbon(b.glow, up, n, RiftLook.fill(n, 0.014f), RiftLook.fill(n, 0.9f * rimA), RiftLook.fill(n, EDGE));
        b.ribbon(b.glow, down, n, RiftLook.fill(n, 0.014f), RiftLook.fill(n, 0.9f * rimA), RiftLook.fill(n, EDGE));
        b.line(b.glow, start, head, 0.05, WHITE, 1f - RiftLook.span(age, 0, 3));

        // flashes at both ends of the tear
        float tips = 1f - RiftLook.span(age, 2, 8);
        b.glint(b.glow, start, 0.9, 4, 0, EDGE, 0.8f * tips);
        b.glint(b.glow, head,  0.9, 4, 0, EDGE, 0.8f * tips);

        // a vertical lens through each target, at most 32
        for (int i = 0; i < Math.min(32, targets.size()); i++) {
            Vec3 t = targets.get(i);
            // Opens one tick after the tear and is the same for every target.
            double o = 0.24 * RiftLook.envelope(age - 1.0, 22, 1.0, 14);
            if (o <= 0.01) continue;
            Vec3 lo = t.m_82520_(0, -1.2, 0), hi = t.m_82520_(0, 1.2, 0);
            Vec3 s2 = RiftLook.facing(UP, t, c.camera());
            c.portal().lens(lo, hi, s2, o, 10);
            // Tied to rimA, so the target lines fade with the tear's rims.
            b.line(b.glow, lo, hi, 0.012, EDGE, 0.7f * rimA);
        }
    }
}
