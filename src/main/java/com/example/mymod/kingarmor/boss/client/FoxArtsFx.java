/*
 * Draws the client-side glow effects for the four kinds of art that LegionArts tracks: escape
 * leaps, arrow volleys, guard stances and shadow dashes. draw is the single entry point and is
 * called with the current time and the partial tick. It walks each LegionArts list and passes
 * every record to its routine. Each routine measures the record's age from its start time and
 * chooses which phases to paint from age windows, so the same record gives a different picture on
 * every frame. The only state written here is Volley.last, which keeps each target's last known
 * chest point.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushGeometry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Glow effects for the escape, volley, guard and shadow arts tracked by {@link LegionArts}. */
final class FoxArtsFx {
    /**
     * These fields point at the palettes of FoxHuntFx, KingFxPainter and BladeLight, so these
     * effects share colours with those classes and no colour is defined here.
     */
    static final float[] CORE = FoxHuntFx.CORE;
    static final float[] GOLD = FoxHuntFx.GOLD;
    static final float[] AMBER = FoxHuntFx.AMBER;
    static final float[] CREST = FoxHuntFx.CREST;
    static final float[] DUST = KingFxPainter.DUST;
    static final float[] HAZE = BladeLight.HAZE;

    private FoxArtsFx() {}

    /**
     * Art types are painted in a fixed order: escapes, volleys, guards, then shadows. Only volley
     * and guard need the level and partial tick, because they look up live entities.
     */
    static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
        for (LegionArts.Escape e : LegionArts.ESCAPES) escape(p, e, now);
        for (LegionArts.Volley v : LegionArts.VOLLEYS) volley(p, lvl, v, now, partial);
        for (LegionArts.Guard g : LegionArts.GUARDS) guard(p, lvl, g, now, partial);
        for (LegionArts.Shadow s : LegionArts.SHADOWS) shadow(p, s, now);
    }

    /* ------------------------------------------------------------------ ashflip */

    /** Point along the escape leap: eased forward and arched upward. */
    private static Vec3 flipPoint(LegionArts.Escape e, double u) {
        // The clamp lets callers pass values outside 0..1 and still get a point on the leap.
        // Horizontal progress is eased, while the arch is a plain sine of the raw fraction.
        u = Mth.m_14008_(u, 0, 1);
        // The arch adds sin(uπ)·2.2 + 1.0 on top of the straight line, so the path sits 1.0 above
        // both ends and peaks 3.2 above the line at u = 0.5.
        return e.from.m_165921_(e.to, ChampionArtTimeline.easeOut(u)).m_82520_(0,
                Math.sin(u * Math.PI) * 2.2 + 1.0, 0);
    }

    private static void escape(KingFxPainter p, LegionArts.Escape e, double now) {
        // The start burst is asked for on every frame and decides for itself whether it is inside
        // its 12-unit window.
        double age = now - e.start;
        burst(p, e.from, age);

        /* The ember trail follows the leap, its tail lagging behind the head. */
        double head = age / 9, tail = (age - 4) / 9;
        // head reaches the destination at age 9 and tail trails 4 units behind it. The trail is
        // drawn until tail reaches 1 at age 13. At age 6 the lit span runs from fraction 0.22 to
        // 0.67 of the leap.
        if (tail < 1) {
            int n = 10;
            float life = LegionArts.fade((age - 9) / 6);
            for (int i = 0; i < n; i++) {
                // The ten segments split the span between the clamped tail and head. Their alpha
                // rises from 0 at the tail end to life at the head end, so the trail tapers
                // backward.
                double u0 = Mth.m_14139_(i / (double) n, Math.max(0, tail), Math.min(1, head));
                double u1 = Mth.m_14139_((i + 1) / (double) n, Math.max(0, tail), Math.min(1, head));
                Vec3 a = flipPoint(e, u0), b = flipPoint(e, u1);
                float a0 = life * i / n, a1 = life * (i + 1) / n;
                // Three streaks are stacked per segment, wide faint amber under narrow gold under
                // a thin bright core, which gives a soft edge around a hot centre.
                p.streak(p.glow, a, b, 0.6, AMBER, 0.3f * a0, 0.3f * a1);
                p.streak(p.glow, a, b, 0.2, GOLD, 0.55f * a0, 0.55f * a1);
                p.streak(p.glow, a, b, 0.05, CORE, 0.85f * a0, 0.85f * a1);
            }
        }

        /* Landing rings at the destination. */
        double land = age - 9;
        // The rings start when the leap lands at age 9 and are drawn for 14 more units. The dust
        // ring grows over 8 units and the amber ring over 6, so the amber ring reaches full size
        // first.
        if (land >= 0 && land < 14) {
            Vec3 g = e.to.m_82520_(0, 0.05, 0);
            float a = LegionArts.fade(land / 14);
            p.ring(p.soot, g, 0.4 + 1.3 * ChampionArtTimeline.easeOut(land / 8), 0.8, DUST, 0.4f * a, 32);
            p.ring(p.glow, g, 0.3 + 1.1 * ChampionArtTimeline.easeOut(land / 6), 0.12, AMBER, 0.6f * a, 32);
        }
    }

    /** Expanding ground ring at the start point with nine swaying flame tongues around it. */
    private static void burst(KingFxPainter p, Vec3 c, double age) {
        double t = age / 12;
        // Nothing is drawn before the escape starts or after 12 units. t drives both the fade and
        // the growth of the ring from radius 0.35 to 1.7.
        if (t < 0 || t > 1) return;
        float life = LegionArts.fade(t);
        double radius = Mth.m_14139_(ChampionArtTimeline.easeOut(t), 0.35, 1.7);
        Vec3 ground = c.m_82520_(0, 0.05, 0);
        p.ring(p.glow, ground, radius, 0.35, AMBER, 0.5f * life, 40);
        p.ring(p.glow, ground, radius, 0.08, CORE, 0.8f * life, 40);
        for (int k = 0; k < 9; k++) {
            // The nine tongues are 2π/9 (about 40°) apart and rotated by 0.35 rad. They stand at
            // 80% of the ring radius, so they stay just inside the ring as it grows.
            double ang = k * 6.2831855F / 9 + 0.35;
            Vec3 base = ground.m_82520_(Math.cos(ang) * radius * 0.8, 0, Math.sin(ang) * radius * 0.8);
            // k % 3 cycles the base heights through 1.0, 1.25 and 1.5. Heights shrink to 30% as t
            // reaches 1, so the flames die down while the ring expands.
            double height = (1.0 + 0.25 * (k % 3)) * (1 - t * 0.7);
            Vec3 prev = base;
            for (int i = 1; i <= 5; i++) {
                // Sway is zero at the root and grows with u, so each tongue bends more toward its
                // tip. The sway direction is the tongue's angle plus 1.3 rad, and the age term
                // makes it move over time.
                double u = i / 5.0, sway = Math.sin(u * 3 + age * 0.6 + k) * 0.12 * u;
                Vec3 pt = base.m_82520_(Math.cos(ang + 1.3) * sway, u * height, Math.sin(ang + 1.3) * sway);
                // Segments i = 1 and 2 are gold and the rest amber. Width and alpha both drop
                // toward the tip, and the end alpha is always 0.2 lower than the start alpha.
                p.streak(p.glow, prev, pt, 0.16 * (1 - u * 0.7), i < 3 ? GOLD : AMBER,
                        life * (float) (1.2 - u) * 0.8f, life * (float) (1.0 - u) * 0.8f);
                prev = pt;
            }
        }
    }

    /* ------------------------------------------------------------------ volley */

    private static void volley(KingFxPainter p, ClientLevel lvl, LegionArts.Volley v, double now, float partial) {
        double age = now - v.start;
        for (int i = 0; i < v.ids.length; i++) {
            // Each id is looked up again on every frame so the arrow can follow a moving target.
            Entity target = lvl.m_6815_(v.ids[i]);
            // The target's last chest point is stored only while the entity is found and passes
            // the check. If the target disappears, the arrow still flies to its last known spot.
            // An id that was never resolved has no point and is skipped.
            if (target != null && target.m_6084_()) v.last[i] = LegionArts.chest(target, partial);
            Vec3 to = v.last[i];
            if (to == null) continue;

            // bend fans the arrows sideways around the middle one. With three ids the offsets are
            // -1.8, 0 and 1.8. With one id it is 0 and the arrow flies straight apart from its
            // lift.
            double bend = (i - (v.ids.length - 1) / 2.0) * 1.8;
            Vec3 path = to.m_82546_(v.from);
            // (-z, 0, x) is the horizontal perpendicular of the path. When the path is almost
            // vertical this vector is near zero, so it becomes the zero vector rather than being
            // normalised, and no sideways bend is applied.
            Vec3 side = new Vec3(-path.f_82481_, 0, path.f_82479_);
            side = side.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : side.m_82541_();
            // The control point is the midpoint moved sideways by bend and raised by 1.2. A
            // quadratic curve reaches only half of that offset, so bend 1.8 bows the arrow 0.9
            // sideways and 0.6 up at mid-flight.
            Vec3 control = v.from.m_165921_(to, 0.5).m_82549_(side.m_82490_(bend)).m_82520_(0, 1.2, 0);

            double head = Mth.m_14008_(age / v.flight, 0, 1);
            // Both values are fractions of v.flight. tail trails head by 2.2 time units, which
            // sets how long the visible streak is. The streak disappears once tail reaches the
            // target.
            double tail = Mth.m_14008_((age - 2.2) / v.flight, 0, 1);
            if (tail < 1) {
                int n = 9;
                // The streak is rebuilt from tail to head as nine curve segments. Alpha rises
                // toward the head, so the arrow tip is brightest.
                Vec3 prev = curve(v.from, control, to, tail);
                for (int k = 1; k <= n; k++) {
                    double u = Mth.m_14139_(k / (double) n, tail, head);
                    Vec3 pt = curve(v.from, control, to, u);
                    float a0 = (k - 1) / (float) n, a1 = k / (float) n;
                    p.streak(p.glow, prev, pt, 0.32, AMBER, 0.35f * a0, 0.35f * a1);
                    p.streak(p.glow, prev, pt, 0.07, CORE, 0.9f * a0, 0.9f * a1);
                    prev = pt;
                }
                // The tip spark and glow are drawn only while the arrow is in flight, not after it
                // arrives.
                if (head < 1) {
                    Vec3 tip = curve(v.from, control, to, head);
                    LegionArts.spark(p, tip, 0.35, CORE, 0.95f);
                    LegionArts.billboard(p, p.glow, tip, 0.45, GOLD, 0.45f, 0, 12);
                }
            }

            /* Impact flash: six radiating lines and a glow at the target. */
            double hit = age - v.flight;
            // The impact flash lasts 7 units from the moment head reaches the target. Its rays
            // reach full length 3 units in.
            if (hit >= 0 && hit < 7) {
                float a = LegionArts.fade(hit / 7);
                for (int k = 0; k < 6; k++) {
                    // The six rays are 60° apart, and adding the arrow index i (in radians) turns
                    // each target's star differently. Even rays are core-coloured and odd rays are
                    // gold.
                    double ang = k * Math.PI / 3 + i;
                    double len = 0.25 + 0.75 * ChampionArtTimeline.easeOut(hit / 3);
                    LegionArts.line(p, p.glow, to, 0, 0, Math.cos(ang) * len, Math.sin(ang) * len, 0.07,
                            (k % 2 == 0) ? CORE : GOLD, a, 0);
                }
                LegionArts.billboard(p, p.glow, to, 0.7, AMBER, 0.5f * a, 0, 16);
            }
        }
    }

    /** Quadratic Bezier through a, b (control) and c. */
    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, double u) {
        // Bernstein form (1-u)²a + 2(1-u)u·b + u²c. It returns a at u = 0 and c at u = 1, and it
        // passes through, not at, the control point b.
        return a.m_82490_((1 - u) * (1 - u)).m_82549_(b.m_82490_(2 * (1 - u) * u)).m_82549_(c.m_82490_(u * u));
    }

    /* ------------------------------------------------------------------ guard */

    /** Guard stance ward in front of the actor, the clash when it parries, and the counter with its wind-up. */
    private static void guard(KingFxPainter p, ClientLevel lvl, LegionArts.Guard g, double now, float partial) {
        Entity actor = lvl.m_6815_(g.actor);
        double age = now - g.start;
        // NaN parryAt means no parry has happened. Any real value switches the stance off and the
        // clash on.
        boolean parried = !Double.isNaN(g.parryAt);

        // The stance ward is drawn only while the actor is a loaded living entity, no parry has
        // happened, and age is below 23. in fades it up over 3 units and down from age 20 to 23.
        if (actor instanceof LivingEntity living && !parried && age < 23) {
            float in = (float) ChampionArtTimeline.smooth(age / 3) * LegionArts.fade((age - 20) / 3);
            // The body yaw is interpolated by the partial tick and converted from degrees to
            // radians with π/180. fwd = (-sin, 0, cos) and side are then the actor's horizontal
            // forward and right axes.
            float yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_) * 0.017453292F;
            Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            Vec3 side = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
            Vec3 c = LegionArts.feet(actor, partial).m_82520_(0, 0.95, 0);
            // The crescent plane is tilted mostly sideways and partly upward, so the ward stands
            // at a slant in front of the actor.
            Vec3 tilt = new Vec3(0, 1, 0).m_82490_(0.45).m_82549_(side.m_82490_(0.9)).m_82541_();
            float pulse = 0.75f + 0.25f * (float) Math.sin(now * 0.9);
            BladeLight.crescent(p, c, fwd, tilt, 1.35, -1.0, 1.0, 0.12, 1.0, 0, 0.45f * in * pulse);
            // run loops from 0 to 1 every 1/0.12 ≈ 8.3 time units. It moves the glint across
            // angles -1 to 1 rad, the same span as the crescent, and sin(runπ) fades the glint at
            // both ends.
            double run = (now * 0.12) % 1.0;
            Vec3 glint = c.m_82549_(fwd.m_82490_(1.35 * Math.cos(-1 + 2 * run)))
                    .m_82549_(tilt.m_82490_(1.35 * Math.sin(-1 + 2 * run)));
            LegionArts.spark(p, glint, 0.22, BladeLight.EDGE, 0.9f * in * (float) Math.sin(run * Math.PI));

            /* Ground arc centred on the actor's facing. */
            Vec3 ground = LegionArts.feet(actor, partial).m_82520_(0, 0.05, 0);
            // atan2(z, x) turns fwd into the angle form the arc expects. The two arcs then cover
            // ±1 rad around the actor's facing.
            double facing = Math.atan2(fwd.f_82481_, fwd.f_82479_);
            p.arc(p.glow, ground, 1.7, 0.08, facing - 1.0, facing + 1.0, CORE, 0.55f * in * pulse, 18);
            p.arc(p.glow, ground, 1.7, 0.5, facing - 1.0, facing + 1.0, AMBER, 0.2f * in * pulse, 18);
        }

        // The clash is drawn only when a contact point was recorded. It is timed from the parry,
        // not from the start of the guard.
        if (parried && g.contact != null) clash(p, g, now - g.parryAt);

        /* The first 12 ticks after the counter starts show the wind-up coil, then the counter itself. */
        if (!Double.isNaN(g.counterAt) && g.origin != null && g.facing != null) {
            // since counts from 12 units after counterAt. A negative value means the coil is still
            // running and since + 12 is its own 0–12 time. Once since is 0 or more, the counter
            // sweep is timed from that moment.
            double since = now - g.counterAt - 12;
            if (since < 0) coil(p, g, since + 12, lvl.m_6815_(g.actor), partial);
            else counter(p, g, since);
        }
    }

    private static void clash(KingFxPainter p, LegionArts.Guard g, double a) {
        // The clash draws nothing past 12 units. Its bright flash lasts only the first 4 units and
        // shrinks from size 1.6 to 0.6 during that time.
        if (a > 12) return;
        Vec3 c = g.contact;
        if (a < 4) {
            LegionArts.billboard(p, p.glow, c, 1.6 - 0.25 * a, BladeLight.EDGE,
                    0.9f * LegionArts.fade(a / 4), 0, 24);
        }
        float life = LegionArts.fade(a / 9);
        double reach = 0.4 + 1.1 * ChampionArtTimeline.easeOut(a / 2.0);
        // k = -1 and 1 give two slashes at about -45° and +45°, both shifted by 0.15 rad. They lie
        // in the plane of LegionArts.right and up, which forms a tilted X on the contact point.
        for (int k = -1; k <= 1; k += 2) {
            double ang = Math.PI / 4 * k + 0.15;
            Vec3 dir = LegionArts.right.m_82490_(Math.cos(ang)).m_82549_(LegionArts.up.m_82490_(Math.sin(ang)));
            BladeLight.slash(p, c, dir, reach, life);
        }
        // The full-turn halo (2π) spreads to radius 1.9 over about 6 units and fades by 7.
        LegionArts.halo(p, p.glow, c, 0.3 + 1.6 * ChampionArtTimeline.easeOut(a / 6),
                0.18, 0, 6.2831854820251465, BladeLight.BODY,
                0.7f * LegionArts.fade(a / 7), 40);
        BladeLight.sparks(p, c, 17, 22, 0.32, a, 11.0);
    }

    /** Counter wind-up: rings close in on the actor while motes are drawn toward the blade point behind it. */
    private static void coil(KingFxPainter p, LegionArts.Guard g, double t, Entity actor, float partial) {
        // The coil follows the actor's live feet while the entity is loaded and falls back to the
        // stored origin otherwise.
        Vec3 o = actor != null ? LegionArts.feet(actor, partial) : g.origin;
        float k = (float) ChampionArtTimeline.smooth(t / 12);
        Vec3 ground = o.m_82520_(0, 0.05, 0);
        // As k eases from 0 to 1, the gold ring closes from radius 2.6 to 0.8 and the dust ring
        // from 2.2 to 0.7, while both grow brighter.
        p.ring(p.glow, ground, 2.6 - 1.8 * k, 0.06, GOLD, 0.55f * k, 40);
        p.ring(p.soot, ground, 2.2 - 1.5 * k, 0.5, DUST, 0.25f * k, 32);

        // The blade point sits 0.8 up and 0.6 behind the actor, against the horizontal part of the
        // stored facing. Only facing's x and z are used.
        Vec3 blade = o.m_82520_(0, 0.8, 0)
                .m_82546_(new Vec3(g.facing.f_82479_, 0, g.facing.f_82481_).m_82541_().m_82490_(0.6));
        for (int i = 0; i < 14; i++) {
            // Each of the 14 motes has its own hash offset, so the motes are staggered. Each one
            // travels from its outer start to the blade every 1/0.06 ≈ 16.7 units and then starts
            // again.
            double u = (t * 0.06 + LegionArts.hash(i + 400)) % 1.0;
            double ang = LegionArts.hash(i + 410) * 6.2831855F;
            Vec3 from = blade.m_82520_(Math.cos(ang) * 2.2, (LegionArts.hash(i + 420) - 0.3) * 1.6, Math.sin(ang) * 2.2);
            Vec3 at = from.m_165921_(blade, ChampionArtTimeline.smooth(u));
            // The tail point lags 0.12 of the cycle behind the head. Alpha follows sin(uπ), so
            // each mote appears and vanishes at the ends of its trip.
            Vec3 tail = from.m_165921_(blade, ChampionArtTimeline.smooth(Math.max(0, u - 0.12)));
            p.streak(p.glow, tail, at, 0.04, CORE, 0, k * (float) Math.sin(u * Math.PI));
        }
        LegionArts.billboard(p, p.glow, blade, 0.3 + 0.5 * k, GOLD, 0.35f * k, 0, 16);
    }

    /** Counter sweep: afterimages, two crescents, a curtain and scorched ground along the counter path. */
    private static void counter(KingFxPainter p, LegionArts.Guard g, double age) {
        // The sweep draws nothing after 19 units. The ground scorch can fade more slowly than
        // this, but it is cut off here too.
        if (age > 19) return;
        Vec3 f = new Vec3(g.facing.f_82479_, 0, g.facing.f_82481_).m_82541_();
        Vec3 s = new Vec3(-f.f_82481_ * g.side, 0, f.f_82479_ * g.side); /* Perpendicular toward the guard's side. */
        Vec3 centre = g.origin.m_82546_(f.m_82490_(3.5));                    /* Crescent centre behind the origin. */

        // head reaches the end of the sweep by about age 3. tail starts catching up at age 4 and
        // takes 11 units. life starts fading at age 5.
        double head = ChampionArtTimeline.easeOut(age / 3);
        double tail = ChampionArtTimeline.smooth((age - 4) / 11);
        float life = LegionArts.fade((age - 3 - 2) / 10);
        if (age < 2) {
            LegionArts.billboard(p, p.glow, g.origin.m_82520_(0, 0.9, 0), 2.2, CORE,
                    0.7f * LegionArts.fade(age / 2), 0, 24);
        }

        /* Afterimages along the counter path. */
        for (int k = 0; k < 4; k++) {
            // The four afterimages sit at fractions 0, 1/3, 2/3 and 1 of the counter path. These
            // spread out over the first 3 units, so the ghosts slide apart from the origin.
            double u = k / 3.0 * Math.min(1, age / 3);
            double[] pt = ChampionArtTimeline.counterPoint(g.origin.f_82479_, g.origin.f_82481_, f.f_82479_,
                    f.f_82481_, g.side, u);
            Vec3 ghost = new Vec3(pt[0], g.origin.f_82480_, pt[1]);
            // Later ghosts start fading later (0.6 units apart) and are dimmer at the start (0.55,
            // 0.45, 0.35, 0.25). Ghosts that are almost invisible are skipped.
            float ga = LegionArts.fade((age - k * 0.6) / 7) * (0.55f - 0.1f * k);
            if (ga <= 0.01f) continue;
            p.wall(p.glow, ghost, 0.32, 1.2 - 0.2 * k, AMBER, 0.25f * ga, 0, 12);
            p.streak(p.glow, ghost.m_82520_(0, 0.1, 0), ghost.m_82520_(0, 1.3 - 0.2 * k, 0), 0.5, GOLD,
                    0.6f * ga, 0.1f * ga);
        }

        Vec3 c = centre.m_82520_(0, 0.55, 0);

        Vec3 sTilt = s.m_82520_(0, 0.32, 0).m_82541_();
        Vec3 fTilt = f.m_82520_(0, 0.32, 0).m_82541_();
        // The main crescent covers the half-turn 0 to π with radius 5.1. The second, thinner
        // crescent is 0.4 higher, slightly shorter and slightly inset, and is drawn at half
        // brightness.
        BladeLight.crescent(p, c, fTilt, sTilt, 5.1, 0, Math.PI, 1.3, head, tail, life);
        BladeLight.crescent(p, c.m_82520_(0, 0.4, 0), f, s, 4.65, 0.12, 2.9845130209103035, 0.5, head * 0.97, tail,
                0.5f * life);

        /* Curtain standing on the half-circle edge of the sweep. */
        int m = 12;
        Vec3[] low = new Vec3[m + 1], high = new Vec3[m + 1];
        for (int k = 0; k <= m; k++) {
            // th runs from 0 to π, so the 13 curtain posts sweep from straight along f, through
            // the guard's side, to the back. The posts stand at radius 4.95, and their tops rise
            // from 1.05 to 1.30 at the middle.
            double th = Math.PI * k / m;
            Vec3 dir = f.m_82490_(Math.cos(th)).m_82549_(s.m_82490_(Math.sin(th)));
            Vec3 tip = centre.m_82549_(dir.m_82490_(4.95));
            low[k] = tip.m_82520_(0, 0.15, 0);
            high[k] = tip.m_82520_(0, 1.05 + 0.25 * Math.sin(th), 0);
        }
        BladeLight.curtain(p, low, high, head, tail, 0.8f * life);

        /* Scorched ground along the path with a thin glow line on its inner side. */
        int n = 16;
        Vec3 prev = null, prevHand = null;
        for (int k = 0; k <= n; k++) {
            // The scorch path is sampled only up to head, so the mark grows behind the sweep as it
            // moves.
            double u = Mth.m_14139_(k / (double) n, 0, head);
            double[] pt = ChampionArtTimeline.counterPoint(g.origin.f_82479_, g.origin.f_82481_, f.f_82479_,
                    f.f_82481_, g.side, u);
            Vec3 foot = new Vec3(pt[0], g.origin.f_82480_ + 0.05, pt[1]);
            // Subtracting the centre, with the foot's own height as the y term, and zeroing y
            // leaves the horizontal direction outward from the centre. hand is 0.55 back toward
            // the centre.
            Vec3 out = foot.m_82492_(centre.f_82479_, foot.f_82480_, centre.f_82481_).m_82542_(1, 0, 1).m_82541_();
            Vec3 hand = foot.m_82549_(out.m_82490_(-0.55));
            // Segments are drawn only from the second sample on, because each one joins the
            // previous sample to the current one.
            if (prev != null) {
                // Later segments start fading slightly later, up to 3 units, and take 26 units to
                // fade.
                float fa = LegionArts.fade((age - k * 3.0 / n) / 26);
                p.strip(p.soot, prev, foot, 1.0, 1.0, DUST, 0.3f * fa, 0.3f * fa);
                p.strip(p.glow, prevHand, hand, 0.04, 0.04, GOLD, 0.45f * fa, 0.45f * fa);
            }
            prev = foot;
            prevHand = hand;
        }

        /* Rings at the origin. */
        if (age < 14) {
            float a = LegionArts.fade(age / 14);
            p.ring(p.soot, g.origin.m_82520_(0, 0.05, 0), 0.4 + 1.6
                    * ChampionArtTimeline.easeOut(age / 5), 1.0, DUST, 0.45f * a, 28);
            p.ring(p.glow, g.origin.m_82520_(0, 0.05, 0), 0.4 + 2.0
                    * ChampionArtTimeline.easeOut(age / 4), 0.1, CORE, 0.6f * a, 32);
        }

        /* Dust ring and sparks at the end of the path. */
        double stop = age - 3;
        // prev holds the last scorch sample, the path point at fraction head. The dust ring and
        // sparks therefore sit where the sweep has reached, and they start 3 units into the
        // counter.
        if (stop >= 0 && stop < 16 && prev != null) {
            float a = LegionArts.fade(stop / 16);
            p.ring(p.soot, prev, 0.3 + 1.6
                    * ChampionArtTimeline.easeOut(stop / 8), 1.0, DUST, 0.4f * a, 28);
            BladeLight.sparks(p, prev.m_82520_(0, 0.2, 0), 41, 10, 0.18, stop, 10);
        }
    }

    /* ------------------------------------------------------------------ shadow */

    /** Ground mark while the dash charges; after the dash, its streak, the spirit fox, crescent cuts,
        slashes along the path and a final cut at the destination. */
    private static void shadow(KingFxPainter p, LegionArts.Shadow s, double now) {
        // Nothing is drawn until both ends are known, or when the horizontal length is below 0.5,
        // because fwd would then be unreliable or divide by nearly zero.
        if (s.from == null || s.to == null) return;
        double age = now - s.start;
        Vec3 path = s.to.m_82546_(s.from);
        double length = Math.sqrt(path.f_82479_ * path.f_82479_ + path.f_82481_ * path.f_82481_);
        if (length < 0.5) return;
        Vec3 fwd = new Vec3(path.f_82479_ / length, 0, path.f_82481_ / length);
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        boolean dashed = !Double.isNaN(s.dashAt);
        double since = dashed ? now - s.dashAt : -1;
        float in = (float) ChampionArtTimeline.smooth(age / 3);
        // Before the dash, out stays at 1 so the ground mark holds at full strength. After the
        // dash it fades over 4 units.
        float out = dashed ? LegionArts.fade(since / 4) : 1;
        // locked is 0 until a lock time is set. Then it eases to 1 over 2 units and brightens the
        // centre line and chevrons.
        float locked = Double.isNaN(s.lockedAt) ? 0 : (float) ChampionArtTimeline.smooth(
                (now - s.lockedAt) / 2);

        float mark = in * out;
        if (mark > 0.01f) {
            Vec3 a = s.from.m_82520_(0, 0.05, 0), b = s.to.m_82520_(0, 0.05, 0);
            p.strip(p.glow, a, b, 0.50, 0.50, AMBER, 0.10f * mark, 0.22f * mark);
            p.strip(p.glow, a, b, 0.06, 0.06, CORE,
                    (0.30f + 0.50f * locked) * mark, (0.40f + 0.50f * locked) * mark);
            for (int edge = -1; edge <= 1; edge += 2) {
                Vec3 off = side.m_82490_(1.60 * edge);
                p.strip(p.glow, a.m_82549_(off), b.m_82549_(off), 0.05, 0.05, GOLD, 0.35f * mark, 0.10f * mark);
            }
            for (int k = 0; k < 6; k++) {
                // The six chevrons are spaced 1/6 apart and travel along the path every 10 units.
                // Their alpha follows sin(uπ), so each fades in at the start and out at the
                // destination.
                double u = (age * 0.10 + k / 6.0) % 1.0;
                Vec3 c = a.m_165921_(b, u);
                Vec3 tip = c.m_82549_(fwd.m_82490_(0.4));
                float ca = mark * (float) Math.sin(u * Math.PI) * (0.35f + 0.55f * locked);
                p.strip(p.glow, c.m_82549_(side.m_82490_(0.45)), tip, 0.07, 0.07, CORE, ca, ca);
                p.strip(p.glow, c.m_82549_(side.m_82490_(-0.45)), tip, 0.07, 0.07, CORE, ca, ca);
            }
        }
        if (!dashed) return;

        // run reaches 1 six units after the dash. after counts the time beyond that and drives the
        // fade of the streak, fox and scorch.
        double run = Mth.m_14008_(since / 6, 0, 1);
        double after = Math.max(0, since - 6);
        Vec3 lift = new Vec3(0, 0.9, 0);
        Vec3 head = s.from.m_165921_(s.to, ChampionArtTimeline.easeOut(run)).m_82549_(lift);
        // The tail follows whichever is smaller, run or a slower eased curve that starts 1.5 units
        // after the dash. This keeps the tail behind the head, so the streak stretches and then
        // closes toward the destination.
        Vec3 tail = s.from.m_165921_(s.to, ChampionArtTimeline.easeOut(Math.min(run, ChampionArtTimeline.smooth(
                Math.max(0, (since - 1.5) / 9)))))
                .m_82549_(lift);
        float flash = LegionArts.fade(after / 10);
        /* Dash streak layers and drifting motes. */
        p.streak(p.glow, tail, head, 1.4, HAZE, 0, 0.30f * flash);
        p.streak(p.glow, tail, head, 0.55, GOLD, 0.10f * flash, 0.75f * flash);
        p.streak(p.glow, tail, head, 0.14, CORE, 0.20f * flash, 1.00f * flash);
        for (int k = 0; k < 12; k++) {
            // Each of the 12 motes gets a fixed hashed offset in the side–up plane, with a radius
            // from 0.5 to 1.5 and the vertical part squashed to 80%. It also gets a lag, so the
            // motes trail the head at different distances.
            double ang = LegionArts.hash(k + 70) * 6.2831855F;
            double rr = 0.5 + LegionArts.hash(k + 90) * 1.0;
            Vec3 off = side.m_82490_(Math.cos(ang) * rr).m_82549_(up.m_82490_(Math.sin(ang) * rr * 0.8));
            double lag = LegionArts.hash(k + 110) * 0.35;
            Vec3 a = s.from.m_165921_(s.to, ChampionArtTimeline.easeOut(Math.max(0, run - 0.35 - lag)))
                    .m_82549_(lift).m_82549_(off);
            Vec3 b = s.from.m_165921_(s.to, ChampionArtTimeline.easeOut(Math.max(0, run - lag)))
                    .m_82549_(lift).m_82549_(off);
            float la = flash * 0.5f * (0.5f + 0.5f * (float) Math.sin(now * 2.7 + k));
            p.streak(p.glow, a, b, 0.035, CORE, 0, la);
        }
        float body = (float) ChampionArtTimeline.smooth(since / 0.8)
                * LegionArts.fade(after / 3);
        // The fox rides the dash head at scale 1.7. Its gait grows from 2 at the rate of 1.3 per
        // unit and stops at 6.8, about 3.7 units after the dash.
        spirit(p, head, fwd, 1.7, 2 + Math.min(4.8, since * 1.3), body);

        /* Crescent cuts: the first 14 follow the dash head, the rest land at random points of the reached path. */
        for (int k = 0; k < 46; k++) {
            // The first 14 cuts are born every 6/14 units during the dash. The other 32 are born
            // every 0.375 units from time 6, so the last one is born at 17.625 before jitter. Each
            // cut lasts 6 units.
            double born = k < 14 ? k * (6.0 / 14) : 6.0 + (k - 14) * 0.375;
            born += LegionArts.hash(k + 3) * 0.5;
            double cut = since - born;
            if (cut < 0 || cut > 6) continue;
            double reached = ChampionArtTimeline.easeOut(Math.min(1, born / 6));
            // Early cuts sit at the head's position when they are born. Later cuts are born after
            // the head has arrived and land at a hashed fraction of the whole path.
            double at = k < 14 ? reached
                    : LegionArts.hash(k * 7 + 1) * reached;
            // phi is within ±1.5 rad and tilts each cut's plane from vertical toward the side.
            // Moving the centre back by 0.6·r along that tilt brings the arc near the path.
            double phi = (LegionArts.hash(k + 31) - 0.5) * 3.0;
            Vec3 q = up.m_82490_(Math.cos(phi)).m_82549_(side.m_82490_(Math.sin(phi)));
            double r = 1.3 + LegionArts.hash(k + 41) * 1.2;
            Vec3 center = s.from.m_165921_(s.to, at).m_82520_(0, 1.0 + (LegionArts.hash(k + 51) - 0.5) * 0.8, 0)
                    .m_82546_(q.m_82490_(r * 0.6));
            // Even-numbered cuts sweep forward and odd-numbered cuts sweep backward, so
            // neighbouring cuts cross each other.
            Vec3 a = k % 2 == 0 ? fwd : fwd.m_82490_(-1);
            double start = -0.95 - LegionArts.hash(k + 61) * 0.5;
            double span = 2.0 + LegionArts.hash(k + 63) * 0.9;
            double h = ChampionArtTimeline.easeOut(cut / 1.0);
            double t = ChampionArtTimeline.smooth((cut - 1.4) / 3.2);
            BladeLight.crescent(p, center, a, q, r, start, start + span, 0.38 + 0.22 * LegionArts.hash(k + 67),
                    h, t, LegionArts.fade((cut - 2.2) / 3.8));
            Vec3 mid = center.m_82549_(a.m_82490_(r * Math.cos(start + span * 0.55)))
                    .m_82549_(q.m_82490_(r * Math.sin(start + span * 0.55)));
            if (cut < 2.5) {
                LegionArts.billboard(p, p.glow, mid, 0.55, CORE,
                        0.55f * LegionArts.fade(cut / 2.5), 0, 12);
            }
            if (cut < 4) {
                BladeLight.sparks(p, mid, 300 + k * 13, 6, 0.24, cut, 5);
            }
        }
        /* Slashes appearing one after another along the reached part of the path. */
        for (int k = 0; k < 20; k++) {
            // Slash k is born at 1 + 0.8k plus up to 0.4, so slash 19 appears between 16.2 and
            // 16.6. Each slash is drawn for 4 units.
            double born = 1 + k * 0.8 + LegionArts.hash(k + 200) * 0.4;
            double cut = since - born;
            if (cut < 0 || cut > 4) continue;
            // at is limited to the part of the path the dash had covered at the slash's birth. A
            // slash born at 3 can therefore land only within the eased half-way point.
            double at = LegionArts.hash(k + 210)
                    * ChampionArtTimeline.easeOut(Math.min(1, born / 6));
            double ang = (LegionArts.hash(k + 220) - 0.5) * 2.4;
            // ang within ±1.2 rad blends side and up, plus a smaller forward part. The direction
            // is normalised after mixing, so slashes are slanted cuts rather than lines along the
            // path.
            Vec3 dir = fwd.m_82490_(Math.cos(ang) * 0.40).m_82549_(side.m_82490_(Math.cos(ang)))
                    .m_82549_(up.m_82490_(Math.sin(ang))).m_82541_();
            Vec3 center = s.from.m_165921_(s.to, at).m_82520_(0, 0.9 + (LegionArts.hash(k + 230) - 0.5) * 0.9, 0);
            double len = (1.6 + LegionArts.hash(k + 240) * 1.4)
                    * ChampionArtTimeline.easeOut(cut / 0.8);
            float la = LegionArts.fade((cut - 0.5) / 3.5);
            BladeLight.slash(p, center, dir, len, la);
        }
        /* Final cut at the destination. */
        double last = since - 6 - 1;
        if (last >= 0 && last < 12) {
            Vec3 c = s.to.m_82520_(0, 1.0, 0);
            Vec3 tilt = side.m_82520_(0, 0.35, 0).m_82541_();
            BladeLight.crescent(p, c, fwd.m_82490_(-1), tilt, 2.8, -1.25, 1.45, 0.80,
                    ChampionArtTimeline.easeOut(last / 1.6),
                    ChampionArtTimeline.smooth((last - 2) / 6),
                    LegionArts.fade((last - 4) / 8));
            if (last < 4) {
                LegionArts.billboard(p, p.glow, c, 1.8, CORE,
                        0.6f * LegionArts.fade(last / 4), 0, 20);
            }
            BladeLight.sparks(p, c, 777, 16, 0.30, last, 9);
        }
        // The scorch left by the dash lasts 40 units after arrival. Its gold centre line fades
        // twice as fast as the dust.
        if (after > 0 && after < 40) {
            float sa = LegionArts.fade(after / 40);
            Vec3 a = s.from.m_82520_(0, 0.05, 0), b = s.to.m_82520_(0, 0.05, 0);
            p.strip(p.soot, a, b, 0.9, 0.9, DUST, 0.35f * sa, 0.35f * sa);
            p.strip(p.glow, a, b, 0.035, 0.035, GOLD, 0.5f * sa * LegionArts.fade(after / 20),
                    0.5f * sa * LegionArts.fade(after / 20));
        }
    }

    /** Spirit fox body from the shared geometry; each triangle is emitted as a quad with a repeated last vertex. */
    private static void spirit(KingFxPainter p, Vec3 root, Vec3 fwd, double scale, double gait, float body) {
        if (body <= 0.01f) return;
        // side = fwd × up. If fwd were vertical this would collapse, so it falls back to +x. lift
        // = side × fwd then completes a right-handed frame around fwd.
        Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 lift = side.m_82537_(fwd).m_82541_();
        // side is reassigned above and so cannot be captured by the lambda. sd and l are the fixed
        // copies the callback uses.
        Vec3 sd = side, l = lift;
        SpiritFoxAmbushGeometry.emit(gait, (pa, pb, pc, rgb, alpha) -> {
            // rgb is packed as 0xRRGGBB and each byte is scaled to 0..1. For example, 0xFF8000
            // gives 1.0, about 0.502 and 0.0.
            float[] col = { (rgb >> 16 & 255) / 255.0f, (rgb >> 8 & 255) / 255.0f, (rgb & 255) / 255.0f };
            float al = (float) alpha * body;
            Vec3 va = fox(root, fwd, l, sd, pa, scale), vb = fox(root, fwd, l, sd, pb, scale),
                    vc = fox(root, fwd, l, sd, pc, scale);
            // The painter takes four vertices per shape. Repeating vc turns each triangle into a
            // quad with a zero-length last edge.
            p.vertex(p.glow, va, col, al);
            p.vertex(p.glow, vb, col, al);
            p.vertex(p.glow, vc, col, al);
            p.vertex(p.glow, vc, col, al);
        });
    }

    /** Maps a geometry point into world space along the given forward, up and side axes. */
    private static Vec3 fox(Vec3 root, Vec3 fwd, Vec3 up, Vec3 side, SpiritFoxAmbushGeometry.Point q, double scale) {
        // Geometry x maps to the forward axis, y to the up axis and z to the side axis, all
        // multiplied by scale and added to root.
        return root.m_82549_(fwd.m_82490_(q.x() * scale)).m_82549_(up.m_82490_(q.y() * scale))
                .m_82549_(side.m_82490_(q.z() * scale));
    }
}
