package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Firmament: a starlit hole opens in the sky above the target, an orbital gun is lowered out of
 * it, three satellites mark the ground, and after the charge the round falls along the channel
 * onto a survey pattern drawn around the impact point.
 */
final class FirmamentShow implements GrandShow {

    // ——— Palette: deep navy night, cold ice-cyan light ——————————————————————————
    private static final int ICE = 0xDFFBFF, CYAN = 0x6FE8FF, BLUE = 0x2A7CFF, DEEP = 0x123A8C;
    private static final int WHITE = 0xFFFFFF, HEAT = 0xFF5A24, AMBER = 0xFFB040;
    private static final int HULL = 0x0B1018, PANEL = 0x0E1A2C, VOID = 0x010205, RED = 0xFF3030;

    private static final GrandShow.Palette PALETTE = new GrandShow.Palette(
            new float[]{0.050f, 0.080f, 0.170f}, new float[]{0.025f, 0.040f, 0.100f},
            new float[]{0.008f, 0.015f, 0.050f}, new float[]{0.20f, 0.45f, 0.75f},
            0x020814, 0xE8FBFF, CYAN, ICE, true);

    /** Sky-hole height and radius, muzzle height above the target, and barrel length. */
    private static final double HOLE = 700.0, HOLE_R = 270.0, MUZZLE = 420.0, BARREL = 240.0;
    private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1), DOWN = new Vec3(0, -1, 0);

    @Override public GrandShow.Palette palette() { return PALETTE; }

    // ——— Timeline ————————————————————————————————————————————————————————
    // [2,20)   the starlit hole opens above the target.
    // [10,36)  the gun is lowered out of the hole.
    // [12,24)  satellites appear; their beams wander, then lock on over [30,46).
    // [16,28)  the survey pattern appears on the ground and locks over [46,56).
    // [40,R0)  the gun charges; from 44 energy gathers at the muzzle.
    // [R0]     fire: the flare, then the round travels down the channel until it lands.
    // After landing or ending everything fades out and the gun is raised again.
    @Override public void draw(GrandFrame f, SkyPen pen) {
        if (f.over(60)) return;
        Matrix4f m = pen.m;
        pen.sky();

        float hole = hole(f);                                 // the opening in the firmament
        if (hole > 0.01f) space(pen, m, f, hole);

        float low = lowered(f);                               // the gun
        // The gun becomes fully opaque once it is a third of the way down, and fades with the
        // landing over ticks 30..56.
        float vis = Math.min(1f, low * 3f) * alive(f, 30, 56);
        if (vis > 0.01f) gun(pen, m, f, vis);

        satellites(pen, m, f);                                // satellites + marker beams
        channel(pen, m, f);                                   // charge channel + the falling round

        // The survey is drawn in ground mode. Sky mode is restored afterwards so the pen ends in
        // the same mode that the start of draw set.
        pen.ground();                                         // the marks on the real ground
        survey(pen, m, f);
        pen.sky();
    }

    // ——— phase helpers ——————————————————————————————————————————————————

    private static float hole(GrandFrame f) {     // opens over [2,20], closes 20..50 ticks after landing
        // Closes over ticks 20..50 after landing, or linearly over 14 ticks after the cast ends.
        return SkyPen.smooth(SkyPen.span(f.phase, 2, 20)) * alive(f, 20, 50);
    }

    private static float lowered(GrandFrame f) {  // 0 up in the hole → 1 fully lowered
        float in = SkyPen.smooth(SkyPen.span(f.phase, 10, 36));
        // Landing takes precedence over ending. After landing the gun rises with easing over ticks
        // 12..44; after ending it rises linearly over 18 ticks.
        float out = f.landed >= 0 ? SkyPen.smooth(SkyPen.span(f.landed, 12, 44))
                  : f.ended >= 0 ? SkyPen.span(f.ended, 0, 18) : 0f;
        return in * (1 - out);
    }

    /** Full until the cast ends (then fades over 14 ticks) or until it lands (then fades
     *  between {@code cue} and {@code end} ticks after landing). */
    private static float alive(GrandFrame f, float cue, float end) {
        // Ending overrides landing and ignores cue and end: everything fades linearly over 14
        // ticks.
        if (f.ended >= 0) return 1 - SkyPen.span(f.ended, 0, 14);
        return f.landed >= 0 ? 1 - SkyPen.smooth(SkyPen.span(f.landed, cue, end)) : 1f;
    }

    private static float charge(GrandFrame f) { return SkyPen.span(f.phase, 40, f.r0); }

    /** The round's progress from muzzle to ground: cubic ease-in from firing to landing. */
    private static float round(GrandFrame f) {
        // The max(1, …) keeps the divisor at least one tick, so a landing tick at or before the
        // firing tick cannot divide by zero or flip the sign. The cube makes the round start slow:
        // halfway through the flight time it has covered only 0.125 of the way down.
        float u = Mth.m_14036_((f.phase - f.r0) / Math.max(1f, f.landsAt() - f.r0), 0f, 1f);
        return u * u * u;
    }

    /** The muzzle position: high up while raised, {@code MUZZLE} above the target when lowered,
     *  with a short upward recoil after firing. */
    private static Vec3 muzzle(GrandFrame f) {
        float kick = f.phase >= f.r0 ? (float) Math.exp(-(f.phase - f.r0) / 6.0) * 18f : 0f;
        // Fully raised (lowered = 0), the muzzle sits 420 + 560 = 980 above the target, above the
        // hole at 700. The recoil adds 18 at the firing tick and decays with a six-tick time
        // constant, to about 6.6 after six ticks.
        return f.target.m_82520_(0, MUZZLE + (1 - lowered(f)) * 560 + kick, 0);
    }

    // ——— THE SKY HOLE ——— a dark disc high above the target, filled with stars and ringed
    // with cold light.
    private static void space(SkyPen pen, Matrix4f m, GrandFrame f, float a) {
        // The 700 here has the same value as HOLE but does not use it, so changing one does not
        // move the other.
        Vec3 c = f.target.m_82520_(0, 700, 0);
        // The radius grows from a quarter to the full HOLE_R as the hole opens, from 67.5 to 270.
        double r = HOLE_R * (0.25 + 0.75 * a);

        VertexConsumer shade = pen.shade();
        SkyPen.disc(shade, m, c, X, Z, r, VOID, 0.96f * a, 0.96f * a, 64);
        // dark blue rim around the void
        SkyPen.band(shade, m, c, X, Z, r * 1.06, r * 0.12, DEEP, 0.55f * a, 64);
        pen.end(SkyPen.SHADE);

        // Stars lie flat in the plane of the hole, just below the void disc.
        VertexConsumer add = pen.add();
        for (int i = 0; i < 160; i++) {
            // Angle, radius and brightness draw on separate key sequences (i·3, i·5, i·7) from the
            // seed, so the star field is the same on every frame that shares the seed.
            double ang = SkyPen.hash(f.seed + i * 3L) * Math.PI * 2;
            // The square root spreads stars evenly over the disc's area; the hash used directly as
            // a radius fraction would crowd them toward the centre.
            double rad = Math.sqrt(SkyPen.hash(f.seed + i * 5L)) * r * 0.93;
            Vec3 at = c.m_82520_(Math.cos(ang) * rad, -1, Math.sin(ang) * rad);
            float b = SkyPen.hash(f.seed + i * 7L);
            float tw = 0.7f + 0.3f * Mth.m_14031_(f.phase * (0.2f + b) + i);
            // About the top 10% of stars by brightness are warm-tinted and the next 15% are
            // bluish. Only those above 0.93 also get a cross flare.
            int col = b > 0.9f ? 0xFFE6C8 : b > 0.75f ? 0xC8DCFF : WHITE;
            JudgmentSpear.soft(add, m, at, X, Z, 0.9f + 2.4f * b * b, col, (0.35f + 0.6f * b) * tw * a);
            if (b > 0.93f) JudgmentSpear.star(add, m, at, f.left, f.up, 6f + 6f * b, 0.4f * a * tw);
        }
        SkyPen.band(add, m, c.m_82520_(0, -2, 0), X, Z, r, r * 0.02, ICE, 0.75f * a, 128);   // the rim lip
        SkyPen.band(add, m, c.m_82520_(0, -3, 0), X, Z, r * 1.02, r * 0.09, CYAN, 0.32f * a, 128);
        // faint wide glow around the rim
        SkyPen.band(add, m, c.m_82520_(0, -5, 0), X, Z, r * 1.10, r * 0.30, BLUE, 0.12f * a, 96);
        pen.end(SkyPen.ADD);
    }

    // ——— THE GUN ——— an eight-sided barrel pointing down, with fins, two solar wings and
    // charge rings; it slowly rotates as a whole.
    private static void gun(SkyPen pen, Matrix4f m, GrandFrame f, float vis) {
        Vec3 mz = muzzle(f);
        Vec3 breech = mz.m_82520_(0, BARREL, 0);
        float ch = charge(f);
        // The firing flash starts at 1 and falls to about 0.37 after four ticks. It drops below
        // the 0.01 draw threshold about 18 ticks after r0.
        float fire = f.phase >= f.r0 ? (float) Math.exp(-(f.phase - f.r0) / 4.0) : 0f;
        double spin = f.phase * 0.004;

        VertexConsumer shade = pen.shade();
        // Barrel: alternating hull and panel plates.
        int nSt = 8;
        double rad = 11;
        for (int s = 0; s < nSt; s++) {
            double a0 = spin + s * Math.PI * 2 / nSt, a1 = spin + (s + 1) * Math.PI * 2 / nSt;
            Vec3 o0 = new Vec3(Math.cos(a0) * rad, 0, Math.sin(a0) * rad);
            Vec3 o1 = new Vec3(Math.cos(a1) * rad, 0, Math.sin(a1) * rad);
            SkyPen.quad(shade, m, mz.m_82549_(o0), mz.m_82549_(o1), breech.m_82549_(o1), breech.m_82549_(o0),
                    s % 2 == 0 ? HULL : PANEL, 0.97f * vis, 0.97f * vis, 0.97f * vis, 0.97f * vis);
        }
        for (int k = 0; k < 4; k++) {                    // four fins around the barrel
            double a = spin + Math.PI / 4 + k * Math.PI / 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 i0 = breech.m_82520_(0, -40, 0).m_82549_(d.m_82490_(rad));
            Vec3 i1 = breech.m_82520_(0, -170, 0).m_82549_(d.m_82490_(rad));
            Vec3 o0 = breech.m_82520_(0, -58, 0).m_82549_(d.m_82490_(86));
            Vec3 o1 = breech.m_82520_(0, -150, 0).m_82549_(d.m_82490_(70));
            SkyPen.quad(shade, m, i0, o0, o1, i1, HULL, 0.95f * vis, 0.95f * vis, 0.95f * vis, 0.95f * vis);
        }
        Vec3 wing = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        Vec3 across = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        for (int side = -1; side <= 1; side += 2) {       // the two wings near the breech
            Vec3 root = breech.m_82520_(0, -18, 0).m_82549_(wing.m_82490_(side * 18));
            Vec3 tip = root.m_82549_(wing.m_82490_(side * 190));
            SkyPen.quad(shade, m, root.m_82549_(across.m_82490_(-22)), tip.m_82549_(across.m_82490_(-22)),
                    tip.m_82549_(across.m_82490_(22)), root.m_82549_(across.m_82490_(22)),
                    PANEL, 0.95f * vis, 0.95f * vis, 0.95f * vis, 0.95f * vis);
        }
        // muzzle cap
        SkyPen.disc(shade, m, mz.m_82520_(0, 6, 0), X, Z, 26, HULL, 0.95f * vis, 0.95f * vis, 32);
        pen.end(SkyPen.SHADE);

        VertexConsumer add = pen.add();
        // Cyan seams along every other barrel edge.
        for (int si = 0; si < nSt; si += 2) {
            double a = spin + si * Math.PI * 2 / nSt;
            Vec3 o = new Vec3(Math.cos(a) * rad, 0, Math.sin(a) * rad);
            JudgmentSpear.ribbon(add, m, mz.m_82549_(o), breech.m_82549_(o), 0.35f, CYAN, 0.35f * vis, f.eye);
        }
        // Wing cell lines, edges and blinking tip lights (red on one side, white on the other).
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = breech.m_82520_(0, -18, 0).m_82549_(wing.m_82490_(side * 18));
            for (int g = 0; g <= 12; g++) {
                Vec3 p = root.m_82549_(wing.m_82490_(side * 190 * g / 12.0));
                JudgmentSpear.ribbon(add, m, p.m_82549_(across.m_82490_(-22)), p.m_82549_(across.m_82490_(22)),
                        0.25f, BLUE, 0.4f * vis, f.eye);
            }
            Vec3 tip = root.m_82549_(wing.m_82490_(side * 190));
            JudgmentSpear.ribbon(add, m, root.m_82549_(across.m_82490_(-22)), tip.m_82549_(across.m_82490_(-22)),
                    0.3f, CYAN, 0.45f * vis, f.eye);
            JudgmentSpear.ribbon(add, m, root.m_82549_(across.m_82490_(22)), tip.m_82549_(across.m_82490_(22)),
                    0.3f, CYAN, 0.45f * vis, f.eye);
            // Each tip light is on for 2 of every 20 ticks. The 10-tick offset makes the two wings
            // blink in alternation.
            boolean on = ((int) f.phase + (side > 0 ? 10 : 0)) % 20 < 2;
            JudgmentSpear.soft(add, m, tip, f.left, f.up, on ? 9f : 3f, side > 0 ? RED : WHITE, (on ? 0.95f : 0.3f) * vis);
        }
        // Heat vents glowing on the fins while charging and firing.
        float heat = Math.max(ch * 0.85f, fire) * vis;
        for (int k = 0; k < 4; k++) {
            double a = spin + Math.PI / 4 + k * Math.PI / 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            for (int g = 0; g < 6; g++) {
                double y = -60 - g * 18;
                Vec3 i = breech.m_82520_(0, y, 0).m_82549_(d.m_82490_(rad + 2));
                Vec3 o = breech.m_82520_(0, y + 4, 0).m_82549_(d.m_82490_(70 + (g < 3 ? 10 : 0)));
                JudgmentSpear.taper(add, m, i, o, 2.2f, 0.6f, g % 2 == 0 ? HEAT : AMBER, 0.55f * heat, 0.08f * heat, f.eye);
            }
            JudgmentSpear.soft(add, m, breech.m_82520_(0, -100, 0).m_82549_(d.m_82490_(40)), f.left, f.up, 46f, HEAT, 0.18f * heat);
        }

        // Charge rings: a pulse runs down the barrel, faster as the charge builds, and all rings
        // brighten just before firing.
        int rings = 12;
        // The pulse speed rises from 0.04 to 0.54 cycles per tick. One sweep takes 25 ticks at
        // zero charge and about 1.9 ticks at full charge.
        double rate = 0.040 + 0.5 * ch * ch;
        double wave = (f.phase * rate) % 1.0;
        for (int i = 0; i < rings; i++) {
            float u = (float) i / (rings - 1);           // breech (top) → muzzle (bottom)
            Vec3 at = breech.m_82520_(0, -BARREL * (0.06 + 0.9 * u), 0);
            double dist = Math.abs(u - wave);
            // A narrow Gaussian around the pulse: a ring 0.09 of the barrel away gets about 0.38
            // of the peak. The cap is reached at a charge of about 0.44.
            float lit = (float) Math.exp(-dist * dist * 120) * Math.min(1f, 0.3f + ch * 1.6f);
            // All rings ramp from 0.2 to 0.9 over the last eight ticks before r0. Multiplying by
            // ch keeps this at zero before charging starts.
            float base = 0.20f + 0.70f * SkyPen.smooth(SkyPen.span(f.phase, f.r0 - 8, f.r0));
            // During the firing flash the rings dim to as little as 40% so the flash stands out.
            float a = Math.max(lit, base * ch) * vis * (1 - 0.6f * fire);
            SkyPen.band(add, m, at, X, Z, 17, 1.6, i % 3 == 0 ? ICE : CYAN, 0.9f * a, 32);
            SkyPen.band(add, m, at, X, Z, 19, 6, BLUE, 0.35f * a, 32);
        }
        float gather = SkyPen.smooth(SkyPen.span(f.phase, 44, f.r0)) * vis;   // energy drawn into the muzzle
        if (gather > 0.01f || fire > 0.01f) {
            Vec3 c = mz.m_82520_(0, -4, 0);
            // rotating hexagon at the muzzle
            for (int k = 0; k < 6; k++) {
                double a0 = -spin * 6 + k * Math.PI / 3, a1 = a0 + Math.PI / 3;
                double r0 = 30 - 8 * gather;
                JudgmentSpear.ribbon(add, m, c.m_82520_(Math.cos(a0) * r0, 0, Math.sin(a0) * r0),
                        c.m_82520_(Math.cos(a1) * r0, 0, Math.sin(a1) * r0), 0.6f, CYAN, 0.8f * gather, f.eye);
            }
            // motes spiralling into the muzzle
            for (int j = 0; j < 28; j++) {
                // Each mote runs its path in about 16.7 ticks, with a hashed start offset. The
                // sine term fades it in and out at both ends of the path.
                float u = (float) ((f.phase * 0.06 + SkyPen.hash(f.seed + j * 7L)) % 1.0);
                double a = j * Math.PI * 2 / 28 + spin * 8;
                double r0 = 90 * (1 - u) + 4;
                Vec3 from = c.m_82520_(Math.cos(a) * r0, 6 * (1 - u), Math.sin(a) * r0);
                // Each streak ends 16 closer in and 0.2 rad further round, which makes the motion
                // spiral inward.
                Vec3 to = c.m_82520_(Math.cos(a + 0.2) * (r0 - 16), 5 * (1 - u), Math.sin(a + 0.2) * (r0 - 16));
                JudgmentSpear.taper(add, m, from, to, 0.2f, 0.9f, ICE, 0f, 0.75f * gather * Mth.m_14031_(u * 3.1415927f), f.eye);
            }
            JudgmentSpear.soft(add, m, c, f.left, f.up, 14 + 20 * gather, ICE, 0.9f * gather);
            JudgmentSpear.soft(add, m, c, f.left, f.up, 40 + 40 * gather, BLUE, 0.4f * gather);
            if (fire > 0.01f) {
                // muzzle flash: glow, horizontal flare and expanding shock rings
                JudgmentSpear.soft(add, m, c, f.left, f.up, 160 * fire + 40, WHITE, 0.9f * fire);
                // The flare spans 540 to 900 to each side along the view's left axis. It narrows
                // to a point at the centre from both ends.
                Vec3 flare = f.left.m_82490_(900 * (0.6 + 0.4 * fire));
                JudgmentSpear.taper(add, m, c.m_82546_(flare), c, 0.0f, 9f * fire, CYAN, 0f, 0.85f * fire, f.eye);
                JudgmentSpear.taper(add, m, c.m_82549_(flare), c, 0.0f, 9f * fire, CYAN, 0f, 0.85f * fire, f.eye);
                JudgmentSpear.taper(add, m, c.m_82546_(flare.m_82490_(0.5)), c.m_82549_(flare.m_82490_(0.5)),
                        1.4f * fire, 1.4f * fire, WHITE, 0.7f * fire, 0.7f * fire, f.eye);
                for (int k = 0; k < 4; k++) {
                    // The four shock rings start 1.5 ticks apart and each lives 10 ticks. Outside
                    // that window a ring is skipped.
                    float u = SkyPen.span(f.phase - f.r0 - k * 1.5f, 0, 10);
                    if (u <= 0 || u >= 1) continue;
                    SkyPen.band(add, m, c.m_82520_(0, -6 - 24 * u - k * 10, 0), X, Z,
                            20 + 120 * SkyPen.easeOut(u), 3 + 8 * u, ICE, 0.6f * (1 - u) * (1 - u), 64);
                }
            }
        }
        pen.end(SkyPen.ADD);
    }

    // ——— THE SATELLITES ——— three satellites above the target, each with a blinking light and a
    // beam to the ground that wanders until it locks onto the impact point.
    private static void satellites(SkyPen pen, Matrix4f m, GrandFrame f) {
        float in = SkyPen.smooth(SkyPen.span(f.phase, 12, 24)) * alive(f, 0, 16);
        if (in <= 0.01f) return;
        float lock = SkyPen.smooth(SkyPen.span(f.phase, 30, 46));
        VertexConsumer add = pen.add();
        Vec3 g = f.ground();
        for (int k = 0; k < 3; k++) {
            // All three satellites share one random offset from the seed, so they always stay 120°
            // apart.
            double a = k * Math.PI * 2 / 3 + SkyPen.hash(f.seed + 5L) * Math.PI;
            // Orbit radius 360, at heights 420, 460 and 500 above the target.
            Vec3 sat = f.target.m_82520_(Math.cos(a) * 360, 420 + 40 * k, Math.sin(a) * 360);
            // solar panel bar across the orbit direction, bright body, blinking red light
            Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a));
            JudgmentSpear.ribbon(add, m, sat.m_82549_(side.m_82490_(-10)), sat.m_82549_(side.m_82490_(10)), 2.2f, BLUE, 0.5f * in, f.eye);
            JudgmentSpear.soft(add, m, sat, f.left, f.up, 4f, ICE, 0.9f * in);
            // Each light is on for 2 of every 16 ticks, staggered by 7 ticks per satellite.
            boolean on = ((int) f.phase + k * 7) % 16 < 2;
            if (on) JudgmentSpear.soft(add, m, sat, f.left, f.up, 10f, RED, 0.8f * in);
            // the beam's ground spot wanders around the target until locked
            double wander = 26.0 * (1 - lock);
            Vec3 spot = g.m_82520_(Math.sin(f.phase * 0.31 + k * 2.1) * wander, 0.2,
                    Math.cos(f.phase * 0.27 + k * 1.3) * wander);
            // flicker until locked; beams fade out over 6 ticks after firing
            float flash = lock > 0.9f ? 1f : 0.6f + 0.4f * Mth.m_14031_(f.phase * 2.3f + k);
            // Beams stay full until r0 and then fade linearly over six ticks.
            float beam = in * (f.phase < f.r0 ? 1f : (1 - SkyPen.span(f.phase, f.r0, f.r0 + 6)));
            JudgmentSpear.ribbon(add, m, sat, spot, 0.12f + 0.12f * lock, lock > 0.5f ? ICE : RED,
                    0.55f * beam * flash, f.eye);
            JudgmentSpear.ribbon(add, m, sat, spot, 0.6f, lock > 0.5f ? CYAN : 0xFF6060, 0.12f * beam, f.eye);
            JudgmentSpear.soft(add, m, spot, X, Z, 1.6f + 1.2f * lock, lock > 0.5f ? ICE : RED, 0.85f * beam);
        }
        pen.end(SkyPen.ADD);
    }

    // ——— THE CHANNEL ——— a faint beam from muzzle to ground while charging; after firing the
    // round travels down it with a trail and rings until it lands.
    private static void channel(SkyPen pen, Matrix4f m, GrandFrame f) {
        float ch = charge(f) * alive(f, 0, 8);
        float low = lowered(f);
        // This returns early only before firing. From r0 on, drawing continues even with no charge
        // left, so the falling round still appears after the channel has faded.
        if (ch <= 0.01f && f.phase < f.r0) return;
        Vec3 mz = muzzle(f);
        Vec3 g = f.ground();
        VertexConsumer add = pen.add();
        // The channel reaches full strength only once the gun is at least halfway down.
        float pre = SkyPen.smooth(ch) * Math.min(1f, low * 2f);
        JudgmentSpear.taper(add, m, mz, g, 7f, 3f, BLUE, 0.12f * pre, 0.05f * pre, f.eye);
        JudgmentSpear.taper(add, m, mz, g, 0.6f, 0.4f, CYAN, 0.35f * pre, 0.2f * pre, f.eye);
        // The round is drawn only between firing and landing; after landing only the fading
        // channel remains.
        if (f.phase >= f.r0 && f.landed < 0) {
            float u = round(f);
            Vec3 head = mz.m_165921_(g, u);
            // The tail trails a quarter of the path behind the head and is clamped at the muzzle.
            Vec3 tail = mz.m_165921_(g, Math.max(0, u - 0.25f));
            JudgmentSpear.taper(add, m, tail, head, 0.4f, 2.6f, WHITE, 0.2f, 1.0f, f.eye);
            JudgmentSpear.taper(add, m, mz, head, 3f, 6f, CYAN, 0.2f, 0.7f, f.eye);
            JudgmentSpear.soft(add, m, head, f.left, f.up, 10f, ICE, 0.95f);
            JudgmentSpear.soft(add, m, head, f.left, f.up, 34f, CYAN, 0.5f);
            for (int k = 1; k <= 6; k++) {                // rings left behind the round
                float back = u - k * 0.05f;
                // Rings are spaced 5% of the path apart, and none is placed behind the muzzle. At
                // u = 0.12 only two rings exist.
                if (back <= 0) break;
                SkyPen.band(add, m, mz.m_165921_(g, back), X, Z, 4 + 5 * k, 1 + 0.5 * k, ICE,
                        0.45f * (1 - k / 7f), 32);
            }
        }
        pen.end(SkyPen.ADD);
    }

    // ——— THE SURVEY ——— a targeting pattern on the ground: counter-rotating tick rings, a
    // sweeping arm, chasing arcs and a cross that tightens on the target as it locks.
    private static void survey(SkyPen pen, Matrix4f m, GrandFrame f) {
        float in = SkyPen.smooth(SkyPen.span(f.phase, 16, 28));
        // The pattern vanishes within 3 ticks of landing, or 6 ticks of ending.
        float gone = f.landed >= 0 ? 1 - SkyPen.span(f.landed, 0, 3)
                : f.ended >= 0 ? 1 - SkyPen.span(f.ended, 0, 6) : 1f;
        float a = in * gone;
        if (a <= 0.01f) return;
        Vec3 c = f.ground().m_82520_(0, 0.2, 0);
        float lock = SkyPen.smooth(SkyPen.span(f.phase, 46, 56));
        // The radius shrinks from 64 to 34 over ticks 28..46, then to 45% of that as it locks,
        // about 15.3 at full lock.
        double R = Mth.m_14179_(SkyPen.smooth(SkyPen.span(f.phase, 28, 46)), 64, 34)
                * (1 - 0.55 * lock);                       // shrinks as it closes in and locks
        int col = SkyPen.mix(CYAN, ICE, lock);
        VertexConsumer add = pen.add();
        for (int q = 1; q <= 4; q++) {                     // counter-rotating tick rings
            double r = R * q / 4;
            SkyPen.band(add, m, c, X, Z, r, 0.12 + 0.05 * q, col, (0.25f + 0.12f * q) * a, 96);
            int ticks = 12 * q;
            for (int i = 0; i < ticks; i++) {
                // Even rings turn one way and odd rings the other, with speed growing with the
                // ring index.
                double ang = i * Math.PI * 2 / ticks + (q % 2 == 0 ? 1 : -1) * f.phase * 0.004 * q;
                Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                double len = i % 4 == 0 ? 1.6 : 0.7;
                JudgmentSpear.ribbon(add, m, c.m_82549_(d.m_82490_(r)), c.m_82549_(d.m_82490_(r + len)),
                        0.08f, col, 0.6f * a, f.eye);
            }
        }
        // the sweeping arm with a fading trail and a bright leading edge
        double arm = f.phase * (0.12 + 0.2 * lock);
        for (int i = 0; i < 18; i++) {
            // Eighteen wedges of 0.05 rad each make a trail 0.9 rad long behind the arm.
            double a0 = arm - i * 0.05, a1 = arm - (i + 1) * 0.05;
            float fade = 1 - i / 18f;
            SkyPen.quad(add, m, c, c.m_82520_(Math.cos(a0) * R, 0, Math.sin(a0) * R),
                    c.m_82520_(Math.cos(a1) * R, 0, Math.sin(a1) * R), c, col, 0.18f * a * fade, 0.18f * a * fade, 0.18f * a * fade, 0.18f * a * fade);
        }
        JudgmentSpear.ribbon(add, m, c, c.m_82520_(Math.cos(arm) * R, 0, Math.sin(arm) * R), 0.18f, ICE, 0.9f * a, f.eye);
        // three arcs at 120° chasing around the outside
        for (int k = 0; k < 3; k++) {
            // Each arc spans 1.4 rad, about 80°, at 1.12 times R, just outside the tick rings.
            double from = -f.phase * 0.02 + k * Math.PI * 2 / 3, to = from + 1.4;
            Vec3 prev = null;
            for (int i = 0; i <= 16; i++) {
                double ang = Mth.m_14139_(i / 16.0, from, to);
                Vec3 cur = c.m_82520_(Math.cos(ang) * R * 1.12, 0, Math.sin(ang) * R * 1.12);
                if (prev != null) JudgmentSpear.ribbon(add, m, prev, cur, 0.30f, col, 0.7f * a, f.eye);
                prev = cur;
            }
        }
        // cross marks around the hub, turning 45° as it locks
        for (int k = 0; k < 4; k++) {
            double ang = k * Math.PI / 2 + Math.PI / 4 * lock;
            Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            JudgmentSpear.ribbon(add, m, c.m_82549_(d.m_82490_(R * 0.12)), c.m_82549_(d.m_82490_(R * 0.42)),
                    0.14f, col, 0.85f * a, f.eye);
        }
        if (lock > 0.01f) {                                // locked: a pulsing target ring at the hub
            float pulse = 0.7f + 0.3f * Mth.m_14031_(f.phase * 1.6f);
            SkyPen.band(add, m, c, X, Z, R * 0.18, 0.25, WHITE, 0.9f * a * lock * pulse, 48);
            SkyPen.disc(add, m, c, X, Z, R * 0.16, ICE, 0.35f * a * lock, 0f, 32);
        }
        pen.end(SkyPen.ADD);
    }

    @Override
    public void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 at) {
        if (cast.consumeLandingCue(16, 10)) {
            GazeShow.play(mc, at, SoundEvents.f_12090_, 2.4f, 0.50f);
            GazeShow.play(mc, at, SoundEvents.f_11913_, 1.6f, 0.35f);
        }
        if (cast.consumeLandingCue(17, 30))
            GazeShow.play(mc, at, SoundEvents.f_12090_, 1.4f, 0.4f);
        cast.consumeImpactAudio();
    }
}
