package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * <h3>Astral look.</h3>
 *
 * <p>Nebular violet under cool cyan-white starlight, with gold for emphasis.
 * Every element is built from stars and thin lines between them.
 */
final class RiftAstral implements RiftLook {
    static final RiftAstral INSTANCE = new RiftAstral();

    /** Nebula — the soft violet glow under stars and trails. */
    static final int NEBULA = 0x3442B8;
    /** Deep violet — the wider haze bands. */
    static final int NEBULA2 = 0x6A3FC4;
    /** Starlight — the colour of every ordinary star. */
    static final int STAR = 0xE2ECFF;
    /** Gold — highlighted stars and rings. */
    static final int GOLD = 0xFFE7A8;
    /** Cool line colour for the thin connecting lines. */
    static final int LINE = 0x8FB6FF;

    private RiftAstral() {}

    /** One star: a diffuse violet glow, a four-pointed glint and a white heart. */
    static void star(VictoryBrush b, Vec3 at, double size, float a, double spin, int tint) {
        // Near-invisible stars are skipped, saving three draws each.
        if (a <= 0.01f) return;
        b.sprite(b.glow, at, size * 1.8, NEBULA, 0.25f * a);
        b.glint(b.glow, at, size * 2.2, 4, spin, tint, a);
        b.sprite(b.glow, at, size * 0.5, 0xFFFFFF, a);
    }

    @Override
    public void ring(Ctx c, Vec3 feet, double radius, double armed, float a, long seed) {
        VictoryBrush b = c.brush();
        Vec3 ground = feet.m_82520_(0, 0.08, 0);
        // Arming lights the twelve points around the ring one at a time; chords up to
        // the last lit point are drawn brighter.
        float count = RiftLook.span(armed, 0, 17);
        int found = Math.round(count * 12);
        Vec3 last = null;
        // Running i up to 12 revisits point 0 a full turn later, so the last chord closes the
        // ring. Stars stop at 11 so the seam point is not drawn twice. A chord lights when its end
        // index is at most found, a star when its index is below found. With found 3, stars 0 to 2
        // turn gold and the chords ending at points 1 to 3 brighten.
        for (int i = 0; i <= 12; i++) {
            // The seeded hash rotates the whole ring, so each seed starts its points at a
            // different angle.
            double ang = 6.2831855f * i / 12.0 + RiftLook.hash(seed, 2) * 6.2831855f;
            Vec3 p = ground.m_82520_(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
            if (last != null) {
                boolean lit = i <= found;
                b.groundStrip(b.glow, last, p, 0.02, 0.02, LINE, (lit ? 0.35f : 0.08f) * a, LINE, (lit ? 0.35f : 0.08f) * a);
            }
            if (i < 12) {
                boolean on = i < found;
                star(b, p.m_82520_(0, 0.1, 0), on ? 0.09 : 0.04, (on ? 1.0f : 0.4f) * a,
                    c.now() * 0.03 + i, on ? GOLD : STAR);
            }
            last = p;
        }
    }

    @Override
    public void scabbard(Ctx c, Vec3 bladeEnd, Vec3 bladeBase, Vec3 side, double width, float a) {
        VictoryBrush b = c.brush();
        // Two lines converging on the far end, with a star marking each end.
        b.line(b.glow, bladeEnd.m_82549_(side.m_82490_(width)), bladeBase, 0.010, LINE, 0.6f * a);
        b.line(b.glow, bladeEnd.m_82546_(side.m_82490_(width)), bladeBase, 0.010, LINE, 0.6f * a);
        star(b, bladeEnd, 0.05, a, c.now() * 0.05, STAR);
        star(b, bladeBase, 0.035, a * 0.8f, c.now() * 0.05 + 1, STAR);
    }

    @Override
    public void draw(Ctx c, Vec3 midair, Vec3 toVictim, double dist, double t, boolean finisher, long seed) {
        VictoryBrush b = c.brush();
        Vec3 side = VictoryBrush.right(toVictim);
        float jump = RiftLook.easeOut(RiftLook.span(t, 0.6, 1.6));
        float veil = 1 - RiftLook.span(t, 4.0, 6.0);
        if (veil <= 0) return;
        // Stars appear one at a time along an arc, joined by thin lines; on a
        // finisher the last star is gold.
        int n = 11;
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            double u = i / (double) (n - 1);
            // u steps by 0.1 across the 11 stars. The 0.02 slack lets a star whose u equals jump
            // still appear despite rounding; jump 0.3 shows stars 0 to 3.
            if (u > jump + 0.02) break;
            double edge = Mth.m_14139_(u, -1.2, 1.2);
            // Separate hash keys (i, i + 20, i + 40) let radius, height and size vary
            // independently per star.
            double reach = 2.0 + (RiftLook.hash(seed, i) - 0.5) * 0.35;
            // The cos and sin of edge place each star on a circle of radius reach about midair, in
            // the plane of toVictim and side.
            Vec3 p = midair.m_82549_(toVictim.m_82490_(Math.cos(edge) * reach))
                .m_82549_(side.m_82490_(Math.sin(edge) * reach))
                .m_82520_(0, (RiftLook.hash(seed, i + 20) - 0.5) * 0.4, 0);
            if (prev != null) b.line(b.glow, prev, p, 0.012, LINE, 0.6f * veil);
            boolean key = finisher && i == n - 1;
            star(b, p, 0.05 + 0.04 * RiftLook.hash(seed, i + 40), veil, i, key ? GOLD : STAR);
            prev = p;
        }
    }

    @Override
    public void cut(Ctx c, Vec3 mid, Vec3 slash, double extent, RiftLook.CutTime t, int index, long seed, Vec3 prev) {
        VictoryBrush b = c.brush();
        float veil = 1 - t.orphan();
        double reach = extent * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0, 1.4));
        float cutV = veil, burst = 0;
        if (t.isBroken()) {
            burst = RiftLook.envelope(t.broken(), 9.0, 1.0, 7.0);
            cutV *= 1 - RiftLook.span(t.broken(), 0.5, 5.0);
        }
        Vec3 a = mid.m_82546_(slash.m_82490_(reach)), bb = mid.m_82549_(slash.m_82490_(reach));
        if (cutV > 0.01f) {
            // Violet halo layers under a thin bright line.
            b.line(b.glow, a, bb, 0.28, NEBULA, 0.14f * cutV);
            b.line(b.glow, a, bb, 0.12, NEBULA2, 0.12f * cutV);
            b.line(b.glow, a, bb, 0.012, LINE, 0.9f * cutV);
            // The chain: a thin line from the previous cut to this one, when close enough.
            if (prev != null && prev.m_82557_(mid) < 7 * 7)
                b.line(b.glow, prev, mid, 0.008, LINE, 0.45f * cutV);
        }
        double spin = c.now() * 0.04 + index;
        // Once broken, the line's fade window (0.5 to 5) ends before the stars' window (4 to 6),
        // so the stars outlive the line.
        float bright = veil * (t.isBroken() ? 1 - RiftLook.span(t.broken(), 4.0, 6.0) : 1);
        star(b, a, 0.04 + 0.15 * burst, bright, spin, STAR);
        star(b, bb, 0.04 + 0.15 * burst, bright, spin + 1, STAR);
        star(b, mid, 0.06 + 0.25 * burst, bright, spin + 2, burst > 0 ? GOLD : STAR);
        if (t.isBroken()) {
            // When the cut breaks: a growing gold ring with motes drifting about it.
            float ring = 1 - RiftLook.span(t.broken(), 0.5, 7.0);
            Vec3[] f = b.billboard(mid);
            double rk = RiftLook.easeOut(RiftLook.span(t.broken(), 0, 7.0));
            b.ring(b.glow, mid, f[0], f[1], 0.15 + rk * 0.9, 0.19 + rk * 0.95, 0, 6.2831855f, GOLD, 0.6f * ring, GOLD, 0.0f);
            for (int i = 0; i < 8; i++) {
                // Multiplying index by 41 and 43 gives each cut its own run of hash keys for mote
                // position and drift.
                Vec3 p = a.m_165921_(bb, RiftLook.hash(seed, index * 41 + i))
                    .m_82549_(RiftLook.scatter(seed, index * 43 + i).m_82490_(0.6 * RiftLook.easeOut(RiftLook.span(t.broken(), 0.5, 7.0))));
                b.sprite(b.glow, p, 0.04, STAR, 0.7f * ring);
            }
        }
    }

    @Override
    public void trail(Ctx c, Vec3[] bases, Vec3[] tips, float[] ageNow, int n, boolean finisher, long seed) {
        VictoryBrush b = c.brush();
        for (int i = 0; i < n - 1; i++) {
            // Each quad fades from nothing at the bases to 0.18 times the sample's age factor at
            // the tips.
            b.quad(b.glow, bases[i], NEBULA, 0, bases[i + 1], NEBULA, 0,
                tips[i + 1], NEBULA2, 0.18f * ageNow[i + 1], tips[i], NEBULA2, 0.18f * ageNow[i]);
        }
        // A thin line along the tips, with stars every few samples from the newest
        // back until the trail has faded.
        float[] line = new float[n];
        for (int i = 0; i < n; i++) line[i] = 0.010f;
        b.ribbon(b.glow, tips, n, line, ageNow, RiftLook.fill(n, LINE));
        int step = finisher ? 2 : 3;
        // Stars walk back from the newest sample in steps of 2 (finisher) or 3. They stop at the
        // first sample whose age factor is 0.05 or less, so no star is drawn past it even where
        // later samples are brighter.
        for (int i = n - 1; i >= 0; i -= step) {
            if (ageNow[i] <= 0.05f) break;
            boolean key = finisher && i == n - 1;
            star(b, tips[i], 0.035 + 0.02 * RiftLook.hash(seed, i), ageNow[i], i, key ? GOLD : STAR);
        }
    }

    @Override
    public void hit(Ctx c, Vec3 at, int hits, double sinceHit, boolean finisher, long seed) {
        VictoryBrush b = c.brush();
        float s = 1 - RiftLook.span(sinceHit, 1.5, 9.0);
        if (s <= 0) return;
        double grow = RiftLook.easeOut(RiftLook.span(sinceHit, 0, 7.0));
        b.glint(b.glow, at, 1.0 + 0.7 * grow, 8, RiftLook.hash(seed, 4) * Math.PI, GOLD, 0.9f * s);
        b.halo(b.glow, at, 0.2 + grow * 1.4, 0.26 + grow * 1.45, STAR, 0.6f * s, STAR, 0.0f);
        b.sprite(b.glow, at, 0.6, NEBULA2, 0.35f * s);
        // Six stars pushed outward as the burst grows.
        for (int i = 0; i < 6; i++) {
            Vec3 dir = RiftLook.scatter(seed, i + 3);
            double r = 0.3 + grow * 1.2;
            Vec3 p = at.m_82549_(dir.m_82490_(r));
            star(b, p, 0.035, s, i, STAR);
        }
    }

    @Override
    public void burst(Ctx c, Vec3 chest, Vec3 forward, double dist, double t, List<Vec3> targets, long seed) {
        VictoryBrush b = c.brush();
        RiftLook.Sweep sw = RiftLook.sweep(chest, forward, dist, targets, seed);
        List<Vec3> path = sw.order();
        // With an empty order, five points are spaced at fractions 0.1, 0.3, 0.5, 0.7 and 0.9 from
        // from() to to() and lowered by 0.6. This guarantees n is at least 1 below.
        if (path.isEmpty()) {
            path = new ArrayList<>();
            for (int i = 0; i < 5; i++) path.add(sw.from().m_165921_(sw.to(), (i + 0.5) / 5).m_82520_(0, -0.6, 0));
        }
        // At most 24 stars are drawn. Each is lifted 2.2 plus a seeded amount above its path point
        // and nudged along forward by a seeded amount.
        int n = Math.min(24, path.size());
        Vec3[] foot = new Vec3[n];
        for (int i = 0; i < n; i++) foot[i] = path.get(i).m_82520_(0, 2.2 + 0.5 * RiftLook.hash(seed, i + 600), 0)
            .m_82549_(sw.forward().m_82490_((RiftLook.hash(seed, i + 620) - 0.5) * 0.8));
        // Wind-up: the arc appears along the path one star at a time,
        // each a four-pointed star with long thin rays.
        if (t < 0) {
            float ignite = RiftLook.span(t, -8, 8);
            for (int i = 0; i < n; i++) {
                // Each star fades in over 1.5 units of ignite * (n + 1), starting once that
                // product passes i, so neighbouring stars overlap as they appear. Its connecting
                // line grows from the previous star in step with on.
                float on = Mth.m_14036_((ignite * (n + 1) - i) / 1.5f, 0f, 1f);
                if (on <= 0) continue;
                b.glint(b.glow, foot[i], 0.25 + 0.1 * on, 4, c.now() * 0.05 + i, STAR, 0.9f * on);
                b.sprite(b.glow, foot[i], 0.35, NEBULA2, 0.2f * on);
                if (i > 0) b.line(b.glow, foot[i - 1], foot[i - 1].m_165921_(foot[i], on), 0.010, LINE, 0.6f * on);
            }
            return;
        }
        if (t > 32) return;
        // The full arc, fading out late.
        float veil = 1 - RiftLook.span(t, 20, 10);
        for (int i = 0; i < n; i++) {
            b.sprite(b.glow, foot[i], 0.4, NEBULA2, 0.18f * veil);
            if (i > 0) {
                b.line(b.glow, foot[i - 1], foot[i], 0.022, LINE, 0.75f * veil);
                b.line(b.glow, foot[i - 1], foot[i], 0.15, NEBULA2, 0.12f * veil);
            }
            b.glint(b.glow, foot[i], 0.35, 4, c.now() * 0.05 + i, STAR, 0.85f * veil);
        }
        // The ride: a comet head travels along the stars, trailing a tapered tail.
        double ride = 4.0;
        // u is the head's position in segment units. seg is clamped to n - 2 so seg + 1 stays in
        // range; at u = n - 1 the head sits on the last star with fraction 1.
        double u = Math.min(1, t / ride) * Math.max(1, n - 1);
        int seg = Math.min(Math.max(0, n - 2), (int) Math.floor(u));
        // A single star has no segment, so the head stays on it.
        Vec3 head = n == 1 ? foot[0] : foot[seg].m_165921_(foot[seg + 1], u - seg);
        float pass = 1 - RiftLook.span(t, ride, 4);
        if (pass > 0.01f && n > 1) {
            int segs = 14;
            Vec3[] chain = new Vec3[segs];
            float[] w = new float[segs], al = new float[segs];
            int[] col = new int[segs];
            for (int j = 0; j < segs; j++) {
                // Tail points trail the head by 0.12 segments each, clamped at the path start.
                // Width tapers from 0.235 at the head to about 0.031 at the last point.
                double back = Math.max(0, u - j * 0.12);
                int seg2 = Math.min(n - 2, (int) Math.floor(back));
                chain[j] = foot[seg2].m_165921_(foot[seg2 + 1], back - seg2);
                w[j] = 0.22f * (1 - j / (float) segs) + 0.015f;
                al[j] = 0.9f * pass * (1 - j / (float) segs);
                col[j] = j < 3 ? STAR : NEBULA2;
            }
            b.ribbon(b.glow, chain, segs, w, al, col);
            b.glint(b.glow, head, 1.4, 8, c.now() * 0.1, STAR, 0.95f * pass);
            b.sprite(b.glow, head, 0.9, NEBULA, 0.45f * pass);
        }
        // Each star flares once the comet reaches it: an expanding ring, a gold glint
        // and a violet glow.
        for (int i = 0; i < n; i++) {
            // Arrival times match the head's linear travel over ride; with n = 5, star 2 flares at
            // t = 2.
            double arrive = n == 1 ? 0 : ride * i / (n - 1.0);
            double d = t - arrive;
            if (d < 0) continue;
            float nova = 1 - RiftLook.span(d, 0, 10);
            double flare = 0.2 + 2.2 * RiftLook.easeOut(RiftLook.span(d, 0, 8));
            Vec3[] f = b.billboard(foot[i]);
            b.circle(b.glow, foot[i], f[0], f[1], flare, 0.03, STAR, 0.75f * nova);
            b.glint(b.glow, foot[i], 1.8 * nova, 8, Math.PI / 8, GOLD, 0.9f * nova);
            b.sprite(b.glow, foot[i], 0.8 * nova, NEBULA2, 0.3f * nova);
            // A beam from the star down to its point on the path.
            if (i < path.size()) {
                float thrall = RiftLook.envelope(d, 12, 0.5, 9);
                b.line(b.glow, foot[i], path.get(i), 0.06, 0.02, STAR, 0.85f * thrall, GOLD, 0.45f * thrall);
                b.line(b.glow, foot[i], path.get(i), 0.30, 0.12, NEBULA2, 0.12f * thrall, NEBULA2, 0.0f);
            }
        }
    }
}
