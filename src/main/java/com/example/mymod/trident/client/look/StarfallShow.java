/*
 * Draws a burning meteor for one cast and schedules that cast's sounds. Each frame, draw works out
 * where the rock body is. Before release at f.r0 it slides from a fixed sky point toward
 * f.shownPoint() as it grows, and after release or landing it sits at f.shownPoint(). Around the
 * body draw layers a meteor shower, shaded smoke, additive glows, a solid rock sphere with plasma
 * and, after release, embers and five falling pieces. Each layer opens one SkyPen buffer and ends
 * it in the matching mode before the next opens. All scatter is keyed off f.seed through
 * SkyPen.hash, so one seed gives the same layout on every frame.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 殞星：一颗燃烧的陨石在天空中成形，释放后沿轴线坠向落点，身后拖出烟迹与火星，
 * 同时有流星雨落下。
 *
 * <p>崩裂：释放后主体崩出数块碎片，各自落向落点周围，落地时闪光并升起黑烟。
 */
final class StarfallShow implements GrandShow {

    private static final int WHITE_HOT = 0xfff6dc;
    private static final int HOT = 0xffc870;
    private static final int FLAME = 0xff8a2a;
    private static final int DEEP = 0xe0401a;
    private static final int RED = 0xb0200c;
    private static final int BASALT = 0x1e1612;
    private static final int CHAR = 0x3a2418;
    private static final int SMOKE = 0x2e2420;

    private static final Palette PALETTE = new Palette(
            new float[]{0.72f, 0.34f, 0.14f},
            new float[]{0.46f, 0.16f, 0.06f},
            new float[]{0.20f, 0.06f, 0.03f},
            new float[]{1.0f, 0.62f, 0.30f},
            0x2a0c04, 0xffe2c0, 0xff8a2a, 0xfff0c8, false);

    /**
     * Global scale factor: most sizes, radii and offsets are multiplied by S, so changing it
     * rescales the whole show.
     */
    private static final float S = 1.7f;
    private static final float CORE = 34f * S;
    private static final float HEAT = 64f * S;
    /**
     * Number of shower meteors. Each one gets its own hash keys from its index, so raising this
     * adds meteors without moving the existing ones.
     */
    private static final int SHOWER = 70;
    /** 主体崩出的碎块数。 */
    private static final int PIECES = 5;

    @Override
    public Palette palette() {
        return PALETTE;
    }

    /**
     * Fixed sky point where the meteor forms: 272 units back along f.axis from f.aperture.
     */
    private static Vec3 star(GrandFrame f) {
        return f.aperture.m_82546_(f.axis.m_82490_(272.00000762939453));
    }

    /**
     * Growth factor fed through SkyPen.smooth. It rises with phase between tick 34 and six ticks
     * before release (f.r0 - 6), so the rock finishes forming just before it is let go.
     */
    private static float grown(GrandFrame f) {
        return SkyPen.smooth(SkyPen.span(f.phase, 34f, f.r0 - 6f));
    }

    /**
     * Before release the body interpolates from star(f) toward shownPoint by grown(f). At g = 0.5
     * it sits halfway between the two.
     */
    private static Vec3 body(GrandFrame f) {
        Vec3 loosedFrom = f.shownPoint();
        // Once released or landed, the body tracks shownPoint directly, which keeps draw and
        // chunks on the same position.
        if (f.phase >= f.r0 || f.landed >= 0f) return loosedFrom;
        return star(f).m_165921_(loosedFrom, grown(f));
    }

    @Override
    public void draw(GrandFrame f, SkyPen pen) {
        if (f.over(70f)) return;
        Matrix4f m = pen.m;
        pen.sky();
        // Negative strength is clamped to zero, so alpha terms built from st cannot go negative.
        float st = Math.max(f.strength, 0f);
        float g = grown(f);
        float sparkle = SkyPen.smooth(SkyPen.span(f.phase, 6f, 20f));
        boolean struck = f.landed >= 0f;

        // 主体。
        Vec3 at = body(f);
        // Body scale runs from 0.06 at g = 0 to 1 at g = 1, plus 5% per unit of charge. For
        // example, g = 1 and charge = 1 give 1.05.
        float size = Mth.m_14179_(g, 0.06f, 1f) * (1f + 0.05f * f.charge);
        // Reference point 232 units back from serverOrigin along the axis. Smoke, trail and ember
        // distances are measured from here.
        Vec3 serverPoint = f.serverOrigin.m_82546_(f.axis.m_82490_(232));
        // Shake grows with the square of charge, so charge 0.5 gives 0.5 * S of amplitude. After
        // release it drops to zero. Different sine and cosine rates on right and ortho keep the
        // wobble from tracing a plain circle.
        float tremble = f.phase < f.r0 ? f.charge * f.charge * 2f * S : 0f;
        if (!struck && tremble > 0f) {
            at = at.m_82549_(f.right.m_82490_(tremble * Mth.m_14031_(f.phase * 2.7f)))
                    .m_82549_(f.ortho.m_82490_(tremble * Mth.m_14089_(f.phase * 3.3f)));
        }
        // Body fade: 0 once struck; after f.ended it is 1 - span(ended, 0, 12), so it is gone
        // twelve ticks after the end; otherwise it stays 1.
        float gone = struck ? 0f : f.ended >= 0f ? 1f - SkyPen.span(f.ended, 0f, 12f) : 1f;
        shower(pen, m, f, st);

        VertexConsumer shade = pen.shade();
        if (!struck) {
            for (int i = 0; i < 30; i++) {
                // Thirty smoke puffs ringed round the forming meteor drift slowly in angle. Even
                // and odd indices turn in opposite directions.
                double a = SkyPen.hash(f.seed + i * 7L) * Math.PI * 2 + f.phase * 0.004 * (i % 2 == 0 ? 1 : -1);
                double rr = (90f + 140f * SkyPen.hash(f.seed + i * 11L)) * S * (0.6 + 0.4 * g);
                // The ring centre shifts from star(f) toward serverPoint by up to 60% as g reaches
                // 1. The ring radius of 90 to 230 * S also widens from 60% to 100% with g.
                Vec3 p = star(f).m_165921_(serverPoint, g * 0.6)
                        .m_82549_(f.right.m_82490_(Math.cos(a) * rr))
                        .m_82549_(f.ortho.m_82490_(Math.sin(a) * rr));
                JudgmentSpear.soft(shade, m, p, f.left, f.up, (55f + 50f * SkyPen.hash(f.seed + i)) * S, SMOKE,
                        0.5f * st * sparkle * (f.phase < f.r0 ? 1f : 1f - SkyPen.span(f.phase, f.r0, f.r0 + 30f)));
            }
        }
        // The trail only exists after release, and it must be drawn while the shade buffer is
        // still open.
        if (f.phase >= f.r0) trailSmoke(shade, m, f, serverPoint, at);
        pen.end(SkyPen.SHADE);

        VertexConsumer add = pen.add();
        // A large glow stays at the formation point. Its alpha is multiplied by 1 - 0.5 * f.loose.
        JudgmentSpear.soft(add, m, star(f), f.left, f.up, (180f + 120f * g) * S, DEEP,
                0.3f * st * sparkle * (1f - 0.5f * f.loose));
        // Infalling sparks show only while the meteor is still forming (g < 1) and has not struck.
        if (!struck && g < 1f) {
            for (int i = 0; i < 40; i++) {
                // Each spark's progress u wraps from 0 to 1 every 1 / 0.012, about 83 ticks, with
                // a hashed offset so the sparks stay out of step.
                float u = (float) ((f.phase * 0.012 + SkyPen.hash(f.seed + i * 13L)) % 1.0);
                double a = SkyPen.hash(f.seed + i * 17L) * Math.PI * 2;
                // The radius shrinks from 280 * S at u = 0 to 20 * S at u = 1, so sparks spiral
                // inward while their angle advances 2 radians. Their alpha, sin(u * pi), is zero
                // at both ends of the cycle.
                double rr = (260f * (1f - u) + 20f) * S;
                Vec3 p = at.m_82549_(f.right.m_82490_(Math.cos(a + u * 2f) * rr))
                        .m_82549_(f.ortho.m_82490_(Math.sin(a + u * 2f) * rr));
                Vec3 q = at.m_82549_(f.right.m_82490_(Math.cos(a + u * 2f - 0.15) * (rr + 30 * S)))
                        .m_82549_(f.ortho.m_82490_(Math.sin(a + u * 2f - 0.15) * (rr + 30 * S)));
                JudgmentSpear.taper(add, m, q, p, 0.4f * S, 1.6f * S, i % 3 == 0 ? HOT : FLAME, 0f,
                        0.7f * st * sparkle * Mth.m_14031_(u * (float) Math.PI), f.eye);
            }
        }
        // Core brightness combines growth, charge and flash, then is scaled by gone, so a struck
        // body emits no heat glow.
        float heat = (0.4f + 0.6f * g + 0.5f * f.charge + f.flash * 0.8f) * gone;
        // A wide dim haze surrounds the body only while it is falling between release and impact.
        if (f.phase >= f.r0 && !struck) {
            JudgmentSpear.soft(add, m, at, f.left, f.up, 520f * S, DEEP, 0.22f * gone);
        }
        JudgmentSpear.soft(add, m, at, f.left, f.up, HEAT * size * 2.4f, FLAME, 0.35f * heat);
        JudgmentSpear.soft(add, m, at, f.left, f.up, HEAT * size * 1.2f, HOT, 0.6f * heat);
        // The starburst shows only while g < 0.4. Its alpha sparkle * (1 - 2g) falls from full at
        // g = 0 to 0.2 at g = 0.4.
        if (g < 0.4f) JudgmentSpear.star(add, m, at, f.left, f.up, 40f * S * (0.3f + g), sparkle * (1f - g * 2f));
        pen.end(SkyPen.ADD);

        // The rock and plasma are skipped while the body is barely formed or has faded out.
        if (g > 0.05f && gone > 0.01f) {
            // The body faces its direction of travel. Before release that is star to body, but
            // only if the squared offset exceeds 1, so a near-zero vector is never normalized;
            // otherwise, and after release, it is f.axis.
            Vec3 heading = f.phase >= f.r0 ? f.axis
                    : (at.m_82546_(star(f)).m_82556_() > 1 ? at.m_82546_(star(f)).m_82541_() : f.axis);
            // Rock alpha reaches 1 at g of about 0.67 (1.5 * g) and is then scaled by gone.
            stone(pen.solid(), m, f, at, CORE * size, heading, Math.min(1f, g * 1.5f) * gone);
            pen.end(SkyPen.SOLID);
            // The solid buffer is ended before additive is reopened, so the plasma glows over the
            // finished rock.
            add = pen.add();
            plasma(add, m, f, at, CORE * size, heading, (0.4f + 0.6f * f.loose) * gone, serverPoint);
            pen.end(SkyPen.ADD);
        }
        if (f.phase >= f.r0) {
            add = pen.add();
            chunks(add, m, f, serverPoint);
            pen.end(SkyPen.ADD);
            pieces(pen, m, f, serverPoint);
        }
    }

    // 流星雨：散落在天空各处的流星依次划落，部分落到落点高度时爆出火光。
    private static void shower(SkyPen pen, Matrix4f m, GrandFrame f, float st) {
        // Shower window: births start at tick 14 and end 30 ticks after f.landsAt().
        float from = 14f;
        float to = f.landsAt() + 30f;
        // After f.ended the whole shower fades over 10 ticks; once alive is nearly zero the buffer
        // is not even opened.
        float alive = f.ended >= 0f ? 1f - SkyPen.span(f.ended, 0f, 10f) : 1f;
        if (f.phase < from || alive <= 0.01f) return;
        VertexConsumer add = pen.add();
        for (int i = 0; i < SHOWER; i++) {
            // Raising the hash to 0.8 pushes births later: a hash of 0.5 maps to about 0.574 of
            // the window, so the shower thickens toward landing.
            float born = from + (to - from) * (float) Math.pow(SkyPen.hash(f.seed + i * 131L), 0.8);
            float life = 10f + 10f * SkyPen.hash(f.seed + i * 137L);
            float age = f.phase - born;
            // Each meteor is live from birth for life + 12 ticks. The extra 12 are its impact
            // burst, so k below stays between 0 and 1.
            if (age < 0f || age > life + 12f) continue;
            // For hash values in 0 to 1, the sideways spread is ±700 * S. The vertical term uses
            // hash - 0.3, which biases meteors toward +ortho (-0.3 to 0.7 of 700 * S).
            double rx = (SkyPen.hash(f.seed + i * 139L) - 0.5) * 1400 * S;
            double ry = (SkyPen.hash(f.seed + i * 149L) - 0.3) * 700 * S;
            Vec3 start = f.aperture.m_82549_(f.right.m_82490_(rx)).m_82549_(f.ortho.m_82490_(ry))
                    .m_82546_(f.axis.m_82490_(340));
            double length = (500f + 500f * SkyPen.hash(f.seed + i * 151L)) * S;
            // The direction is the axis tilted by up to ±0.06 toward right, then renormalized.
            Vec3 dir = f.axis.m_82549_(f.right.m_82490_((SkyPen.hash(f.seed + i * 157L) - 0.5) * 0.12)).m_82541_();
            float u = Mth.m_14036_(age / life, 0f, 1f);
            // The distance covered is length * (0.4u² + 0.6u), which speeds up and reaches the
            // full length at u = 1. At u = 0.5 it is 0.4 of the length.
            Vec3 head = start.m_82549_(dir.m_82490_(length * u * u * 0.4 + length * u * 0.6));
            boolean hits = SkyPen.hash(f.seed + i * 163L) < 0.35f;
            // 流星头部不低于落点上方两格。
            if (head.f_82480_ < f.target.f_82480_ + 2.0) {
                head = new Vec3(head.f_82479_, f.target.f_82480_ + 2.0, head.f_82481_);
            }
            // Alpha ramps in over the first 3 ticks of age and drops to zero once age passes life,
            // leaving only the impact burst.
            float a = alive * st * (age <= life ? Mth.m_14036_(age / 3f, 0f, 1f) : 0f);
            if (a > 0.01f) {
                // The streak is the shorter of the distance already travelled and a hashed 90 to
                // 210 * S, so new meteors do not draw a tail behind their start.
                Vec3 tail = head.m_82546_(dir.m_82490_(Math.min(length * u,
                        (90f + 120f * SkyPen.hash(f.seed + i * 167L)) * S)));
                float w = (2f + 3.6f * SkyPen.hash(f.seed + i * 173L)) * S;
                JudgmentSpear.taper(add, m, tail, head, 0f, w * 2.2f, DEEP, 0f, 0.45f * a, f.eye);
                JudgmentSpear.taper(add, m, tail.m_165921_(head, 0.5), head, 0f, w, HOT, 0f, 0.85f * a, f.eye);
                JudgmentSpear.soft(add, m, head, f.left, f.up, w * 3f, WHITE_HOT, 0.9f * a);
            }
            // About 35% of meteors (hash < 0.35) end in a burst at their full-length endpoint
            // during the 12 ticks after life.
            if (hits && age > life) {
                float k = (age - life) / 12f;
                Vec3 at = start.m_82549_(dir.m_82490_(length));
                // The burst point is lifted to target height if the path ends below it.
                at = new Vec3(at.f_82479_, Math.max(at.f_82480_, f.target.f_82480_), at.f_82481_);
                JudgmentSpear.soft(add, m, at, f.left, f.up, (30f + 40f * k) * S, FLAME, 0.7f * (1f - k) * alive);
                JudgmentSpear.soft(add, m, at, f.left, f.up, 12f * S, WHITE_HOT, 0.9f * (1f - k) * (1f - k) * alive);
                JudgmentSpear.taper(add, m, at, at.m_82520_(0, 80 * S, 0), 6f * S, S, FLAME,
                        0.4f * (1f - k) * alive, 0f, f.eye);
            }
        }
        pen.end(SkyPen.ADD);
    }

    // region 碎块

    private static Vec3 pieceGround(GrandFrame f, int k) {
        // Each piece lands at a hashed angle 36 to 82 units out from f.ground(), on the same
        // height.
        double a = SkyPen.hash(f.seed + k * 211L) * Math.PI * 2;
        double d = 36f + 46f * SkyPen.hash(f.seed + k * 223L);
        return f.ground().m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    private static float pieceLands(GrandFrame f, int k) {
        // Landings are staggered 2.2 ticks apart: piece 0 lands at landsAt + 1.5 and piece 4 at
        // landsAt + 10.3.
        return f.landsAt() + 1.5f + k * 2.2f;
    }

    private static void pieces(SkyPen pen, Matrix4f m, GrandFrame f, Vec3 serverPoint) {
        float alive = f.ended >= 0f ? 1f - SkyPen.span(f.ended, 0f, 10f) : 1f;
        if (alive <= 0.01f) return;
        VertexConsumer add = pen.add();
        for (int k = 0; k < PIECES; k++) {
            // Splits are staggered 1.6 ticks apart starting 3 ticks after release, so piece 4
            // splits at r0 + 9.4.
            float splits = f.r0 + 3f + k * 1.6f;
            float lands = pieceLands(f, k);
            // A piece that has not split yet draws nothing; its flight and landing are both
            // skipped.
            if (f.phase < splits) continue;
            Vec3 ground = pieceGround(f, k);
            float size = (5f + 5f * SkyPen.hash(f.seed + k * 227L)) * S;
            if (f.phase < lands) {
                // 碎块下坠：飞行烟焰拖尾至地面落点。
                Vec3 from = f.serverOrigin.m_165921_(f.target, 0.15)
                        .m_82549_(f.right.m_82490_((SkyPen.hash(f.seed + k * 229L) - 0.5) * CORE * 2.0));
                // Flight progress runs from 0 at the split to 1 at landing, clamped.
                float u = Mth.m_14036_((f.phase - splits) / (lands - splits), 0f, 1f);
                // Easing of 0.6u² + 0.4u starts slow and speeds up: at u = 0.5 the piece is 35% of
                // the way to the ground.
                Vec3 at = from.m_165921_(ground, u * u * 0.6 + u * 0.4);
                Vec3 dir = ground.m_82546_(from).m_82541_();
                // The tail points back along the flight line and is capped at the distance flown
                // or 272, whichever is smaller.
                Vec3 tail = at.m_82546_(dir.m_82490_(Math.min(at.m_82554_(from), 272.0)));
                JudgmentSpear.taper(add, m, tail, at, 0f, size * 1.6f, RED, 0f, 0.55f * alive, f.eye);
                JudgmentSpear.taper(add, m, tail.m_165921_(at, 0.5), at, 0f, size * 0.9f, FLAME, 0f, 0.85f * alive, f.eye);
                JudgmentSpear.soft(add, m, at, f.left, f.up, size * 2.6f, HOT, 0.7f * alive);
                JudgmentSpear.soft(add, m, at, f.left, f.up, size, WHITE_HOT, 0.95f * alive);
            } else {
                // 碎块落地：闪光、扩散的火环与上冲的火焰。
                float t = f.phase - lands;
                // The landing burst ends 40 ticks after touchdown; the smoke below lasts until 50.
                if (t > 40f) continue;
                // Flash decays with exp(-t / 2.5), so it is about 0.37 at t = 2.5 and near zero by
                // t = 10.
                float flash = (float) Math.exp(-t / 2.5);
                float grow = SkyPen.easeOut(SkyPen.span(t, 0f, 12f));
                float fade = 1f - SkyPen.span(t, 12f, 40f);
                JudgmentSpear.soft(add, m, ground.m_82520_(0, 3, 0), f.left, f.up, 24f + 20f * grow,
                        FLAME, 0.75f * fade * alive);
                JudgmentSpear.soft(add, m, ground.m_82520_(0, 2, 0), f.left, f.up, 10f, WHITE_HOT,
                        0.95f * flash * alive);
                // A flat ring in the x–z plane, just above ground, widens from radius 4 to 30 and
                // fades as grow reaches 1.
                SkyPen.band(add, m, ground.m_82520_(0, 0.25, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                        4f + 26f * grow, 1.5 + 2f * grow, HOT, 0.8f * (1f - grow) * alive, 64);
                JudgmentSpear.taper(add, m, ground, ground.m_82520_(0, 18f + 30f * grow, 0),
                        6f * fade, 1f, FLAME, 0.6f * fade * alive, 0f, f.eye);
            }
        }
        pen.end(SkyPen.ADD);
        // 碎块落地后各自从落点升起烟柱。
        VertexConsumer shade = pen.shade();
        for (int k = 0; k < PIECES; k++) {
            float t = f.phase - pieceLands(f, k);
            // Each piece's smoke starts 2 ticks after its landing, fades between 26 and 50, and
            // then stops.
            if (t < 2f || t > 50f) continue;
            Vec3 ground = pieceGround(f, k);
            for (int j = 0; j < 6; j++) {
                // Six columns per piece rise at 0.5 to 1.25 units per tick, so the plume spreads
                // upward unevenly.
                float rise = t * (0.5f + 0.15f * j);
                JudgmentSpear.soft(shade, m,
                        ground.m_82520_(Math.sin(j * 2.1) * 3.0, 6f + rise + j * 4, Math.cos(j * 1.7) * 3.0),
                        f.left, f.up, 8f + t * 0.35f + j, SMOKE,
                        0.5f * (1f - SkyPen.span(t, 26f, 50f)) * alive);
            }
        }
        pen.end(SkyPen.SHADE);
    }

    // endregion

    private static void stone(VertexConsumer vc, Matrix4f m, GrandFrame f, Vec3 c, float r, Vec3 heading, float alpha) {
        // A 10 × 18 latitude/longitude grid gives 180 quads, turning by 0.02 radians per tick.
        int lat = 10, lon = 18;
        double spin = f.phase * 0.02;
        for (int i = 0; i < lat; i++)
            for (int j = 0; j < lon; j++) {
                Vec3 p00 = rock(c, r, i, j, lat, lon, spin, f.seed);
                Vec3 p10 = rock(c, r, i + 1, j, lat, lon, spin, f.seed);
                Vec3 p11 = rock(c, r, i + 1, j + 1, lat, lon, spin, f.seed);
                Vec3 p01 = rock(c, r, i, j + 1, lat, lon, spin, f.seed);
                // The quad centre is taken as the midpoint of two opposite corners, and its
                // outward normal runs from c through it.
                Vec3 mid = p00.m_82549_(p11).m_82490_(0.5);
                Vec3 out = mid.m_82546_(c).m_82541_();
                // Faces pointing along the heading glow from flame toward white-hot; front²
                // weighting keeps the glow on the leading side.
                float front = (float) Math.max(0, out.m_82526_(heading));
                // Faces turned toward the eye lighten slightly from basalt toward char.
                float view = (float) Math.max(0, out.m_82526_(f.eye.m_82546_(mid).m_82541_()));
                int col = SkyPen.mix(SkyPen.mix(BASALT, CHAR, view * 0.6f),
                        SkyPen.mix(FLAME, WHITE_HOT, front), front * front * 1.1f);
                SkyPen.quad(vc, m, p00, p10, p11, p01, col, alpha, alpha, alpha, alpha);
            }
    }

    private static Vec3 rock(Vec3 c, float r, int i, int j, int lat, int lon, double spin, long seed) {
        // Latitude runs from -pi/2 at i = 0 to +pi/2 at i = lat, pole to pole.
        double e = Math.PI * i / lat - Math.PI / 2;
        // j % lon makes column lon reuse column 0's angle and hash, which closes the seam.
        double a = Math.PI * 2 * (j % lon) / lon + spin;
        float bump = 0.82f + 0.30f * SkyPen.hash(seed + (i * 31L + j % lon) * 7L);
        // Both poles use a fixed bump, so every longitude meets at the same pole point and leaves
        // no gap.
        if (i == 0 || i == lat) bump = 0.9f;
        return c.m_82520_(Math.cos(e) * Math.cos(a) * r * bump, Math.sin(e) * r * bump, Math.cos(e) * Math.sin(a) * r * bump);
    }

    private static void plasma(VertexConsumer vc, Matrix4f m, GrandFrame f, Vec3 c, float r, Vec3 heading, float alpha,
                               Vec3 serverPoint) {
        // The two vectors from across(heading) serve as the in-plane axes for each ring and streak
        // below.
        Vec3[] ax = SkyPen.across(heading);
        for (int k = 0; k < 10; k++) {
            float u = k / 10f;
            // Ring centres step from r ahead of the body (u = 0) back to about 2.24r behind it (u
            // = 0.9). Their radius widens from 0.75r to about 2.64r.
            Vec3 at = c.m_82549_(heading.m_82490_(r * (1.0 - u * 3.6)));
            float rad = r * (0.75f + u * 2.1f) + 3.4f * Mth.m_14031_(f.phase * 0.9f + k);
            // Ring colours run white-hot for k 0–1, hot for 2–4, flame for 5–7 and red for 8–9.
            // The rings are also scaled by f.loose.
            SkyPen.band(vc, m, at, ax[0], ax[1], rad, r * 0.2 * (1f + u),
                    k < 2 ? WHITE_HOT : k < 5 ? HOT : k < 8 ? FLAME : RED,
                    0.5f * alpha * (1f - u * 0.75f) * f.loose, 48);
        }
        // Twenty-four rotating streaks run from a lip just ahead of the rock to a wider ring 3.8r
        // behind it, forming a shock cone.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI * 2 / 24 + f.phase * 0.05;
            Vec3 o = ax[0].m_82490_(Math.cos(a)).m_82549_(ax[1].m_82490_(Math.sin(a)));
            Vec3 lip = c.m_82549_(heading.m_82490_(r * 0.9)).m_82549_(o.m_82490_(r * 0.8));
            Vec3 back = c.m_82546_(heading.m_82490_(r * 3.8)).m_82549_(o.m_82490_(r * (2.9 + 0.3 * Math.sin(f.phase * 0.4 + i))));
            JudgmentSpear.taper(vc, m, lip, back, 1.2f * S, 0.2f * S, i % 2 == 0 ? HOT : FLAME,
                    0.6f * alpha * f.loose, 0f, f.eye);
        }
        JudgmentSpear.soft(vc, m, c.m_82549_(heading.m_82490_(r * 0.6)), f.left, f.up, r * 1.1f, WHITE_HOT, 0.7f * alpha);
        // Ten bolts jump between hashed points just outside the surface, at 1.01r.
        for (int k = 0; k < 10; k++) {
            Vec3 d = new Vec3(SkyPen.hash(f.seed + k * 3) - 0.5, SkyPen.hash(f.seed + k * 5) - 0.5, SkyPen.hash(f.seed + k * 7) - 0.5).m_82541_();
            Vec3 e2 = new Vec3(SkyPen.hash(f.seed + k * 11) - 0.5, SkyPen.hash(f.seed + k * 13) - 0.5, SkyPen.hash(f.seed + k * 17) - 0.5).m_82541_();
            SkyPen.bolt(vc, m, f.eye, c.m_82549_(d.m_82490_(r * 1.01)), c.m_82549_(e2.m_82490_(r * 1.01)), f.seed + k, 0.5f * S, FLAME, 0.7f * alpha, 5, 0.2);
        }
        // Everything above is drawn both before and after release; only the long tail that follows
        // needs release.
        if (f.phase < f.r0) return;
        // 释放后：主体身后拖出长尾焰与火舌。
        Vec3 back = c.m_82546_(heading.m_82490_(1.0));
        // Tail length is the distance back to serverPoint, capped at 700 * S.
        double len = Math.min(c.m_82554_(serverPoint), 700.0 * S);
        Vec3 end = c.m_82546_(heading.m_82490_(len));
        // Three nested tapers, each shorter, narrower and brighter, give a red outer tail with a
        // white-hot core.
        JudgmentSpear.taper(vc, m, end, back, 4f * S, r * 0.9f, RED, 0f, 0.55f * alpha, f.eye);
        JudgmentSpear.taper(vc, m, c.m_82546_(heading.m_82490_(len * 0.6)), back, 2f * S, r * 0.62f, FLAME, 0f, 0.8f * alpha, f.eye);
        JudgmentSpear.taper(vc, m, c.m_82546_(heading.m_82490_(len * 0.3)), back, 1f * S, r * 0.35f, WHITE_HOT, 0f, 0.9f * alpha, f.eye);
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI * 2 / 16 + f.phase * 0.1;
            Vec3 o = ax[0].m_82490_(Math.cos(a)).m_82549_(ax[1].m_82490_(Math.sin(a))).m_82490_(r * (0.8 + 0.3 * (i % 3)));
            Vec3 head = c.m_82549_(o).m_82546_(heading.m_82490_(r * 0.4));
            Vec3 tail = head.m_82546_(heading.m_82490_((120 + 60 * (i % 4)) * S));
            JudgmentSpear.taper(vc, m, tail, head, 0.4f * S, 2.2f * S, i % 2 == 0 ? HOT : FLAME, 0f, 0.6f * alpha, f.eye);
        }
    }

    // 释放后沿飞行路径留下逐渐扩散、上飘的烟迹。
    private static void trailSmoke(VertexConsumer vc, Matrix4f m, GrandFrame f, Vec3 serverPoint, Vec3 now) {
        double travelled = now.m_82554_(serverPoint);
        float since = f.phase - f.r0;
        // Ninety puffs are born 0.4 ticks apart, covering the first 36 ticks after release; after
        // that the count stops growing.
        for (int k = 0; k < 90; k++) {
            float born = k * 0.4f;
            if (born > since) break;
            float age = since - born;
            // Each puff is placed along the flown distance in proportion to its birth time. For
            // example, since = 10 and born = 4 give 40% of travelled. The max guard avoids
            // dividing by zero at since = 0.
            double d = travelled * (born / Math.max(since, 0.001f));
            double jx = (SkyPen.hash(f.seed + k * 7L) - 0.5) * 2;
            double jy = (SkyPen.hash(f.seed + k * 11L) - 0.5) * 2;
            // With age, puffs drift toward +ortho and spread sideways by a hashed jitter.
            Vec3 at = serverPoint.m_82549_(f.axis.m_82490_(d))
                    .m_82549_(f.ortho.m_82490_((age * 0.6 + jy * age * 0.8) * S))
                    .m_82549_(f.right.m_82490_(jx * age * 0.9 * S));
            // Alpha fades in over 2 ticks and out between ages 10 and 60, varying by up to 30% per
            // puff.
            float a = 0.5f * (1f - SkyPen.span(age, 10f, 60f)) * SkyPen.span(age, 0f, 2f)
                    * (0.7f + 0.3f * SkyPen.hash(f.seed + k));
            float rad = (14f + age * (1.6f + 1.4f * SkyPen.hash(f.seed + k * 13L))) * S;
            JudgmentSpear.soft(vc, m, at, f.left, f.up, rad, k % 3 == 0 ? CHAR : k % 3 == 1 ? SMOKE : 0x4a3a32, a);
        }
    }

    // region 陨石进入期间的火粒

    private static void chunks(VertexConsumer vc, Matrix4f m, GrandFrame f, Vec3 serverPoint) {
        float since = f.phase - f.r0;
        double travelled = body(f).m_82554_(serverPoint);
        // Forty embers are born 0.45 ticks apart after release. Each lives 14 ticks, then is
        // skipped.
        for (int k = 0; k < 40; k++) {
            float born = k * 0.45f;
            if (born > since) break;
            float age = since - born;
            if (age > 14f) continue;
            double d = travelled * (born / Math.max(since, 0.001f));
            Vec3 dir = new Vec3(SkyPen.hash(f.seed + k * 3) - 0.5, SkyPen.hash(f.seed + k * 5) - 0.5, SkyPen.hash(f.seed + k * 7) - 0.5).m_82541_();
            // Embers move forward 8 * S per tick along the axis and outward from the rock surface
            // (CORE) by 6 * S per tick.
            Vec3 at = serverPoint.m_82549_(f.axis.m_82490_(d + age * 8f * S))
                    .m_82549_(dir.m_82490_(CORE + age * 6f * S));
            // Each ember's streak length, width and alpha all shrink linearly to zero over its
            // 14-tick life.
            float k2 = 1f - age / 14f;
            JudgmentSpear.taper(vc, m, at.m_82546_(f.axis.m_82490_(14f * S * k2)), at, 0.4f * S, 2.4f * S,
                    k % 3 == 0 ? WHITE_HOT : FLAME, 0f, 0.9f * k2, f.eye);
            JudgmentSpear.soft(vc, m, at, f.left, f.up, 4f * S * k2, HOT, 0.5f * k2);
        }
    }

    // endregion

    @Override
    public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 at) {
        float w = 80f;
        // The release tick is recomputed from JudgmentfallSky.release(80) so the release-timed
        // cues line up with the visuals.
        float r0 = JudgmentfallSky.release(w);
        // Each cue has its own bit, 0 through 8, and a tick. The first five run on fixed ticks
        // while the meteor forms.
        cue(mc, cast, 0, 1, at, SoundEvents.f_11737_, 1.6f, 0.4f);
        cue(mc, cast, 1, 6, at, SoundEvents.f_11874_, 1.2f, 0.45f);
        cue(mc, cast, 2, 24, at, SoundEvents.f_12090_, 0.8f, 0.40f);
        cue(mc, cast, 3, 40, at, SoundEvents.f_11701_, 1.4f, 0.40f);
        cue(mc, cast, 4, 52, at, SoundEvents.f_11886_, 1.3f, 0.35f);
        // Release-relative ticks are rounded up to whole ticks with ceil.
        cue(mc, cast, 5, Mth.m_14167_(r0 - 12f), at, SoundEvents.f_215772_, 1.2f, 0.45f);
        cue(mc, cast, 6, Mth.m_14167_(r0), at, SoundEvents.f_11705_, 2.2f, 0.35f);
        cue(mc, cast, 7, Mth.m_14167_(r0), at, SoundEvents.f_12090_, 1.5f, 0.5f);
        cue(mc, cast, 8, Mth.m_14167_(r0 + 4f), at, SoundEvents.f_11886_, 1.8f, 0.30f);
        // Landing sounds use their own ids, 16 and 17, apart from the release-timed bits.
        if (cast.consumeLandingCue(16, 0)) {
            GazeShow.play(mc, at, SoundEvents.f_11913_, 2.6f, 0.40f);
            GazeShow.play(mc, at, SoundEvents.f_12090_, 1.8f, 0.40f);
            GazeShow.play(mc, at, SoundEvents.f_11874_, 2.0f, 0.50f);
        }
        if (cast.consumeLandingCue(17, 8)) GazeShow.play(mc, at, SoundEvents.f_11936_, 1.6f, 0.6f);
        cast.consumeImpactAudio();
    }

    private static void cue(Minecraft mc, GrandJudgmentClientState.VisualCast cast, int bit, int tick, Vec3 at,
                            SoundEvent sound, float volume, float pitch) {
        // The sound plays only when consumeAudioCue returns true for this bit and tick.
        if (cast.consumeAudioCue(bit, tick)) GazeShow.play(mc, at, sound, volume, pitch);
    }
}
