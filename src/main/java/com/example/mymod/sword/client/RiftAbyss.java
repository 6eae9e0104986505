package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * THE ABYSS - depth, dark water, and a creature of the deep.
 *
 * <ul>
 *   <li><b>ring</b>      - the floor of the chamber, with a wyrm gliding around
 *       its perimeter and an eye that opens while the chamber is open.</li>
 *   <li><b>scabbard</b>  - a tapered dark sheath with lit edges, dripping ink.</li>
 *   <li><b>draw</b>      - a billowing dark band with lit lips, and the perfect
 *       press leaves an EYE in the fold.</li>
 *   <li><b>cut</b>       - rifts that open along the cut and spill ink when broken.</li>
 *   <li><b>hit</b>       - two toothed jaws snapping shut, then an ink spray.</li>
 *   <li><b>resolve</b>   - a WYRM rising and swirling around the chamber.</li>
 *   <li><b>burst</b>     - an eye opens on the ground, then the wyrm resolves.</li>
 * </ul>
 */
final class RiftAbyss implements RiftLook {

    /**
     * The class holds no state; everything is passed in on each call, so one shared instance
     * serves every effect.
     */
    static final RiftAbyss INSTANCE = new RiftAbyss();
    private RiftAbyss() {}

    static final int ABYSS   = 0x02060B; // near-black ink
    static final int DEEP    = 0x081A2B; // near-black, blue bias
    static final int HIDE    = 0x070C16; // the wyrm's hide
    static final int SILVER  = 0xD6DEE8; // bright rim light
    static final int STEEL   = 0x8796AE; // dim rim light
    static final int CYAN    = 0x46E6FF; // eye-plasma
    static final int EYE     = 0xB4F7FF; // thin gleam
    static final int TIDE    = 0x3FA6C8; // pulses, ripples, tide tier

    /**
     * X and Z span the ground plane for the flat discs.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    /** Ticks the resolve wyrm takes to travel its path. */
    private static final double RISE = 22.0;
    /** Length of the resolve wyrm's body along the path. */
    private static final double BODY = 0.3;
    /** Glide speed of the ring wyrm. */
    private static final double GLIDE = 0.22;

    // ---------------------------------------------------------------------------
    // Chamber
    // ---------------------------------------------------------------------------

    @Override
    public void ring(Ctx c, Vec3 feet, double radius, double age, float size,
                     long seed) {
        var b = c.brush();
        Vec3 c0 = feet.m_82520_(0, 0.04, 0);
        float settle = RiftLook.smooth(RiftLook.span(age, 0.0, 17.0));
        // The chamber counts as open only from age 13 through 21.99. Past 21.99 the hide factor
        // also drops to 0.55.
        double phaseOut = age >= 13.0 && age <= 21.99 ? 1.0 : 0.0;
        float hide = age > 21.99 ? 0.55f : 1f;

        // the chamber floor: ink, a silver seam, a steel inset, pressure belts
        b.disc(b.matter, c0, X, Z, radius, ABYSS, 0.5f * size * hide, DEEP, 0f);
        b.groundCircle(b.glow, c0.m_82520_(0, 0.01, 0), radius, 0.03,
                SILVER, 0.5f * size * hide);
        b.groundCircle(b.glow, c0.m_82520_(0, 0.01, 0), radius - 0.4,
                0.015, STEEL, 0.3f * size * hide);
        for (int i = 0; i < 4; i++) {
            // The four belts are a quarter cycle apart. Each one shrinks from the rim to the
            // centre once per 40 units of now() and is brightest halfway, where sin(pi t) peaks.
            double t = (c.now() * 0.025 + i / 4.0) % 1.0;
            b.groundCircle(b.glow, c0.m_82520_(0, 0.012, 0), radius * (1.0 - t),
                    0.02, TIDE,
                    (float) (Math.sin(Math.PI * t) * 0.35 * size * hide));
        }

        // the wyrm glides around the perimeter, its body trailing the head's path
        double gBase = RiftLook.hash(seed, 2) * (float) Math.PI * 2.0;
        double gDir  = RiftLook.hash(seed, 4) < 0.5 ? 1.0 : -1.0;
        // For hash values in 0..1 the starting radius is 3.1 to 3.8.
        double gNear = 3.1 + 0.7 * RiftLook.hash(seed, 6);
        double len = 8.5;
        final int SEG = 40;
        Vec3[] spine = new Vec3[SEG];
        for (int i = 0; i < SEG; i++) {
            double back = len * i / (SEG - 1.0);
            double tt = i / (SEG - 1.0);
            // Each node samples the orbit back / GLIDE ticks earlier, so the body follows the
            // head's track. The tail is 8.5 / 0.22, about 38.6 ticks, behind the head.
            Vec3 touch = orbitAt(c0, gBase, gDir, gNear, age - back / GLIDE);
            Vec3 rim = new Vec3(touch.f_82479_ - c0.f_82479_, 0,
                    touch.f_82481_ - c0.f_82481_);
            // A head directly over the centre has no outward direction, so X is used instead of
            // normalising a near-zero vector.
            rim = rim.m_82556_() < 1.0e-6 ? X : rim.m_82541_();
            double amp = 0.12 + 0.38 * tt;
            spine[i] = touch.m_82549_(rim.m_82490_(
                    amp * Math.sin(back * 1.2 - age * 0.5)));
        }
        // The eye is fully open inside that window. Otherwise it is 0.2, growing to 0.5 as the
        // orbit settles.
        float eyeOpen = phaseOut > 0.5 ? 1f : 0.2f + 0.3f * settle;
        float shown = size * hide;
        dragon(b, c.camera(), spine, SEG, 0.9, 0.95f * shown, c.now(), true,
                eyeOpen * hide);

        // pressure pulses left behind along the glide
        for (int i = 1; i <= 4; i++) {
            double ago = i * 3.0;
            // ago grows with i, so once one pulse would start more than 4 ticks before age 0,
            // every later one would too. That is why this is a break and not a continue.
            if (age - ago < -4) break;
            Vec3 pos = orbitAt(c0, gBase, gDir, gNear, age - ago);
            // ago values of 3, 6, 9 and 12 give fades of about 0.79, 0.57, 0.36 and 0.14, and
            // radii of 0.74, 1.13, 1.52 and 1.91.
            float fade = (float) (1.0 - ago / 14.0);
            b.groundCircle(b.glow, pos.m_82520_(0, 0.01, 0), 0.35 + 0.13 * ago,
                    0.025, TIDE, 0.5f * fade * shown);
        }

        // light lines fanning back from the head
        Vec3 ax = spine[0], bx = spine[SEG / 4];
        // This is horizontal and perpendicular to the head segment. It is zero when the two nodes
        // line up vertically or coincide, and the check below skips that case.
        Vec3 across = ax.m_82546_(bx).m_82537_(UP);
        if (across.m_82556_() > 1.0e-6) {
            across = across.m_82541_();
            b.groundStrip(b.glow, ax.m_82520_(0, 0.01, 0),
                    bx.m_82549_(across.m_82490_(1.4)).m_82520_(0, 0.01, 0),
                    0.03, 0.01, SILVER, 0.45f * shown, SILVER, 0f);
            b.groundStrip(b.glow, ax.m_82520_(0, 0.01, 0),
                    bx.m_82546_(across.m_82490_(1.4)).m_82520_(0, 0.01, 0),
                    0.03, 0.01, SILVER, 0.45f * shown, SILVER, 0f);
        }

        // a glint over the head while the chamber is open
        if (phaseOut > 0.5)
            b.glint(b.glow, ax.m_82520_(0, 0.3, 0), 0.6, 4, Math.PI / 4.0,
                    EYE, 0.7f * size);

        // a wide faint glow on the rim while the chamber is open
        if (phaseOut > 0.5)
            b.groundCircle(b.glow, c0.m_82520_(0, 0.015, 0), radius, 0.12, CYAN,
                    0.25f * size);
    }

    private static Vec3 orbitAt(Vec3 c0, double base, double dir, double near,
                                double age) {
        // the orbit settles inward over the form
        float tt = RiftLook.smooth(RiftLook.span(age, 0.0, 17.0));
        // The radius settles to 0.65 near once tt reaches 1. For near 3.1 that is 2.015, so the
        // 2.2 floor applies.
        double r = Math.max(2.2, near * (1.0 - 0.35 * tt));
        // Dividing by near makes the arc speed 0.22 per tick at the unsettled radius, matching
        // GLIDE, whatever radius the seed gives.
        double a = base + dir * 0.22 * age / near;
        return c0.m_82520_(r * Math.cos(a), 0.02, r * Math.sin(a));
    }

    @Override
    public void scabbard(Ctx c, Vec3 mouth, Vec3 tip, Vec3 side, double arc,
                         float size) {
        var b = c.brush();
        // the dark sheath: tapered quads from mouth to tip
        final int S = 8;
        for (int i = 0; i < S; i++) {
            double t0 = i / (double) S, t1 = (i + 1) / (double) S;
            // Width is arc at the mouth and about 0.71 arc halfway along (sqrt(0.7875) * 0.8).
            double w0 = arc * Math.sqrt(1.0 - t0 * t0 * 0.85) * (1.0 - 0.4 * t0);
            // The formula would still leave 0.23 arc of width at t = 1, so the last segment is
            // forced to zero width to close the sheath at the tip.
            double w1 = i == S - 1 ? 0
                    : arc * Math.sqrt(1.0 - t1 * t1 * 0.85) * (1.0 - 0.4 * t1);
            Vec3 p0 = mouth.m_165921_(tip, t0), p1 = mouth.m_165921_(tip, t1);
            b.quad(b.matter, p0.m_82549_(side.m_82490_(w0)), ABYSS, 0.85f * size,
                    p1.m_82549_(side.m_82490_(w1)), ABYSS, 0.85f * size,
                    p1.m_82546_(side.m_82490_(w1)), ABYSS, 0.85f * size,
                    p0.m_82546_(side.m_82490_(w0)), ABYSS, 0.85f * size);
        }
        // silver and steel hairlines on both flanks
        b.line(b.glow, mouth.m_82549_(side.m_82490_(arc)), tip, 0.011,
                SILVER, 0.8f * size);
        b.line(b.glow, mouth.m_82546_(side.m_82490_(arc)), tip, 0.011,
                STEEL, 0.6f * size);
        // a ring at the mouth + ink drops falling from the sheath
        Vec3 axis = tip.m_82546_(mouth).m_82541_();
        Vec3 nA = RiftLook.perpendicular(axis);
        // nA and the cross product span the plane normal to the sheath axis, so the ring circles
        // the sheath. Mouth and tip must differ, or the axis can't be normalised.
        b.circle(b.glow, mouth, nA, axis.m_82537_(nA).m_82541_(), arc * 2.2,
                0.012, SILVER, 0.55f * size);
        for (int i = 0; i < 4; i++) {
            // Each drop's phase is offset by a fixed hash of its index. t restarts every 20 units
            // of now(), and the drop falls 1.2 * t squared.
            double t = (c.now() * 0.05 + RiftLook.hash(i, 11)) % 1.0;
            Vec3 src = mouth.m_165921_(tip, 0.2 + 0.5 * RiftLook.hash(i, 13));
            Vec3 g = src.m_82520_(0, -1.2 * t * t, 0);
            b.sprite(b.matter, g, 0.03, ABYSS, (float) ((1 - t) * 0.8 * size));
            b.sprite(b.glow, g, 0.014, CYAN, (float) ((1 - t) * 0.8 * size));
        }
    }

    // ---------------------------------------------------------------------------
    // Draw - the signature fog
    // ---------------------------------------------------------------------------

    @Override
    public void draw(Ctx c, Vec3 commit, Vec3 flow, double length, double age,
                     boolean perfect, long seed) {
        var b = c.brush();
        Vec3 y = flow, z = VictoryBrush.right(y);
        float billow = RiftLook.easeOut(RiftLook.span(age, 0.4, 2.2));
        float fade = 1f - RiftLook.span(age, 6.0, 6.0);
        if (fade <= 0) return;
        // At full billow a length of 1 gives a half-width of 3.4.
        double half = (2.0 + length * 1.4) * billow;
        Vec3 center = commit.m_82549_(y.m_82490_(2.2));
        Vec3 yy = RiftLook.facing(z, center, c.camera());

        // THE BILLOW: cross-section BREATHES (lays -> loft -> settle).
        double loft = 0.16 * RiftLook.envelope(age, 12.0, 1.5, 7.0);
        double curl = RiftLook.easeOut(RiftLook.span(age, 2.0, 8.0)) * 0.3;
        final int N = 24;
        Vec3[] cyan = new Vec3[N];
        Vec3[] plasma = new Vec3[N];
        Vec3[] silver = new Vec3[N];
        float[] aX = new float[N], wX = new float[N];
        float[] sA = new float[N];
        for (int i = 0; i < N; i++) {
            double u = i / (N - 1.0);
            // s runs from -1 to 1 across the band, and env = 1 - s squared is zero at both ends.
            // The lips therefore meet and the band pinches shut at its tips.
            double s = u * 2.0 - 1.0;
            double env = 1.0 - s * s;
            Vec3 pp = center.m_82549_(z.m_82490_(s * half))
                    .m_82549_(y.m_82490_(-0.25 * s * s * half));
            cyan[i] = pp.m_82549_(yy.m_82490_(loft * env));
            plasma[i] = pp.m_82546_(yy.m_82490_(loft * env))
                    .m_82520_(0, -curl * env, 0);
            silver[i] = pp.m_82520_(0, -curl * env * 0.4, 0);
            aX[i] = 0.9f * fade;
            wX[i] = (float) (0.85 * fade * (0.3 + 0.7 * env));
            sA[i] = (float) (0.5 * fade * env);
        }
        b.band(b.matter, cyan, plasma, N, RiftLook.fill(N, ABYSS), aX, RiftLook.fill(N, DEEP), aX);
        b.ribbon(b.glow, cyan, N, RiftLook.fill(N, 0.014f), wX, RiftLook.fill(N, SILVER));
        b.ribbon(b.glow, plasma, N, RiftLook.fill(N, 0.014f), sA, RiftLook.fill(N, STEEL));
        b.ribbon(b.glow, silver, N, RiftLook.fill(N, 0.008f), sA, RiftLook.fill(N, CYAN));

        // drops falling from below the lower lip
        for (int i = 0; i < 18; i++) {
            // Each drop starts 2 to 6 ticks into the draw and lives 7 ticks.
            double t = age - 2.0 - RiftLook.hash(seed, i) * 4.0;
            if (t <= 0 || t >= 7.0) continue;
            // Multiplying by N - 1 keeps the index within 0..22 for hash values below 1.
            Vec3 q = plasma[(int) (RiftLook.hash(seed, i + 30) * (N - 1))]
                    .m_82520_(0, -0.04 * t * t, 0);
            b.sprite(b.matter, q, 0.04, ABYSS, (float) ((1 - t / 7.0) * 0.85 * fade));
            b.sprite(b.glow, q, 0.015, CYAN, (float) ((1 - t / 7.0) * 0.8 * fade));
        }

        // PERFECT: THE EYE rises from the fold
        if (perfect) {
            float reveal = RiftLook.smooth(RiftLook.span(age, 1.0, 2.5))
                    * (1f - RiftLook.smooth(RiftLook.span(age, 7.5, 3.0)));
            if (reveal > 0.01f)
                eye(b, center.m_82520_(0, -curl * 0.4, 0), z, yy, 0.9, reveal, fade);
        }
    }

    /** THE EYE OF THE DEEP: a luminous almond aperture with an open iris. */
    static void eye(VictoryBrush b, Vec3 at, Vec3 lens, Vec3 up, double breadth,
                    float open, float fade) {
        final int N = 17;
        double rise = breadth * 0.42 * open;
        Vec3[] topE = new Vec3[N], lowE = new Vec3[N];
        for (int i = 0; i < N; i++) {
            double u = i / (N - 1.0) * 2.0 - 1.0;
            // sag is zero at u = ±1, so both lids meet at the corners. The lower lid bows 0.8
            // times as far as the upper one.
            double sag = (1.0 - u * u) * rise;
            topE[i] = at.m_82549_(lens.m_82490_(u * breadth))
                    .m_82549_(up.m_82490_(sag));
            lowE[i] = at.m_82549_(lens.m_82490_(u * breadth))
                    .m_82546_(up.m_82490_(sag * 0.8));
        }
        // the dark between the lids
        float[] wA = RiftLook.fill(N, 0.95f * fade);
        b.band(b.matter, topE, lowE, N, RiftLook.fill(N, ABYSS), wA, RiftLook.fill(N, ABYSS), wA);
        b.ribbon(b.glow, topE, N, RiftLook.fill(N, 0.016f), RiftLook.fill(N, 0.9f * fade), RiftLook.fill(N, SILVER));
        b.ribbon(b.glow, lowE, N, RiftLook.fill(N, 0.016f), RiftLook.fill(N, 0.6f * fade), RiftLook.fill(N, STEEL));
        // THE IRIS: two pale glows, a faint halo and a white highlight
        double iris = rise * 0.85;
        // The iris is skipped while the eye is nearly shut.
        if (iris > 0.01) {
            // The two discs sit ±0.55 iris from the centre with a radius of 0.55 iris, so they
            // touch at the centre.
            b.disc(b.glow, at.m_82549_(lens.m_82490_(-iris * 0.55)), lens, up,
                    iris * 0.55, EYE, 0.9f * fade, CYAN, 0f);
            b.disc(b.glow, at.m_82549_(lens.m_82490_(iris * 0.55)), lens, up,
                    iris * 0.55, EYE, 0.9f * fade, CYAN, 0f);
            b.disc(b.glow, at, lens, up, breadth * 1.15, CYAN, 0.1f * fade * open, CYAN, 0f);
            b.sprite(b.glow, at.m_82549_(lens.m_82490_(-iris * 0.5))
                    .m_82549_(up.m_82490_(iris * 0.45)), 0.03, 0xFFFFFF, 0.8f * fade * open);
        }
    }

    // ---------------------------------------------------------------------------
    // Cuts - the fractures
    // ---------------------------------------------------------------------------

    @Override
    public void cut(Ctx c, Vec3 mid, Vec3 dir, double reach, CutTime t, int index,
                    long seed, Vec3 prevMid) {
        var b = c.brush();
        float fl = 1f - t.orphan();
        // The cut line draws out, then opens into a rift; once broken it spills
        // ink and fades.
        double half = reach * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0.0, 1.0));
        Vec3 flat = RiftLook.facing(dir, mid, c.camera());
        double gape = 0.09 * RiftLook.easeOut(RiftLook.span(t.age(), 0.4, 2.5));
        float life = fl;
        // -1 marks an unbroken cut, and every bang test below relies on that.
        double bang = t.isBroken() ? t.broken() : -1.0;
        if (bang >= 0) {
            // once broken the rift widens, then closes and fades
            gape *= bang < 1.5 ? 1.0 + 0.9 * RiftLook.span(bang, 0.0, 1.5)
                               : 1.9 * (1.0 - RiftLook.span(bang, 1.5, 1.2));
            life *= 1f - RiftLook.span(bang, 4.0, 3.0);
        }
        if (life <= 0.01f) return;
        Vec3 d0 = mid.m_82546_(dir.m_82490_(half));
        Vec3 d1 = mid.m_82549_(dir.m_82490_(half));
        // Below this width the rift is drawn as a single hairline instead of a band.
        if (gape > 0.003) {
            // the open rift: a dark band between two lit lips + a flickering seam
            final int N = 14;
            Vec3[] mouth = new Vec3[N], topE = new Vec3[N], lowE = new Vec3[N];
            for (int i = 0; i < N; i++) {
                double u = i / (N - 1.0);
                double sag = RiftPortal.profile(u) * gape;
                mouth[i] = d0.m_165921_(d1, u).m_82546_(flat.m_82490_(sag * 0.25));
                topE[i] = d0.m_165921_(d1, u).m_82549_(flat.m_82490_(sag));
                lowE[i] = d0.m_165921_(d1, u).m_82546_(flat.m_82490_(sag));
            }
            float[] wA = RiftLook.fill(N, 0.92f * life);
            b.band(b.matter, topE, lowE, N, RiftLook.fill(N, ABYSS), wA, RiftLook.fill(N, DEEP), wA);
            b.ribbon(b.glow, topE, N, RiftLook.fill(N, 0.007f), RiftLook.fill(N, 0.7f * life), RiftLook.fill(N, SILVER));
            b.ribbon(b.glow, lowE, N, RiftLook.fill(N, 0.007f), RiftLook.fill(N, 0.45f * life), RiftLook.fill(N, STEEL));
            float wht = 0.35f + 0.25f * Mth.m_14031_((float) (c.now() * 0.4 + index));
            b.ribbon(b.glow, mouth, N, RiftLook.fill(N, 0.006f), RiftLook.fill(N, wht * life), RiftLook.fill(N, CYAN));
            // ink rain falling from the lower lip, only while not broken
            if (bang < 0) for (int i = 0; i < 2; i++) {
                // The phase follows the cut's own age, so each cut's drops run on their own clock.
                double tt = (t.age() * 0.05 + RiftLook.hash(seed, index * 5 + i)) % 1.0;
                // 1 + hash * (N - 3) keeps the source index within 1..11, off the first and last
                // lip points.
                Vec3 src = lowE[1 + (int) (RiftLook.hash(seed, index * 9 + i) * (N - 3))];
                Vec3 g = src.m_82520_(0, -0.9 * tt * tt, 0);
                b.sprite(b.matter, g, 0.03, ABYSS, (float) ((1 - tt) * 0.85 * life));
                b.sprite(b.glow, g, 0.012, CYAN, (float) ((1 - tt) * 0.7 * life));
            }
        } else {
            b.line(b.glow, d0, d1, 0.006, SILVER, 0.6f * life);
        }
        // a brief glint where the cut lands
        float lock = 1f - RiftLook.span(t.age(), 0.0, 3.0);
        if (lock > 0) b.glint(b.glow, mid, 0.35, 4, RiftLook.hash(seed, index) * Math.PI,
                EYE, 0.6f * lock * fl);
        // after breaking: a spreading ring (every third cut) and scattering ink drops
        if (bang >= 1.5) {
            double sa = bang - 1.5;
            Vec3[] bb = b.billboard(mid);
            float ship = 1f - RiftLook.span(sa, 0.0, 5.0);
            // Only every third cut index gets the spreading ring.
            if (index % 3 == 0) b.circle(b.glow, mid, bb[0], bb[1],
                    0.2 + 0.7 * RiftLook.easeOut(RiftLook.span(sa, 0.0, 5.0)), 0.012, SILVER, 0.45f * ship * fl);
            for (int i = 0; i < 6; i++) {
                Vec3 dd = RiftLook.scatter(seed, index * 13 + i);
                float ck = RiftLook.span(sa, 0.0, 6.0);
                Vec3 g = mid.m_82549_(dd.m_82490_(0.9 * RiftLook.easeOut(ck)))
                        .m_82520_(0, -0.6 * ck * ck, 0);
                b.sprite(b.matter, g, 0.04, ABYSS, (1f - ck) * 0.85f * fl);
                b.sprite(b.glow, g, 0.014, CYAN, (1f - ck) * 0.7f * fl);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Trails - true sweep motion
    // ---------------------------------------------------------------------------

    @Override
    public void trail(Ctx c, Vec3[] base, Vec3[] edge, float[] head, int n,
                      boolean boosted, long seed) {
        var b = c.brush();
        // At least two points are needed to draw the wake, and base, edge and head must each hold
        // n entries.
        for (int i = 0; i < n - 1; i++) {
            // the dark wake: solid at the edge, fading out toward the blade's middle
            Vec3 bm0 = edge[i].m_165921_(base[i], 0.5);
            Vec3 bm1 = edge[i + 1].m_165921_(base[i + 1], 0.5);
            b.quad(b.matter, bm0, DEEP, 0f, bm1, DEEP, 0f,
                    edge[i + 1], ABYSS, 0.8f * head[i + 1],
                    edge[i], ABYSS, 0.8f * head[i]);
        }
        // a silver line along the edge
        b.ribbon(b.glow, edge, n, RiftLook.fill(n, 0.01f), head, RiftLook.fill(n, SILVER));
        // Each root runs two nodes back and 20% of the way toward the base, so it slants behind
        // the swing.
        for (int i = 3; i < n; i += 3) {
            if (head[i] < 0.1f) continue;
            // roots dive like a blade buried
            Vec3 foot = edge[i - 2].m_165921_(base[i - 2], 0.2);
            b.line(b.glow, edge[i], foot, 0.008, CYAN, 0.55f * head[i]);
        }
        for (int i = 2; i < n; i += 6) {
            // ink-snow: black particles spilling from the swing
            if (head[i] < 0.1f) continue;
            Vec3 v = edge[i].m_82520_(0, -0.25 * (1 - head[i]), 0);
            b.sprite(b.matter, v, 0.03, ABYSS, 0.7f * head[i]);
        }
        // head[n - 1] is read here, so n must be at least 1.
        if (boosted && head[n - 1] > 0.1f) {
            b.sprite(b.glow, edge[n - 1], 0.12, CYAN, 0.35f * head[n - 1]);
            b.glint(b.glow, edge[n - 1], 0.35, 4, 0, EYE, 0.6f * head[n - 1]);
        }
    }

    // ---------------------------------------------------------------------------
    // Hits - the impression + cracking
    // ---------------------------------------------------------------------------

    @Override
    public void hit(Ctx c, Vec3 pos, int count, double t, boolean boosted,
                    long seed) {
        // THE CLAMP - two jaws that SNAP TOGETHER, wider with more carried hits;
        // they close at t = 2.2.
        var b = c.brush();
        float fade = 1f - RiftLook.span(t, 4.0, 8.0);
        if (fade <= 0) return;
        Vec3[] bb = b.billboard(pos);
        Vec3 r = bb[0], up = bb[1];
        float snap = RiftLook.smooth(RiftLook.span(t, 0.0, 2.2));            // 0 open -> 1 clamped
        // Carried hits widen the jaws from 0.85 up to 1.1, capped at 10 hits.
        double reach = 0.85 + 0.25 * Math.min(count, 10) / 10.0;
        // The open gap is 0.6375 reach plus 0.02. The 0.02 floor keeps the jaws apart even when
        // fully clamped.
        double gap = reach * (1 - snap) * 0.75 + 0.02;     // jaw separation
        float aJaw = fade * (1f - RiftLook.span(t, 3.0, 3.0));      // the jaws fade out
        // The upper jaw bows upward and the lower jaw downward, with their teeth facing each
        // other. Phases 0 and 1 interleave the teeth.
        jawArc(b, pos.m_82549_(up.m_82490_(gap)), r, up.m_82490_(-1), reach, aJaw, 0);
        jawArc(b, pos.m_82546_(up.m_82490_(gap)), r, up, reach, aJaw, 1);
        // Everything after the snap waits until t = 2.2.
        if (t < 2.2) return;
        double dt = t - 2.2;                               // after the snap
        b.sprite(b.matter, pos, 0.3 + 0.9 * RiftLook.easeOut(RiftLook.span(dt, 0.0, 5.0)),
                ABYSS, 0.7f * (1f - RiftLook.span(dt, 0.0, 6.0)));
        b.glint(b.glow, pos, 0.7 * (1f - RiftLook.span(dt, 0.0, 4.0)), 4, Math.PI / 4.0,
                EYE, 0.8f * fade);
        // a ring spreading on the ground below
        Vec3 gnd = pos.m_82520_(0, -0.85, 0);
        b.groundCircle(b.glow, gnd, 0.4 + 1.6 * RiftLook.easeOut(RiftLook.span(dt, 0.0, 7.0)),
                0.03, SILVER, 0.5f * (1f - RiftLook.span(dt, 0.0, 7.0)));
        // ink blots thrown up and falling back
        for (int i = 0; i < 6; i++) {
            Vec3 dd = RiftLook.scatter(seed, i);
            float k = RiftLook.span(dt, 0.0, 7.0);
            // The blots rise by 0.9 k - 1.4 k squared. That peaks near k 0.32 and returns to the
            // hit height near k 0.64.
            Vec3 g = pos.m_82520_(dd.f_82479_ * 0.8 * k, 0.9 * k - 1.4 * k * k,
                    dd.f_82481_ * 0.8 * k);
            b.sprite(b.matter, g, 0.04, ABYSS,
                    (1f - k) * 0.85f * fade);
            b.sprite(b.glow, g, 0.014, CYAN, (1f - k) * 0.7f * fade);
        }
    }

    /** One serrated MANDIBLE - a curved jaw arc centred at {@code c0} spanning
     *  {@code x}, bowing away from {@code toward}, with teeth pointing toward it. */
    private static void jawArc(VictoryBrush b, Vec3 c0, Vec3 x, Vec3 toward,
                               double reach, float a, int phase) {
        if (a <= 0.01f) return;
        final int J = 13;
        Vec3[] arc = new Vec3[J];
        for (int i = 0; i < J; i++) {
            double u = i / (J - 1.0) * 2.0 - 1.0;          // -1..1 across the span
            double bow = (1 - u * u) * reach * 0.18;       // the jaw's bend
            arc[i] = c0.m_82549_(x.m_82490_(u * reach))
                    .m_82546_(toward.m_82490_(bow));
        }
        b.ribbon(b.glow, arc, J, RiftLook.fill(J, 0.026f), RiftLook.fill(J, 0.85f * a), RiftLook.fill(J, SILVER));
        // serrated teeth along the arc, offset between the two jaws
        for (int i = 0; i < 5; i++) {
            // Phase 0 puts teeth at u = -0.8, -0.4, 0, 0.4 and 0.8. Phase 1 shifts them to -0.6,
            // -0.2, 0.2, 0.6 and 1.0, and the last one is skipped. The lower jaw's four teeth
            // therefore fall between the upper jaw's five.
            double u = -0.8 + 0.4 * i + 0.2 * (phase == 0 ? 0 : 1);
            if (u > 0.85) continue;
            double w = 0.07 * reach;
            double tooth = 0.34 * reach * (1.0 - 0.45 * Math.abs(u)); // centre taller
            Vec3 base = c0.m_82549_(x.m_82490_(u * reach))
                    .m_82546_(toward.m_82490_((1 - u * u) * reach * 0.18));
            Vec3 lft = base.m_82546_(x.m_82490_(w)), rgt = base.m_82549_(x.m_82490_(w));
            Vec3 p = base.m_82549_(toward.m_82490_(tooth));
            b.tri(b.matter, lft, HIDE, 0.9f * a, rgt, HIDE, 0.9f * a, p, HIDE, 0.9f * a);
            b.line(b.glow, lft, p, 0.012, SILVER, 0.8f * a);
            b.line(b.glow, rgt, p, 0.012, SILVER, 0.8f * a);
            b.sprite(b.glow, p, 0.03, EYE, 0.6f * a);
        }
    }

    // ---------------------------------------------------------------------------
    // Resolve - THE WYRM
    // ---------------------------------------------------------------------------

    @Override
    public void resolve(Ctx c, Vec3 center, double radius, double age,
                        boolean burst, long seed) {
        var b = c.brush();
        // Past the end of the second splash, 10 ticks after the head dives back in, nothing is left to draw.
        if (age > 16.296296296296294 + 10.0) return;
        // a dark pool under the wyrm
        double r = Math.max(3.2, radius * 0.55);       // the path circle
        Vec3 c0 = center.m_82520_(0, 0.04, 0);
        float grow = RiftLook.easeOut(RiftLook.span(age, 0.0, 2.0)) * (1f - RiftLook.span(age, 17.0, 7.0));
        b.disc(b.matter, c0, X, Z, r * 1.35, ABYSS, 0.7f * grow, DEEP, 0f);
        b.groundCircle(b.glow, c0.m_82520_(0, 0.01, 0), r * 1.35, 0.03, SILVER,
                0.4f * grow);
        for (int i = 0; i < 3; i++) {                  // ripples spreading over the pool
            float tt = RiftLook.span(age, i * 2.5, 10.0);
            if (tt <= 0 || tt >= 1) continue;
            b.groundCircle(b.glow, c0.m_82520_(0, 0.012, 0), r * 1.35 * RiftLook.easeOut(tt),
                    0.025, TIDE, 0.4f * (1 - tt) * grow);
        }

        // THE WYRM follows the swirling path
        double a0 = RiftLook.hash(seed, 3) * (float) Math.PI * 2.0;
        double hd = 1.35 * age / RISE;                 // head distance along path
        final int WN = 48;
        Vec3[] wyrm = new Vec3[WN];
        for (int i = 0; i < WN; i++)
            wyrm[i] = path(c0, r, a0, hd - BODY * i / (WN - 1.0));
        // The tail sits BODY behind the head, so at hd = 1.3 it reaches tau 1 and the whole body
        // is past the swirl. With RISE 22 that happens at age 22 * 1.3 / 1.35, about 21.2.
        float whole = 1f - RiftLook.span(hd, 1.3, 0.05);       // vanish once past the path's end
        double heavy = Mth.m_14008_(r / 4.5, 0.9, 1.5);
        dragon(b, c.camera(), wyrm, WN, heavy, whole, c.now(), false, 1f);

        // churn trailing behind the body along the path
        for (int k = 0; k < 16; k++) {
            // Churn sits just behind the tail in 0.02 steps and only on the swirl itself.
            double ka = hd - BODY - 0.02 * k;
            if (ka < 0 || ka > 1.0) continue;
            Vec3 at = path(c0, r, a0, ka);
            float kf = 1f - k / 16f;
            b.sprite(b.matter, at, 0.35 + 0.04 * k, ABYSS, 0.22f * kf * whole);
            if (k % 3 == 0) b.sprite(b.glow, at.m_82549_(RiftLook.scatter(seed, k).m_82490_(0.3)),
                    0.02, CYAN, 0.6f * kf * whole);
        }
        // splashes where the wyrm leaves the ground and, once the head gets there, where it dives back in
        splash(b, ground(path(c0, r, a0, 0.0), c0), age, seed);
        // The head reaches the path's end when hd = 1.35 * age / RISE = 1, that is at age 22 /
        // 1.35 = 16.296..., so the second splash starts as the head dives back in. This constant
        // must change with RISE or with the 1.35 factor.
        splash(b, ground(path(c0, r, a0, 1.0), c0), age - 16.296296296296294, seed + 7L);
    }

    private static Vec3 ground(Vec3 p, Vec3 c0) {
        return new Vec3(p.f_82479_, c0.f_82480_ + 0.02, p.f_82481_);
    }

    /** The wyrm's path: parameter {@code tau} 0..1 of a rising and falling swirl;
     *  outside that range it continues straight down into the ground. */
    private static Vec3 path(Vec3 c0, double r, double a0, double tau) {
        // Outside 0..1 the path drops 25 units per unit of tau from the nearest end point. Body
        // nodes that are not yet on the swirl, or are already past it, stay buried below the pool.
        if (tau < 0) return path(c0, r, a0, 0).m_82520_(0, tau * 25.0, 0);
        if (tau > 1) return path(c0, r, a0, 1).m_82520_(0, -(tau - 1) * 25.0, 0);
        // A sweep of 2.7 pi is 1.35 turns over the whole path.
        double a = a0 + tau * Math.PI * 2.7;
        // The radius widens from 0.35 r to r by tau 0.18, holds, then narrows to 0.4 r at tau 1.
        double R = r * (tau < 0.18 ? 0.35 + 0.65 * RiftLook.smooth((float) (tau / 0.18))
                : tau > 0.78 ? 1.0 - 0.6 * RiftLook.smooth((float) ((tau - 0.78) / 0.22))
                : 1.0);
        // Height rises from -2.2 at tau 0 to 4.8 at tau 0.5, where the falling branch starts at
        // the same height. It ends at 4.8 - 7.8 = -3.0 at tau 1 if easeIn reaches 1, which is
        // below ground again.
        double y = tau < 0.5 ? -2.2 + 7.0 * Math.sin(Math.PI * 0.5 * tau / 0.5)
                : 4.8 - 7.8 * VictoryBrush.easeIn((float) ((tau - 0.5) / 0.5));
        // sin(9 pi tau) is zero at tau 0 and 1, so the ripple leaves both ends where the splashes
        // are placed.
        y += 0.35 * Math.sin(tau * Math.PI * 9.0);     // a ripple along the way
        return c0.m_82520_(R * Math.cos(a), y, R * Math.sin(a));
    }

    private static void splash(VictoryBrush b, Vec3 p, double dt, long seed) {
        // Each splash lasts 10 ticks from its start, and a negative dt means it hasn't started
        // yet.
        if (dt < 0 || dt > 10) return;
        float w = 1f - RiftLook.span(dt, 0.0, 10.0);
        b.groundCircle(b.glow, p, 0.3 + 2.0 * RiftLook.easeOut(RiftLook.span(dt, 0.0, 8.0)), 0.04,
                SILVER, 0.6f * w);
        b.groundCircle(b.glow, p, 0.2 + 1.2 * RiftLook.easeOut(RiftLook.span(dt, 0.0, 6.0)), 0.025,
                TIDE, 0.5f * w);
        for (int i = 0; i < 12; i++) {                 // the spray
            Vec3 dd = RiftLook.scatter(seed, i + 50);
            double k = dt / 10.0;
            // The spray height follows a parabola in k = dt / 10. Points that dip below the splash
            // are skipped rather than drawn underground.
            Vec3 g = p.m_82520_(dd.f_82479_ * 1.6 * k, 3.0 * (0.8 + 0.6 * Math.abs(dd.f_82480_)) * k
                    - 4.5 * k * k, dd.f_82481_ * 1.6 * k);
            if (g.f_82480_ < p.f_82480_) continue;
            b.sprite(b.matter, g, 0.05, ABYSS, 0.85f * w);
            b.sprite(b.glow, g, 0.016, CYAN, 0.7f * w);
        }
    }

    // ---------------------------------------------------------------------------
    // THE DEEPWYRM - a true SPINE the mesh hangs on
    // ---------------------------------------------------------------------------

    /**
     * A serpent hung on a spine: a tapered two-sided body with dorsal fins, rim
     * lights, shimmering gill lines, and a head with jaws, brow ridges, an eye and
     * two barbels.
     *
     * @param flat  true = the body lies in the ground plane (the ring's wyrm);
     *              false = the body is turned toward the camera (the resolve's wyrm).
     */
    static void dragon(VictoryBrush b, Vec3 cam, Vec3[] spine, int n,
                       double scale, float alpha, double t, boolean flat, float breathe) {
        // At least four nodes are needed for the tangents and the head direction below.
        if (n < 4 || alpha <= 0.01f) return;
        // one side direction per spine node, kept from flipping between neighbours
        Vec3[] dirN = new Vec3[n];
        double[] hw = new double[n];
        double sail = 0;
        for (int i = 0; i < n; i++) {
            // This is the previous node minus the next, so the tangent points toward node 0, the
            // head. The end nodes use a one-sided difference.
            Vec3 tang = spine[Math.max(0, i - 1)].m_82546_(spine[Math.min(n - 1, i + 1)]);
            tang = tang.m_82556_() < 1e-8 ? X : tang.m_82541_();
            // Flat bodies take the horizontal side across the tangent. Camera-facing bodies take
            // the side perpendicular to both the tangent and the view line, so the band is seen
            // broadside.
            Vec3 dv = flat ? tang.m_82537_(UP) : tang.m_82537_(cam.m_82546_(spine[i]));
            dv = dv.m_82556_() < 1e-8 ? RiftLook.perpendicular(tang) : dv.m_82541_();
            // A side vector that points against its neighbour's is flipped, so the band doesn't
            // twist where the cross product changes sign along the body.
            if (i > 0 && dv.m_82526_(dirN[i - 1]) < 0) dv = dv.m_82490_(-1);
            dirN[i] = dv; sail += dv.f_82480_;
            double u = i / (n - 1.0);
            // wide behind the head, tapering to the tail
            hw[i] = scale * (u < 0.1 ? 0.36 + 0.28 * (u / 0.1)
                    : 0.64 * Math.pow(1.0 - (u - 0.1) / 0.9, 0.85) + 0.02);
        }
        // a camera-facing body keeps its back on the upper side
        int back = !flat && !(sail >= 0.0) ? -1 : 1;
        // THE BODY: two bands either side of the spine
        Vec3[] topS = new Vec3[n], lowS = new Vec3[n];
        for (int i = 0; i < n; i++) {
            topS[i] = spine[i].m_82549_(dirN[i].m_82490_(hw[i] * back));
            lowS[i] = spine[i].m_82546_(dirN[i].m_82490_(hw[i] * back));
        }
        float[] a = RiftLook.fill(n, (flat ? 0.6f : 0.94f) * alpha);
        b.band(b.matter, topS, spine, n, RiftLook.fill(n, HIDE), a, RiftLook.fill(n, HIDE), a);
        b.band(b.matter, spine, lowS, n, RiftLook.fill(n, HIDE), a, RiftLook.fill(n, DEEP), a);
        // DORSAL FINS: triangles swept back along the upper edge
        for (int i = 4; i < n - 4; i += 3) {
            double u = i / (n - 1.0);
            Vec3 fin = dirN[i].m_82490_(back);
            Vec3 fwd = spine[Math.min(n - 1, i + 2)].m_82546_(spine[i]).m_82541_();
            double fh = scale * 0.34 * (1.0 - 0.8 * u);
            Vec3 tip = topS[i].m_82549_(fin.m_82490_(fh)).m_82549_(fwd.m_82490_(fh * 0.9));
            b.tri(b.matter, topS[i], HIDE, a[i], tip, HIDE, a[i], topS[Math.min(n - 1, i + 2)], HIDE, a[i]);
            b.line(b.glow, topS[i], tip, 0.012 * scale, 0.002, SILVER, 0.55f * alpha, SILVER, 0.05f * alpha);
        }
        // dorsal + ventral RIM LIGHTS, dimming toward the tail
        float[] wR = new float[n], aR = new float[n], aV = new float[n];
        for (int i = 0; i < n; i++) {
            double u = i / (n - 1.0);
            wR[i] = (float) (0.02 * scale + 0.008);
            aR[i] = (float) (alpha * 0.75 * (1.0 - 0.5 * u));
            aV[i] = (float) (alpha * 0.35 * (1.0 - u));
        }
        b.ribbon(b.glow, topS, n, wR, aR, RiftLook.fill(n, SILVER));
        b.ribbon(b.glow, lowS, n, wR, aV, RiftLook.fill(n, STEEL));
        // a glow along the spine of the flat wyrm
        if (flat) {
            float[] sw = new float[n], sa = new float[n];
            for (int i = 0; i < n; i++) {
                sw[i] = (float) (hw[i] * 0.3);
                sa[i] = (float) (alpha * 0.5 * (1.0 - (i / (n - 1.0)) * 0.7)); // fade to the tail
            }
            b.ribbon(b.glow, spine, n, sw, sa, RiftLook.fill(n, TIDE));
        }
        // THE GILLS: chevron lines along the body with a shimmer travelling down it,
        // turning to the eye colour where the shimmer is strongest
        for (int i = 2; i < n - 2; i += 2) {
            double u = i / (n - 1.0);
            // Raising the clipped sine to the 6th power gives narrow pulses, which travel toward
            // the tail as t grows.
            float sp = (float) Math.pow(Math.max(0, Math.sin(u * 18.0 - t * 0.5)), 6);
            float g = alpha * (0.16f + 0.7f * sp) * (float) (1.0 - u * 0.6);
            Vec3 tip = spine[i - 1];
            Vec3 gTop = spine[i + 1].m_82549_(dirN[i + 1].m_82490_(hw[i + 1] * 0.7));
            Vec3 gL = spine[i + 1].m_82546_(dirN[i + 1].m_82490_(hw[i + 1] * 0.7));
            b.line(b.glow, tip, gTop, 0.011 * scale, sp > 0.3f ? EYE : SILVER, g);
            b.line(b.glow, tip, gL, 0.011 * scale, sp > 0.3f ? EYE : SILVER, g);
        }
        // THE HEAD: jaws + brow ridges + eye, at node 0
        Vec3 head = spine[0];
        Vec3 fwd = spine[0].m_82546_(spine[2]); fwd = fwd.m_82556_() < 1e-8 ? X : fwd.m_82541_();
        Vec3 nod = dirN[0].m_82490_(back);
        // the head is drawn larger than the body
        scale *= 1.4;
        Vec3 snout = head.m_82549_(fwd.m_82490_(0.85 * scale));
        Vec3 jT = head.m_82549_(fwd.m_82490_(0.25 * scale)).m_82549_(nod.m_82490_(0.34 * scale));
        Vec3 jL = head.m_82549_(fwd.m_82490_(0.25 * scale)).m_82546_(nod.m_82490_(0.30 * scale));
        Vec3 nape = head.m_82546_(fwd.m_82490_(0.2 * scale));
        Vec3 skT = nape.m_82549_(nod.m_82490_(0.32 * scale));
        Vec3 skL = nape.m_82546_(nod.m_82490_(0.28 * scale));
        float ah = (flat ? 0.6f : 0.96f) * alpha;
        b.quad(b.matter, snout, HIDE, ah, jT, HIDE, ah, skT, HIDE, ah, nape, HIDE, ah);
        b.quad(b.matter, snout, HIDE, ah, nape, HIDE, ah, skL, DEEP, ah, jL, DEEP, ah);
        b.line(b.glow, snout, jT, 0.012 * scale, SILVER, 0.8f * alpha);
        b.line(b.glow, jT, skT, 0.012 * scale, SILVER, 0.7f * alpha);
        b.line(b.glow, snout, jL, 0.01 * scale, STEEL, 0.5f * alpha);
        // a bright BROW ridge + a dimmer CHEEK ridge sweeping back from the head
        Vec3 brow = head.m_82549_(fwd.m_82490_(0.05 * scale)).m_82549_(nod.m_82490_(0.26 * scale));
        b.line(b.glow, brow, brow.m_82546_(fwd.m_82490_(1.3 * scale)).m_82549_(nod.m_82490_(0.6 * scale)), 0.04 * scale, 0.004, SILVER, 0.95f * alpha, SILVER, 0.05f * alpha);
        Vec3 cheek = head.m_82549_(fwd.m_82490_(-0.08 * scale)).m_82549_(nod.m_82490_(0.2 * scale));
        b.line(b.glow, cheek, cheek.m_82546_(fwd.m_82490_(1.0 * scale)).m_82549_(nod.m_82490_(0.3 * scale)), 0.03 * scale, 0.004, STEEL, 0.75f * alpha, STEEL, 0f);
        Vec3 eyeP = head.m_82549_(fwd.m_82490_(0.3 * scale)).m_82549_(nod.m_82490_(0.12 * scale));
        float ek = breathe * (0.4f + 0.6f * Math.min(1f, alpha * 1.6f));
        b.sprite(b.glow, eyeP, 0.24 * scale, CYAN, 0.35f * ek);
        b.sprite(b.glow, eyeP, 0.07 * scale, EYE, 0.95f * ek);
        b.line(b.glow, eyeP.m_82546_(fwd.m_82490_(0.14 * scale)), eyeP.m_82549_(fwd.m_82490_(0.14 * scale)), 0.012 * scale, EYE, 0.8f * ek);
        // BARBELS: undulating feelers that drift along the flanks
        for (int k = 0; k < 2; k++) {
            // Barbels use at most 12 nodes. Node 0 is replaced by a jaw point, so they start at
            // the mouth.
            int m = Math.min(n, 12);
            Vec3[] bw = new Vec3[m]; float[] bwid = new float[m], ba = new float[m];
            double sgn = k == 0 ? 1.0 : -1.0;
            for (int j = 0; j < m; j++) {
                double wob = 0.12 * Math.sin(t * 0.3 + j * 0.7 + k * 2.0) * scale;
                Vec3 sp = spine[Math.min(n - 1, j)];
                bw[j] = sp.m_82549_(dirN[Math.min(n - 1, j)].m_82490_(back * sgn * (hw[Math.min(n - 1, j)] + 0.18 * scale + wob)));
                bwid[j] = (float) (0.01 * scale); ba[j] = (float) (alpha * 0.6 * (1.0 - j / (double) m));
            }
            bw[0] = k == 0 ? jT : jL;                  // sprout from the jaw
            b.ribbon(b.glow, bw, m, bwid, ba, RiftLook.fill(m, k == 0 ? SILVER : STEEL));
        }
    }

    // ---------------------------------------------------------------------------
    // Burst - THE CHAMBER OPENS
    // ---------------------------------------------------------------------------

    @Override
    public boolean resolveYieldsToBurst() { return true; }

    @Override
    public void burst(Ctx c, Vec3 center, Vec3 facing, double radius, double age,
                      List<Vec3> targets, long seed) {
        var b = c.brush();
        double r = Math.max(3.2, radius * 0.55);
        Vec3 c0 = center.m_82520_(0, 0.04, 0);
        // THE OPENING EYE lies where the wyrm's path starts; it closes as the wyrm rises
        double a0 = RiftLook.hash(seed, 3) * (float) Math.PI * 2.0;
        Vec3 path0 = ground(path(c0, r, a0, 0.0), c0);
        Vec3 fwd0 = new Vec3(path0.f_82479_ - c0.f_82479_, 0, path0.f_82481_ - c0.f_82481_);
        // The eye's long axis runs along the circle's tangent at the path start, and z0 points
        // back toward the centre. X is used when the start lies on the centre.
        Vec3 yy0 = fwd0.m_82556_() < 1e-6 ? X : fwd0.m_82541_().m_82537_(UP).m_82541_();
        Vec3 z0 = yy0.m_82537_(UP).m_82541_();
        // Negative age is the lead-in, during which the pool and the eye grow over the last 8
        // ticks before 0.
        if (age < 0) {                             // before the burst: a pool and an eye opening
            float grow = RiftLook.span(age, -8.0, 8.0);
            b.disc(b.matter, path0, X, Z, 2.6, ABYSS, 0.85f * grow, DEEP, 0f);
            b.groundCircle(b.glow, path0.m_82520_(0, 0.01, 0), 2.6 * (0.6 + 0.4 * grow),
                    0.04, SILVER, 0.5f * grow);
            eye(b, path0.m_82520_(0, 0.02, 0), yy0, z0, 1.6, RiftLook.easeOut(grow), grow);
            return;
        }
        // Nothing is drawn past age 32. resolve itself stops once its second splash ends.
        if (age > 32.0) return;
        // the eye closes as the wyrm emerges
        float shut = 1f - RiftLook.smooth(RiftLook.span(age, 0.0, 3.0));
        // The eye is skipped once it is nearly closed. shut serves as both its openness and its
        // fade.
        if (shut > 0.02f) eye(b, path0.m_82520_(0, 0.02, 0), yy0, z0, 1.6, shut, shut);
        // the wyrm itself
        resolve(c, center, radius, age, true, seed);
    }
}
