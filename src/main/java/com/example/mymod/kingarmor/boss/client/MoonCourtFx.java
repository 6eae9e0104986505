/*
 * Draws the client-side visuals for five kinds of art records held in LegionArts lists: blessings,
 * curses, moons, veils and rescue wards. draw walks each list every frame with the painter, level,
 * current time and partial tick. Each per-record method takes an age from now minus the record's
 * start time and picks phases by comparing that age with fixed tick thresholds and with event
 * times that stay NaN until the event happens (breakAt, shatterAt, fallAt, impactAt, landAt,
 * cutAt, endAt). Entities are looked up through the level by their stored ids each frame. When a
 * caster is missing, the code uses stored positions instead or skips that part. No fields change,
 * so every frame is computed from now, the record's fields and entity positions alone.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client effects for the Moon Court arts: blessings, curses, the moon, the veil
 * dome and the rescue ward.
 */
final class MoonCourtFx {

    /**
     * RGB triples with components between 0 and 1, shared by every effect below; they are arrays,
     * so writing into one would recolour every use.
     */
    static final float[] SILVER = {0.93f, 0.96f, 1.0f};
    static final float[] MOONLIGHT = {0.55f, 0.7f, 1.0f};
    static final float[] DEEP = {0.32f, 0.4f, 0.85f};
    static final float[] LAVENDER = {0.66f, 0.45f, 1.0f};
    static final float[] VIOLET = {0.42f, 0.18f, 0.9f};
    static final float[] PALE_VIOLET = {0.86f, 0.78f, 1.0f};
    static final float[] NIGHT = {0.03f, 0.04f, 0.1f};

    /**
     * Not instantiable; every member is static.
     */
    private MoonCourtFx() {}

    /** Draws every active art record, independently of whether its caster is still around. */
    static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
        // The lists are drawn in this fixed order, so curses are painted after blessings, moons
        // after curses, and so on.
        for (LegionArts.Blessing b : LegionArts.BLESSINGS) blessing(p, lvl, b, now, partial);
        for (LegionArts.Curse c : LegionArts.CURSES) curse(p, lvl, c, now, partial);
        for (LegionArts.Moon m : LegionArts.MOONS) moon(p, lvl, m, now, partial);
        for (LegionArts.Veil v : LegionArts.VEILS) veil(p, lvl, v, now, partial);
        for (LegionArts.Rescue r : LegionArts.RESCUES) rescue(p, lvl, r, now, partial);
    }

    /**
     * The veil: a beam drops into the caster's palm, light gathers there, and then
     * a dome unfolds over the centre, closing from the top down when it expires
     * and falling apart in fragments when broken.
     */
    private static void veil(KingFxPainter p, ClientLevel lvl, LegionArts.Veil v, double now, float partial) {
        // ent is null when the caster is not present on this client; the hand then falls back to
        // 2.4 above the stored centre, so the beam and the gathering light still have an anchor.
        Entity ent = lvl.m_6815_(v.actor);
        double t = now - v.start;
        // A number in breakAt switches off the beam and the gathering light, fades the dome and
        // starts the falling fragments.
        boolean broken = !Double.isNaN(v.breakAt);
        Vec3 hand = ent != null ? palm(ent, partial) : v.centre.m_82520_(0, 2.4, 0);

        // The beam dropping from above into the palm.
        if (!broken && t >= 6 && t < 36) {
            // The argument of climb runs from 0 at tick 6 to 1 at tick 16, and the tip is
            // interpolated from the apex 28 blocks up toward the hand by that amount.
            double climb = ChampionArtTimeline.smooth((t - 6) / 10);
            Vec3 apex = hand.m_82520_(0, 28, 0);
            Vec3 tip = apex.m_165921_(hand, climb);
            // The product of a 3-tick fade-in from tick 6 and LegionArts.fade of (t - 16) / 16,
            // which only starts once the tip has reached the palm.
            float fade = (float) ChampionArtTimeline.smooth((t - 6) / 3)
                    * LegionArts.fade((t - 16) / 16);
            p.streak(p.glow, tip, apex, 0.9, MOONLIGHT, 0.25f * fade, 0f);
            p.streak(p.glow, tip, apex, 0.22, SILVER, 0.85f * fade, 0.1f * fade);
            LegionArts.billboard(p, p.glow, tip, 0.7, SILVER, 0.6f * fade, 0f, 20);
        }

        // Light gathering at the palm.
        if (!broken && t >= 16 && t < 34) {
            // rite's argument reaches 1 at tick 30; it grows the two glows from 0.25 and 0.8 up to
            // 0.8 and 2.0.
            double rite = ChampionArtTimeline.smooth((t - 16) / 14);
            float fade = (float) ChampionArtTimeline.smooth((t - 16) / 3)
                    * LegionArts.fade((t - 30) / 4);
            LegionArts.billboard(p, p.glow, hand, 0.25 + 0.55 * rite, SILVER, 0.8f * fade, 0f, 24);
            LegionArts.billboard(p, p.glow, hand, 0.8 + 1.2 * rite, MOONLIGHT, 0.25f * fade, 0f, 24);
            // Sparks spiralling in toward the palm.
            for (int i = 0; i < 10; i++) {
                // Each spark runs its own wrapping cycle; at t = 20, spark 3 has u = (1.4 + 0.3) %
                // 1 = 0.7, a radius of 0.54 and angle 1.89 + 3.5.
                double u = (t * 0.07 + i / 10.0) % 1.0;
                double ang = i * 0.63 + u * 5.0;
                // The radius shrinks to zero as u nears 1, so each spark spirals into the palm
                // before it wraps back to the outer edge.
                double rad = 1.8 * (1 - u);
                Vec3 pt = hand.m_82520_(Math.cos(ang) * rad, (LegionArts.hash(i) - 0.5) * 1.2 * (1 - u),
                        Math.sin(ang) * rad);
                // sin(u·π) is zero at u = 0 and u = 1, so the jump from the palm back to the edge
                // happens while the spark is invisible.
                LegionArts.spark(p, pt, 0.08, SILVER, 0.8f * (float) Math.sin(u * Math.PI) * fade);
            }
        }

        // Before tick 30 only the beam and the gathering are drawn; the dome phase needs t ≥ 30.
        if (t < 30.0) return;

        // The dome unfolds, fades out after tick 230 and when broken.
        double bloom = ChampionArtTimeline.easeOut((t - 30.0) / 8);
        float fade = (float) bloom;
        // From tick 230 the dome fades out over 16 ticks, while drop below removes its rows.
        if (t >= 230.0) fade *= LegionArts.fade((t - 230.0) / 16);
        // A break multiplies in a second fade over the 6 ticks after breakAt, on top of any expiry
        // fade.
        if (broken) fade *= LegionArts.fade((now - v.breakAt) / 6.0);

        // A wide flash ring at the palm, only between ticks 30 and 37, fading as the dome opens.
        if (t < 37.0) {
            float ring = LegionArts.fade((t - 30.0) / 7);
            LegionArts.billboard(p, p.glow, hand, 3.5, SILVER, 0.75f * ring, 0f, 32);
        }

        // The dome is skipped once its opacity drops to 0.01 or less; drop is 0 until tick 230,
        // then (t - 230) / 16, for example 0.5 at tick 238.
        if (fade > 0.01f) dome(p, v.centre, 10.0 * bloom, now, fade,
                t >= 230.0 ? (t - 230.0) / 16 : 0.0);
        // The fragments are drawn alongside the fading dome, timed from the break rather than from
        // start.
        if (broken) fall(p, v.centre, now - v.breakAt);
    }

    /** The caster's left hand, at the height it is held. */
    private static Vec3 palm(Entity ent, float partial) {
        // Living entities use their body rotation, interpolated between the previous and current
        // value by partial; other entities use their current yaw. The result is converted from
        // degrees to radians.
        float yaw = (ent instanceof LivingEntity le
                ? Mth.m_14189_(partial, le.f_20884_, le.f_20883_) : ent.m_146908_()) * 0.017453292F;
        // s scales the hand offsets with entity height; it is 1 for an entity 1.99 tall, and 2 for
        // one twice that.
        double s = ent.m_20206_() / 1.99;
        // left and out are horizontal unit vectors at right angles to each other, both derived
        // from the yaw.
        Vec3 left = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
        Vec3 out = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        // Hand height and sideways reach scale with s, but the 0.12 push along out stays fixed.
        return LegionArts.feet(ent, partial).m_82520_(0, 2.45 * s, 0).m_82549_(left.m_82490_(0.32 * s))
                .m_82549_(out.m_82490_(0.12));
    }

    /**
     * A lat/long lattice hemisphere brightened at its silhouette, with meridians,
     * two latitude rings, a ground ring and rising sparks. {@code drop} runs from 0
     * to 1 while the dome closes and removes rows from the bottom up.
     */
    private static void dome(KingFxPainter p, Vec3 c, double r, double now, float k, double drop) {
        // Radii under 0.2 draw nothing, which hides the first instant of bloom.
        if (r < 0.2) return;
        // lat rows run from the ground ring to the pole and lon columns go around; the arrays have
        // one extra row and column so that index i + 1 and j + 1 are always valid.
        int lat = 9, lon = 36;
        Vec3[][] pt = new Vec3[lat + 1][lon + 1];
        float[][] face = new float[lat + 1][lon + 1];
        for (int i = 0; i <= lat; i++) {
            // phi is 0 at row 0, on the ground circle, and π/2 at row lat, the pole.
            double phi = (Math.PI / 2) * i / lat;
            for (int j = 0; j <= lon; j++) {
                // Column lon has th = 2π, so it lands on the same points as column 0 and closes
                // the seam.
                double th = 6.2831855F * j / lon;
                Vec3 n = new Vec3(Math.cos(phi) * Math.cos(th), Math.sin(phi),
                        Math.cos(phi) * Math.sin(th));
                Vec3 v = c.m_82549_(n.m_82490_(r));
                pt[i][j] = v;
                Vec3 toCam = v.m_82546_(p.camera).m_82541_();
                // rim is near 1 where the surface faces the camera and near 0 where it is seen
                // edge-on; face then goes from 0.06 to 0.96 before the ripple.
                double rim = Math.abs(n.m_82526_(toCam));
                // ca ripples between 0.7 and 1.0 and drifts with now, giving a slow shimmer across
                // rows and columns.
                float ca = 0.85f + 0.15f * (float) Math.sin(phi * 9 - now * 0.12 + th * 2);
                face[i][j] = (float) (0.06 + 0.9 * Math.pow(1 - rim, 2.5)) * ca;
            }
        }

        // gone counts removed rows; at drop 0.5, gone = 5.5, so rows 0–4 vanish, row 5 is at half
        // strength and rows 6–8 stay whole. At drop 1 every row is gone.
        double gone = drop * (lat + 2);

        // Surface.
        for (int i = 0; i < lat; i++) {
            // The clamp gives a soft edge one row wide as gone passes each row.
            float rowFade = k * (float) Mth.m_14008_(i + 1 - gone, 0, 1);
            // Rows that have already vanished are skipped entirely.
            if (rowFade <= 0.01f) continue;
            for (int j = 0; j < lon; j++) {
                p.vertex(p.glow, pt[i][j], MOONLIGHT, 0.28f * rowFade * face[i][j]);
                p.vertex(p.glow, pt[i][j + 1], MOONLIGHT, 0.28f * rowFade * face[i][j + 1]);
                p.vertex(p.glow, pt[i + 1][j + 1], MOONLIGHT, 0.28f * rowFade * face[i + 1][j + 1]);
                p.vertex(p.glow, pt[i + 1][j], MOONLIGHT, 0.28f * rowFade * face[i + 1][j]);
            }
        }
        // Meridians and latitude rings on the surface.
        for (int j = 0; j < lon; j += 4) {
            for (int i = 0; i < lat; i++) {
                float rowFade = k * (float) Mth.m_14008_(i + 1 - gone, 0, 1);
                float a = 0.34f * rowFade * (0.3f + 0.7f * Math.max(face[i][j], face[i + 1][j]));
                p.streak(p.glow, pt[i][j], pt[i + 1][j], 0.05, SILVER, a, a);
            }
        }
        // Latitude rings sit only on rows 2 and 5 and vanish with those rows as the dome closes.
        for (int i : new int[] {2, 5}) {
            float rowFade = k * (float) Mth.m_14008_(i + 1 - gone, 0, 1);
            for (int j = 0; j < lon; j++) {
                float a = 0.32f * rowFade * (0.3f + 0.7f * face[i][j]);
                p.streak(p.glow, pt[i][j], pt[i][j + 1], 0.04, SILVER, a, a);
            }
        }
        Vec3 ground = c.m_82520_(0, 0.06, 0);
        // Ground rings and the disc use k alone, so they stay whole while rows are removed, until
        // k itself fades.
        p.ring(p.glow, ground, r, 0.2, SILVER, 0.8f * k, 96);
        p.ring(p.glow, ground, r, 1.0, MOONLIGHT, 0.22f * k, 96);
        p.disc(p.glow, ground, r, MOONLIGHT, 0.02f * k, 0.1f * k, 64);

        // Dashed ring wheeling on the ground.
        double spin = now * 0.015;
        // Twenty dashes, each 0.18 radians long, evenly spaced and turning with now.
        for (int s = 0; s < 20; s++) {
            double a = spin + s * 6.2831855F / 20.0F;
            p.arc(p.glow, ground, r * 0.88, 0.1, a, a + 0.18, SILVER, 0.5f * k, 4);
        }
        p.ring(p.glow, ground, r * 0.8, 0.04, MOONLIGHT, 0.4f * k, 80);
        // Sparks inside: sinking while it stands, rising while it closes.
        for (int s = 0; s < 18; s++) {
            // Each spark's phase is offset by its hash, so the 18 sparks do not move together.
            double u = (now * 0.012 + LegionArts.hash(s)) % 1.0;
            double th = LegionArts.hash(s + 50) * 6.2831855F;
            double rr = Math.sqrt(LegionArts.hash(s + 90)) * r * 0.85;
            // While drop > 0 the sparks climb from 0.2r to 1.2r; before that they sink from 0.85r
            // to 0.05r.
            double y = drop > 0 ? r * 0.2 + u * r : r * (0.85 - 0.8 * u);
            Vec3 pp = c.m_82520_(Math.cos(th) * rr, y, Math.sin(th) * rr);
            LegionArts.spark(p, pp, 0.08, SILVER, 0.7f * k * (float) Math.sin(u * Math.PI));
        }
    }

    /** The broken dome: fragments of its surface falling until they reach the ground. */
    private static void fall(KingFxPainter p, Vec3 c, double e) {
        // Fragments are drawn only for the first 30 ticks after the break.
        if (e > 30) return;
        double a = e / 30.0;
        for (int f = 0; f < 26; f++) {
            double th = LegionArts.hash(f) * 6.2831855F;
            double phi = LegionArts.hash(f + 13) * Math.PI / 2.0;
            // Fragments start on a radius-10 hemisphere, the dome's radius once bloom has reached
            // 1.
            double r0 = 10;
            Vec3 from = c.m_82520_(Math.cos(phi) * Math.cos(th) * r0,
                    Math.sin(phi) * r0, Math.cos(phi) * Math.sin(th) * r0);
            // Each fragment falls 0.03·e² blocks: 3 after 10 ticks, 27 after 30.
            Vec3 pos = from.m_82520_(0, -0.03 * e * e, 0);
            // Fragments below the centre's height are skipped, so they disappear as they reach
            // ground level.
            if (pos.f_82480_ < c.f_82480_) continue;
            double sz = 0.2 + LegionArts.hash(f + 29) * 0.2;
            double spin = f + e * 0.25;
            float fade = LegionArts.fade(a) * 0.8f;
            p.vertex(p.glow, LegionArts.at(pos, Math.cos(spin) * sz, Math.sin(spin) * sz), SILVER, fade);
            p.vertex(p.glow, LegionArts.at(pos, Math.cos(spin + 2.2) * sz, Math.sin(spin + 2.2) * sz), MOONLIGHT, fade);
            p.vertex(p.glow, LegionArts.at(pos, Math.cos(spin + 4.0) * sz * 0.6, Math.sin(spin + 4.0) * sz * 0.6), DEEP, fade * 0.5f);
            // This vertex repeats the one above it, so the four vertices outline a triangle.
            p.vertex(p.glow, LegionArts.at(pos, Math.cos(spin + 4.0) * sz * 0.6, Math.sin(spin + 4.0) * sz * 0.6), DEEP, fade * 0.5f);
        }
    }

    /**
     * The moon: it forms over its caster, is loosed onto a telegraphed anchor and
     * strikes, or is shattered; the caster's form gathers again afterwards.
     */
    private static void moon(KingFxPainter p, ClientLevel lvl, LegionArts.Moon m, double now, float partial) {
        // actor may be null; the forming moon then uses base lifted by moonLift, and form skips
        // the reveal effects.
        Entity actor = lvl.m_6815_(m.actor);
        double age = now - m.start;
        // Each of these timestamps stays NaN until its event; struck also waits until now reaches
        // impactAt.
        boolean shattered = !Double.isNaN(m.shatterAt);
        boolean falling = !Double.isNaN(m.fallAt);
        boolean struck = !Double.isNaN(m.impactAt) && now >= m.impactAt;
        // The forming phase lasts until the moon is loosed or shattered, and at most 106 ticks.
        if (!shattered && !falling && age < 106.0) {
            double form = ChampionArtTimeline.smooth(age / 70.0);
            // size is 0.78 when form is 0 and 2.6 when form is 1; form's argument reaches 1 at 70
            // ticks.
            double size = 2.6 * (0.3 + 0.7 * form);
            Vec3 body = actor != null ? LegionArts.feet(actor, partial)
                    : m.base.m_82520_(0.0, ChampionArtTimeline.moonLift(age), 0.0);
            // The core sits a fixed 1.21 above the body point, on the moon's centre.
            Vec3 core = body.m_82520_(0.0, 1.2100000000000002, 0.0);
            Vec3 c = core;
            float in = (float) ChampionArtTimeline.smooth(age / 8.0);
            // The caster's dissolving sparks play only in the first 10 ticks.
            if (age < 10.0) {
                dissolve(p, core, age);
            }
            float glory = in * (float) ChampionArtTimeline.smooth(age / 30.0);
            MoonGlory.corona(p, c, size, now, glory * (float) (0.4 + 0.6 * form));
            MoonGlory.rays(p, c, size, now, glory * (float) form);
            // Different multipliers of the actor id give the starfield and the dust different
            // seeds for each caster.
            MoonGlory.starfield(p, c, size * 2.4 + 1.5, now, glory, m.actor * 31, 30);
            MoonGlory.dust(p, c, size, now, glory, m.actor * 17);
            moonBody(p, c, size, form, in, now);
            runes(p, c, size * 1.38, now, in * (float) form);
            ward(p, c, size * 1.14, m, now, in);
            // Sparks drawn up from the ground into the core.
            for (int k = 0; k < 7; k++) {
                // Seven sparks, each offset by 1/7 of a cycle, rise from a 1.6-radius circle at
                // base to the core.
                double u = (now * 0.03 + k / 7.0) % 1.0;
                double ang = k * 2.3 + now * 0.02;
                Vec3 from = m.base.m_82520_(Math.cos(ang) * 1.6, 0.1, Math.sin(ang) * 1.6);
                Vec3 at = from.m_165921_(core, ChampionArtTimeline.smooth(u));
                LegionArts.spark(p, at, 0.08, SILVER, 0.7F * (float) Math.sin(u * Math.PI) * in);
            }
        }
        // The landing zone shows from lock-on until 2 ticks after impact, unless the moon
        // shatters.
        if (!Double.isNaN(m.lockAt) && m.anchor != null && !shattered && (!struck || now < m.impactAt + 2.0)) {
            telegraph(p, m, now);
        }
        if (falling && !struck && m.anchor != null && m.fallFrom != null) {
            // u goes from 0 to 1 over the 20 ticks after fallAt.
            double u = Mth.m_14008_((now - m.fallAt) / 20.0, 0.0, 1.0);
            // The falling moon grows 18%, from 2.6 to about 3.07.
            double size = 2.6 * (1.0 + 0.18 * u);
            // The landing centre is one radius plus 0.25 above the anchor, so the moon's lower
            // edge stops 0.25 above the ground.
            Vec3 land = m.anchor.m_82520_(0.0, size + 0.25, 0.0);
            // Trailing after-images along the fall.
            for (int g = 4; g >= 1; g--) {
                // Ghost g trails by 0.07·g in u; ghost 1 is closest, largest and brightest at 0.12
                // alpha, ghost 4 is at 0.03.
                double ug = Math.max(0.0, u - g * 0.07);
                Vec3 ghost = m.fallFrom.m_165921_(land, ug * ug);
                LegionArts.billboard(p, p.glow, ghost, size * (1.0 - g * 0.08), MOONLIGHT, 0.12F / g, 0.0F, 32);
            }
            // Interpolating by u² makes the moon speed up as it falls.
            Vec3 c = m.fallFrom.m_165921_(land, u * u);
            MoonGlory.wake(p, m.fallFrom, land, u * u, now - m.fallAt, now);
            MoonGlory.corona(p, c, size, now, 1.0F - 0.4F * (float) u);
            MoonGlory.starfield(p, c, size * 2.0 + 1.0, now, 1.0F - (float) u, m.actor * 31, 18);
            moonBody(p, c, size, 1.0, 1.0F, now);
            // Passing now × 2.5 spins the runes 2.5 times faster while the moon falls.
            runes(p, c, size * 1.38, now * 2.5, 1.0F - (float) u);
        }
        if (struck) {
            // The impact and landing effects both run on the time since impactAt.
            impact(p, m.anchor, now - m.impactAt, now);
            MoonGlory.landing(p, m.anchor, now - m.impactAt, now);
        }
        if (shattered) {
            shatter(p, m.shatterPos, now - m.shatterAt);
        }
        // reveal is the time since LegionArts.moonReveal(m) and is negative before it.
        double reveal = now - LegionArts.moonReveal(m);
        if (actor != null) {
            // After a shatter, form gets the raw reveal, so its sparks gather during the 8 ticks
            // before the reveal and settle over the 10 after.
            if (shattered && reveal > -8.0 && reveal < 10.0) {
                form(p, LegionArts.feet(actor, partial), actor.m_20206_(), reveal, now);
            }
            if (!shattered && reveal >= 0.0 && reveal < 14.0) {
                // Otherwise the window opens at the reveal and form gets reveal - 4, so it shows 4
                // ticks of gathering and then 10 of settling.
                form(p, LegionArts.feet(actor, partial), actor.m_20206_(), reveal - 4.0, now);
            }
        }
    }

    /**
     * The rescue ward: a beam and a thread from the caster while it is channelled,
     * a bloom when it takes hold, then a crescent crown and orbiting motes on the
     * target until it runs out.
     */
    private static void rescue(KingFxPainter p, ClientLevel lvl, LegionArts.Rescue r, double now, float partial) {
        Entity raw = lvl.m_6815_(r.target);
        // Nothing at all is drawn unless the target is present, living and alive.
        if (raw instanceof LivingEntity target && target.m_6084_()) {
            Entity actor = lvl.m_6815_(r.actor);
            double age = now - r.start;
            boolean cut = !Double.isNaN(r.cutAt);
            // callOut fades every channel effect over the 8 ticks after a cut; it stays 1 while
            // uncut.
            float callOut = cut ? LegionArts.fade((now - r.cutAt) / 8.0) : 1.0F;
            Vec3 foot = LegionArts.feet(target, partial);
            double h = target.m_20206_();
            Vec3 chest = foot.m_82520_(0.0, h * 0.55, 0.0);
            Vec3 crown = foot.m_82520_(0.0, h + 0.55, 0.0);
            // A self-cast ward has no thread, since the caster and the target are the same entity.
            boolean self = actor == target;
            // The channel effects run 14 ticks past channel end, fading out as the bloom takes
            // over.
            if (age < r.channel + 14.0) {
                float in = (float) ChampionArtTimeline.smooth(age / 6.0) * LegionArts.fade((age - r.channel) / 14.0)
                        * callOut;
                // The beam widens over its first 10 ticks, up to widths of 2.4 and 0.5.
                double drop = ChampionArtTimeline.easeOut(age / 10.0);
                Vec3 top = foot.m_82520_(0.0, 24.0, 0.0);
                p.streak(p.glow, foot, top, 2.4 * drop, MOONLIGHT, 0.18F * in, 0.0F);
                p.streak(p.glow, foot, top, 0.5 * drop, SILVER, 0.55F * in, 0.05F * in);
                p.ring(p.glow, foot.m_82520_(0.0, 0.06, 0.0), 1.2, 0.5, MOONLIGHT, 0.3F * in, 32);
                // The thread from the caster's hand to the target's chest.
                if (actor != null && !self) {
                    // The hand is 0.3 below eye height and 0.5 forward along the horizontal part
                    // of the look direction.
                    Vec3 hand = actor.m_20299_(partial).m_82520_(0.0, -0.3, 0.0)
                            .m_82549_(actor.m_20252_(partial).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.5));
                    // Raising the midpoint 1.2 above the halfway point bows the thread upward.
                    Vec3 mid = hand.m_165921_(chest, 0.5).m_82520_(0.0, 1.2, 0.0);
                    Vec3 prev = hand;
                    for (int i = 1; i <= 14; i++) {
                        double u = i / 14.0;
                        Vec3 pt = bezier(hand, mid, chest, u);
                        // The argument rises 0.25 per tick and drops 1.5 along the thread, so a
                        // segment farther from the hand brightens later; the thread appears to
                        // reach out toward the chest.
                        float a = in * (float) ChampionArtTimeline.smooth(age * 0.25 - u * 1.5 + 1.0);
                        p.streak(p.glow, prev, pt, 0.3, MOONLIGHT, 0.2F * a, 0.2F * a);
                        p.streak(p.glow, prev, pt, 0.06, SILVER, 0.8F * a, 0.8F * a);
                        prev = pt;
                    }
                    for (int k = 0; k < 4; k++) {
                        // Four sparks, a quarter cycle apart, run from hand to chest and loop.
                        double u = (now * 0.06 + k / 4.0) % 1.0;
                        LegionArts.spark(p, bezier(hand, mid, chest, u), 0.09, SILVER,
                                in * (float) Math.sin(u * Math.PI));
                    }
                    LegionArts.billboard(p, p.glow, hand, 0.5, SILVER, 0.6F * in, 0.0F, 14);
                }
                // The channel crescent starts 5 above the crown, settles over about 20 ticks and
                // narrows from radius 0.75 to 0.55.
                Vec3 c = crown.m_82520_(0.0, 5.0 * (1.0 - ChampionArtTimeline.easeOut(age / 20.0)), 0.0);
                crescent(p, c, 0.55 + 0.2 * (1.0 - ChampionArtTimeline.smooth(age / 20.0)), 0.16, now * 0.01, in);
            }
            // bloom counts ticks since the channel ended; the burst covers the first 16 of them
            // and is dropped when the ward is cut.
            double bloom = age - r.channel;
            if (!cut && bloom >= 0.0 && bloom < 16.0) {
                float a = LegionArts.fade(bloom / 16.0);
                if (bloom < 5.0) {
                    LegionArts.billboard(p, p.glow, chest, 1.8, SILVER, 0.75F * LegionArts.fade(bloom / 5.0), 0.0F, 20);
                }
                // The ground ring widens from 0.5 to 3.5 over about 10 ticks while it fades.
                p.ring(p.glow, foot.m_82520_(0.0, 0.06, 0.0), 0.5 + 3.0 * ChampionArtTimeline.easeOut(bloom / 10.0),
                        0.25, MOONLIGHT, 0.6F * a, 48);
                for (int k = 0; k < 10; k++) {
                    double ang = k * 6.2831855F / 10.0F + 0.3;
                    double d = 0.3 + 1.6 * ChampionArtTimeline.easeOut(bloom / 8.0);
                    LegionArts.spark(p,
                            chest.m_82520_(Math.cos(ang) * d, 0.2 * Math.sin(bloom * 0.4 + k), Math.sin(ang) * d), 0.12,
                            SILVER, a);
                }
            }
            // The sustained crown starts when the channel ends and is never drawn after a cut.
            if (!cut && !(age < r.channel)) {
                double left = r.endsAt - now;
                // life fades in over 6 ticks after the channel and out over the last 20 ticks
                // before endsAt.
                float life = (float) ChampionArtTimeline.smooth((age - r.channel) / 6.0)
                        * (float) ChampionArtTimeline.smooth(left / 20.0);
                if (life <= 0.01F) {
                    // This return exits the whole method; it is safe because this block comes
                    // last.
                    return;
                }
                double bob = Math.sin(now * 0.08) * 0.06;
                crescent(p, crown.m_82520_(0.0, bob, 0.0), 0.5, 0.14, now * 0.01, 0.85F * life);
                LegionArts.billboard(p, p.glow, crown.m_82520_(0.0, bob, 0.0), 0.9, MOONLIGHT, 0.18F * life, 0.0F, 16);
                for (int k = 0; k < 3; k++) {
                    double ang = now * 0.06 + k * 6.2831855F / 3.0F;
                    double y = h * (0.35 + 0.25 * Math.sin(now * 0.05 + k * 2));
                    LegionArts.spark(p, foot.m_82520_(Math.cos(ang) * 0.7, y, Math.sin(ang) * 0.7), 0.08, SILVER,
                            0.75F * life);
                }
                // Motes drifting down around the target.
                for (int k = 0; k < 5; k++) {
                    // Seeding the hash with the target id gives each warded entity its own mote
                    // pattern.
                    double u = (now * 0.015 + LegionArts.hash(r.target + k)) % 1.0;
                    double ang = LegionArts.hash(r.target + k + 20) * 6.2831855F;
                    Vec3 at = foot.m_82520_(Math.cos(ang) * 0.6, (h + 0.8) * (1.0 - u), Math.sin(ang) * 0.6);
                    LegionArts.spark(p, at, 0.06, MOONLIGHT, 0.6F * life * (float) Math.sin(u * Math.PI));
                }
                // A ring climbing the body every 20 ticks.
                double beat = now % 20.0;
                if (beat < 10.0) {
                    float a = LegionArts.fade(beat / 10.0) * life;
                    p.ring(p.glow, foot.m_82520_(0.0, 0.06 + beat * 0.12 * h / 1.2, 0.0), 0.55 + 0.1 * beat, 0.08,
                            SILVER, 0.55F * a, 32);
                }
                // Six arcs of 0.6 radians each turn slowly on the ground at radius 0.9.
                double spin = now * 0.02;
                for (int k = 0; k < 6; k++) {
                    double from = spin + k * 6.2831855F / 6.0F;
                    p.arc(p.glow, foot.m_82520_(0.0, 0.06, 0.0), 0.9, 0.06, from, from + 0.6, MOONLIGHT, 0.35F * life,
                            6);
                }
            }
        }
    }

    /** A camera-facing crescent, nudged toward the camera so it is not hidden inside the head. */
    private static void crescent(KingFxPainter p, Vec3 c, double r, double thick, double turn, float a) {
        // Near-invisible crescents are skipped before any geometry is built.
        if (a <= 0.01F) {
            return;
        }
        Vec3 toward = p.camera.m_82546_(c);
        // The shift toward the camera applies only when the camera is more than 1 block away, so
        // it never overshoots a nearby viewer.
        if (toward.m_82556_() > 1.0) {
            c = c.m_82549_(toward.m_82541_().m_82490_(0.6));
        }
        int n = 24;
        // The crescent leaves a 1.5-radian gap around open, which rocks by ±0.1 radians with turn.
        double open = -1.0707963267948966 + Math.sin(turn) * 0.1;
        double from = open + 0.75;
        double to = open + 6.2831854820251465 - 0.75;
        Vec3 pIn = null;
        Vec3 pOut = null;
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            double th = Mth.m_14139_(u, from, to);
            // Width follows sin(π·u)^0.7, so it is zero at both tips and thick at the middle.
            double w = thick * Math.pow(Math.sin(Math.PI * u), 0.7);
            Vec3 out = LegionArts.at(c, Math.cos(th) * r, Math.sin(th) * r);
            Vec3 in = LegionArts.at(c, Math.cos(th) * (r - w), Math.sin(th) * (r - w));
            // The first sample only seeds pIn and pOut; each later sample closes a quad with the
            // previous one, 24 in all.
            if (pIn != null) {
                p.vertex(p.glow, pIn, SILVER, a);
                p.vertex(p.glow, in, SILVER, a);
                p.vertex(p.glow, out, SILVER, a);
                p.vertex(p.glow, pOut, SILVER, a);
            }
            pIn = in;
            pOut = out;
        }
        // The soft glow follows the same angle span as the crescent, so it also leaves the gap
        // open.
        LegionArts.halo(p, p.glow, c, r - thick * 0.4, thick * 2.5, from, to, MOONLIGHT, 0.25F * a, 24);
    }

    /** An expanding ground ring, then sparks spiralling up each blessed entity. */
    private static void blessing(KingFxPainter p, ClientLevel lvl, LegionArts.Blessing b, double now, float partial) {
        double age = now - b.start;
        // The ground ring takes 26 ticks to expand to radius 12.
        double t = age / 26.0;
        if (t < 1.0) {
            Vec3 g = b.at.m_82520_(0.0, 0.06, 0.0);
            double r = 12.0 * ChampionArtTimeline.easeOut(t);
            float a = LegionArts.fade(t);
            p.ring(p.glow, g, r, 0.9, MOONLIGHT, 0.22F * a, 72);
            p.ring(p.glow, g, r, 0.12, SILVER, 0.55F * a, 72);
        }
        for (int id : b.ids) {
            // Ids whose entity cannot be found are skipped, while the others still get their
            // sparks.
            Entity e = lvl.m_6815_(id);
            if (e != null) {
                Vec3 foot = LegionArts.feet(e, partial);
                for (int k = 0; k < 5; k++) {
                    // Spark k rises during ages 2 + 3k to 24 + 3k; the last one, k = 4, finishes
                    // at age 36.
                    double u = (age - k * 3 - 2.0) / 22.0;
                    if (!(u < 0.0) && !(u > 1.0)) {
                        // Adding the entity id to the angle keeps the spirals of different
                        // entities out of step.
                        double ang = k * 1.26 + u * 2.4 + id;
                        double rr = 0.35 + 0.15 * Math.sin(u * 5.0 + k);
                        // Sparks climb from 0.2 to 1.1 times the entity's height plus 0.2.
                        Vec3 at = foot.m_82520_(Math.cos(ang) * rr, 0.2 + u * e.m_20206_() * 1.1, Math.sin(ang) * rr);
                        float a = (float) Math.sin(u * Math.PI) * 0.85F;
                        LegionArts.spark(p, at, 0.09, SILVER, a);
                        LegionArts.billboard(p, p.glow, at, 0.22, MOONLIGHT, 0.25F * a, 0.0F, 10);
                    }
                }
            }
        }
    }

    /**
     * While a curse is being cast: runes under the caster, a closing circle under
     * the target and a thread between them. Once it lands: the glyph of its kind.
     */
    private static void curse(KingFxPainter p, ClientLevel lvl, LegionArts.Curse c, double now, float partial) {
        Entity actor = lvl.m_6815_(c.actor);
        Entity target = lvl.m_6815_(c.target);
        // landAt stays NaN while the curse is being cast; this branch returns before the landed
        // branch below.
        if (Double.isNaN(c.landAt)) {
            double age = now - c.start;
            float in = (float) ChampionArtTimeline.smooth(age / 6.0);
            // Once endAt is set, the cast visuals fade over 5 ticks instead of lasting.
            float out = Double.isNaN(c.endAt) ? 1.0F : LegionArts.fade((now - c.endAt) / 5.0);
            float life = in * out;
            if (life <= 0.01F) {
                return;
            }
            // progress reaches 1 at 40 ticks and drives both the closing circle and the thread's
            // sag.
            double progress = Mth.m_14008_(age / 40.0, 0.0, 1.0);
            if (actor != null) {
                Vec3 g = LegionArts.feet(actor, partial).m_82520_(0.0, 0.05, 0.0);
                double spin = now * 0.07;
                for (int k = 0; k < 3; k++) {
                    double from = spin + k * 6.2831855F / 3.0F;
                    // Three arcs of 1.55 radians each spin under the caster.
                    p.arc(p.glow, g, 0.85, 0.12, from, from + 1.55, LAVENDER, 0.55F * life, 14);
                }
                p.ring(p.glow, g, 0.62, 0.05, VIOLET, 0.5F * life, 32);
            }
            if (target != null) {
                Vec3 g = LegionArts.feet(target, partial).m_82520_(0.0, 0.05, 0.0);
                double outer = 1.45;
                // The closing ring shrinks from 1.45 to 0.62, the same radius as the inner ring
                // under the caster.
                double closing = Mth.m_14139_(ChampionArtTimeline.smooth(progress), outer, 0.62);
                p.ring(p.glow, g, outer, 0.08, LAVENDER, 0.3F * life, 48);
                // This disc goes to the soot layer, darkening the ground under the target.
                p.disc(p.soot, g, outer + 0.1, NIGHT, 0.32F * life, 0.12F * life, 40);
                p.ring(p.glow, g, closing, 0.45, VIOLET, 0.28F * life, 40);
                // The target's arcs spin the opposite way from the caster's.
                double spin = -now * 0.1;
                for (int k = 0; k < 5; k++) {
                    double from = spin + k * 6.2831855F / 5.0F;
                    p.arc(p.glow, g, closing, 0.1, from, from + 0.85, LAVENDER,
                            (0.45F + 0.4F * (float) progress) * life, 10);
                    double mid = from + 1.05;
                    // Each tick is placed 1.05 radians past its arc's start and straddles the
                    // closing ring, from 0.12 inside to 0.22 outside.
                    Vec3 r0 = g.m_82520_(Math.cos(mid) * (closing - 0.12), 0.0, Math.sin(mid) * (closing - 0.12));
                    Vec3 r1 = g.m_82520_(Math.cos(mid) * (closing + 0.22), 0.0, Math.sin(mid) * (closing + 0.22));
                    p.strip(p.glow, r0, r1, 0.07, 0.02, SILVER, 0.6F * life, 0.2F * life);
                }
                if (actor != null) {
                    // The thread needs both entities; without the caster only the target circle
                    // shows.
                    thread(p, actor, target, g, now, progress, life, partial);
                }
            }
            return;
        }
        double age = now - c.landAt;
        // The landed glyph lasts 22 ticks and needs landPos; it follows the target when one is
        // present.
        if (!(age > 22.0) && c.landPos != null) {
            Vec3 g = (target != null ? LegionArts.feet(target, partial) : c.landPos).m_82520_(0.0, 0.06, 0.0);
            // The glyph stays at full strength for 2 ticks, then fades over the next 16.
            float flash = age < 2.0 ? 1.0F : LegionArts.fade((age - 2.0) / 16.0);
            float snap = (float) ChampionArtTimeline.easeOut(age / 3.0);
            // The glyph's size snaps down from 0.95 × 1.35 toward 0.95 as snap rises to 1.
            glyph(p, g, c.kind, 0.95 * (1.35 - 0.35 * snap), flash);
            double t = age / 12.0;
            if (t < 1.0) {
                // Dark and violet rings spread out over 12 ticks while they fade.
                p.ring(p.soot, g, 0.5 + 1.4 * ChampionArtTimeline.easeOut(t), 0.6, NIGHT, 0.4F * LegionArts.fade(t), 40);
                p.ring(p.glow, g, 0.5 + 1.5 * ChampionArtTimeline.easeOut(t), 0.08, VIOLET, 0.5F * LegionArts.fade(t),
                        40);
            }
            if (age < 4.0) {
                p.disc(p.glow, g, 1.1, LAVENDER, 0.35F * LegionArts.fade(age / 4.0), 0.0F, 24);
            }
        }
    }

    /** The flickering thread from the caster's hand down to the target's circle. */
    private static void thread(KingFxPainter p, Entity actor, Entity target, Vec3 to, double now, double progress,
            float life, float partial) {
        // The curse thread starts lower and a little farther forward than the rescue thread: 0.45
        // below eye height and 0.55 ahead.
        Vec3 hand = actor.m_20299_(partial).m_82520_(0.0, -0.45, 0.0)
                .m_82549_(actor.m_20252_(partial).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.55));
        // The middle point sags less as progress rises, and at progress 1 it lies on the straight
        // line.
        Vec3 mid = hand.m_165921_(to, 0.5).m_82520_(0.0, 0.35 * (1.0 - progress), 0.0);
        int n = 12;
        Vec3 prev = hand;
        for (int i = 1; i <= n; i++) {
            double u = (double) i / n;
            Vec3 pt = bezier(hand, mid, to, u);
            // flicker varies between 0.5 and 1.0, and its phase shifts by one radian for each
            // segment.
            float flicker = 0.75F + 0.25F * (float) Math.sin(now * 0.9 + i);
            p.streak(p.glow, prev, pt, 0.22, VIOLET, 0.22F * life, 0.22F * life);
            p.streak(p.glow, prev, pt, 0.04, PALE_VIOLET, 0.6F * life * flicker, 0.6F * life * flicker);
            prev = pt;
        }
        for (int k = 0; k < 3; k++) {
            // Three sparks, a third of a cycle apart, run along the curve.
            double u = (now * 0.05 + k / 3.0) % 1.0;
            LegionArts.spark(p, bezier(hand, mid, to, u), 0.08, PALE_VIOLET,
                    0.85F * life * (float) Math.sin(u * Math.PI));
        }
    }

    /** Quadratic Bézier point at {@code u}. */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double u) {
        // The weights (1-u)², 2u(1-u) and u² sum to 1; at u = 0.5 the point is 0.25a + 0.5b +
        // 0.25c.
        return a.m_82490_((1.0 - u) * (1.0 - u)).m_82549_(b.m_82490_(2.0 * (1.0 - u) * u)).m_82549_(c.m_82490_(u * u));
    }

    /** The ground glyph left by a landed curse, one shape per curse kind. */
    private static void glyph(KingFxPainter p, Vec3 g, int kind, double r, float a) {
        // Kinds 0 to 3 have their own shapes; any other value, negative ones included, gets the
        // default.
        switch (kind) {
            case 0:
                for (int ring = 0; ring < 3; ring++) {
                    // Kind 0 has three rings at 0.45r, 0.72r and 0.99r, each with three arcs, and
                    // each ring is turned 0.6 radians from the last.
                    double rr = r * (0.45 + ring * 0.27);
                    for (int k = 0; k < 3; k++) {
                        double from = k * 6.2831855F / 3.0F + ring * 0.6;
                        p.arc(p.glow, g, rr, 0.09, from, from + 1.6, LAVENDER, a * 0.8F, 10);
                    }
                }
                break;
            case 1:
                // Kind 1 has two offset arcs of 2.3 radians facing each other, with a smaller
                // silver arc inside.
                p.arc(p.glow, g, r * 0.85, 0.14, 0.4, 2.7, LAVENDER, a, 18);
                p.arc(p.glow, g.m_82520_(0.12, 0.0, -0.08), r * 0.85, 0.14, 3.3, 5.6, LAVENDER, a * 0.75F, 18);
                p.arc(p.glow, g.m_82520_(0.18, 0.0, 0.0), r * 0.55, 0.08, 0.8, 2.3, SILVER, a * 0.6F, 12);
                break;
            case 2: {
                // Kind 2 is a square with corners at ±0.62r, inside a thin ring.
                double s = r * 0.62;
                Vec3[] corner = {g.m_82520_(-s, 0.0, -s), g.m_82520_(s, 0.0, -s), g.m_82520_(s, 0.0, s),
                        g.m_82520_(-s, 0.0, s)};
                for (int k = 0; k < 4; k++) {
                    p.strip(p.glow, corner[k], corner[(k + 1) % 4], 0.1, 0.1, LAVENDER, a, a);
                }
                p.ring(p.glow, g, r * 0.9, 0.06, VIOLET, a * 0.6F, 36);
                break;
            }
            case 3:
                // Kind 3 is a dark soot disc with a silver rim and ten rays pointing outward.
                p.disc(p.soot, g, r * 0.8, NIGHT, 0.75F * a, 0.6F * a, 32);
                p.ring(p.glow, g, r * 0.82, 0.08, SILVER, a, 40);
                for (int k = 0; k < 10; k++) {
                    double ang = k * 6.2831855F / 10.0F;
                    p.strip(p.glow, g.m_82520_(Math.cos(ang) * r * 0.86, 0.0, Math.sin(ang) * r * 0.86),
                            g.m_82520_(Math.cos(ang) * r * 1.2, 0.0, Math.sin(ang) * r * 1.2), 0.07, 0.0, LAVENDER,
                            a * 0.7F, 0.0F);
                }
                break;
            default:
                // The default is a ring with eight spokes that taper inward from 0.85r to 0.45r.
                p.ring(p.glow, g, r * 0.85, 0.1, LAVENDER, a, 40);
                for (int k = 0; k < 8; k++) {
                    double ang = k * 6.2831855F / 8.0F + 0.2;
                    p.strip(p.glow, g.m_82520_(Math.cos(ang) * r * 0.85, 0.0, Math.sin(ang) * r * 0.85),
                            g.m_82520_(Math.cos(ang) * r * 0.45, 0.0, Math.sin(ang) * r * 0.45), 0.14, 0.0, LAVENDER, a,
                            a * 0.2F);
                }
                break;
        }
    }

    /** Sparks rising from the caster into the forming moon's core. */
    private static void dissolve(KingFxPainter p, Vec3 core, double age) {
        // The overall fade runs over the same 10 ticks in which the sparks travel.
        float a = LegionArts.fade(age / 10.0);
        for (int k = 0; k < 16; k++) {
            // Each spark's progress is pushed ahead by up to 0.3 of its hash, so they arrive at
            // different times.
            double u = Mth.m_14008_(age / 10.0 + LegionArts.hash(k) * 0.3, 0.0, 1.0);
            double ang = LegionArts.hash(k + 5) * 6.2831855F;
            Vec3 from = core.m_82520_(Math.cos(ang) * 0.35, -1.0 + LegionArts.hash(k + 9) * 1.8, Math.sin(ang) * 0.35);
            // An extra lift of up to 0.6 makes the sparks overshoot upward as they reach the core.
            Vec3 at = from.m_165921_(core, ChampionArtTimeline.smooth(u)).m_82520_(0.0, u * 0.6, 0.0);
            LegionArts.spark(p, at, 0.1, SILVER, a * (float) Math.sin(u * Math.PI + 0.3));
        }
        LegionArts.billboard(p, p.glow, core, 1.2, MOONLIGHT, 0.35F * a, 0.0F, 20);
    }

    /** Sparks gathering back into the caster's body; {@code t} is negative while they gather. */
    private static void form(KingFxPainter p, Vec3 foot, double height, double t, double now) {
        // gather's argument goes from 0 at t = -8 to 1 at t = 2.
        double gather = ChampionArtTimeline.smooth((t + 8.0) / 10.0);
        // For negative t the alpha fades in over 4 ticks from t = -8; from t = 0 it fades over 10
        // ticks.
        float a = t < 0.0 ? (float) ChampionArtTimeline.smooth((t + 8.0) / 4.0) : LegionArts.fade(t / 10.0);
        Vec3 g = foot.m_82520_(0.0, 0.05, 0.0);
        p.ring(p.glow, g, 0.6 + 0.6 * gather, 0.12, SILVER, 0.7F * a, 40);
        p.ring(p.glow, g, 0.6 + 0.6 * gather, 0.6, MOONLIGHT, 0.25F * a, 40);
        // The glowing wall grows from 0.4 to 1.2 times the height as gather rises.
        p.wall(p.glow, g, 0.55, height * (0.4 + 0.8 * gather), MOONLIGHT, 0.28F * a, 0.0F, 24);
        for (int k = 0; k < 22; k++) {
            // Each spark's progress lags gather by up to 0.2 of its hash; the 1.2 factor still
            // lets every spark finish.
            double u = Mth.m_14008_(gather * 1.2 - LegionArts.hash(k) * 0.2, 0.0, 1.0);
            double ang = LegionArts.hash(k + 3) * 6.2831855F + now * 0.05;
            double h = LegionArts.hash(k + 7) * height;
            Vec3 home = foot.m_82520_(Math.cos(ang) * 0.25, h, Math.sin(ang) * 0.25);
            // Sparks start 1.6 out and 1.8 above their home points, and both points turn with now.
            Vec3 from = foot.m_82520_(Math.cos(ang) * 1.6, h + 1.8, Math.sin(ang) * 1.6);
            LegionArts.spark(p, from.m_165921_(home, ChampionArtTimeline.smooth(u)), 0.09, SILVER,
                    a * (float) (0.4 + 0.6 * u));
        }
        // A body flash plays in the first 4 ticks after t reaches 0.
        if (t >= 0.0 && t < 4.0) {
            LegionArts.billboard(p, p.glow, foot.m_82520_(0.0, height * 0.55, 0.0), 1.6, SILVER,
                    0.55F * LegionArts.fade(t / 4.0), 0.0F, 24);
        }
    }

    /** The moon's disc: a dark backing, a lit part that grows with {@code phase}, craters and a rim. */
    private static void moonBody(KingFxPainter p, Vec3 c, double r, double phase, float a, double now) {
        // The dark backing goes to the soot layer, and the wide glow behind it grows with phase.
        LegionArts.billboard(p, p.soot, c, r, NIGHT, 0.55F * a, 0.45F * a, 40);
        LegionArts.billboard(p, p.glow, c, r * 2.1, MOONLIGHT, 0.16F * a * (float) phase, 0.0F, 40);
        int slices = 28;
        // lit goes from 0.12 at phase 0 to 1.0 at phase 1.
        double lit = 0.12 + 0.88 * phase;
        // Horizontal slices from the terminator to the lit limb.
        for (int i = 0; i < slices; i++) {
            double y0 = -r + 2.0 * r * i / slices;
            double y1 = -r + 2.0 * r * (i + 1) / slices;
            double l0 = Math.sqrt(Math.max(0.0, r * r - y0 * y0));
            double l1 = Math.sqrt(Math.max(0.0, r * r - y1 * y1));
            // The terminator offset is l·(1 - 2·lit); at lit 0.5 it is 0, a half disc; at lit 1 it
            // is -l, a full disc; at lit 0.12 it is 0.76l, a thin sliver.
            double t0 = l0 * (1.0 - 2.0 * lit);
            double t1 = l1 * (1.0 - 2.0 * lit);
            // Slices are brighter toward the middle row, up to 0.75, and drop to 0.5 at the top
            // and bottom.
            float shade0 = 0.5F + 0.25F * (float) (1.0 - Math.abs(y0) / r);
            float shade1 = 0.5F + 0.25F * (float) (1.0 - Math.abs(y1) / r);
            p.vertex(p.glow, LegionArts.at(c, t0, y0), SILVER, shade0 * 0.55F * a);
            p.vertex(p.glow, LegionArts.at(c, l0, y0), SILVER, shade0 * a);
            p.vertex(p.glow, LegionArts.at(c, l1, y1), SILVER, shade1 * a);
            p.vertex(p.glow, LegionArts.at(c, t1, y1), SILVER, shade1 * 0.55F * a);
        }
        // Craters, only on the lit side.
        for (int k = 0; k < 4; k++) {
            double ang = k * 1.9 + 0.6;
            double rr = r * (0.25 + 0.15 * k);
            double x = Math.cos(ang) * rr;
            double y = Math.sin(ang) * rr;
            // A crater is drawn only where its x is at least r·(1 - 2·lit), the terminator
            // position at the widest row.
            if (!(x < r * (1.0 - 2.0 * lit))) {
                LegionArts.billboard(p, p.glow, LegionArts.at(c, x, y), r * (0.18 + 0.05 * k), DEEP, 0.18F * a, 0.0F,
                        14);
            }
        }
        // The rim's alpha goes from 30% at phase 0 to full at phase 1.
        LegionArts.halo(p, p.glow, c, r, 0.12, 0.0, 6.2831854820251465, SILVER, 0.65F * a * (float) (0.3 + 0.7 * phase),
                48);
    }

    /** A turning ring of rune ticks around the moon. */
    private static void runes(KingFxPainter p, Vec3 c, double r, double now, float a) {
        if (a <= 0.01F) {
            return;
        }
        int n = 16;
        // Sixteen ticks lie along the tangent and turn with the given time.
        double spin = now * 0.025;
        for (int k = 0; k < n; k++) {
            double ang = spin + k * 6.2831855F / n;
            double cx = Math.cos(ang) * r;
            double cy = Math.sin(ang) * r;
            double tx = -Math.sin(ang);
            double ty = Math.cos(ang);
            // Every third tick is 0.64 long instead of 0.36, since len is measured both ways from
            // the centre point.
            double len = k % 3 == 0 ? 0.32 : 0.18;
            LegionArts.line(p, p.glow, c, cx - tx * len, cy - ty * len, cx + tx * len, cy + ty * len, 0.05, SILVER,
                    0.6F * a, 0.6F * a);
            // Every fourth tick also gets a short radial mark from 0.95r to 1.08r; tick 0 is both
            // long and marked.
            if (k % 4 == 0) {
                LegionArts.line(p, p.glow, c, cx * 0.95, cy * 0.95, cx * 1.08, cy * 1.08, 0.04, MOONLIGHT, 0.5F * a,
                        0.5F * a);
            }
        }
        LegionArts.halo(p, p.glow, c, r, 0.05, 0.0, 6.2831854820251465, MOONLIGHT, 0.25F * a, 64);
    }

    /** The moon's ward as an arc from the top whose length is the remaining ward; it flares when hit. */
    private static void ward(KingFxPainter p, Vec3 c, double r, LegionArts.Moon m, double now, float a) {
        // Nothing is drawn once the ward is effectively empty.
        if (m.ward <= 0.001F) {
            return;
        }
        double top = Math.PI / 2;
        // ward is treated as a fraction of a full turn, so 0.5 draws a half circle from the top.
        double span = 6.2831855F * m.ward;
        // After a hit, the arc widens from 0.16 to 0.28 and brightens to full alpha, settling back
        // over 6 ticks.
        float hit = Double.isNaN(m.wardHitAt) ? 0.0F : LegionArts.fade((now - m.wardHitAt) / 6.0);
        LegionArts.halo(p, p.glow, c, r, 0.16 + 0.12 * hit, top, top + span, SILVER, (0.55F + 0.45F * hit) * a, 64);
        LegionArts.halo(p, p.glow, c, r, 0.5, top, top + span, MOONLIGHT, 0.12F * a, 48);
    }

    /** The landing zone: a filling disc, a dashed ring and chevrons sliding inward; it pulses once loosed. */
    private static void telegraph(KingFxPainter p, LegionArts.Moon m, double now) {
        Vec3 g = m.anchor.m_82520_(0.0, 0.06, 0.0);
        double age = now - m.lockAt;
        // The inner disc fills out to the full 9-block radius over 30 ticks from lock-on.
        double fill = Mth.m_14008_(age / 30.0, 0.0, 1.0);
        float in = (float) ChampionArtTimeline.smooth(age / 5.0);
        boolean loosed = !Double.isNaN(m.fallAt);
        // The pulse swings between 0.5 and 1.0 only after the moon is loosed; before that it stays
        // 1.
        float pulse = loosed ? 0.75F + 0.25F * (float) Math.sin(now * 1.6) : 1.0F;
        double r = 9.0;
        p.disc(p.soot, g, r, NIGHT, 0.08F * in, 0.18F * in, 64);
        p.ring(p.glow, g, r, 0.9, MOONLIGHT, 0.25F * in * pulse, 96);
        p.ring(p.glow, g, r, 0.14, SILVER, 0.85F * in * pulse, 96);
        p.disc(p.glow, g, r * ChampionArtTimeline.smooth(fill), MOONLIGHT, 0.04F * in, 0.2F * in * pulse, 64);
        double spin = now * 0.02;
        for (int k = 0; k < 12; k++) {
            // Twelve dashes of 0.32 radians turn at 0.78 of the radius.
            double from = spin + k * 6.2831855F / 12.0F;
            p.arc(p.glow, g, r * 0.78, 0.1, from, from + 0.32, SILVER, 0.55F * in, 6);
        }
        p.ring(p.glow, g, r * 0.62, 0.05, MOONLIGHT, 0.4F * in, 64);
        for (int k = 0; k < 4; k++) {
            double ang = k * Math.PI / 2.0 + spin * 0.5;
            // slide repeats every 20 ticks, moving the chevrons from 1.05r to 0.7r; sin(slide·π)
            // hides the jump back.
            double slide = now * 0.05 % 1.0;
            double rr = r * (1.05 - 0.35 * slide);
            // The tip sits 0.6 inside the wing ends, so each chevron points at the centre.
            Vec3 tip = g.m_82520_(Math.cos(ang) * (rr - 0.6), 0.0, Math.sin(ang) * (rr - 0.6));
            Vec3 l = g.m_82520_(Math.cos(ang - 0.08) * rr, 0.0, Math.sin(ang - 0.08) * rr);
            Vec3 rt = g.m_82520_(Math.cos(ang + 0.08) * rr, 0.0, Math.sin(ang + 0.08) * rr);
            float a = 0.7F * in * (float) Math.sin(slide * Math.PI);
            p.strip(p.glow, l, tip, 0.08, 0.08, SILVER, a, a);
            p.strip(p.glow, rt, tip, 0.08, 0.08, SILVER, a, a);
        }
    }

    /** The strike: a flash, shock rings, a rising wall, a scorch and thrown streaks. */
    private static void impact(KingFxPainter p, Vec3 at, double age, double now) {
        // Nothing is drawn after 36 ticks or without an anchor.
        if (at != null && !(age > 36.0)) {
            Vec3 g = at.m_82520_(0.0, 0.06, 0.0);
            double r = 9.0;
            if (age < 7.0) {
                LegionArts.billboard(p, p.glow, at.m_82520_(0.0, 1.6, 0.0), 4.5 + age * 0.8, SILVER,
                        0.85F * LegionArts.fade(age / 7.0), 0.0F, 40);
            }
            double t = age / 13.0;
            if (t < 1.0) {
                // Shock rings spread out to 1.3 × 9 = 11.7 over 13 ticks.
                p.ring(p.glow, g, r * 1.3 * ChampionArtTimeline.easeOut(t), 1.6, MOONLIGHT, 0.55F * LegionArts.fade(t),
                        96);
                p.ring(p.glow, g, r * 1.3 * ChampionArtTimeline.easeOut(t), 0.2, SILVER, 0.9F * LegionArts.fade(t), 96);
            }
            double w = age / 20.0;
            if (w < 1.0) {
                // The wall spreads to radius 9 while it drops from 4 high to 0 over 20 ticks.
                p.wall(p.glow, g, r * ChampionArtTimeline.easeOut(age / 7.0), 4.0 * (1.0 - w), MOONLIGHT,
                        0.45F * LegionArts.fade(w), 0.0F, 64);
            }
            // The scorch lasts the full 36 ticks, and the lavender ring fades over 30.
            p.disc(p.soot, g, r * 0.8, NIGHT, 0.4F * LegionArts.fade(age / 36.0), 0.0F, 48);
            p.ring(p.glow, g, r * 0.8, 0.3, LAVENDER, 0.35F * LegionArts.fade(age / 30.0), 64);
            for (int k = 0; k < 18; k++) {
                double ang = k * 6.2831855F / 18.0F + LegionArts.hash(k) * 0.3;
                double u = Mth.m_14008_(age / 16.0, 0.0, 1.0);
                // Each streak's distance reaches 1 to 5 blocks, set by its hash, over 16 ticks.
                double dist = (1.0 + LegionArts.hash(k + 40) * 4.0) * ChampionArtTimeline.easeOut(u);
                // The factor 2u - 1.6u² peaks at u = 0.625 with 0.625 and ends at 0.4, so the
                // streaks rise, then drop back part of the way.
                double rise = (2.5 + LegionArts.hash(k + 80) * 2.0) * (u * 2.0 - u * u * 1.6);
                Vec3 head = g.m_82520_(Math.cos(ang) * dist, rise, Math.sin(ang) * dist);
                Vec3 tail = g.m_82520_(Math.cos(ang) * dist * 0.75, rise * 0.7, Math.sin(ang) * dist * 0.75);
                // Alpha is 0 at the tail and brightest at the head, which makes the streaks taper.
                p.streak(p.glow, tail, head, 0.07, SILVER, 0.0F, 0.9F * LegionArts.fade(u));
            }
        }
    }

    /** The moon shattering: cracks across the body, a flash, then shards flying out and dropping. */
    private static void shatter(KingFxPainter p, Vec3 c, double age) {
        // Nothing is drawn after 28 ticks or without a shatter position.
        if (c != null && !(age > 28.0)) {
            double r = 2.6;
            if (age < 5.0) {
                float a = LegionArts.fade(age / 5.0);
                // Eight cracks grow out to the full radius over about 2.5 ticks while the body
                // fades out in 5.
                for (int k = 0; k < 8; k++) {
                    double ang = k * 6.2831855F / 8.0F + LegionArts.hash(k) * 0.4;
                    double len = r * ChampionArtTimeline.easeOut(age / 2.5);
                    LegionArts.line(p, p.glow, c, 0.0, 0.0, Math.cos(ang) * len, Math.sin(ang) * len, 0.06, SILVER, a,
                            a * 0.4F);
                }
                // The body is drawn fully lit at fading alpha; moonBody takes now but does not use
                // it, so 0 has no effect.
                moonBody(p, c, r, 1.0, a, 0.0);
            }
            if (age < 7.0) {
                LegionArts.billboard(p, p.glow, c, r * 1.6, MOONLIGHT, 0.5F * LegionArts.fade(age / 7.0), 0.0F, 32);
            }
            double t = age / 28.0;
            for (int k = 0; k < 18; k++) {
                double ang = k * 6.2831855F / 18.0F + LegionArts.hash(k + 7) * 0.5;
                double speed = 0.12 + LegionArts.hash(k + 21) * 0.1;
                // Shards start half a radius out and move out at 0.12 to 0.22 per tick, set by
                // their hash.
                double x = Math.cos(ang) * (r * 0.5 + speed * age);
                // Falling 0.012·age² pulls the shards down 9.4 by tick 28.
                double y = Math.sin(ang) * (r * 0.5 + speed * age) - 0.012 * age * age;
                // Shards shrink to half size by the end, at t = 1.
                double size = (0.15 + LegionArts.hash(k + 33) * 0.18) * (1.0 - t * 0.5);
                double spin = k + age * 0.3;
                Vec3 o = LegionArts.at(c, x, y);
                float a = LegionArts.fade(t) * 0.85F;
                p.vertex(p.glow, LegionArts.at(o, Math.cos(spin) * size, Math.sin(spin) * size), SILVER, a);
                p.vertex(p.glow, LegionArts.at(o, Math.cos(spin + 2.1) * size, Math.sin(spin + 2.1) * size), MOONLIGHT,
                        a);
                p.vertex(p.glow, LegionArts.at(o, Math.cos(spin + 3.9) * size * 0.7, Math.sin(spin + 3.9) * size * 0.7),
                        DEEP, a * 0.6F);
                // This vertex repeats the one above it, so each shard is a triangle.
                p.vertex(p.glow, LegionArts.at(o, Math.cos(spin + 3.9) * size * 0.7, Math.sin(spin + 3.9) * size * 0.7),
                        DEEP, a * 0.6F);
            }
        }
    }

}
