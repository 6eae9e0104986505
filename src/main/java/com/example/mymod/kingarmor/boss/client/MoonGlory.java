package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.world.phys.Vec3;

/**
 * Glow primitives for the moon effects: stars, starfields, the corona,
 * rays, drifting motes, the descent wake and the landing burst.
 */
final class MoonGlory {
    /**
     * RGB triples in the 0 to 1 range.
     */
    static final float[] STAR = {0.48F, 0.70F, 1.0F};
    static final float[] STAR_WHITE = {0.86F, 0.93F, 1.0F};
    static final float[] PEACH = {1.0F, 0.84F, 0.74F};
    static final float[] LILAC = {0.72F, 0.62F, 1.0F};
    static final float[] DEEP_BLUE = {0.22F, 0.38F, 0.95F};

    private MoonGlory() {
    }

    /**
     * A star: four long rays for the cross, four short diagonal petals
     * for the eight-point shape, under a two-layer core. {@code size} is
     * the ray length, {@code turn} its spin.
     */
    static void star(KingFxPainter p, Vec3 c, double size, float[] color, float a, double turn) {
        if (a <= 0.01F) {
            return;
        }
        // Each ray is a quad whose two tip vertices coincide. It is a triangle 0.26 × size wide at
        // the centre, fading to zero alpha at the tip.
        for (int k = 0; k < 4; k++) {
            double ang = turn + k * Math.PI / 2.0;
            double x = Math.cos(ang);
            double y = Math.sin(ang);
            double nx = -y * 0.13 * size;
            double ny = x * 0.13 * size;
            p.vertex(p.glow, LegionArts.at(c, nx, ny), color, a);
            p.vertex(p.glow, LegionArts.at(c, x * size, y * size), color, 0.0F);
            p.vertex(p.glow, LegionArts.at(c, x * size, y * size), color, 0.0F);
            p.vertex(p.glow, LegionArts.at(c, -nx, -ny), color, a);
        }
        // Petals sit 45° off the rays, 0.42 × size long and 0.16 × size wide at the base, at 60%
        // alpha.
        for (int k = 0; k < 4; k++) {
            double ang = turn + Math.PI / 4.0 + k * Math.PI / 2.0;
            double x = Math.cos(ang) * 0.42 * size;
            double y = Math.sin(ang) * 0.42 * size;
            double nx = -Math.sin(ang) * 0.08 * size;
            double ny = Math.cos(ang) * 0.08 * size;
            p.vertex(p.glow, LegionArts.at(c, nx, ny), color, a * 0.6F);
            p.vertex(p.glow, LegionArts.at(c, x, y), color, 0.0F);
            p.vertex(p.glow, LegionArts.at(c, x, y), color, 0.0F);
            p.vertex(p.glow, LegionArts.at(c, -nx, -ny), color, a * 0.6F);
        }
        // The core is two sizes: a nearly-white bright eye and a faint halo
        // of its own color around it.
        LegionArts.billboard(p, p.glow, c, size * 0.32, STAR_WHITE, a, 0.0F, 8);
        LegionArts.billboard(p, p.glow, c, size * 0.9, color, a * 0.22F, 0.0F, 10);
    }

    /**
     * Per-star twinkle brightness: a slow sine, squared, plus a sharp
     * high-power glint so a few stars flare at a time.
     */
    private static float twinkle(int k, double now) {
        // Each star has its own speed, 0.09 to 0.17, and a phase offset of up to 20.
        double phase = now * (0.09 + LegionArts.hash(k + 3) * 0.08) + LegionArts.hash(k) * 20.0F;
        float base = 0.55F + 0.45F * (float) Math.sin(phase);
        float glint = (float) Math.pow(Math.max(0.0, Math.sin(phase * 0.37 + k)), 24.0);
        // The range is about 0.01 to 1.8. The glint's 24th power stays near zero except close to
        // its sine peak, so the result can exceed 1.
        return base * base + glint * 0.8F;
    }

    /**
     * Stars on a slowly turning shell around {@code c}, some linked by
     * streaks, each twinkling on its own clock.
     */
    static void starfield(KingFxPainter p, Vec3 c, double radius, double now, float a, int seed, int count) {
        if (a <= 0.01F) {
            return;
        }
        Vec3 prev = null;
        for (int k = 0; k < count; k++) {
            int s = seed + k * 7;
            // Even-indexed stars turn one way and odd-indexed stars the other. Positions depend
            // only on seed, k and now.
            double yaw = LegionArts.hash(s) * 6.2831855F + now * (0.006 + LegionArts.hash(s + 1) * 0.008) * (k % 2 == 0 ? 1 : -1);
            double pitch = (LegionArts.hash(s + 2) - 0.5) * 2.2;
            double r = radius * (0.75 + 0.5 * LegionArts.hash(s + 3)) + Math.sin(now * 0.03 + k) * 0.15;
            // Vertical spread is squashed to 80% of the radius.
            Vec3 at = c.m_82520_(Math.cos(yaw) * Math.cos(pitch) * r, Math.sin(pitch) * r * 0.8, Math.sin(yaw) * Math.cos(pitch) * r);
            float tw = twinkle(s, now);
            float[] col = k % 5 == 0 ? STAR_WHITE : (k % 3 == 0 ? LILAC : STAR);
            star(p, at, 0.16 + 0.16 * LegionArts.hash(s + 4) + 0.12 * tw, col, a * (0.35F + 0.65F * tw), now * 0.01 + k);
            // A streak to the previous star in the seeded chain: every
            // fourth pair severed, and only between close neighbours.
            if (prev != null && k % 4 != 0 && prev.m_82554_(at) < radius * 0.9) {
                p.streak(p.glow, prev, at, 0.025, STAR, 0.18F * a, 0.18F * a);
            }
            // Updated even when no streak is drawn, so the chain still follows index order.
            prev = at;
        }
    }

    /**
     * The corona: breathing layered halos around {@code c} with a wide
     * soft haze outside them.
     */
    static void corona(KingFxPainter p, Vec3 c, double r, double now, float a) {
        if (a <= 0.01F) {
            return;
        }
        // Breath runs 0.7 to 1.0. The deep blue halo and the haze do not breathe.
        float breath = 0.85F + 0.15F * (float) Math.sin(now * 0.07);
        LegionArts.halo(p, p.glow, c, r * 1.22, r * 0.22, 0.0, 6.2831855F, STAR_WHITE, 0.28F * a * breath, 64);
        LegionArts.halo(p, p.glow, c, r * 1.50, r * 0.28, 0.0, 6.2831855F, PEACH, 0.12F * a * breath, 64);
        LegionArts.halo(p, p.glow, c, r * 1.82, r * 0.30, 0.0, 6.2831855F, LILAC, 0.10F * a * breath, 64);
        LegionArts.halo(p, p.glow, c, r * 2.30, r * 0.70, 0.0, 6.2831855F, DEEP_BLUE, 0.08F * a, 64);
        // The outermost haze is one big soft billboard, no exact ring.
        LegionArts.billboard(p, p.glow, c, r * 3.4, STAR, 0.07F * a, 0.0F, 40);
    }

    /**
     * Rays: long spokes from the core, slowly turning, each drawn as a
     * three-layer line.
     */
    static void rays(KingFxPainter p, Vec3 c, double r, double now, float a) {
        if (a <= 0.01F) {
            return;
        }
        // Spokes start at 1.05 r, just outside the core. Each is 1.6 to 3.0 r long before a 0.8 to
        // 1.0 pulse.
        int n = 12;
        for (int k = 0; k < n; k++) {
            double ang = k * 6.2831855F / n + now * 0.004 + LegionArts.hash(k + 90) * 0.3;
            double len = r * (1.6 + 1.4 * LegionArts.hash(k + 91)) * (0.8 + 0.2 * Math.sin(now * 0.05 + k * 1.3));
            double x = Math.cos(ang);
            double y = Math.sin(ang);
            float ra = a * (0.10F + 0.08F * (float) Math.sin(now * 0.06 + k * 2.1));
            LegionArts.line(p, p.glow, c, x * r * 1.05, y * r * 1.05, x * (r + len), y * (r + len),
                    r * 0.12, STAR, ra * 0.55F, 0.0F);
            LegionArts.line(p, p.glow, c, x * r * 1.05, y * r * 1.05, x * (r + len * 0.85), y * (r + len * 0.85),
                    r * 0.06, STAR, ra * 0.70F, 0.0F);
            LegionArts.line(p, p.glow, c, x * r * 1.05, y * r * 1.05, x * (r + len * 0.6), y * (r + len * 0.6),
                    r * 0.02, STAR_WHITE, ra * 1.4F, 0.0F);
        }
    }

    /**
     * Drifting light motes: small stars sinking and fading around
     * {@code c}.
     */
    static void dust(KingFxPainter p, Vec3 c, double r, double now, float a, int seed) {
        if (a <= 0.01F) {
            return;
        }
        for (int k = 0; k < 14; k++) {
            int s = seed + k * 11;
            // Each mote loops on u from 0 to 1. The sin(u·π) alpha is zero at both ends, so the
            // wrap never pops.
            double u = (now * (0.012 + LegionArts.hash(s) * 0.008) + LegionArts.hash(s + 1)) % 1.0;
            double ang = LegionArts.hash(s + 2) * 6.2831855F + u * 4.0;
            double rr = r * (0.4 + 0.9 * LegionArts.hash(s + 3)) + u * 0.8;
            Vec3 at = c.m_82520_(Math.cos(ang) * rr, -u * (r * 2.2 + 2.5), Math.sin(ang) * rr);
            float fa = a * (float) Math.sin(u * Math.PI);
            star(p, at, 0.10 + 0.06 * LegionArts.hash(s + 4), (k % 4 == 0 ? STAR_WHITE : STAR), fa * 0.8F, now * 0.02 + k);
        }
    }

    /**
     * The trail on the way down: stars laid between the start and landing
     * point as the descent fraction {@code u} climbs, each living a short
     * while, scattered sideways and drifting, fading out with age.
     */
    static void wake(KingFxPainter p, Vec3 from, Vec3 land, double u, double sinceFall, double now) {
        int n = 28;
        for (int k = 0; k < n; k++) {
            // Jitter stays under 0.8/n, so born values rise with k. That is why the loop can break
            // at the first one past u.
            double born = (k + LegionArts.hash(k + 500) * 0.8) / n;
            if (born > u) {
                break;
            }
            // Star k appears 20 × born ticks after the fall starts and lives 18 ticks.
            double age = sinceFall - born * 20.0;
            if (age < 0.0 || age > 18.0) {
                continue;
            }
            // Squaring eases placement toward the start: born 0.5 lands 25% of the way to land.
            Vec3 at = from.m_165921_(land, born * born);
            Vec3 drift = new Vec3(
                    (LegionArts.hash(k + 510) - 0.5) * 0.08,
                    0.025,
                    (LegionArts.hash(k + 520) - 0.5) * 0.08).m_82490_(age);
            Vec3 side = new Vec3(
                    (LegionArts.hash(k + 530) - 0.5) * 2.4,
                    (LegionArts.hash(k + 540) - 0.5) * 1.6,
                    (LegionArts.hash(k + 550) - 0.5) * 2.4);
            float fa = LegionArts.fade(age / 18.0) * twinkle(k + 600, now);
            star(p, at.m_82549_(side).m_82549_(drift), 0.20 + 0.18 * LegionArts.hash(k + 560),
                    (k % 3 == 0 ? STAR_WHITE : STAR), fa, now * 0.03 + k);
        }
    }

    /**
     * The landing burst: stars flung outward from the impact, a glowing
     * pool with faint rings, turning arc fragments and rising motes, and a
     * shrinking-in corona above the spot for the first moments.
     */
    static void landing(KingFxPainter p, Vec3 at, double age, double now) {
        if (at == null || age > 64.0) {
            return;
        }
        Vec3 g = at.m_82520_(0.0, 0.07, 0.0);
        double r = 9.0;
        // Outward burst of twinkling stars that slow down and sink.
        for (int k = 0; k < 36; k++) {
            double ang = LegionArts.hash(k + 700) * 6.2831855F;
            double lift = 0.35 + LegionArts.hash(k + 710) * 1.2;
            double speed = 0.35 + LegionArts.hash(k + 720) * 0.45;
            // Travel approaches speed × 12 (4.2 to 9.6 blocks) and is about 63% there at age 6.
            double travel = speed * 12.0 * (1.0 - Math.exp(-age / 6.0));
            // Sinking starts at age 10 and grows with the square of age.
            double fall = Math.max(0.0, age - 10.0) * 0.02;
            Vec3 pos = g.m_82520_(Math.cos(ang) * travel,
                    lift + travel * 0.18 - fall * age * 0.15,
                    Math.sin(ang) * travel);
            float fa = LegionArts.fade((age - 6.0) / 28.0) * (0.5F + 0.5F * twinkle(k + 730, now));
            star(p, pos, 0.18 + 0.2 * LegionArts.hash(k + 740), k % 4 == 0 ? STAR_WHITE : STAR, fa, now * 0.04 + k);
        }
        float pool = (float) ChampionArtTimeline.smooth(age / 4.0) * LegionArts.fade((age - 18.0) / 46.0);
        if (pool > 0.01F) {
            p.disc(p.glow, g, r * 0.95, STAR, 0.16F * pool, 0.0F, 64);
            p.disc(p.glow, g, r * 0.50, STAR_WHITE, 0.10F * pool, 0.0F, 48);
            // Three faint, gently pulsing rings.
            for (int k = 0; k < 3; k++) {
                double rr = r * (0.30 + 0.25 * k) + Math.sin(now * 0.05 + k * 2.0) * 0.25;
                p.ring(p.glow, g, rr, 0.12, STAR_WHITE, 0.22F * pool, 64);
            }
            // Eight slowly turning arc fragments around the pool.
            double spin = now * 0.012;
            for (int k = 0; k < 8; k++) {
                double ang = spin + k * 6.2831855F / 8.0F;
                Vec3 arcAt = g.m_82520_(Math.cos(ang) * r * 0.68, 0.0, Math.sin(ang) * r * 0.68);
                // Each fragment spans 5π/4 radians, starting 0.6 radians past its own angle.
                p.arc(p.glow, arcAt, 0.55, 0.12, ang + 0.6, ang + 0.6 + 3.9269908169872414, STAR_WHITE, 0.50F * pool, 14);
            }
            // Small stars rising out of the pool and fading.
            for (int k = 0; k < 16; k++) {
                double u = (now * 0.02 + LegionArts.hash(k + 800)) % 1.0;
                double ang = LegionArts.hash(k + 810) * 6.2831855F;
                // The square root spreads the motes evenly over the disc's area instead of
                // bunching them at the centre.
                double rr = Math.sqrt(LegionArts.hash(k + 820)) * r * 0.9;
                Vec3 pos = g.m_82520_(Math.cos(ang) * rr, u * 3.5, Math.sin(ang) * rr);
                star(p, pos, 0.12 + 0.10 * LegionArts.hash(k + 830), STAR, pool * (float) Math.sin(u * Math.PI), now * 0.03 + k);
            }
        }
        // A growing, fading corona above the landing spot.
        if (age < 30.0) {
            // Radius grows from 2.6 to about 5.7 by age 30, where the corona stops.
            corona(p, at.m_82520_(0.0, 2.9, 0.0), 2.6 * (1.0 + age * 0.04), now, LegionArts.fade(age / 30.0));
        }
    }
}
