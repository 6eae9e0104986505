/*
 * Draws the guard-art effects each frame by walking the five LegionArts lists and handing every
 * record to a painter for its kind. Each painter measures ages from now against timestamps on the
 * record (start, burstAt, turnedAt, bashAt, blockAt, runAt, impactAt). A NaN timestamp means that
 * event has not happened yet. Once an age passes its window the painter draws nothing. Shapes are
 * built from KingFxPainter primitives plus the local disc, ring and flat helpers, which work on
 * planes given by two axis vectors. Scatter positions come from LegionArts.hash with a fixed seed
 * per particle and attribute.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects for the guard arts: crescent, step, mirror, brace and
 * charge. Purely visual; nothing here changes gameplay state.
 */
final class GuardArtsFx {

    /**
     * Colour aliases: the moon tones serve crescent, step and mirror, and the ember and gold tones
     * serve brace and charge.
     */
    private static final float[] SILVER        = MoonCourtFx.SILVER;
    private static final float[] MOONLIGHT     = MoonCourtFx.MOONLIGHT;
    private static final float[] DEEP          = MoonCourtFx.DEEP;
    private static final float[] PALE          = MoonCourtFx.PALE_VIOLET;
    private static final float[] EMBER         = KingFxPainter.EMBER;
    private static final float[] GOLD          = KingFxPainter.ROYAL_GOLD;
    private static final float[] WHITE_GOLD    = KingFxPainter.WHITE_GOLD;
    private static final float[] DUST          = KingFxPainter.DUST;
    private static final float[] SCORCH        = KingFxPainter.SCORCH;

    private GuardArtsFx() {
    }

    /**
     * Draws passes in a fixed order, crescents first and charges last. Only mirror and brace get
     * the level and partial tick, because only they look up a live entity by id.
     */
    static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
        for (LegionArts.Crescent c : LegionArts.CRESCENTS) {
            crescent(p, c, now);
        }
        for (LegionArts.Step s : LegionArts.STEPS) {
            step(p, s, now);
        }
        for (LegionArts.Mirror m : LegionArts.MIRRORS) {
            mirror(p, lvl, m, now, partial);
        }
        for (LegionArts.Brace b : LegionArts.BRACES) {
            brace(p, lvl, b, now, partial);
        }
        for (LegionArts.Charge c : LegionArts.CHARGES) {
            charge(p, c, now);
        }
    }

    // ------------------------------------------------------------------
    // Shared plane shapes built from primitives
    // ------------------------------------------------------------------

    /** Filled disc centre → rim, faded to {@code edge} at the rim. */
    private static void disc(KingFxPainter p, Vec3 c, Vec3 u, Vec3 v, double r, float[] col,
                             float centre, float edge, int n) {
        // Skips the whole disc when both alphas are negligible, saving n segments of vertices.
        if (centre <= 0.003f && edge <= 0.003f) {
            return;
        }
        for (int i = 0; i < n; i++) {
            // Splits the full turn into n wedges; the last wedge's a1 is exactly 2π, so the rim
            // closes. With n = 32 each wedge spans 11.25°.
            double a0 = i * ((float) Math.PI * 2F) / n;
            double a1 = (i + 1) * ((float) Math.PI * 2F) / n;
            // Each wedge emits four vertices with the centre repeated first and last, so the
            // centre keeps its alpha and both rim points take edge.
            p.vertex(p.glow, c, col, centre);
            p.vertex(p.glow, c.m_82549_(u.m_82490_(Math.cos(a0) * r)).m_82549_(v.m_82490_(Math.sin(a0) * r)), col, edge);
            p.vertex(p.glow, c.m_82549_(u.m_82490_(Math.cos(a1) * r)).m_82549_(v.m_82490_(Math.sin(a1) * r)), col, edge);
            p.vertex(p.glow, c, col, centre);
        }
    }

    /** A flat band of width {@code w} around radius {@code r}, faded both sides. */
    private static void ring(KingFxPainter p, Vec3 c, Vec3 u, Vec3 v, double r, double w,
                             double from, double to, float[] col, float a, int n) {
        if (a <= 0.003f) {
            return;
        }
        // The inner edge is clamped at 0 so a band wider than twice its radius does not fold
        // through the centre. For r = 0.95 and w = 0.09, in = 0.905 and out = 0.995.
        double in = Math.max(0.0, r - w / 2);
        double out = r + w / 2;
        for (int i = 0; i < n; i++) {
            // Slice angles run from from to to in n steps, so 0 to 2π gives a closed band and a
            // shorter span gives an arc.
            double a0 = Mth.m_14139_((double) i / n, from, to);
            double a1 = Mth.m_14139_((double) (i + 1) / n, from, to);
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            // First quad: transparent at the inner edge, full alpha a at radius r.
            p.vertex(p.glow, c.m_82549_(d0.m_82490_(in)), col, 0f);
            p.vertex(p.glow, c.m_82549_(d0.m_82490_(r)), col, a);
            p.vertex(p.glow, c.m_82549_(d1.m_82490_(r)), col, a);
            p.vertex(p.glow, c.m_82549_(d1.m_82490_(in)), col, 0f);
            // Second quad: full alpha at r falling to transparent at the outer edge, so the band
            // peaks in its middle.
            p.vertex(p.glow, c.m_82549_(d0.m_82490_(r)), col, a);
            p.vertex(p.glow, c.m_82549_(d0.m_82490_(out)), col, 0f);
            p.vertex(p.glow, c.m_82549_(d1.m_82490_(out)), col, 0f);
            p.vertex(p.glow, c.m_82549_(d1.m_82490_(r)), col, a);
        }
    }

    /** Horizontal version of an existing facing direction. */
    private static Vec3 flat(Vec3 v) {
        // The Y component is dropped. If what remains has almost no length (m_82556_ below 1.0e-6,
        // as for a straight-up vector), it falls back to (0, 0, 1) instead of normalising near
        // zero.
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    // Crescent ---------------------------------------------------------

    private static void crescent(KingFxPainter p, LegionArts.Crescent c, double now) {
        // Lifted 0.06 so ground shapes sit just above the floor.
        Vec3 g = c.at.m_82520_(0, 0.06, 0);
        // A NaN burstAt means the crescent is still charging. The burst branch below runs only
        // after burstAt is set.
        if (Double.isNaN(c.burstAt)) {
            double age = now - c.start;
            // build saturates at age 20 and in at age 4. Together they scale the charging alphas.
            float build = (float) ChampionArtTimeline.smooth(Math.min(1.0, age / 20.0));
            float in = (float) ChampionArtTimeline.smooth(age / 4.0);
            // The turning rate is 0.02 per tick at build 0 and climbs by 0.05 per unit of build,
            // so the arcs speed up as the charge builds.
            double turn = age * (0.02 + 0.05 * build);
            // Charging: two turning arcs, an outer ring, a dark disc and
            // rising silver stars.
            p.arc(p.glow, g, 1.55, 0.36, turn, turn + 1.35 * Math.PI, MOONLIGHT, 0.45f * in * (0.5f + build), 40);
            p.arc(p.glow, g, 1.25, 0.12, turn + 0.25, turn + 1.1 * Math.PI, SILVER, 0.6f * in * (0.4f + build), 36);
            // The outer ring breathes between radii 1.7 and 2.3.
            p.ring(p.glow, g, 2.0 + 0.3 * Math.sin(age * 0.3), 0.05, DEEP, 0.4f * in, 48);
            p.disc(p.glow, g, 2.2, DEEP, 0.12f * in * build, 0, 32);
            for (int i = 0; i < 8; i++) {
                // u wraps each star back to the ground. At 0.04 per tick, a star climbs its 2.2
                // height in 25 ticks, and sin(uπ) dims it at both ends of the climb.
                double u = (age * 0.04 + LegionArts.hash(i * 7 + 1)) % 1.0;
                // Seeds i * 7 + 1 to + 4 give each of the 8 stars its own phase, angle, radius and
                // size.
                double ang = LegionArts.hash(i * 7 + 2) * ((float) Math.PI * 2F);
                double r = 0.4 + LegionArts.hash(i * 7 + 3) * 1.4;
                Vec3 at = g.m_82520_(Math.cos(ang) * r, u * 2.2, Math.sin(ang) * r);
                MoonGlory.star(p, at, 0.12 + 0.08 * LegionArts.hash(i * 7 + 4), SILVER,
                        in * (float) Math.sin(u * Math.PI) * 0.8f, age * 0.05 + i);
            }
            return;
        }
        double a = now - c.burstAt;
        // Nothing is drawn more than 22 ticks after the burst.
        if (a > 22.0) {
            return;
        }
        Vec3 core = g.m_82520_(0, 0.9, 0);
        // The core flash lasts 4 ticks and shrinks from size 2.2 to 1.0 at a = 4.
        if (a < 4.0) {
            LegionArts.billboard(p, p.glow, core, 2.2 - 0.3 * a, SILVER,
                    0.85f * LegionArts.fade(a / 4.0), 0f, 24);
        }
        // r1 also sets the spread of the rising stars below, so they widen with the main ring.
        double r1 = 3.2 * ChampionArtTimeline.easeOut(a / 7.0);
        p.ring(p.glow, g, r1, 0.4, MOONLIGHT, 0.75f * LegionArts.fade(a / 10.0), 56);
        p.ring(p.glow, g, r1 * 0.7, 0.12, SILVER, 0.8f * LegionArts.fade(a / 8.0), 48);
        p.ring(p.glow, g, 4.0 * ChampionArtTimeline.easeOut(a / 12.0), 0.08, PALE,
                0.5f * LegionArts.fade(a / 14.0), 56);
        p.disc(p.glow, g, 3.2, DEEP, 0.3f * LegionArts.fade(a / 6.0), 0, 36);
        // Outward streaks and rising pale stars.
        for (int i = 0; i < 12; i++) {
            double ang = LegionArts.hash(i * 13 + 5) * ((float) Math.PI * 2F);
            double speed = 0.18 + LegionArts.hash(i * 13 + 6) * 0.2;
            Vec3 dir = new Vec3(Math.cos(ang), 0.5 + LegionArts.hash(i * 13 + 7) * 0.9, Math.sin(ang));
            // Each head flies out from the core and drops by 0.012·a². The tail follows the same
            // path 2.5 ticks behind. At a = 10 the head has dropped 1.2 and the tail 0.675, which
            // stretches each streak as it arcs down.
            Vec3 head = core.m_82549_(dir.m_82490_(speed * a)).m_82520_(0, -0.012 * a * a, 0);
            Vec3 tail = core.m_82549_(dir.m_82490_(speed * Math.max(0, a - 2.5)))
                    .m_82520_(0, -0.012 * Math.max(0, a - 2.5) * Math.max(0, a - 2.5), 0);
            p.streak(p.glow, tail, head, 0.07, SILVER, 0f, 0.9f * LegionArts.fade(a / 16.0));
        }
        for (int i = 0; i < 10; i++) {
            double ang = LegionArts.hash(i * 17 + 9) * ((float) Math.PI * 2F);
            double r = r1 * (0.4 + 0.6 * LegionArts.hash(i * 17 + 10));
            Vec3 at = g.m_82520_(Math.cos(ang) * r, 0.3 + LegionArts.hash(i * 17 + 11) * 1.6 + a * 0.03,
                    Math.sin(ang) * r);
            // The a * 0.03 term in their height makes the stars drift upward as the burst ages.
            MoonGlory.star(p, at, 0.18, MOONLIGHT, LegionArts.fade(a / 20.0) * 0.9f, a * 0.1 + i);
        }
    }

    // Step -------------------------------------------------------------

    private static void step(KingFxPainter p, LegionArts.Step s, double now) {
        double age = now - s.start;
        // A step's effects end 20 ticks after it starts. The three phases below overlap and are
        // tested separately.
        if (age > 20.0) {
            return;
        }
        // Phase 1 (0-8 t): a fading wall and spiralling sparks at the origin.
        if (age < 8.0) {
            // k rises over the first 3 ticks, then fades from tick 3 over 5 more, so phase 1 peaks
            // near tick 3.
            float k = (float) ChampionArtTimeline.smooth(age / 3.0)
                    * LegionArts.fade((age - 3.0) / 5.0);
            Vec3 body = s.from.m_82520_(0, 1.0, 0);
            p.wall(p.glow, s.from, 0.45 + 0.4 * ChampionArtTimeline.smooth(age / 8.0), 2.2,
                    MOONLIGHT, 0.4f * k, 0f, 20);
            for (int i = 0; i < 16; i++) {
                double u = Math.min(1.0, age / 8.0);
                // Each spark's base angle advances by up to 3 radians and its radius grows as u
                // goes to 1, which traces an outward spiral.
                double ang = LegionArts.hash(i * 3 + 21) * ((float) Math.PI * 2F) + u * 3.0;
                double r = 0.25 + u * (0.6 + LegionArts.hash(i * 3 + 22) * 1.2);
                Vec3 at = body.m_82520_(Math.cos(ang) * r,
                        (LegionArts.hash(i * 3 + 23) - 0.5) * 1.6 + u * 1.2, Math.sin(ang) * r);
                LegionArts.spark(p, at, 0.1, SILVER, k * 0.9f);
            }
        }
        // Phase 2 (2.5-10 t): the afterimage ribbon — a pale chain of ghost
        // points racing from origin to target, hanging where it passed.
        if (age >= 2.5 && age < 10.0) {
            // u is how far along the path the ribbon's head has reached: 0 until tick 3 and 1 from
            // tick 8. At age 5.5, u = 0.5 and the chain stops halfway.
            double u = Mth.m_14008_((age - 3.0) / 5.0, 0.0, 1.0);
            float life = (float) ChampionArtTimeline.smooth((age - 3.0 + 0.5) / 1.5)
                    * LegionArts.fade((age - 8.0) / 2.0);
            int n = 14;
            Vec3 prev = null;
            // n + 1 points give n segments. Each point arcs up to 1.9 above the line at the middle
            // of the full path, since height uses t and not t / u.
            for (int i = 0; i <= n; i++) {
                double t = u * i / n;
                Vec3 at = s.from.m_165921_(s.to, t)
                        .m_82520_(0, 1.0 + Math.sin(t * Math.PI) * 0.9, 0);
                if (prev != null) {
                    // Segment alpha grows with index, so the tail end near the origin is faintest.
                    // The first segment gets 1/14 of life.
                    float a = life * (float) (i / (double) n);
                    p.streak(p.glow, prev, at, 0.32, MOONLIGHT, a * 0.35f, a * 0.35f);
                    p.streak(p.glow, prev, at, 0.08, SILVER, a * 0.9f, a * 0.9f);
                }
                prev = at;
            }
            // After the loop prev is the ribbon head, where the flash and star sit.
            if (prev != null) {
                LegionArts.billboard(p, p.glow, prev, 0.55, SILVER, 0.8f * life, 0f, 16);
                MoonGlory.star(p, prev, 0.45, MOONLIGHT, life, age * 0.3);
            }
        }
        // Phase 3 (3-18 t): a narrowing pale wall and ring at the target.
        if (age >= 3.0 && age < 18.0) {
            // t counts from tick 4. The (t + 1) / 3 envelope starts rising at tick 3, when this
            // phase opens.
            double t = age - 4.0;
            float k = (float) ChampionArtTimeline.smooth((t + 1) / 3.0)
                    * LegionArts.fade((age - 8.0) / 10.0);
            // The target wall radius tightens from 0.95 toward 0.38 over the four ticks after tick
            // 4. The ring follows at radius r + 0.5.
            double r = Mth.m_14139_(ChampionArtTimeline.smooth(Math.min(1.0, t / 4.0)), 0.95, 0.38);
            p.wall(p.glow, s.to, r, 2.6, MOONLIGHT, 0.5f * k, 0f, 22);
            p.ring(p.glow, s.to.m_82520_(0, 0.05, 0), r + 0.5, 0.1, SILVER, 0.7f * k, 40);
            // Arrival flash and expanding ring at the target.
            if (age >= 8.0 && age < 13.0) {
                double f = age - 8.0;
                LegionArts.billboard(p, p.glow, s.to.m_82520_(0, 1.0, 0), 1.6 - 0.2 * f, SILVER,
                        0.7f * LegionArts.fade(f / 5.0), 0f, 20);
                p.ring(p.glow, s.to.m_82520_(0, 0.05, 0), 0.6 + 1.6 * ChampionArtTimeline.easeOut(f / 5.0),
                        0.16, MOONLIGHT, 0.7f * LegionArts.fade(f / 5.0), 40);
            }
        }
    }

    // Mirror -----------------------------------------------------------

    private static void mirror(KingFxPainter p, ClientLevel lvl, LegionArts.Mirror m, double now,
                               float partial) {
        // The actor may be missing on this client. Every use below handles a null result.
        Entity actor = lvl.m_6815_(m.actor);
        double age = now - m.start;
        boolean turned = !Double.isNaN(m.turnedAt);
        // The stored facing is the default. A living actor replaces it with a direction built from
        // its two yaw fields blended by partial.
        Vec3 fwd = flat(m.facing);
        if (actor instanceof LivingEntity living) {
            float yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_) * ((float) Math.PI / 180F);
            fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        }
        // side is fwd turned a quarter turn about the vertical: (-z, 0, x) has zero dot product
        // with (x, 0, z). side and up span the mirror's upright face.
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        // The centre comes from the actor's feet, else the contact point, else Vec3.f_82478_. It
        // is then offset 1.15 upward and 0.85 along fwd so the mirror floats in front of the
        // chest.
        Vec3 c = (actor != null ? LegionArts.feet(actor, partial)
                : m.contact != null ? m.contact : Vec3.f_82478_)
                .m_82520_(0, 1.15, 0).m_82549_(fwd.m_82490_(0.85));
        double rim = 0.95;
        if (!turned) {
            // Before turning, the mirror fades out from endAt if that is set, otherwise from age
            // 24.
            double over = Double.isNaN(m.endAt) ? age - 24.0 : now - m.endAt;
            float in = (float) ChampionArtTimeline.easeOut(age / 4.0) * LegionArts.fade(over / 4.0);
            // Once the fade has taken in down to 0.01 the mirror is skipped entirely.
            if (in <= 0.01f) {
                return;
            }
            // pulse swings between 0.7 and 1.0.
            float pulse = 0.85f + 0.15f * (float) Math.sin(now * 0.6);
            disc(p, c, side, up, rim * in, MOONLIGHT, 0.2f * in * pulse, 0.06f * in, 32);
            ring(p, c, side, up, rim * in, 0.09, 0, (float) Math.PI * 2F, SILVER, 0.85f * in * pulse, 48);
            // A wider, softer halo at 1.18 × rim: 1.121 at full size.
            ring(p, c, side, up, rim * 1.18 * in, 0.25, 0, (float) Math.PI * 2F, DEEP, 0.3f * in, 40);
            double turn = now * 0.04;
            // The inner rotating arc spans 1.2π and is set 0.01 along fwd from the face.
            ring(p, c.m_82549_(fwd.m_82490_(0.01)), side, up, rim * 0.62, 0.16, turn, turn + 1.2 * Math.PI,
                    SILVER, 0.55f * in, 28);
            // Four stars 90° apart orbit the rim together.
            for (int i = 0; i < 4; i++) {
                double ang = now * 0.1 + i * Math.PI / 2;
                Vec3 at = c.m_82549_(side.m_82490_(Math.cos(ang) * rim)).m_82549_(up.m_82490_(Math.sin(ang) * rim));
                MoonGlory.star(p, at, 0.2, SILVER, 0.8f * in, now * 0.07 + i);
            }
            return;
        }
        // After turning, the reflection burst lasts 18 ticks.
        double a = now - m.turnedAt;
        if (a > 18.0) {
            return;
        }
        // The flash and beam start at the contact point when one is set, otherwise at the mirror
        // centre.
        Vec3 hit = m.contact != null ? m.contact : c;
        if (a < 4.0) {
            LegionArts.billboard(p, p.glow, hit, 1.4 - 0.2 * a, SILVER,
                    0.9f * LegionArts.fade(a / 4.0), 0f, 24);
        }
        ring(p, c, side, up, rim * (0.3 + 1.2 * ChampionArtTimeline.easeOut(a / 5.0)), 0.12, 0,
                (float) Math.PI * 2F, SILVER, 0.8f * LegionArts.fade(a / 7.0), 48);
        ring(p, c, side, up, rim * (0.2 + 1.8 * ChampionArtTimeline.easeOut(a / 8.0)), 0.3, 0,
                (float) Math.PI * 2F, MOONLIGHT, 0.45f * LegionArts.fade(a / 9.0), 40);
        // Shards flung forward out of the mirror face, dropping under gravity.
        for (int i = 0; i < 14; i++) {
            double ang = LegionArts.hash(i * 11 + 31) * ((float) Math.PI * 2F);
            double r = rim * LegionArts.hash(i * 11 + 32);
            Vec3 start = c.m_82549_(side.m_82490_(Math.cos(ang) * r)).m_82549_(up.m_82490_(Math.sin(ang) * r));
            Vec3 dir = side.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)))
                    .m_82549_(fwd.m_82490_(0.6 + LegionArts.hash(i * 11 + 33)));
            double speed = 0.08 + 0.12 * LegionArts.hash(i * 11 + 34);
            Vec3 head = start.m_82549_(dir.m_82490_(speed * a)).m_82520_(0, -0.01 * a * a, 0);
            Vec3 tail = start.m_82549_(dir.m_82490_(speed * Math.max(0, a - 2.0)))
                    .m_82520_(0, -0.01 * Math.max(0, a - 2.0) * Math.max(0, a - 2.0), 0);
            p.streak(p.glow, tail, head, 0.06, SILVER, 0f, 0.85f * LegionArts.fade(a / 14.0));
        }
        // The beam from the contact point to the target.
        if (m.beam && m.target != null) {
            // run takes 3 ticks to go from 0 to 1, so the beam head reaches the target at a = 3.
            double run = Mth.m_14008_(a / 3.0, 0.0, 1.0);
            Vec3 head = hit.m_165921_(m.target, ChampionArtTimeline.easeOut(run));
            float life = LegionArts.fade((a - 3.0) / 10.0);
            p.streak(p.glow, hit, head, 0.5, MOONLIGHT, 0.3f * life, 0.45f * life);
            p.streak(p.glow, hit, head, 0.12, SILVER, 0.8f * life, 1.0f * life);
            LegionArts.billboard(p, p.glow, head, 0.5, SILVER, life, 0f, 16);
            for (int i = 0; i < 6; i++) {
                // Six stars sit evenly along the part of the beam drawn so far.
                double t = (i + 0.5) / 6.0 * run;
                MoonGlory.star(p, hit.m_165921_(m.target, t), 0.16, MOONLIGHT, 0.7f * life, a * 0.2 + i);
            }
            // The target flash and halo run from a = 3 to a = 9, starting when the beam arrives.
            if (a >= 3.0 && a < 9.0) {
                double f = a - 3.0;
                LegionArts.billboard(p, p.glow, m.target, 1.3 - 0.15 * f, SILVER,
                        0.85f * LegionArts.fade(f / 6.0), 0f, 20);
                LegionArts.halo(p, p.glow, m.target, 0.3 + 1.0 * ChampionArtTimeline.easeOut(f / 5.0), 0.12,
                        0, (float) Math.PI * 2F, MOONLIGHT, 0.7f * LegionArts.fade(f / 6.0), 36);
            }
        }
    }

    // Brace ------------------------------------------------------------

    private static void brace(KingFxPainter p, ClientLevel lvl, LegionArts.Brace b, double now,
                              float partial) {
        Entity actor = lvl.m_6815_(b.actor);
        double age = now - b.start;
        Vec3 fwd = flat(b.facing);
        Vec3 base = actor != null ? LegionArts.feet(actor, partial)
                : b.bashFrom != null ? b.bashFrom : Vec3.f_82478_;
        double facing = Math.atan2(fwd.f_82481_, fwd.f_82479_);
        // half is 60°, so the guarded arc covers 120° centred on the facing angle.
        double half = Math.toRadians(80) * 0.75;
        boolean bashed = !Double.isNaN(b.bashAt);
        // The guard fades from the bash time if there was a bash, else from endAt, else from age
        // 30.
        double over = bashed ? now - b.bashAt
                : Double.isNaN(b.endAt) ? age - 30.0 : now - b.endAt;
        float in = (float) ChampionArtTimeline.easeOut(age / 4.0) * LegionArts.fade(over / 4.0);
        if (in > 0.01f) {
            float pulse = 0.8f + 0.2f * (float) Math.sin(now * 0.7);
            // jolt is 0 until a block lands. It then fades from blockAt and brightens both the rim
            // and the slats.
            float jolt = Double.isNaN(b.blockAt) ? 0f : LegionArts.fade((now - b.blockAt) / 6.0);
            Vec3 g = base.m_82520_(0, 0.05, 0);
            // White-gold rim plus a wide ember apron.
            p.arc(p.glow, g, 1.45, 0.1, facing - half, facing + half, WHITE_GOLD,
                    (0.55f + 0.4f * jolt) * in * pulse, 22);
            p.arc(p.glow, g, 1.45, 0.6, facing - half, facing + half, EMBER,
                    0.25f * in * pulse, 22);
            // Upright gold slats along the guarded arc, brightest in the middle.
            int n = 16;
            for (int i = 0; i < n; i++) {
                // The 120° arc is cut into 16 slats at radius 1.45.
                double a0 = facing - half + 2 * half * i / n;
                double a1 = facing - half + 2 * half * (i + 1) / n;
                Vec3 start = g.m_82520_(Math.cos(a0) * 1.45, 0, Math.sin(a0) * 1.45);
                Vec3 end = g.m_82520_(Math.cos(a1) * 1.45, 0, Math.sin(a1) * 1.45);
                // Slats brighten toward the middle: sin(π·0.5/16) ≈ 0.1 for the end slats and ≈
                // 0.995 for the central ones.
                float edge = (float) Math.sin(Math.PI * (i + 0.5) / n);
                float a = (0.22f + 0.35f * jolt) * in * edge;
                p.vertex(p.glow, start, GOLD, a);
                p.vertex(p.glow, end, GOLD, a);
                // The top corners sit 2.0 higher with zero alpha, so each slat fades upward.
                p.vertex(p.glow, end.m_82520_(0, 2.0, 0), GOLD, 0f);
                p.vertex(p.glow, start.m_82520_(0, 2.0, 0), GOLD, 0f);
            }
            for (int i = 0; i < 6; i++) {
                // Six embers loop up the arc, each climbing 1.9 in 20 ticks.
                double u = (now * 0.05 + LegionArts.hash(i + 61)) % 1.0;
                double ang = facing + (LegionArts.hash(i + 62) - 0.5) * 2 * half;
                Vec3 at = g.m_82520_(Math.cos(ang) * 1.45, u * 1.9, Math.sin(ang) * 1.45);
                LegionArts.spark(p, at, 0.08, EMBER, in * (float) Math.sin(u * Math.PI));
            }
        }
        // The block flash needs both a block time and a contact point, and it lasts 10 ticks.
        if (!Double.isNaN(b.blockAt) && b.contact != null) {
            double a = now - b.blockAt;
            if (a < 10.0) {
                if (a < 3.0) {
                    LegionArts.billboard(p, p.glow, b.contact, 1.2 - 0.3 * a, WHITE_GOLD,
                            0.9f * LegionArts.fade(a / 3.0), 0f, 20);
                }
                LegionArts.halo(p, p.glow, b.contact, 0.25 + 1.0 * ChampionArtTimeline.easeOut(a / 4.0), 0.14,
                        0, (float) Math.PI * 2F, GOLD, 0.7f * LegionArts.fade(a / 6.0), 32);
                // The spark seed adds the whole tick of the block, so each block gets its own
                // spark pattern.
                BladeLight.sparks(p, b.contact, 71 + (int) b.blockAt, 18, 0.34, a, 9.0);
            }
        }
        // Shield bash: ember fan, white-gold rim and dust.
        if (bashed && b.bashFrom != null && b.bashTo != null) {
            double a = now - b.bashAt;
            if (a > 18.0) {
                return;
            }
            Vec3 bfwd = flat(b.bashTo.m_82546_(b.bashFrom));
            double bf = Math.atan2(bfwd.f_82481_, bfwd.f_82479_);
            Vec3 g = b.bashFrom.m_82520_(0, 0.06, 0);
            // The fan's easing input is a - 1, so the fan already has some reach by a = 3, when
            // the flash starts. reach tends toward 1.2 × 3.0 = 3.6.
            double reach = 1.2 * 3.0 * ChampionArtTimeline.easeOut(Math.max(0, a - 3.0 + 2.0) / 5.0);
            float life = LegionArts.fade((a - 3.0) / 10.0);
            p.fan(p.glow, g, reach, bf - 0.9, bf + 0.9, EMBER, 0f, 0.14f * life, 24);
            p.arc(p.glow, g, reach * 0.92, 0.5, bf - 0.9, bf + 0.9, EMBER, 0.3f * life, 24);
            p.arc(p.glow, g, reach, 0.18, bf - 0.9, bf + 0.9, WHITE_GOLD, 0.8f * life, 24);
            // The dust arc uses the soot layer and spans ±1.0 rad, a bit wider than the ±0.9 glow
            // shapes.
            p.arc(p.soot, g, reach * 0.9, 0.7, bf - 1.0, bf + 1.0, DUST, 0.35f * life, 22);
            // Flash in front of the bash target.
            if (a >= 3.0 && a < 7.0) {
                Vec3 face = b.bashTo.m_82520_(0, 1.0, 0).m_82549_(bfwd.m_82490_(0.5));
                LegionArts.billboard(p, p.glow, face, 1.5, WHITE_GOLD,
                        0.8f * LegionArts.fade((a - 3.0) / 4.0), 0f, 20);
            }
        }
    }

    // Charge -----------------------------------------------------------

    private static void charge(KingFxPainter p, LegionArts.Charge c, double now) {
        double age = now - c.start;
        Vec3 dir = flat(c.to.m_82546_(c.from));
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        c.from.m_82554_(c.to);
        Vec3 g0 = c.from.m_82520_(0, 0.06, 0);
        Vec3 g1 = c.to.m_82520_(0, 0.06, 0);
        boolean running = !Double.isNaN(c.runAt);
        // Before the run, mark builds over 9 ticks. Once runAt is set, mark switches to a fade
        // from the run start.
        float mark = running ? LegionArts.fade((now - c.runAt) / 6.0)
                : (float) ChampionArtTimeline.smooth(age / 9.0);
        // Path markings also stop after age 35, whether or not the run has begun.
        if (mark > 0.01f && age < 35.0) {
            // The path marking crawls from origin to landing, then holds
            // while it fades once the run starts.
            double reach = running ? 1.0 : ChampionArtTimeline.smooth(age / 6.3);
            Vec3 end = g0.m_165921_(g1, Math.min(1.0, reach));
            p.strip(p.glow, g0, end, 0.9, 0.5, EMBER, 0.25f * mark, 0.15f * mark);
            p.strip(p.glow, g0, end, 0.18, 0.1, WHITE_GOLD, 0.7f * mark, 0.5f * mark);
            for (int k = -1; k <= 1; k += 2) {
                Vec3 off = side.m_82490_(k * 1.6);
                p.strip(p.soot, g0.m_82549_(off), end.m_82549_(off), 0.08, 0.06, SCORCH,
                        0.5f * mark, 0.3f * mark);
            }
            // While winding up, a dust ring at the origin shrinks from radius 1.2 to 0.6.
            if (!running) {
                p.ring(p.soot, g0, 1.2 - 0.6 * ChampionArtTimeline.smooth(age / 9.0), 0.5, DUST,
                        0.35f * mark, 24);
            }
        }
        // Everything below needs a run start.
        if (!running) {
            return;
        }
        double t = now - c.runAt;
        // The run takes 7 ticks. u is clamped so the charger holds at the landing afterwards.
        double u = Mth.m_14008_(t / 7.0, 0.0, 1.0);
        // This ease speeds up, then slows down, and is symmetric about the midpoint: u = 0.25
        // gives 0.125, u = 0.5 gives 0.5, u = 0.75 gives 0.875.
        double eased = u < 0.5 ? 2 * u * u : 1 - Math.pow(-2 * u + 2, 2) / 2;
        Vec3 at = c.from.m_165921_(c.to, eased);
        // Wake behind the charger: soot and embers along the covered path,
        // plus a ring at the head while still moving.
        float wake = LegionArts.fade((t - 7.0) / 14.0);
        if (wake > 0.01f) {
            Vec3 ga = c.from.m_82520_(0, 0.08, 0);
            Vec3 gb = at.m_82520_(0, 0.08, 0);
            p.strip(p.soot, ga, gb, 2.0, 1.6, DUST, 0.12f * wake, 0.4f * wake);
            p.strip(p.glow, ga, gb, 0.6, 0.9, EMBER, 0.05f * wake, 0.35f * wake);
            for (int i = 0; i < 10; i++) {
                // Scaling by eased places sparks only on the ground already covered. Sparks placed
                // earlier (smaller f) have risen longer, by 0.05 per tick since the charger
                // passed.
                double f = LegionArts.hash(i * 5 + 81) * eased;
                Vec3 q = c.from.m_165921_(c.to, f)
                        .m_82549_(side.m_82490_((LegionArts.hash(i * 5 + 82) - 0.5) * 2.4))
                        .m_82520_(0, 0.2 + LegionArts.hash(i * 5 + 83) * 1.4
                                + Math.max(0, t - f * 7.0) * 0.05, 0);
                LegionArts.spark(p, q, 0.09, EMBER, wake * 0.9f);
            }
            // The head ring shows only while the charger is still moving (u < 1).
            if (u < 1.0) {
                Vec3 head = at.m_82520_(0, 1.0, 0).m_82549_(dir.m_82490_(0.8));
                ring(p, head, side, new Vec3(0, 1, 0), 1.0, 0.18, 0, (float) Math.PI * 2F, WHITE_GOLD,
                        0.45f, 28);
            }
        }
        // Impact: layered shockwave rings, stronger on a hit.
        if (!Double.isNaN(c.impactAt) && c.stop != null) {
            double a = now - c.impactAt;
            if (a < 20.0) {
                Vec3 g = c.stop.m_82520_(0, 0.06, 0);
                // A miss draws the two glow rings at 60% strength. The dust ring is not scaled by
                // k.
                float k = c.hit ? 1.0f : 0.6f;
                p.ring(p.glow, g, 0.6 + 3.2 * ChampionArtTimeline.easeOut(a / 8.0), 0.3, EMBER,
                        0.7f * k * LegionArts.fade(a / 12.0), 48);
                p.ring(p.glow, g, 0.4 + 2.2 * ChampionArtTimeline.easeOut(a / 6.0), 0.1, WHITE_GOLD,
                        0.8f * k * LegionArts.fade(a / 9.0), 40);
                p.ring(p.soot, g, 0.8 + 2.8 * ChampionArtTimeline.easeOut(a / 10.0), 1.1, DUST,
                        0.4f * LegionArts.fade(a / 16.0), 36);
                // The face flash for a hit lasts 4 ticks, placed 0.9 ahead of the stop point along
                // the run direction.
                if (c.hit && a < 4.0) {
                    Vec3 face = c.stop.m_82520_(0, 1.0, 0).m_82549_(dir.m_82490_(0.9));
                    LegionArts.billboard(p, p.glow, face, 1.8 - 0.3 * a, WHITE_GOLD,
                            0.85f * LegionArts.fade(a / 4.0), 0f, 20);
                }
            }
        }
    }
}
