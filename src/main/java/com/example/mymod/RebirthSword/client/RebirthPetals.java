package com.example.mymod.RebirthSword.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Petals of the sword: bursts that drift and fade, pushed away by a strike, slowed near active
 *  casts, plus an ambient fall drawn around each showing cast. Cleared when the level changes. */
final class RebirthPetals {
    private RebirthPetals() {}

    private static final class Petal { Vec3 pos, vel; Vec3 axis; double spin, spinRate, born, life; float size; }

    private static final List<Petal> LIVE = new ArrayList<>();
    /**
     * A burst stops at the cap; petals already live are never evicted to make room.
     */
    private static final int MAX = 600; // cap on live petals
    private static double lastNow = Double.NaN;
    private static Object level;

    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) { level = current; LIVE.clear(); lastNow = Double.NaN; }
    }

    /**
     * The random source is seeded from seed, so the same seed gives the same burst.
     */
    static void burst(Vec3 at, int count, double speed, long seed, double now) {
        check();
        RandomSource r = RandomSource.m_216335_(seed);
        for (int i = 0; i < count && LIVE.size() < MAX; i++) {
            Petal p = new Petal();
            double a = r.m_188500_() * Math.PI * 2;
            // The vertical part lies in [-0.2, 0.7) before normalizing, so most petals leave
            // upward.
            double up = r.m_188500_() * 0.9 - 0.2;
            Vec3 d = new Vec3(Math.cos(a), up, Math.sin(a)).m_82541_();
            p.pos = at.m_82549_(d.m_82490_(0.15));
            p.vel = d.m_82490_(speed * (0.5 + r.m_188500_()));
            p.axis = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82541_();
            p.spin = r.m_188500_() * Math.PI * 2;
            p.spinRate = (r.m_188500_() - 0.5) * 0.6;
            p.born = now;
            // Life runs from 24 to 46 and size from 0.09 to 0.16; born and life are in the units
            // of now.
            p.life = 24 + r.m_188500_() * 22;
            p.size = 0.09f + r.m_188501_() * 0.07f;
            LIVE.add(p);
        }
    }

    /** Moves the petals by the time since the last call, clamped to 3. */
    static void advance(double now) {
        check();
        // A long gap moves petals by at most 3; a clock that went backwards gives 0.
        double dt = Double.isNaN(lastNow) ? 0.0 : Mth.m_14008_(now - lastNow, 0.0, 3.0);
        lastNow = now;
        if (dt <= 0) return; // first call or no time passed

        // Iterates backwards so removing by index does not skip the next petal.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            Petal p = LIVE.get(i);
            if (now - p.born > p.life) { LIVE.remove(i); continue; }

            // Near an active cast, time for the petal slows down.
            double still = stillnessAt(p.pos, now);
            // Full stillness leaves 3% of dt, so dt 1 becomes a step of 0.03.
            double step = dt * (1.0 - still * 0.97);

            // Drag compounds per unit of step: after 10 units, 0.9^10 ≈ 0.35 of the velocity is
            // left.
            p.vel = p.vel.m_82490_(Math.pow(0.90, step)).m_82520_(0, -0.004 * step, 0); // drag and slight gravity
            double t = now * 0.21 + p.spin; // sideways drift
            p.pos = p.pos.m_82549_(p.vel.m_82490_(step)).m_82520_(Math.sin(t) * 0.006 * step, 0, Math.cos(t * 1.3) * 0.006 * step);
            p.spin += p.spinRate * step;
        }
    }

    /** The largest stillness of any cast within 30 blocks of {@code pos}. */
    private static double stillnessAt(Vec3 pos, double now) {
        double s = 0.0;
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (c.origin.m_82557_(pos) < 900) // within 30 blocks
                s = Math.max(s, RebirthShow.stillness(c.age(now)));
        }
        return s;
    }

    /** Pushes petals within 30 blocks away from {@code origin}, mostly sideways, and shortens
     *  their remaining life. */
    static void scatter(Vec3 origin, double now) {
        check();
        for (Petal p : LIVE) {
            // Height is scaled by 0.3, so both the push and the 30-block check favour horizontal
            // distance.
            Vec3 away = p.pos.m_82546_(origin).m_82542_(1, 0.3, 1);
            if (away.m_82556_() > 30 * 30) continue;
            // A petal exactly at the origin would normalize a zero vector, so it is pushed along X
            // instead.
            if (away.m_82556_() < 1e-4) away = new Vec3(1, 0, 0);
            p.vel = p.vel.m_82549_(away.m_82541_().m_82490_(0.35)).m_82520_(0, 0.05, 0);
            // At most 14 more ticks of life from now.
            p.life = Math.min(p.life, (now - p.born) + 14);
        }
    }

    static void draw(RebirthFx.Brush b, Vec3 camera, double now) {
        check();
        // Fade in over 2, out over the last 8.
        for (Petal p : LIVE) {
            double age = now - p.born;
            // Age 1 gives 0.5 × 0.92 = 0.46, and so does having 4 left of its life.
            float a = (float) Math.min(1.0, Math.min(age / 2.0, (p.life - age) / 8.0)) * 0.92f;
            if (a <= 0.01f) continue;
            petal(b, p.pos.m_82546_(camera), p.axis, p.spin, p.size, a);
        }
        ambient(b, camera, now);
    }

    private static void ambient(RebirthFx.Brush b, Vec3 camera, double now) {
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (!c.showing(now) || c.origin.m_82557_(camera) > 80 * 80) continue;
            double age = c.age(now);
            float k = c.voidAmount(now);
            // After the return the fall fades out over 10.
            if (!Double.isNaN(c.returnAt)) k *= (float) Math.max(0, 1.0 - (now - c.returnAt) / 10.0);
            if (k <= 0.01f) continue;
            double clock = RebirthShow.clock(age);
            // Reseeded from the cast's seed on every frame, so each petal's angle, radius and
            // phase stay fixed and only clock moves it.
            RandomSource r = RandomSource.m_216335_(c.seed ^ 0x51f15eedL);
            Vec3 o = c.origin.m_82546_(camera);
            // 46 petals falling in a loop around the cast, blown outward once it returns.
            for (int i = 0; i < 46; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                // The square root spreads petals evenly over the disc of radius 12 instead of
                // crowding the centre.
                double d = Math.sqrt(r.m_188500_()) * 12.0;
                double h = 9.0;
                double fall = 0.060 + r.m_188500_() * 0.05;
                double phase = r.m_188500_() * h;
                // For a non-negative sum, height wraps within (0, 9]: a petal falls toward 0 and
                // then reappears at 9. A sum of 10 gives y = 8.
                double y = h - ((clock * fall + phase) % h);
                double sway = Math.sin(clock * 0.09 + i) * 0.6;
                Vec3 at = o.m_82520_(Math.cos(ang) * d + sway, y - 0.5, Math.sin(ang) * d + Math.cos(clock * 0.07 + i) * 0.6);
                if (!Double.isNaN(c.returnAt)) {
                    double dt = now - c.returnAt;
                    Vec3 away = new Vec3(Math.cos(ang), 0.2, Math.sin(ang));
                    at = at.m_82549_(away.m_82490_(dt * 0.4));
                }
                Vec3 axis = new Vec3(Math.sin(i * 1.7), Math.cos(i * 2.3), Math.sin(i * 0.9 + 1.0)).m_82541_();
                petal(b, at, axis, clock * 0.12 + i, 0.10f + (i % 5) * 0.012f, 0.80f * k);
            }
        }
    }

    /** A petal is a thin curved ribbon of four tapering segments, bent by its spin. */
    private static void petal(RebirthFx.Brush b, Vec3 c, Vec3 axis, double spin, float size, float alpha) {
        // Build a frame around the axis, falling back to world X when the axis is nearly vertical.
        Vec3 worldUp = new Vec3(0, 1, 0);
        Vec3 u = axis.m_82537_(worldUp);
        if (u.m_82556_() < 1e-4) u = axis.m_82537_(new Vec3(1, 0, 0));
        u = u.m_82541_();
        Vec3 w = axis.m_82537_(u).m_82541_();
        double cs = Math.cos(spin), sn = Math.sin(spin);
        Vec3 along = u.m_82490_(cs).m_82549_(w.m_82490_(sn));
        Vec3 across = w.m_82490_(cs).m_82546_(u.m_82490_(sn));

        Vec3 prev = c;
        for (int k = 1; k <= 4; k++) {
            double t = k / 4.0;
            // The sideways offset grows with t², which curves the ribbon. Width tapers to 30% of
            // its base at the tip, e.g. 0.022 × 0.3 = 0.0066 at size 0.12.
            Vec3 next = c.m_82549_(along.m_82490_(size * t)).m_82549_(across.m_82490_(size * 0.45 * t * t));
            // Thinner toward the tip.
            b.segment(prev, next, 0.022f * size / 0.12f * (float) (1 - t * 0.7), 0xD3132D, alpha, alpha);
            prev = next;
        }
    }
}
