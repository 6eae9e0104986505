/*
 * Draws one Grand cast style from a shared GrandFrame and plays its sounds. draw places an eye far
 * behind and above the thrower and passes it, with timing curves built from phase, r0, landed and
 * ended, to ArenaGazeFx. It then adds lock beams and a sight line in the additive sky pass, and a
 * seal in the ground pass. The curves treat negative landed or ended as "not yet happened". draw
 * depends on the pen pass order: flush before the shader, sky before the beams, ground for the
 * seal, then sky again.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.kingarmor.boss.client.arena.ArenaGazeFx;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The gaze show: an eclipse turns to blood, an eye opens in the sky and
 * stares down at the landing point, and a seal is written on the ground
 * where the spear falls.
 */
final class GazeShow implements GrandShow {
    /**
     * Packed 0xRRGGBB colours handed to the taper, ribbon, band and quad helpers; BLACK only fills
     * the shaded slit.
     */
    private static final int BLACK = 0x050305;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLOOD = 0xC8141A;
    private static final int EMBER = 0xFF5A2A;

    /**
     * Record order is low, mid, high and lit colour triples, then grade, flash, seal and sealCore
     * colours, then ownSeal set true; the seal colour is the same BLOOD the seal geometry uses.
     */
    private static final Palette PALETTE = new Palette(
            new float[] { 0.16F, 0.02F, 0.03F },
            new float[] { 0.06F, 0.0F, 0.01F },
            new float[] { 0.015F, 0.0F, 0.0F },
            new float[] { 0.42F, 0.03F, 0.04F },
            0x120102, 0xFFD6CE, BLOOD, 0xF4E8DE, true);

    // Timing in ticks: eclipse 4-22, blood 18-34, eye opens 38-54,
    // lock 54-66.
    private static final float CLOSE_FROM = 12F;
    /**
     * These appear only through derived spans: after the end, close() ramps over CLOSE - 4 = 14
     * ticks and open() shuts over CLOSE - CLOSE_FROM = 6 ticks, while CLOSE_FROM is also the
     * landing tick at which the blink bottoms out.
     */
    private static final float CLOSE = 18F;
    // Eye placement behind the thrower: distance, elevation in degrees,
    // and the eye's radius.
    private static final double DISTANCE = 700.0, ELEVATION = 40D;
    /**
     * Used as the shader's eye radius and to size the ellipse the lock beams start from.
     */
    private static final double RADIUS = 220.0;

    /**
     * Anchor of the early timeline: eclipse ramps over 4-22, blood over 18-34, and the realm ramp
     * starts at 22.
     */
    private static final float BREAK = 22F;

    /**
     * The thrower point is the cast origin moved along the throw by approach(dir). The eye goes
     * back along the horizontal part of the throw, away from its travel, and up at 40 degrees.
     * That puts it about 536 blocks back (cos 40° × 700) and 450 up (sin 40° × 700).
     */
    static Vec3 eyeCentre(GrandFrame f) {
        Vec3 dir = f.cast.direction();
        Vec3 thrower = f.cast.origin().m_82549_(dir.m_82490_(
                JudgmentfallSky.approach(dir)));
        Vec3 flat = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
        double h = flat.m_82553_();
        // A near-vertical throw has almost no horizontal part, and dividing by it would blow up;
        // the fallback pushes the eye toward -Z instead.
        Vec3 back = h < 1.0e-4 ? new Vec3(0.0, 0.0, -1.0) : flat.m_82490_(-1.0 / h);
        double e = Math.toRadians(ELEVATION);
        return thrower.m_82549_(back.m_82490_(Math.cos(e) * DISTANCE))
                .m_82520_(0.0, Math.sin(e) * DISTANCE, 0.0);
    }

    @Override
    public Palette palette() {
        return PALETTE;
    }

    private static float eclipse(GrandFrame f) {
        return SkyPen.smooth(SkyPen.span(f.phase, BREAK - 18F, BREAK));
    }

    /**
     * The end takes priority over landing, and its unsmoothed ramp replaces the slower smoothed
     * landing close over landing ticks 24 to 44.
     */
    private static float close(GrandFrame f) {
        if (f.ended >= 0) return SkyPen.span(f.ended, 0F, CLOSE - 4F);
        // after landing the eclipse closes over ticks 24-44
        if (f.landed >= 0) return SkyPen.smooth(SkyPen.span(f.landed, 24F, 44F));
        return 0F;
    }

    private static float blood(GrandFrame f) {
        return SkyPen.smooth(SkyPen.span(f.phase, BREAK - 4F, BREAK + 12F));
    }

    private static float open(GrandFrame f) {
        float o = SkyPen.smooth(SkyPen.span(f.phase, 38F, 54F));
        // After the end, the eye's current openness fades over 6 ticks; the landing blink below is
        // skipped.
        if (f.ended >= 0) return o * (1F - SkyPen.span(f.ended, 0F, CLOSE - CLOSE_FROM));
        if (f.landed >= 0) {
            float t = f.landed;
            // the eye blinks shut for a moment around landing tick 12
            if (t > CLOSE_FROM - 3F && t < CLOSE_FROM + 3F) {
                // Inside landing ticks 9 to 15 the factor is the distance from tick 12 over 3. At
                // tick 12 it is 0, at 10.5 it is 0.5, and at either edge it is back near 1.
                o *= Math.abs(t - CLOSE_FROM) / 3F;
            }
            // then it settles shut
            o *= 1F - SkyPen.smooth(SkyPen.span(t, CLOSE_FROM,
                    CLOSE_FROM + 18F));
        }
        return o;
    }

    /**
     * Ends at whichever is later: tick 42, or four ticks before release. A late release stretches
     * the ramp instead of letting it finish first.
     */
    private static float realm(GrandFrame f) {
        return SkyPen.span(f.phase, BREAK, Math.max(BREAK + 20F, f.r0 - 4F));
    }

    /**
     * Later branches overwrite earlier ones. The pupil narrows from 1 to 0.55 over r0-12 to r0-4,
     * then drops to 0.32 at release and widens to 0.42 by r0+8. After landing it holds 0.18 for
     * four ticks, then opens to 1.1 by landing tick 16.
     */
    private static float pupil(GrandFrame f) {
        // The pupil narrows before release, stays tight through it, and
        // widens again after landing.
        float p = 1F;
        if (f.phase > f.r0 - 12F) {
            p = Mth.m_14179_(SkyPen.smooth(SkyPen.span(f.phase,
                    f.r0 - 12F, f.r0 - 4F)), 1F, 0.55F);
        }
        if (f.phase >= f.r0) {
            p = 0.32F + 0.10F * SkyPen.span(f.phase, f.r0, f.r0 + 8F);
        }
        if (f.landed >= 0) {
            p = f.landed < 4F ? 0.18F
                    : Mth.m_14179_(SkyPen.span(f.landed, 4F, 16F), 0.18F, 1.1F);
        }
        return p;
    }

    private static float lock(GrandFrame f) {
        return SkyPen.smooth(SkyPen.span(f.phase, 54F, 66F));
    }

    /**
     * Zero before release and rising over three ticks; landing fades it over landing ticks 2-10
     * and the end over four ticks, and the two factors multiply.
     */
    private static float sight(GrandFrame f) {
        if (f.phase < f.r0) return 0F;
        float s = SkyPen.smooth(SkyPen.span(f.phase, f.r0, f.r0 + 3F));
        if (f.landed >= 0) s *= 1F - SkyPen.span(f.landed, 2F, 10F);
        if (f.ended >= 0) s *= 1F - SkyPen.span(f.ended, 0F, 4F);
        return s;
    }

    @Override
    public void draw(GrandFrame f, SkyPen pen) {
        // Nothing is drawn once more than 46 ticks have passed since the end, or since landing if
        // the cast has not ended.
        if (f.over(46F)) return;
        // strength scales the eclipse, but after landing the factor is at least 1, so a weak show
        // still reaches full eclipse once it lands.
        float ecl = eclipse(f) * Math.max(f.strength, f.landed >= 0 ? 1F : 0F);
        // The near-invisible early skip applies only before landing, so the closing and seal after
        // landing still draw.
        if (ecl <= 0.003F && f.landed < 0) return;
        Matrix4f m = pen.m;
        Vec3 E = eyeCentre(f);
        float close = close(f);

        // The eye itself is drawn by the arena gaze shader.
        pen.flush();
        // The pen is flushed just above so earlier geometry is committed before the shader draws.
        // since is ticks past BREAK divided by 20, and the shader also gets phase over 20.
        float k = realm(f);
        float since = Math.max(0F, f.phase - BREAK) / 20F;
        // once locked, the eye looks at the landing ground
        Vec3 look = lock(f) > 0.5F ? f.ground() : null;
        // A point 1320 blocks (22 × 60) straight below the eye centre, passed beside look, which
        // stays null until lock passes 0.5.
        Vec3 away = E.m_82492_(0, 22 * 60.0, 0);
        // The shader gets a copy of m translated by the camera position, while the geometry below
        // passes f.eye to each call instead.
        Matrix4f view = new Matrix4f(m).translate((float) f.eye.f_82479_, (float) f.eye.f_82480_,
                (float) f.eye.f_82481_);
        // The returned pupil position is where the sight line, rim rays and glow start.
        Vec3 pupilAt = ArenaGazeFx.judgment(view, E, RADIUS, ecl, blood(f),
                open(f), k, close, since, f.phase / 20F, f.seed, look, away,
                pupil(f));

        // Back to the sky state for additive geometry; everything added here is submitted by
        // end(ADD) below.
        pen.sky();
        VertexConsumer add = pen.add();

        // Lock beams: eleven spears from around the eye toward the ground.
        float lk = lock(f) * ecl * (1F - close);
        // Unit direction from the eye centre to the landing ground; across supplies the two side
        // axes the beam ring is spread on.
        Vec3 toAim = f.ground().m_82546_(E).m_82541_();
        Vec3[] ax = SkyPen.across(toAim);
        if (lk > 0.01F) {
            for (int j = 0; j < 11; j++) {
                // Eleven even angles, each wobbling by up to 0.05 radians over time, on an ellipse
                // of 0.55 by 0.30 radius (121 by 66 blocks).
                double a = j * Math.PI * 2.0 / 11.0 + Math.sin(f.phase * 0.05 + j) * 0.05;
                Vec3 from = E.m_82549_(ax[0].m_82490_(Math.cos(a) * RADIUS * 0.55))
                        .m_82549_(ax[1].m_82490_(Math.sin(a) * RADIUS * 0.30));
                Vec3 to = from.m_82549_(toAim.m_82490_(748.0));
                // j % 3 == 0 picks beams 0, 3, 6 and 9 as ember, so four are ember and seven
                // blood.
                JudgmentSpear.taper(add, m, from, to, 4.4F, 39.600002F,
                        j % 3 == 0 ? EMBER : BLOOD, 0.07F * lk, 0F, f.eye);
            }
        }

        // Sight line from the pupil to the ground once released: a thin
        // white core, a crimson envelope and a ring of rays to the rim.
        float s = sight(f);
        if (s > 0.01F) {
            // fall is 1 at release and about 0.37 three ticks later. The crimson envelope so
            // shrinks from widths 20 to 50 toward 6 to 16, and the pupil glow fades with it.
            float fall = (float) Math.exp(-Math.max(0F, f.phase - f.r0) / 3.0);
            JudgmentSpear.taper(add, m, pupilAt, f.ground(), 0.8F, 2.6F, WHITE,
                    0.60F * s, 0.9F * s, f.eye);
            JudgmentSpear.taper(add, m, pupilAt, f.ground(), 6F + 14F * fall,
                    16F + 34F * fall, BLOOD, 0.25F * s, 0.35F * s, f.eye);
            Vec3[] cx = SkyPen.across(f.ground().m_82546_(pupilAt).m_82541_());
            // Twelve faint rays to a 24-block ring around the ground, turning 0.02 radians per
            // tick.
            for (int j = 0; j < 12; j++) {
                double a = j * Math.PI * 2.0 / 12.0 + f.phase * 0.02;
                Vec3 rim = f.ground().m_82549_(cx[0].m_82490_(Math.cos(a) * 24))
                        .m_82549_(cx[1].m_82490_(Math.sin(a) * 24));
                JudgmentSpear.taper(add, m, pupilAt, rim, 0.5F, 3.0F, BLOOD,
                        0.0F, 0.12F * s, f.eye);
            }
            JudgmentSpear.soft(add, m, pupilAt, f.left, f.up, 88,
                    EMBER, 0.60F * fall * s);
        }

        pen.end(SkyPen.ADD);

        // The seal is drawn on the landing ground.
        pen.ground();
        // The seal is drawn in the ground state set just above; the pen is then put back to sky.
        seal(pen, m, f);
        pen.sky();
    }

    /**
     * Seal on the landing ground: warning circles and ticks while locked,
     * and after release a cross, a glowing core, cracks and a dark slit.
     */
    private static void seal(SkyPen pen, Matrix4f m, GrandFrame f) {
        float lk = lock(f);
        // The seal still draws after landing even when the lock ramp has not risen.
        if (lk <= 0.01F && f.landed < 0) return;
        // fades out after landing or ending
        float gone = f.landed >= 0 ? 1F - SkyPen.span(f.landed, 0F, 20F)
                : f.ended >= 0 ? 1F - SkyPen.span(f.ended, 0F, 8F) : 1F;
        // gone prefers landing: it fades over 20 landing ticks, else over 8 ticks after an end
        // without landing, else stays 1.
        if (gone <= 0.01F) return;
        // lifted slightly along the surface normal
        Vec3 c = f.ground().m_82549_(f.groundNormal().m_82490_(0.15));
        Vec3 n = f.groundNormal();
        Vec3[] ax = SkyPen.across(n);
        float fall = f.phase >= f.r0 ? 1F : 0F;
        // Radius shrinks from 46 at no lock to 18 at full lock, plus 6 after release. Fully locked
        // and released it is 24, the same as the sight line's rim ring.
        float R = Mth.m_14179_(lk, 46F, 18F) + 6F * fall;
        VertexConsumer add = pen.add();

        // outer and inner warning circles
        SkyPen.band(add, m, c, ax[0], ax[1], R, 0.5, BLOOD, 0.80F * lk * gone, 96);
        SkyPen.band(add, m, c, ax[0], ax[1], R * 0.66, 0.35, EMBER,
                0.60F * lk * gone, 96);

        // tick marks around the circle, alternating direction of drift,
        // with a longer tick every third
        for (int i = 0; i < 36; i++) {
            // Even ticks drift +0.006 and odd ticks -0.004 radians per tick, so alternate ticks
            // part; every third of the 36 is 3.5 long, the rest 1.6.
            double a = i * Math.PI * 2.0 / 36.0
                    + f.phase * (i % 2 == 0 ? 0.006 : -0.004);
            Vec3 d = ax[0].m_82490_(Math.cos(a)).m_82549_(ax[1].m_82490_(Math.sin(a)));
            double len = i % 3 == 0 ? 3.5 : 1.6;
            JudgmentSpear.ribbon(add, m,
                    c.m_82549_(d.m_82490_(R * 0.72)), c.m_82549_(d.m_82490_(R * 0.72 + len)),
                    0.2F, BLOOD, 0.60F * lk * gone, f.eye);
        }

        if (fall > 0F) {
            float u = SkyPen.easeOut(SkyPen.span(f.phase, f.r0, f.r0 + 6F));
            // lens-shaped outline opening along the first axis
            for (int i = 0; i < 40; i++) {
                // Forty steps across -1..1. Each half-height is (1 - x²)^0.85 × 0.32R × u,
                // mirrored for the lower edge. At R = 24 the lens is 14.4 long each way and up to
                // 7.68 tall.
                double x0 = -1 + 2.0 * i / 40, x1 = -1 + 2.0 * (i + 1) / 40;
                double h0 = Math.pow(Math.max(0, 1 - x0 * x0), 0.85) * R * 0.32 * u;
                double h1 = Math.pow(Math.max(0, 1 - x1 * x1), 0.85) * R * 0.32 * u;
                Vec3 a = c.m_82549_(ax[0].m_82490_(x0 * R * 0.6)).m_82549_(ax[1].m_82490_(h0));
                Vec3 b = c.m_82549_(ax[0].m_82490_(x1 * R * 0.6)).m_82549_(ax[1].m_82490_(h1));
                Vec3 a2 = c.m_82549_(ax[0].m_82490_(x0 * R * 0.6)).m_82549_(ax[1].m_82490_(-h0));
                Vec3 b2 = c.m_82549_(ax[0].m_82490_(x1 * R * 0.6)).m_82549_(ax[1].m_82490_(-h1));
                JudgmentSpear.ribbon(add, m, a, b, 0.30F, BLOOD, 0.90F * gone, f.eye);
                JudgmentSpear.ribbon(add, m, a2, b2, 0.30F, BLOOD, 0.90F * gone, f.eye);
            }
            // glowing core and cracks running out from it
            SkyPen.disc(add, m, c, ax[0], ax[1], R * 0.30, EMBER, 0.55F * gone, 0F, 32);
            for (int k = 0; k < 14; k++) {
                // Fourteen cracks with hash jitter on angle, length and bend seeded from f.seed,
                // so one cast draws the same cracks every frame.
                double a = k * Math.PI * 2.0 / 14.0 + (SkyPen.hash(f.seed + k * 83L) - 0.5) * 0.4;
                Vec3 prev = c;
                float len = R * (0.9F + 0.6F * SkyPen.hash(f.seed + k * 89L))
                        * SkyPen.easeOut(SkyPen.span(f.phase, f.r0, f.r0 + 10F));
                for (int s = 1; s <= 4; s++) {
                    double bend = (SkyPen.hash(f.seed + k * 97L + s) - 0.5) * 0.5;
                    Vec3 next = c.m_82549_(ax[0].m_82490_(Math.cos(a + bend) * len * s / 4.0))
                            .m_82549_(ax[1].m_82490_(Math.sin(a + bend) * len * s / 4.0));
                    // Four segments per crack thin as 0.28, 0.21, 0.14, 0.07; only the first is
                    // ember.
                    JudgmentSpear.ribbon(add, m, prev, next,
                            0.35F * (1F - s / 5.0F),
                            s == 1 ? EMBER : BLOOD, 0.80F * gone, f.eye);
                    prev = next;
                }
            }
        }
        // Additive geometry is submitted before the shaded pass starts.
        pen.end(SkyPen.ADD);

        if (fall > 0F) {
            // dark slit along the second axis, narrower after landing
            VertexConsumer shade = pen.shade();
            float u = SkyPen.easeOut(SkyPen.span(f.phase, f.r0, f.r0 + 6F));
            // Half-width 0.06R, cut to 40% after landing: at R = 24 that is 1.44, then 0.576.
            double w = R * 0.06 * (f.landed >= 0 ? 0.4 : 1.0);
            // Twenty black quads along the second axis, tapered at both ends and stretched to
            // 0.28R × u.
            for (int i = 0; i < 20; i++) {
                double v0 = -1 + 2.0 * i / 20, v1 = -1 + 2.0 * (i + 1) / 20;
                double w0 = w * Math.pow(Math.max(0, 1 - v0 * v0), 0.75);
                double w1 = w * Math.pow(Math.max(0, 1 - v1 * v1), 0.75);
                Vec3 l0 = c.m_82549_(ax[1].m_82490_(v0 * R * 0.28 * u)).m_82549_(ax[0].m_82490_(-w0));
                Vec3 l1 = c.m_82549_(ax[1].m_82490_(v1 * R * 0.28 * u)).m_82549_(ax[0].m_82490_(-w1));
                Vec3 r0 = c.m_82549_(ax[1].m_82490_(v0 * R * 0.28 * u)).m_82549_(ax[0].m_82490_(w0));
                Vec3 r1 = c.m_82549_(ax[1].m_82490_(v1 * R * 0.28 * u)).m_82549_(ax[0].m_82490_(w1));
                SkyPen.quad(shade, m, l0, r0, r1, l1, BLACK,
                        0.95F * gone, 0.95F * gone, 0.95F * gone, 0.95F * gone);
            }
            pen.end(SkyPen.SHADE);
        }
    }

    @Override
    public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 at) {
        float w = 80.0F;
        // audio gets no frame, so the release tick is worked out again from the same w of 80.
        float r0 = JudgmentfallSky.release(w);
        // Each cue is keyed by a bit and a tick, and bit order is not tick order: bits 11 and 12
        // fire at 31 and 39. Bits 9 and 10 both fire at the release tick, rounded up.
        cue(mc, cast, 0, 1, at, SoundEvents.f_11738_, 1.6F, 0.4F);
        cue(mc, cast, 1, 4, at, SoundEvents.f_215762_, 1.4F, 0.5F);
        cue(mc, cast, 2, 20, at, SoundEvents.f_215762_, 1.5F, 0.48F);
        cue(mc, cast, 3, 23, at, SoundEvents.f_11983_, 1.3F, 0.4F);
        cue(mc, cast, 4, 26, at, SoundEvents.f_12090_, 0.8F, 0.35F);
        cue(mc, cast, 11, 31, at, SoundEvents.f_11983_, 1.1F, 0.36F);
        cue(mc, cast, 12, 39, at, SoundEvents.f_144050_, 1.2F, 0.5F);
        cue(mc, cast, 5, 36, at, SoundEvents.f_215762_, 1.6F, 0.46F);
        cue(mc, cast, 6, 40, at, SoundEvents.f_11880_, 1.4F, 0.6F);
        cue(mc, cast, 7, 52, at, SoundEvents.f_215762_, 1.7F, 0.44F);
        cue(mc, cast, 8, Mth.m_14167_(r0 - 14F), at,
                SoundEvents.f_215772_, 1.3F, 0.5F);
        cue(mc, cast, 9, Mth.m_14167_(r0), at, SoundEvents.f_11880_, 1.8F, 0.42F);
        cue(mc, cast, 10, Mth.m_14167_(r0), at, SoundEvents.f_215771_, 1.4F, 0.4F);
        // landing sounds, then a delayed follow-up
        if (cast.consumeLandingCue(16, 0)) {
            play(mc, at, SoundEvents.f_11983_, 2.4F, 0.5F);
            play(mc, at, SoundEvents.f_215771_, 1.6F, 0.55F);
            play(mc, at, SoundEvents.f_11913_, 1.2F, 0.45F);
        }
        if (cast.consumeLandingCue(17, 16)) play(mc, at, SoundEvents.f_11738_, 1.4F, 0.45F);
        // Impact audio plays only while sinceLanding(0) is negative, so it is not repeated on top
        // of the landing cues.
        if (cast.consumeImpactAudio() && cast.sinceLanding(0F) < 0F)
            play(mc, at, SoundEvents.f_11738_, 1.4F, 0.6F);
    }

    private static void cue(Minecraft mc, GrandJudgmentClientState.VisualCast cast,
            int bit, int at, Vec3 listener, SoundEvent sound,
            float volume, float pitch) {
        if (cast.consumeAudioCue(bit, at)) play(mc, listener, sound, volume, pitch);
    }

    static void play(Minecraft mc, Vec3 at, SoundEvent sound,
            float volume, float pitch) {
        // No sound plays without a client level; sounds go out as weather-category local sounds at
        // the given point, with the final flag false.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound,
                    SoundSource.WEATHER, volume, pitch, false);
        }
    }
}
