package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Client artwork for the legion's maneuvers, painted through {@link KingFxPainter}. */
final class ManeuverFx {

    private ManeuverFx() {
    }

    // the palette the art is painted in
    private static final float[] SILVER      = MoonCourtFx.SILVER;
    private static final float[] MOONLIGHT   = MoonCourtFx.MOONLIGHT;
    private static final float[] DEEP        = MoonCourtFx.DEEP;
    private static final float[] PALE        = MoonCourtFx.PALE_VIOLET;
    private static final float[] EMBER       = KingFxPainter.EMBER;
    private static final float[] GOLD        = KingFxPainter.ROYAL_GOLD;
    private static final float[] WHITE_GOLD  = KingFxPainter.WHITE_GOLD;
    private static final float[] DUST        = KingFxPainter.DUST;
    private static final float[] SCORCH      = KingFxPainter.SCORCH;
    private static final float[] IRON        = {0.55f, 0.52f, 0.50f};
    private static final float[] FOX_CORE    = FoxArtsFx.CORE;
    private static final float[] FOX_AMBER   = FoxArtsFx.AMBER;

    static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
        for (LegionArts.Wheel w : LegionArts.WHEELS) wheel(p, lvl, w, now, partial);
        for (LegionArts.Swap  w : LegionArts.SWAPS)  swap(p, w, now);
        for (LegionArts.Sweep w : LegionArts.SWEEPS) sweep(p, w, now);
        for (LegionArts.Hook  h : LegionArts.HOOKS)  hook(p, lvl, h, now, partial);
        for (LegionArts.Zig   z : LegionArts.ZIGS)   zig(p, z, now);
        for (LegionArts.Triumph t : LegionArts.TRIUMPHS) triumph(p, lvl, t, now, partial);
        for (LegionArts.Intercept i : LegionArts.INTERCEPTS) intercept(p, lvl, i, now, partial);
        for (LegionArts.Taunt t : LegionArts.TAUNTS) taunt(p, lvl, t, now, partial);
        for (LegionArts.Snipe s : LegionArts.SNIPES) snipe(p, lvl, s, now, partial);
    }

    /** The snipe: stance rings at the archer's feet, an aim line that brightens as the draw fills,
     *  then the loosed shot's streak and the impact flash. */
    private static void snipe(KingFxPainter p, ClientLevel lvl, LegionArts.Snipe s, double now, float partial) {
        // The actor can be unloaded or gone on this client, so every use of fox below is
        // null-checked.
        Entity fox = lvl.m_6815_(s.actor);
        // A NaN endAt means the snipe is still running. The stance rings stop as soon as an end
        // time is set.
        if (fox != null && Double.isNaN(s.endAt)) {
            Vec3 g = LegionArts.feet(fox, partial).m_82520_(0.0, 0.06, 0.0);
            float on = (float) ChampionArtTimeline.smooth((now - s.stanceAt) / 6.0);
            // stance rings while the snipe is still running
            p.ring(p.glow, g, 1.1, 0.08, FOX_AMBER, 0.45f * on, 32);
            p.ring(p.glow, g, 0.7, 0.04, FOX_CORE, 0.35f * on * (0.7f + 0.3f * (float) Math.sin(now * 0.3)), 24);
        }
        // A negative aimTarget means nothing is aimed at, so no lookup is made.
        Entity mark = s.aimTarget >= 0 ? lvl.m_6815_(s.aimTarget) : null;
        if (fox != null && !Double.isNaN(s.aimAt) && mark != null) {
            // Draw progress clamped to 0..1, so the aim line holds full brightness once the draw
            // is complete.
            double k = Mth.m_14008_((now - s.aimAt) / s.draw, 0.0, 1.0);
            Vec3 eye = fox.m_20299_(partial);
            Vec3 at = mark.m_20318_(partial).m_82520_(0.0, mark.m_20206_() * 0.55, 0.0);
            // aim line from the eye to the target, brighter as the draw fills
            p.streak(p.glow, eye, at, 0.05 + 0.03 * k, FOX_AMBER, (float) (0.12 + 0.45 * k), (float) (0.05 + 0.35 * k));
            if (k > 0.7) {
                // Maps the last 30% of the draw onto 0..1. For example, k = 0.85 gives hot = 0.5.
                float hot = (float) ((k - 0.7) / 0.3);
                p.streak(p.glow, eye, at, 0.02, FOX_CORE, 0.8f * hot, 0.5f * hot);
                // reticle arcs closing in on the target
                Vec3 up = new Vec3(0, 1, 0);
                Vec3 across = flat(at.m_82546_(eye));
                // This is across turned 90 degrees in the horizontal plane. Together with up, it
                // spans a plane facing the archer, so the reticle is seen face-on.
                Vec3 side = new Vec3(-across.f_82481_, 0, across.f_82479_);
                // The reticle radius closes from 1.2 to 0.4 as hot goes from 0 to 1.
                double r = 1.2 - 0.8 * hot;
                for (int q = 0; q < 4; q++) {
                    // Four 0.9 rad arcs, a quarter turn apart, leave gaps between them while the
                    // whole reticle slowly rotates.
                    double a0 = now * 0.1 + q * Math.PI / 2.0, a1 = a0 + 0.9;
                    p.streak(p.glow, at.m_82549_(side.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r)),
                            at.m_82549_(side.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r)),
                            0.05, FOX_CORE, 0.8f * hot, 0.8f * hot);
                }
            }
        }
        if (!Double.isNaN(s.looseAt) && s.looseFrom != null && s.looseTo != null) {
            double t = now - s.looseAt;
            // This return ends the method, so nothing is drawn 16 ticks after the shot is loosed.
            if (t > 16.0) return;
            // the shot's head crosses in 3 ticks, the tail follows 2 ticks behind
            double head = Mth.m_14008_(t / 3.0, 0.0, 1.0);
            double tail = Mth.m_14008_((t - 2.0) / 3.0, 0.0, 1.0);
            // Once the tail reaches the target, the moving streak would have zero length, so it is
            // skipped.
            if (tail < 1.0) {
                Vec3 h = s.looseFrom.m_165921_(s.looseTo, head), b = s.looseFrom.m_165921_(s.looseTo, tail);
                p.streak(p.glow, b, h, 0.35, FOX_AMBER, 0.1f, 0.5f);
                p.streak(p.glow, b, h, 0.09, FOX_CORE, 0.2f, 1.0f);
                if (head < 1.0) LegionArts.spark(p, h, 0.35, FOX_CORE, 0.95f);
            }
            p.streak(p.glow, s.looseFrom, s.looseTo, 0.04, FOX_AMBER, 0.4f * LegionArts.fade(t / 12.0), 0.4f * LegionArts.fade(t / 12.0));
            // impact: a flash and a widening halo at the target point
            double hit = t - 3.0;
            if (hit >= 0.0 && hit < 10.0) {
                if (hit < 4.0) LegionArts.billboard(p, p.glow, s.looseTo, 1.1 - 0.2 * hit, FOX_CORE,
                        0.85f * LegionArts.fade(hit / 4.0), 0.0f, 18);
                LegionArts.halo(p, p.glow, s.looseTo, 0.2 + 0.9 * ChampionArtTimeline.easeOut(hit / 5.0), 0.12, 0.0, 6.2831854820251465,
                        FOX_AMBER, 0.7f * LegionArts.fade(hit / 8.0), 28);
            }
        }
    }

    /** The intercept: a dash trail from the start to the landing point, then a slash fan
     *  facing along the dash and a dust ring at the landing. */
    private static void intercept(KingFxPainter p, ClientLevel lvl, LegionArts.Intercept i, double now, float partial) {
        double age = now - i.start;
        if (age > 26.0 || i.from == null || i.to == null) return;
        Vec3 dir = flat(i.to.m_82546_(i.from));
        // the dash: fast start, slow stop
        double u = Math.min(1.0, age / 4.0);
        // Quadratic ease-out: at age 2, u = 0.5, and the dash has covered 0.75 of the distance.
        Vec3 at = i.from.m_165921_(i.to, 1.0 - (1.0 - u) * (1.0 - u));
        // The wake stays at full strength until arrival at tick 4 and then fades over 12 ticks.
        float wake = LegionArts.fade((age - 4.0) / 12.0);
        p.strip(p.soot, i.from.m_82520_(0, 0.07, 0), at.m_82520_(0, 0.07, 0), 1.4, 1.0, DUST, 0.15f * wake, 0.4f * wake);
        p.streak(p.glow, i.from.m_82520_(0, 0.9, 0), at.m_82520_(0, 0.9, 0), 0.14, GOLD, 0.0f, 0.6f * wake);
        // after arrival: the slash fan over the landing point
        double a = age - 4.0;
        // Returning here means the slash, fan and dust ring only appear in the 12 ticks after
        // arrival.
        if (a < 0.0 || a > 12.0) return;
        Vec3 g = i.to.m_82520_(0, 0.06, 0);
        // Angle of the dash direction, measured from +X toward +Z. The fan is centred on it.
        double facing = Math.atan2(dir.f_82481_, dir.f_82479_);
        float life = LegionArts.fade(a / 10.0);
        if (a < 4.0) LegionArts.billboard(p, p.glow, i.to.m_82520_(0, 1.1, 0).m_82549_(dir.m_82490_(0.9)),
                1.5 - 0.25 * a, WHITE_GOLD, 0.85f * LegionArts.fade(a / 4.0), 0.0f, 20);
        // fan of half-angle 0.8 rad, growing outward
        double reach = 1.0 + 2.4 * ChampionArtTimeline.easeOut(a / 5.0);
        p.fan(p.glow, g, reach, facing - 0.8, facing + 0.8, EMBER, 0.0f, 0.18f * life, 20);
        p.arc(p.glow, g, reach, 0.18, facing - 0.8, facing + 0.8, WHITE_GOLD, 0.8f * life, 20);
        // dust ring at the landing
        p.ring(p.soot, g, 0.6 + 1.8 * ChampionArtTimeline.easeOut(a / 7.0), 0.7, DUST, 0.35f * LegionArts.fade(a / 12.0), 28);
    }

    /** The taunt: a wind-up glow over the actor, a roar of expanding rings, then spinning crowns
     *  over every held entity with a tether back to the actor. */
    private static void taunt(KingFxPainter p, ClientLevel lvl, LegionArts.Taunt t, double now, float partial) {
        Entity actor = lvl.m_6815_(t.actor);
        double age = now - t.start;
        Vec3 g = (actor != null ? LegionArts.feet(actor, partial) : t.at).m_82520_(0, 0.06, 0);
        // A NaN roarAt means the taunt is still winding up. Returning skips the roar rings and the
        // held marks.
        if (Double.isNaN(t.roarAt)) {
            float in = (float) ChampionArtTimeline.smooth(age / 8.0);
            if (actor != null) LegionArts.billboard(p, p.glow, LegionArts.chest(actor, partial).m_82520_(0, 1.6, 0),
                    0.4 + 0.5 * in, EMBER, 0.7f * in, 0.0f, 16);
            p.ring(p.soot, g, 1.4 - 0.6 * in, 0.5, DUST, 0.3f * in, 24);
            return;
        }
        double r = now - t.roarAt;
        if (r < 14.0) {
            p.ring(p.glow, g, 0.6 + 7.0 * ChampionArtTimeline.easeOut(r / 8.0), 0.3, EMBER, 0.7f * LegionArts.fade(r / 12.0), 56);
            p.ring(p.glow, g, 0.4 + 5.6000000000000005 * ChampionArtTimeline.easeOut(r / 6.0), 0.12, WHITE_GOLD, 0.8f * LegionArts.fade(r / 9.0), 56);
            p.ring(p.soot, g, 0.8 + 7.0 * ChampionArtTimeline.easeOut(r / 11.0), 1.3, DUST, 0.35f * LegionArts.fade(r / 14.0), 48);
            if (actor != null && r < 5.0) LegionArts.billboard(p, p.glow, LegionArts.chest(actor, partial).m_82520_(0, 0.4, 0),
                    2.0 - 0.3 * r, GOLD, 0.6f * LegionArts.fade(r / 5.0), 0.0f, 22);
        }
        // held entities stay marked until 6 ticks after the hold ends
        double hold = Double.isNaN(t.holdUntil) ? 0.0 : t.holdUntil - now;
        if (hold <= -6.0) return;
        // The marks fade in over the first 4 ticks after the roar and fade out as hold falls
        // toward -6.
        float on = (float) ChampionArtTimeline.smooth(r / 4.0) * LegionArts.fade(-hold / 6.0);
        Vec3 him = actor != null ? LegionArts.chest(actor, partial) : g.m_82520_(0, 1.2, 0);
        for (int id : t.held) {
            Entity held = lvl.m_6815_(id);
            // Held entities that are unloaded or dead get no crown or tether.
            if (held == null || !held.m_6084_()) continue;
            // a spinning crown of segments over the held entity's head
            Vec3 crown = LegionArts.feet(held, partial).m_82520_(0, held.m_20206_() + 0.1, 0);
            // Adding the id offsets each crown's phase, so crowns on different entities do not
            // spin in step.
            double turn = now * 0.12 + id;
            for (int k = 0; k < 6; k++) {
                // Six segments, 60 degrees apart, each 0.6 rad long, leaving a short gap between
                // neighbours.
                double a0 = turn + k * 6.2831855F / 6.0F, a1 = a0 + 0.6;
                p.streak(p.glow, crown.m_82520_(Math.cos(a0) * 0.45, 0, Math.sin(a0) * 0.45),
                        crown.m_82520_(Math.cos(a1) * 0.45, 0, Math.sin(a1) * 0.45),
                        0.08, k % 2 == 0 ? GOLD : EMBER, 0.8f * on, 0.8f * on);
            }
            // tether from the held entity back to the actor's chest
            if (r < 12.0) p.streak(p.glow, LegionArts.feet(held, partial).m_82520_(0, held.m_20206_() * 0.6, 0), him,
                    0.06, EMBER, 0.5f * LegionArts.fade(r / 12.0), 0.1f * LegionArts.fade(r / 12.0));
        }
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A vertical or zero vector has no horizontal direction to normalise, so +Z is used
        // instead of dividing by a near-zero length.
        return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /** An angular band of radius {@code r} around {@code c} in the u/v plane: its width swells toward
     *  the middle of the span and its alpha rises along the sweep. */
    private static void band(KingFxPainter p, Vec3 c, Vec3 u, Vec3 v, double r, double from, double to, double width,
                             float[] edge, float[] body, float alpha) {
        // Nearly invisible bands are skipped entirely.
        if (alpha <= 0.01f) return;
        int n = 18;
        Vec3 pIn = null, pEdge = null, pOut = null;
        float pa = 0;
        for (int i = 0; i <= n; i++) {
            double s = i / (double) n;
            double th = Mth.m_14139_(s, from, to);
            Vec3 dir = u.m_82490_(Math.cos(th)).m_82549_(v.m_82490_(Math.sin(th)));
            // The sin^0.8 profile is zero at both ends and equals width at s = 0.5, so the band
            // tapers to points.
            double w = width * Math.pow(Math.sin(Math.PI * s), 0.8);
            // Alpha runs from 35% at the start of the sweep to 100% at its end.
            float a = alpha * (0.35f + 0.65f * (float) s);
            Vec3 in = c.m_82549_(dir.m_82490_(r - w));
            Vec3 e  = c.m_82549_(dir.m_82490_(r));
            Vec3 out = c.m_82549_(dir.m_82490_(r + 0.05 + w * 0.2));
            // Quads join the previous sample to the current one, so the first pass only records
            // positions. This gives 18 segments from 19 samples.
            if (pIn != null) {
                // Two quads per segment: a faint body from the inner radius to the edge, then a
                // fringe from the edge out to zero alpha.
                p.vertex(p.glow, pIn, body, 0.15f * pa);
                p.vertex(p.glow, in,  body, 0.15f * a);
                p.vertex(p.glow, e,   edge, a);
                p.vertex(p.glow, pEdge, edge, pa);
                p.vertex(p.glow, pEdge, edge, pa);
                p.vertex(p.glow, e,   edge, a);
                p.vertex(p.glow, out, edge, 0.0f);
                p.vertex(p.glow, pOut, edge, 0.0f);
            }
            pIn = in; pEdge = e; pOut = out; pa = a;
        }
    }

    /** The wheel: twin bands spinning around the actor, a glide trail along the bent path with
     *  rising stars, and landing rings at the end. */
    private static void wheel(KingFxPainter p, ClientLevel lvl, LegionArts.Wheel w, double now, float partial) {
        Entity actor = lvl.m_6815_(w.actor);
        double age = now - w.start;
        // Timeline: wind-up 0–6, glide 6–22, landing 22–32, and the trail's fade runs to 36.
        // Nothing is drawn after 44.
        if (age > 44.0) return;
        Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        Vec3 centre = actor != null ? LegionArts.chest(actor, partial) : w.from.m_82520_(0, 1.1, 0);
        double glide = age - 6.0;
        // The bands fade in over 5 ticks and fade out over 8 ticks once the glide ends at age 22.
        float on = (float) ChampionArtTimeline.smooth(age / 5.0) * LegionArts.fade((age - 6.0 - 16.0) / 8.0);
        // two opposed bands around the actor, spinning faster once the glide starts
        if (on > 0.01f) {
            // Continuous at glide = 0. During the glide, spin adds 0.75 rad per tick, capped after
            // 16 ticks (12 rad).
            double turn = glide < 0 ? age * 0.08 : age * 0.08 + Math.min(glide, 16.0) * 0.75;
            // During the glide, the band radius is fixed instead of growing.
            double r = glide < 0 ? 0.6 + 1.3 * ChampionArtTimeline.easeOut(age / 6.0) : 1.8000000000000003;
            for (int k = 0; k < 2; k++) {
                // The k * PI offset puts the two bands on opposite sides. Each covers 1.9 rad.
                double a0 = turn + k * Math.PI, span = 1.9;
                Vec3 c = centre.m_82520_(0, Math.sin(turn * 0.7 + k) * 0.15, 0);
                band(p, c, x, z, r, a0, a0 + span, 0.38, SILVER, MOONLIGHT, 0.85f * on);
            }
            p.ring(p.glow, centre, r, 0.05, PALE, 0.25f * on, 40);
        }
        // the glide: a ground trail along the bent path, with stars rising behind the head
        if (glide >= 0.0) {
            double head = Math.min(1.0, ChampionArtTimeline.smooth(glide / 16.0));
            float wake = LegionArts.fade((glide - 16.0) / 14.0);
            Vec3 prev = null;
            for (int i = 0; i <= 16; i++) {
                // Only the part of the bent path the head has reached is drawn, using 17 samples
                // from 0 to head.
                double u = head * i / 16.0;
                double[] q = ChampionArtTimeline.bend(w.from.f_82479_, w.from.f_82481_, w.bend.f_82479_, w.bend.f_82481_, w.to.f_82479_, w.to.f_82481_, u);
                Vec3 g = new Vec3(q[0], w.from.f_82480_ + 0.06, q[1]);
                if (prev != null) {
                    float a = wake * (float) (0.25 + 0.75 * i / 16.0);
                    p.strip(p.glow, prev, g, 1.6, 1.6, DEEP, 0.12f * a, 0.12f * a);
                    p.strip(p.glow, prev, g, 0.25, 0.25, SILVER, 0.5f * a, 0.5f * a);
                }
                prev = g;
            }
            for (int i = 0; i < 10; i++) {
                // Seeding with start gives each wheel different star positions along the path. The
                // sideways scatter below is not seeded, so it repeats across wheels.
                double u = LegionArts.hash(i * 11 + (int) w.start) * head;
                double[] q = ChampionArtTimeline.bend(w.from.f_82479_, w.from.f_82481_, w.bend.f_82479_, w.bend.f_82481_, w.to.f_82479_, w.to.f_82481_, u);
                // A star starts rising once the glide head has passed its point, u * 16 ticks into
                // the glide, and climbs 0.07 per tick.
                double rise = Math.max(0.0, glide - u * 16.0) * 0.07;
                Vec3 s = new Vec3(q[0] + (LegionArts.hash(i * 11 + 3) - 0.5) * 1.6,
                        w.from.f_82480_ + 0.2 + rise, q[1] + (LegionArts.hash(i * 11 + 5) - 0.5) * 1.6);
                MoonGlory.star(p, s, 0.14, SILVER, wake * 0.8f, now * 0.05 + i);
            }
        }
        // landing: expanding rings at the actor's feet and around the centre
        double end = glide - 16.0;
        // The landing rings need the live actor for its feet, so they are skipped if the actor is
        // gone.
        if (end >= 0.0 && end < 10.0 && actor != null) {
            Vec3 g = LegionArts.feet(actor, partial).m_82520_(0, 0.06, 0);
            p.ring(p.glow, g, 0.6 + 2.4 * ChampionArtTimeline.easeOut(end / 6.0), 0.2, MOONLIGHT, 0.6f * LegionArts.fade(end / 10.0), 40);
            p.ring(p.glow, centre, 1.2 + 1.6 * ChampionArtTimeline.easeOut(end / 5.0), 0.08, SILVER, 0.5f * LegionArts.fade(end / 8.0), 40);
        }
    }

    /** The swap: moonlight columns at both positions with gathering stars, an arcing rib between
     *  them with stars travelling along it, then a flash and ring at each end. */
    private static void swap(KingFxPainter p, LegionArts.Swap w, double now) {
        double age = now - w.start;
        if (age > 30.0 || w.mine == null || w.theirs == null) return;
        for (Vec3 at : new Vec3[]{w.mine, w.theirs}) {
            Vec3 g = at.m_82520_(0, 0.06, 0);
            // Both columns share one fade: in over 5 ticks, out over 6 from tick 12.
            float col = (float) ChampionArtTimeline.smooth(age / 5.0) * LegionArts.fade((age - 12.0) / 6.0);
            if (col > 0.01f) {
                p.wall(p.glow, g, 0.55, 3.0, MOONLIGHT, 0.4f * col, 0.0f, 24);
                p.wall(p.glow, g, 0.25, 3.4, SILVER, 0.6f * col, 0.0f, 16);
                p.ring(p.glow, g, 1.0 - 0.4 * ChampionArtTimeline.smooth(age / 12.0), 0.12, PALE, 0.6f * col, 32);
            }
            // stars spiralling inward and upward
            for (int i = 0; i < 8; i++) {
                // The hash term staggers each star's start by up to 0.3 of the spiral, so the
                // stars do not arrive together.
                double u = Mth.m_14008_(age / 5.0 - LegionArts.hash(i * 7 + 1) * 0.3, 0.0, 1.0);
                double ang = LegionArts.hash(i * 7 + 2) * 6.2831855F + age * 0.3;
                double r = 1.1 * (1.0 - u);
                Vec3 s = g.m_82520_(Math.cos(ang) * r, 0.3 + u * 1.6, Math.sin(ang) * r);
                // sin(u * PI) is zero at both ends of the spiral, so stars appear and vanish
                // without popping.
                MoonGlory.star(p, s, 0.12, SILVER, 0.8f * (float) Math.sin(u * Math.PI) * LegionArts.fade((age - 12.0) / 3.0), i);
            }
            // The flash and ring start at tick 12, as the columns begin to fade.
            double f = age - 12.0;
            if (f >= 0.0 && f < 10.0) {
                if (f < 4.0) LegionArts.billboard(p, p.glow, g.m_82520_(0, 1.1, 0), 1.6 - 0.25 * f, SILVER,
                        0.85f * LegionArts.fade(f / 4.0), 0.0f, 22);
                p.ring(p.glow, g, 0.4 + 2.0 * ChampionArtTimeline.easeOut(f / 6.0), 0.2, MOONLIGHT, 0.6f * LegionArts.fade(f / 10.0), 40);
            }
        }
        // the rib: a parabolic arc between both positions with two stars running along it
        float rib = (float) ChampionArtTimeline.smooth((age - 5.0 + 2.0) / 3.0) * LegionArts.fade((age - 12.0) / 4.0);
        if (rib > 0.01f) {
            Vec3 a = w.mine.m_82520_(0, 1.2, 0), b = w.theirs.m_82520_(0, 1.2, 0);
            double span = a.m_82554_(b);
            // The rib height grows with distance but is capped at 3. For example, span 8 gives
            // 2.8, and span 10 would give 3.3 but is capped to 3.
            Vec3 lift = new Vec3(0, Math.min(3.0, 0.25 * span + 0.8), 0);
            Vec3 prev = a;
            for (int i = 1; i <= 20; i++) {
                double u = i / 20.0;
                // 4u(1 - u) is 0 at both ends and 1 at the midpoint, so the arc meets both anchors
                // and peaks at the full lift.
                Vec3 q = a.m_165921_(b, u).m_82549_(lift.m_82490_(4.0 * u * (1.0 - u)));
                p.streak(p.glow, prev, q, 0.25, MOONLIGHT, 0.35f * rib, 0.35f * rib);
                p.streak(p.glow, prev, q, 0.06, SILVER, 0.9f * rib, 0.9f * rib);
                prev = q;
            }
            for (int k = 0; k < 2; k++) {
                // Each star loops along the rib about every 8.3 ticks (1 / 0.12). The two stars
                // are half a loop apart.
                double u = (age * 0.12 + k * 0.5) % 1.0;
                // The second star runs in reverse, from theirs to mine.
                double uu = k == 0 ? u : 1.0 - u;
                Vec3 q = a.m_165921_(b, uu).m_82549_(lift.m_82490_(4.0 * uu * (1.0 - uu)));
                MoonGlory.star(p, q, 0.3, SILVER, rib, age * 0.2 + k);
            }
        }
    }

    /** The sweep: a gathering ring, then two full-circle crescent slashes at different heights,
     *  each followed by dust and ember shock rings. */
    private static void sweep(KingFxPainter p, LegionArts.Sweep w, double now) {
        double age = now - w.start;
        if (age > 44.0 || w.at == null) return;
        Vec3 g = w.at.m_82520_(0, 0.06, 0);
        Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        // flat guards against a vertical or zero facing. The slashes start a quarter turn off from
        // this angle.
        double base = Math.atan2(flat(w.facing).f_82481_, flat(w.facing).f_82479_);

        // wind-up: a tightening dust ring and the outline of the slash radius
        if (age < 10) {
            float in = (float) ChampionArtTimeline.smooth(age / 8.0);
            p.ring(p.soot, g, 1.6 - 0.8 * in, 0.6, DUST, 0.35f * in, 28);
            p.ring(p.glow, g, 3.8, 0.08, EMBER, 0.35f * in, 48);
        }

        // two slashes, 5 ticks apart
        for (int k = 0; k < 2; k++) {
            // The slashes start at ticks 8 and 13. Each is drawn for 13 ticks.
            double t = age - 8.0 - k * 5;
            if (t < 0.0 || t > 13.0) continue;
            double head = Mth.m_14008_(t / 5.0, 0.0, 1.0);
            // The tail trails the head by 3 ticks, and both take 5 ticks to cross the circle.
            double tail = Mth.m_14008_((t - 3) / 5.0, 0.0, 1.0);
            float life = LegionArts.fade((t - 5.0) / 8.0);
            Vec3 c = g.m_82520_(0, k == 0 ? 1.15 : 0.75, 0);
            double from = base + Math.PI / 2.0;
            // Subtracting a full turn makes the crescent go all the way around in the negative
            // direction.
            double to = from - 6.2831854820251465;
            BladeLight.crescent(p, c, x, z, 3.5999999999999996, from, to,
                    k == 0 ? 0.55 : 0.75, head, tail, life);
            // shock rings once the slash has passed
            if (t >= 3 && t < 12) {
                double a = t - 3;
                p.ring(p.soot, g, 1.0 + 4.8 * ChampionArtTimeline.easeOut(a / 7.0), k == 1 ? 1.4 : 0.9, DUST, (k == 1 ? 0.5f : 0.3f) * LegionArts.fade(a / 9.0), 40);
                p.ring(p.glow, g, 0.8 + 3.8 * ChampionArtTimeline.easeOut(a / 5.0), 0.18, EMBER, 0.55f * LegionArts.fade(a / 7.0), 40);
            }
        }
    }

    /** The hook: a lit aim line on the ground, then the thrown chain and its barbed head, with the
     *  outcome played out once a result arrives. */
    private static void hook(KingFxPainter p, ClientLevel lvl, LegionArts.Hook h, double now, float partial) {
        double age = now - h.start;
        if (age > 44.0) return;
        Vec3 g0 = h.from.m_82520_(0, 0.06, 0), g1 = h.aim.m_82520_(0, 0.06, 0);
        // readying: the aim line lights up, fading after the throw
        float mark = Double.isNaN(h.throwAt) ? (float) ChampionArtTimeline.smooth(age / 8.0)
                : LegionArts.fade((now - h.throwAt) / 6.0);
        if (mark > 0.01f) {
            p.strip(p.glow, g0, g1, 0.6, 0.3, EMBER, 0.2f * mark, 0.1f * mark);
            p.strip(p.glow, g0, g1, 0.12, 0.08, WHITE_GOLD, 0.6f * mark, 0.45f * mark);
            p.ring(p.glow, g1, 0.9, 0.1, EMBER, 0.5f * mark, 28);
        }
        // Nothing beyond the aim line is drawn until the hook is thrown.
        if (Double.isNaN(h.throwAt) || h.hand == null) return;

        Entity actor = lvl.m_6815_(h.actor);
        // The live actor's chest, pushed 0.5 along the aim, is used when the actor is present.
        // Otherwise the stored hand position is used.
        Vec3 hand = actor != null ? LegionArts.chest(actor, partial).m_82549_(flat(h.aim.m_82546_(h.from)).m_82490_(0.5)) : h.hand;
        // where the tip is, and how much the chain sags
        Vec3 head;
        float slack = 0.0f;
        double fly = now - h.throwAt;
        if (Double.isNaN(h.resultAt)) {
            // in flight: the tip travels out to its target point
            head = h.hand.m_165921_(h.head, ChampionArtTimeline.easeOut(Math.min(1.0, fly / 4.0)));
        } else {
            double t = now - h.resultAt;
            // A result of 1 is handled as caught and 3 as struck. Any other value plays the miss.
            if (h.result == 1) {
                // caught: the tip follows the victim, or the pull point if the victim is gone
                Entity victim = h.victim >= 0 ? lvl.m_6815_(h.victim) : null;
                head = victim != null ? LegionArts.chest(victim, partial)
                        : h.pullTo != null ? h.pullTo.m_82520_(0, 1.0, 0) : h.head;
                // taut at first, then going slack
                slack = (float) ChampionArtTimeline.smooth((t - 6.0 - 2.0) / 6.0);
                if (t < 3.0) {
                    LegionArts.billboard(p, p.glow, head, 1.0 - 0.2 * t, WHITE_GOLD, 0.8f * LegionArts.fade(t / 3.0), 0.0f, 18);
                    BladeLight.sparks(p, head, h.actor * 13, 14, 0.25, t, 8.0);
                }
                // a later flash in front of the actor
                double b = t - 6.0 - 2;
                if (b >= 3 && b < 7 && actor != null)
                    LegionArts.billboard(p, p.glow, LegionArts.chest(actor, partial).m_82549_(flat(h.aim.m_82546_(h.from)).m_82490_(1.1)),
                            1.4, WHITE_GOLD, 0.8f * LegionArts.fade((b - 3.0) / 4.0), 0.0f, 20);
                // After 16 ticks the caught chain is no longer drawn.
                if (t > 16.0) return;
            } else if (h.result == 3) {
                // flash and sparks at the tip, then the chain reels back to the hand
                if (t < 4) {
                    LegionArts.billboard(p, p.glow, h.head, 1.2 - 0.2 * t, WHITE_GOLD, 0.85f * LegionArts.fade(t / 4.0), 0.0f, 18);
                    BladeLight.sparks(p, h.head, h.actor * 17, 16, 0.3, t, 9.0);
                }
                // Reeling waits 2 ticks after the flash and then takes 6 ticks.
                double u = Math.min(1.0, Math.max(0.0, t - 2.0) / 6.0);
                head = h.head.m_165921_(hand, ChampionArtTimeline.smooth(u));
                // Once fully reeled in, the chain and head are not drawn.
                if (u >= 1) return;
            } else {
                // miss: the tip drops and the chain reels back to the hand
                double u = Math.min(1.0, t / 7.0);
                head = h.head.m_82520_(0, -0.9 * Math.min(1.0, t / 3.0), 0).m_165921_(hand, ChampionArtTimeline.smooth(u));
                if (u >= 1) return;
            }
        }
        // the chain from hand to tip, sagging with slack
        Vec3 prev = hand;
        // About 2.2 links per block, with at least 6. A 10-block throw gives 22 links.
        int n = Math.max(6, (int) (hand.m_82554_(head) * 2.2));
        for (int i = 1; i <= n; i++) {
            double u = i / (double) n;
            // The sag is zero at both ends, so the chain stays attached to the hand and the tip.
            Vec3 q = hand.m_165921_(head, u).m_82520_(0, -Math.sin(u * Math.PI) * (0.15 + 0.9 * slack), 0);
            p.streak(p.glow, prev, q, 0.09, i % 2 == 0 ? GOLD : IRON, 0.85f * (1.0f - 0.6f * slack), 0.85f * (1.0f - 0.6f * slack));
            prev = q;
        }
        // the head and its two barbs at the tip
        Vec3 dir = flat(head.m_82546_(hand));
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        p.streak(p.glow, head.m_82546_(dir.m_82490_(0.3)), head.m_82549_(dir.m_82490_(0.25)), 0.12, WHITE_GOLD, 0.9f, 0.9f);
        p.streak(p.glow, head.m_82549_(dir.m_82490_(0.25)), head.m_82549_(side.m_82490_(0.35)).m_82520_(0, -0.2, 0), 0.08, GOLD, 0.9f, 0.40f);
        p.streak(p.glow, head.m_82549_(dir.m_82490_(0.25)), head.m_82546_(side.m_82490_(0.35)).m_82520_(0, -0.2, 0), 0.08, GOLD, 0.9f, 0.40f);
    }

    /** The zig: a ring at the take-off point, an arcing hop trail, and rings at the landing. */
    private static void zig(KingFxPainter p, LegionArts.Zig z, double now) {
        if (z.from == null || z.to == null) return;
        // The zig's timeline is measured from the hop, not from a start time.
        double t = now - z.hopAt;
        if (t > 18.0) return;
        float life = LegionArts.fade((t - 4.0) / 14.0);
        Vec3 g0 = z.from.m_82520_(0, 0.06, 0), g1 = z.to.m_82520_(0, 0.06, 0);
        // take-off ring
        p.ring(p.glow, g0, 0.3 + 0.8 * ChampionArtTimeline.easeOut(t / 5.0), 0.12, FOX_AMBER, 0.55f * LegionArts.fade(t / 8.0), 24);
        // the hop: a low arc drawn out over 4 ticks
        double head = Math.min(1.0, t / 4.0);
        Vec3 prev = g0.m_82520_(0, 0.5, 0);
        for (int i = 1; i <= 10; i++) {
            double u = head * i / 10.0;
            Vec3 q = g0.m_165921_(g1, u).m_82520_(0, 0.5 + Math.sin(u * Math.PI) * 0.9, 0);
            p.streak(p.glow, prev, q, 0.22, FOX_AMBER, 0.3f * life, 0.3f * life);
            p.streak(p.glow, prev, q, 0.06, FOX_CORE, 0.8f * life, 0.8f * life);
            prev = q;
        }
        // landing rings
        if (t >= 3.0) {
            // a = t - 3, so the landing rings start a tick before the hop arc completes at t = 4.
            double a = t - 4.0 + 1;
            p.ring(p.glow, g1, 0.3 + 1.0 * ChampionArtTimeline.easeOut(a / 5.0), 0.14, FOX_AMBER, 0.6f * LegionArts.fade(a / 9.0), 24);
            p.ring(p.soot, g1, 0.4 + 0.9 * ChampionArtTimeline.easeOut(a / 6.0), 0.5, DUST, 0.3f * LegionArts.fade(a / 10.0), 24);
        }
    }

    /** The triumph: a column and rings in the actor's colour, with sparks rising inside the column. */
    private static void triumph(KingFxPainter p, ClientLevel lvl, LegionArts.Triumph t, double now, float partial) {
        Entity actor = lvl.m_6815_(t.actor);
        double age = now - t.start;
        if (actor == null || age > 36.0) return;
        // The switch has no default, so every legion kind must be listed. Adding a kind without a
        // colour here fails to compile.
        float[] col =
            actor instanceof NewKingBossEntity        ? EMBER :
            actor instanceof OldKingdomLegionEntity leg ? switch (leg.getLegionKind()) {
                case HUGUAN -> FOX_AMBER;
                case YUESHEN -> MOONLIGHT;
                case JINJUN  -> GOLD;
            } :
            WHITE_GOLD;
        Vec3 g = LegionArts.feet(actor, partial).m_82520_(0, 0.06, 0);
        // Fades in over 4 ticks and fades out from age 22 to 32, before the 36-tick cutoff.
        float on = (float) ChampionArtTimeline.smooth(age / 4.0) * LegionArts.fade((age - 26.0 + 4.0) / 10.0);
        p.wall(p.glow, g, 0.7, 4.5, col, 0.30f * on, 0.0f, 24);
        p.ring(p.glow, g, 0.5 + 2.6 * ChampionArtTimeline.easeOut(age / 8.0), 0.22, col, 0.6f * LegionArts.fade(age / 12.0), 40);
        p.ring(p.soot, g, 0.6 + 2.2 * ChampionArtTimeline.easeOut(age / 10.0), 0.8, DUST, 0.3f * LegionArts.fade(age / 14.0), 32);
        // sparks rising inside the column
        for (int i = 0; i < 10; i++) {
            // Each spark climbs the 3.6-block column once every 25 ticks. Its hash offset staggers
            // the starts.
            double u = (age * 0.04 + LegionArts.hash(i * 5 + 1)) % 1.0;
            double ang = LegionArts.hash(i * 5 + 2) * 6.2831855F + age * 0.05;
            Vec3 s = g.m_82520_(Math.cos(ang) * 0.9, u * 3.6, Math.sin(ang) * 0.9);
            LegionArts.spark(p, s, 0.12, i % 2 == 0 ? WHITE_GOLD : col, 0.85f * on * (float) Math.sin(u * Math.PI));
        }
        if (age < 5.0) LegionArts.billboard(p, p.glow, LegionArts.chest(actor, partial).m_82520_(0, 1.4, 0),
                1.6 - 0.25 * age, WHITE_GOLD, 0.7f * LegionArts.fade(age / 5.0), 0.0f, 20);
    }
}
