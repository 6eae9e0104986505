package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side drawing of the imperial volley barrages: the banner with its
 * brazier, the line of beacons, the arrow salvos over their lanes, the fire
 * volleys with their burning craters, and the burning crows with their blasts.
 */
final class ImperialVolleyFx {

    static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
    static final float[] EMBER = KingFxPainter.EMBER;
    static final float[] WHITE = KingFxPainter.WHITE_GOLD;
    static final float[] BLOOD = KingFxPainter.BLOOD_EMBER;
    static final float[] SCORCH = KingFxPainter.SCORCH;
    static final float[] DUST = KingFxPainter.DUST;
    static final float[] CLOTH = {0.95f, 0.68f, 0.20f};
    static final float[] BORDER = {0.62f, 0.10f, 0.06f};
    static final float[] WOOD = {0.17f, 0.10f, 0.06f};
    static final float[] SMOKE = {0.10f, 0.08f, 0.07f};
    static final Vec3 UP = new Vec3(0, 1, 0);

    private ImperialVolleyFx() {
    }

    static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
        for (LegionArts.Barrage b : LegionArts.BARRAGES) {
            barrage(p, b, now);
        }
    }

    private static void barrage(KingFxPainter p, LegionArts.Barrage b, double now) {
        double t = now - b.start;
        Vec3 toKing = b.banner.m_82546_(b.source).m_82542_(1, 0, 1);
        // A banner standing right above the source leaves no horizontal direction to normalise, so
        // +Z is used instead of dividing by a near-zero length.
        toKing = toKing.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : toKing.m_82541_();
        // (-z, 0, x) turns the horizontal direction a quarter turn in the ground plane, giving the
        // sideways axis for the beacons, launch spread, crossbar and crow scatter.
        Vec3 across = new Vec3(-toKing.f_82481_, 0, toKing.f_82479_);
        // endAt is NaN while the barrage is still running, so everything draws at full strength.
        // After the end, the fade is driven by the ticks since the end over 20.
        float out = Double.isNaN(b.endAt) ? 1.0f : LegionArts.fade((now - b.endAt) / 20.0);
        banner(p, b, t, now, across, out);
        beacons(p, b, t, now, across, out);
        for (LegionArts.Salvo s : b.salvos) {
            salvo(p, b, s, now);
        }
        for (LegionArts.Fires f : b.fires) {
            fires(p, b, f, now, across);
        }
        for (LegionArts.Crows c : b.crows) {
            crows(p, b, c, now, across);
        }
    }

    /**
     * Whether a projectile launched at the given tick was loosed: always while
     * the barrage has no end, otherwise only if launched no later than the end.
     */
    private static boolean loosed(LegionArts.Barrage b, double at) {
        // A projectile launched after the end is never drawn, while one already in the air
        // finishes its flight and impact.
        return Double.isNaN(b.endAt) || at <= b.endAt;
    }

    /* ============================  banner  ============================ */

    private static void banner(KingFxPainter p, LegionArts.Barrage b, double t, double now, Vec3 across,
            float out) {
        if (out <= 0.01f) return;
        // --- rising, then settling into the ground --------------------------
        double lift = t < 14.0 ? 1.7 * ChampionArtTimeline.smooth(t / 14.0)
                : t < 20.0 ? 1.7 * (1.0 - Math.pow((t - 14.0) / 6.0, 2.0)) : 0.0;
        // The lift peaks at 1.7 at tick 14 and falls back to 0 at tick 20. From tick 20 on, the
        // pole also sinks 0.35 below the banner point, so it looks driven into the ground.
        Vec3 foot = b.banner.m_82520_(0, lift - (t >= 20.0 ? 0.35 : 0.0), 0);
        double height = 4.8;
        Vec3 top = foot.m_82520_(0, height, 0);
        // --- timber pole + crossbar + finial spark ---------------------------
        p.streak(p.soot, foot, top, 0.14, WOOD, 0.95f * out, 0.95f * out);
        double span = 0.8;
        Vec3 barL = top.m_82549_(across.m_82490_(-span)).m_82520_(0, -0.25, 0);
        Vec3 barR = top.m_82549_(across.m_82490_(span)).m_82520_(0, -0.25, 0);
        p.streak(p.soot, barL, barR, 0.1, WOOD, 0.95f * out, 0.95f * out);
        LegionArts.spark(p, top.m_82520_(0, 0.05, 0), 0.12, GOLD, 0.8f * out);
        // --- the cloth: a sheet hanging from the crossbar, swaying -----------
        cloth(p, barL, barR, now, out);
        // --- the brazier takes light once the banner is planted --------------
        double lit = t - 20.0;
        // Once planted at tick 20, the brazier ramps to full over 6 ticks.
        if (lit >= 0.0) {
            float fire = (float) ChampionArtTimeline.smooth(lit / 6.0) * out;
            Vec3 bowl = top.m_82520_(0, 0.15, 0);
            flames(p, bowl, 0.35, 1.1, now, 7, fire);
            LegionArts.billboard(p, p.glow, bowl.m_82520_(0, 0.4, 0), 1.6, EMBER, 0.30f * fire, 0, 16);
            for (int k = 0; k < 6; k++) {
                // Each spark cycles u from 0 to 1 as time runs, with a hashed phase so the six
                // never rise together. Line 96 fades them as they climb to 2.6 above the bowl.
                double u = ((now * 0.03 + LegionArts.hash(k + 600)) % 1.0);
                Vec3 at = bowl.m_82520_((LegionArts.hash(k + 610) - 0.5) * 0.6 + Math.sin(u * 6 + k) * 0.15,
                        u * 2.6, (LegionArts.hash(k + 620) - 0.5) * 0.6);
                LegionArts.spark(p, at, 0.07, EMBER, fire * (float) (1.0 - u));
            }
        }
        // --- the mark on the ground where the banner is planted --------------
        double plant = t - 20.0;
        // The planting mark lasts 18 ticks. The dust ring spreads over 10 and the gold ring over
        // 8.
        if (plant >= 0.0 && plant < 18.0) {
            Vec3 g = b.banner.m_82520_(0, 0.05, 0);
            p.ring(p.soot, g, 0.4 + 2.2 * ChampionArtTimeline.easeOut(plant / 10.0), 1.2, DUST,
                    0.45f * LegionArts.fade(plant / 18.0), 32);
            p.ring(p.glow, g, 0.4 + 3.2 * ChampionArtTimeline.easeOut(plant / 8.0), 0.15, GOLD,
                    0.7f * LegionArts.fade(plant / 12.0), 40);
            if (plant < 4.0) {
                LegionArts.billboard(p, p.glow, g.m_82520_(0, 0.3, 0), 1.4, WHITE,
                        0.6f * LegionArts.fade(plant / 4.0), 0, 16);
            }
        }
    }

    /**
     * The banner sheet, a grid hung from the crossbar. The middle hangs
     * shorter than the edges, and the sheet sways along its normal more
     * the further down it goes. It carries a border and a round sun device,
     * with a fading glow along the top edge.
     */
    private static void cloth(KingFxPainter p, Vec3 barL, Vec3 barR, double now, float out) {
        // This gives a grid of 9 × 13 vertices, one more than the cells in each direction.
        int cols = 8, rows = 12;
        double hang = 2.8;
        Vec3 along = barR.m_82546_(barL);
        // The crossbar ends share a height, so along is horizontal and its cross product with UP
        // is not zero.
        Vec3 normal = along.m_82541_().m_82537_(UP).m_82541_();
        Vec3[][] grid = new Vec3[cols + 1][rows + 1];
        float[][] shade = new float[cols + 1][rows + 1];
        for (int c = 0; c <= cols; c++) {
            double u = (double) c / cols;
            // Worked numbers: at the edges (u = 0 or 1) the depth is 2.8, and in the middle (u =
            // 0.5) it is 2.1.
            double depth = hang - 0.7 * (1 - Math.abs(2 * u - 1));
            for (int r = 0; r <= rows; r++) {
                double v = (double) r / rows;
                // Sway scales with v, so the top row (v = 0) stays exactly on the crossbar and
                // only the lower sheet moves.
                double sway = Math.sin(now * 0.22 + u * 3.1 + v * 2.2) * 0.22 * v
                        + Math.sin(now * 0.13 + v * 1.4) * 0.08 * v;
                grid[c][r] = barL.m_82549_(along.m_82490_(u)).m_82520_(0, -depth * v, 0)
                        .m_82549_(normal.m_82490_(sway));
                // the fold shading: ridges catch the light, hollows fall to dark
                shade[c][r] = 0.72f + 0.28f * (float) Math.cos(now * 0.22 + u * 3.1 + v * 2.2);
            }
        }
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                double u = (c + 0.5) / cols, v = (r + 0.5) / rows;
                // the device: a round sun in the upper sheet
                double dx = (u - 0.5) * 1.6, dy = (v - 0.4) * 2.8;
                // The border is the first and last columns plus the bottom two rows.
                boolean border = c == 0 || c == cols - 1 || r >= rows - 2;
                // The sun is an ellipse. dx² + dy² < 0.16 means |u − 0.5| < 0.25 and |v − 0.4| <
                // about 0.143.
                boolean sun = dx * dx + dy * dy < 0.16;
                float[] col = border ? BORDER : sun ? BLOOD : CLOTH;
                // A cell's shade is the average of two opposite corners, so neighbouring cells
                // blend.
                float s = (shade[c][r] + shade[c + 1][r + 1]) * 0.5f;
                float[] lit = {col[0] * s, col[1] * s, col[2] * s};
                // The four corners go round the cell in order. Reordering them would twist the
                // face.
                p.vertex(p.soot, grid[c][r], lit, 0.97f * out);
                p.vertex(p.soot, grid[c + 1][r], lit, 0.97f * out);
                p.vertex(p.soot, grid[c + 1][r + 1], lit, 0.97f * out);
                p.vertex(p.soot, grid[c][r + 1], lit, 0.97f * out);
            }
        }
        // the glow: flickering embers along the top edge, fading out halfway down
        for (int c = 0; c < cols; c++) {
            float a = 0.12f * out * (0.8f + 0.2f * (float) Math.sin(now * 0.9 + c));
            p.vertex(p.glow, grid[c][0], EMBER, a);
            p.vertex(p.glow, grid[c + 1][0], EMBER, a);
            // Alpha 0 at the middle row makes the glow run from full at the top edge to nothing
            // halfway down.
            p.vertex(p.glow, grid[c + 1][rows / 2], EMBER, 0f);
            p.vertex(p.glow, grid[c][rows / 2], EMBER, 0f);
        }
    }

    /** Flames in a circle around a base: tapered, swaying tongues. */
    private static void flames(KingFxPainter p, Vec3 base, double radius, double height, double now,
            int count, float a) {
        if (a <= 0.01f) return;
        for (int k = 0; k < count; k++) {
            // 6.2831855 is 2π as a float. The 0.4 rotates the ring of tongues off the axes.
            double ang = (6.2831855F * k / count) + 0.4;
            Vec3 foot = base.m_82520_(Math.cos(ang) * radius * 0.6, 0, Math.sin(ang) * radius * 0.6);
            double h = height * (0.65 + 0.35 * Math.sin(now * 0.7 + k * 1.7));
            Vec3 prev = foot;
            for (int i = 1; i <= 4; i++) {
                double u = i / 4.0;
                double sway = Math.sin(u * 3.0 + now * 0.5 + k) * 0.1 * u;
                Vec3 pt = foot.m_82520_(Math.cos(ang + 1.3) * sway, u * h, Math.sin(ang + 1.3) * sway);
                // Width tapers from 0.18 at the base to about 0.054 at the tip. The bottom segment
                // is white, the second gold and the upper two ember.
                p.streak(p.glow, prev, pt, 0.18 * (1.0 - u * 0.7),
                        i < 2 ? WHITE : i < 3 ? GOLD : EMBER, a * (float) (1.1 - u) * 0.8f, a * (float) (1.0 - u) * 0.8f);
                prev = pt;
            }
        }
    }

    /** Seven beacons lighting from the centre outward. */
    private static void beacons(KingFxPainter p, LegionArts.Barrage b, double t, double now, Vec3 across,
            float out) {
        Vec3 base = new Vec3(b.source.f_82479_, b.banner.f_82480_ + 3.0, b.source.f_82481_);
        for (int k = 0; k < 7; k++) {
            // The centre beacon (k = 3) lights at tick 4, its neighbours at 7, then 10, and the
            // outermost pair at 13. Each ramps over 4 ticks.
            double litAt = 4 + Math.abs(k - 3) * 3;
            float a = (float) ChampionArtTimeline.smooth((t - litAt) / 4.0) * out;
            if (a <= 0.01f) continue;
            // The beacons sit 8 blocks apart across the source, 24 to either side.
            Vec3 c = base.m_82549_(across.m_82490_((k - 3) * 8.0));
            float flicker = 0.85f + 0.15f * (float) Math.sin(now * 0.6 + k * 2.1);
            LegionArts.billboard(p, p.glow, c.m_82520_(0, 2.0, 0), 5.5, EMBER, 0.30f * a * flicker, 0, 16);
            LegionArts.billboard(p, p.glow, c.m_82520_(0, 1.2, 0), 1.8, WHITE, 0.60f * a * flicker, 0, 12);
            p.streak(p.glow, c, c.m_82520_(0, 7.0f * flicker, 0), 1.6, GOLD, 0.5f * a, 0);
        }
    }

    /* ---- shared arc math ------------------------------------------------ */

    /** Parabolic arc between two points: u in 0..1, peaking at rise above the straight line. */
    private static Vec3 arc(Vec3 from, Vec3 to, double u, double rise) {
        Vec3 mid = from.m_165921_(to, u);
        // 4u(1 − u) is 0 at both ends and exactly 1 at u = 0.5, so the arc peaks at rise halfway
        // along.
        return mid.m_82520_(0, rise * 4.0 * u * (1.0 - u), 0);
    }

    /** Launch point for a projectile: spread across the source, slight vertical stagger. */
    private static Vec3 launch(LegionArts.Barrage b, Vec3 across, int seed) {
        // Launch points spread ±17 across the source and ±5 vertically.
        return b.source.m_82549_(across.m_82490_((LegionArts.hash(seed) - 0.5) * 34.0))
                .m_82520_(0, (LegionArts.hash(seed + 1) - 0.5) * 10.0, 0);
    }

    /** One arrow: flight streak then the stuck shaft and, for fire volleys, the embers. */
    private static void arrow(KingFxPainter p, Vec3 from, Vec3 to, double launchAt, double now,
                              boolean fire, Vec3 flight) {
        // Every arrow flies for 22 ticks. Callers launch 22 ticks before impact so landings meet
        // impactAt.
        double u = (now - launchAt) / 22.0;
        if (u < 0) return;
        if (u < 1.0) {
            double dart = 9.0;                         // arcs rise 9 blocks over the flight
            Vec3 head = arc(from, to, u, dart);
            // Clamping at 0 pins the tail and trail to the launch point during the first moments
            // of flight.
            Vec3 tail = arc(from, to, Math.max(0, u - 0.025), dart);
            Vec3 trail = arc(from, to, Math.max(0, u - (fire ? 0.12 : 0.10)), dart);
            if (fire) {
                p.streak(p.glow, trail, head, 0.45, EMBER, 0.0f, 0.45f);
                p.streak(p.glow, tail, head, 0.12, WHITE, 0.4f, 0.95f);
                LegionArts.spark(p, head, 0.22, GOLD, 0.9f);
            } else {
                p.streak(p.glow, trail, tail, 0.14, GOLD, 0.0f, 0.45f);
                p.streak(p.glow, tail, head, 0.10, WHITE, 0.5f, 1.0f);
                LegionArts.spark(p, head, 0.12, WHITE, 0.7f);
            }
            return;
        }
        // the stuck shaft, fading out after a while
        double since = (u - 1.0) * 22.0;
        if (since > 70.0) return;
        // The shaft is set 0.3 back along the flight and 0.42 up, so it leans the way the arrow
        // came.
        Vec3 shaft = to.m_82546_(flight.m_82490_(0.3)).m_82520_(0, 0.42, 0);   // raked back along the flight
        // The fade starts 40 ticks after landing and its argument reaches 1 at tick 70, where the
        // shaft is dropped.
        float a = LegionArts.fade((since - 40.0) / 30.0);
        p.streak(p.soot, to, shaft, 0.06, WOOD, 0.9f * a, 0.9f * a);
        if (fire) {
            LegionArts.spark(p, shaft, 0.10, EMBER, 0.8f * LegionArts.fade(since / 30.0));
        }
        if (since < 6.0) {                              // the thud: a puff of dust at the foot
            p.ring(p.soot, to.m_82520_(0, 0.04, 0), 0.2 + 0.6 * ChampionArtTimeline.easeOut(since / 6.0),
                    0.4, DUST, 0.35f * LegionArts.fade(since / 6.0), 10);
        }
    }

    /* ========================  volley one: the salvos  ======================= */

    private static void salvo(KingFxPainter p, LegionArts.Barrage b, LegionArts.Salvo s, double now) {
        Vec3 flight = s.flight.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : s.flight.m_82541_();
        Vec3 across = new Vec3(-flight.f_82481_, 0, flight.f_82479_);
        // warn is 0 at warnAt and 1 at impactAt. It is left unclamped here and clamped below for
        // the fill.
        double warn = (now - s.warnAt) / (s.impactAt - s.warnAt);
        double after = now - s.impactAt;
        // --- the warned lanes: tinted strips with gold seams and marching chevrons,
        //     filling in as impact approaches and fading out after it -------------
        if (after < 8.0) {
            float in = (float) ChampionArtTimeline.smooth((now - s.warnAt) / 4.0)
                    * (after < 0 ? 1.0f : LegionArts.fade(after / 8.0));
            float fill = (float) Mth.m_14008_(warn, 0, 1);
            for (int k = 0; k < 5; k++) {
                Vec3 mid = s.centre.m_82549_(across.m_82490_(ChampionArtTimeline.laneCentre(k, s.offset)))
                        .m_82520_(0, 0.06, 0);
                // Each lane runs 15 blocks either way along the flight and is 3.5 wide.
                Vec3 a = mid.m_82546_(flight.m_82490_(15)), z = mid.m_82549_(flight.m_82490_(15));
                float tint = (0.14f + 0.26f * fill * fill) * in;
                p.strip(p.soot, a, z, 3.5, 3.5, BORDER, tint, tint);
                p.strip(p.glow, a, z, 3.5, 3.5, BLOOD, 0.08f * fill * in, 0.08f * fill * in);
                // the gold seams along both lane edges
                for (int e = -1; e <= 1; e += 2) {
                    Vec3 off = across.m_82490_(e * 3.5 / 2.0);
                    p.strip(p.glow, a.m_82549_(off), z.m_82549_(off), 0.10, 0.10, GOLD, 0.65f * in, 0.65f * in);
                }
                // four chevrons per lane marching along the flight, fading in and out
                for (int c = 0; c < 4; c++) {
                    // The four chevrons sit a quarter of the lane apart and wrap from one end to
                    // the other.
                    double v = (now * 0.06 + c / 4.0) % 1.0;
                    Vec3 cm = a.m_165921_(z, v);
                    Vec3 tip = cm.m_82549_(flight.m_82490_(0.6));
                    // sin(vπ) is 0 at both lane ends, so a chevron fades in and out rather than
                    // popping as it wraps.
                    float ca = in * (float) Math.sin(v * Math.PI) * 0.6f;
                    p.strip(p.glow, cm.m_82549_(across.m_82490_(0.7)), tip, 0.10, 0.10, GOLD, ca, ca);
                    p.strip(p.glow, cm.m_82549_(across.m_82490_(-0.7)), tip, 0.10, 0.10, GOLD, ca, ca);
                }
                if (after >= 0 && after < 4.0) {      // the impact: the whole lane flashes once
                    p.strip(p.glow, a, z, 3.5, 3.5, EMBER, 0.2f * LegionArts.fade(after / 4.0),
                            0.2f * LegionArts.fade(after / 4.0));
                }
            }
        }
        // --- the arrows: seeded per salvo so every frame places them alike ----
        int seed = (int) (s.offset * 97) + (int) s.warnAt;
        for (int i = 0; i < 46; i++) {
            // The % 5 keeps the lane index within 0..4 even if the product reaches 5.
            int k = (int) (LegionArts.hash(seed + i * 5) * 5.0F) % 5;
            // Worked numbers: ±14.25 along the flight stays inside the 30-long lane, and the cross
            // jitter of ±1.575 stays inside its 1.75 half-width.
            double along = (LegionArts.hash(seed + i * 5 + 1) - 0.5) * 30.0 * 0.95;
            double cross = ChampionArtTimeline.laneCentre(k, s.offset)
                    + (LegionArts.hash(seed + i * 5 + 2) - 0.5) * 3.5 * 0.9;
            Vec3 to = s.centre.m_82549_(flight.m_82490_(along)).m_82549_(across.m_82490_(cross));
            // launched one flight time before impact, with a little jitter
            double launchAt = s.impactAt - 22.0 + (LegionArts.hash(seed + i * 5 + 3) - 0.5) * 3.0;
            if (loosed(b, launchAt)) {
                arrow(p, launch(b, across, seed + i * 7), to, launchAt, now, false, flight);
            }
        }
    }

    /* ===================  volley two: the fire arrows  ======================= */

    private static void fires(KingFxPainter p, LegionArts.Barrage b, LegionArts.Fires f, double now,
                              Vec3 across) {
        Vec3 flight = across.m_82537_(UP).m_82490_(-1.0);
        // Clamped so the warning disc never overfills or goes negative.
        double warn = Mth.m_14008_((now - f.warnAt) / (f.impactAt - f.warnAt), 0, 1);
        double after = now - f.impactAt;
        for (int i = 0; i < f.points.size(); i++) {
            Vec3 at = f.points.get(i);
            Vec3 g = at.m_82520_(0, 0.06, 0);
            // warning: a circle that fills in as impact approaches
            if (after < 0) {
                float in = (float) ChampionArtTimeline.smooth((now - f.warnAt) / 4.0);
                p.ring(p.glow, g, 3.0, 0.12, EMBER, 0.75f * in, 40);
                p.disc(p.glow, g, 3.0 * warn, BLOOD, 0.05f * in, 0.22f * in, 32);
                // a gold ring closing in, brightening with the fill
                p.ring(p.glow, g, 3.0 * (1.6 - 0.6 * warn), 0.06, GOLD, 0.5f * in * (float) warn, 40);
            }
            // --- the fire arrows: seven arcs per site, seeded ---------------
            for (int k = 0; k < 7; k++) {
                // The seed is distinct per site and per arrow, so every frame draws the same seven
                // arcs.
                int seed = 900 + i * 31 + k * 7;
                double ang = LegionArts.hash(seed) * 6.2831855F;
                // The square root spreads a uniform value evenly over the disc area instead of
                // bunching it at the centre. The radius stays within 2.4.
                double d = Math.sqrt(LegionArts.hash(seed + 1)) * 3.0 * 0.8;
                Vec3 to = at.m_82520_(Math.cos(ang) * d, 0, Math.sin(ang) * d);
                double launchAt = f.impactAt - 22.0 + (LegionArts.hash(seed + 2) - 0.5) * 2.5;
                if (loosed(b, launchAt)) {
                    arrow(p, launch(b, across, seed + 3), to, launchAt, now, true, flight);
                }
            }
            // --- the burn: crater, flames, rising embers --------------------
            if (after >= 0) burning(p, g, after, now, i);
        }
    }

    private static void burning(KingFxPainter p, Vec3 g, double after, double now, int seed) {
        if (after > 80.0) return;
        // The fire burns at full for 60 ticks, then fades over 20, and is gone after 80.
        float life = after < 60.0 ? 1.0f : LegionArts.fade((after - 60.0) / 20.0);
        if (after < 5.0) {                              // the impact flash
            LegionArts.billboard(p, p.glow, g.m_82520_(0, 0.8, 0), 3.0, WHITE,
                    0.6f * LegionArts.fade(after / 5.0), 0, 20);
            p.ring(p.glow, g, 0.5 + 3.5 * ChampionArtTimeline.easeOut(after / 5.0), 0.3, EMBER,
                    0.7f * LegionArts.fade(after / 5.0), 40);
        }
        p.disc(p.soot, g, 3.0 * 0.95, SCORCH, 0.55f * life, 0.10f * life, 32);
        // a flickering glow over the scorch, then nine small fires scattered in the circle
        float flicker = 0.80f + 0.20f * (float) Math.sin(now * 1.3 + seed);
        p.disc(p.glow, g, 3.0, EMBER, 0.18f * life * flicker, 0f, 32);
        for (int k = 0; k < 9; k++) {
            double ang = LegionArts.hash(seed * 13 + k) * 6.2831855F;
            double d = Math.sqrt(LegionArts.hash(seed * 13 + k + 50)) * 3.0 * 0.85;
            flames(p, g.m_82520_(Math.cos(ang) * d, 0, Math.sin(ang) * d), 0.25,
                    0.7 + LegionArts.hash(seed + k) * 0.6, now + k * 3, 3, life * 0.85f);
        }
        for (int k = 0; k < 6; k++) {
            double u = ((now * 0.025 + LegionArts.hash(seed * 7 + k)) % 1.0);
            double ang = LegionArts.hash(seed * 7 + k + 30) * 6.2831855F;
            LegionArts.spark(p, g.m_82520_(Math.cos(ang) * 1.5, u * 3.0, Math.sin(ang) * 1.5), 0.07,
                    EMBER, life * (float) (1.0 - u));
        }
    }

    /* =======================  the burning crows  ================== */

    private static void crows(KingFxPainter p, LegionArts.Barrage b, LegionArts.Crows c, double now,
                              Vec3 across) {
        double span = c.impactAt - c.launchAt;
        for (int i = 0; i < c.points.size(); i++) {
            Vec3 to = c.points.get(i);
            // --- each crow starts from a scattered point around the release spot
            //     and leaves after its own small stagger --------------------------
            Vec3 from = c.from.m_82549_(across.m_82490_((LegionArts.hash(i + 700) - 0.5) * 28.0))
                    .m_82520_(0, LegionArts.hash(i + 710) * 8.0f, 0);
            double stagger = LegionArts.hash(i + 720) * 3.0f;
            // u is 0 when the staggered crow leaves and 1 at impactAt, so every crow still lands
            // on the impact tick.
            double u = (now - c.launchAt - stagger) / (span - stagger);
            Vec3 g = to.m_82520_(0, 0.06, 0);
            // --- the target marker: rings closing in and a beam, until impact ----
            if (now < c.impactAt) {
                float in = (float) ChampionArtTimeline.smooth((now - c.launchAt) / 5.0);
                double k = Mth.m_14008_((now - c.launchAt) / span, 0, 1);
                p.ring(p.glow, g, 3.5, 0.14, BLOOD, 0.8f * in, 40);
                // The closing ring shrinks from 7.7 to the 3.5 marker as the flight runs out.
                p.ring(p.glow, g, 3.5 * (2.2 - 1.2 * k), 0.08, EMBER, 0.6f * in, 40);
                p.disc(p.glow, g, 3.5, BLOOD, 0.04f * in, 0.18f * in * (float) k, 32);
                p.streak(p.glow, g, g.m_82520_(0, 10, 0), 0.06, GOLD, 0.7f * in * (float) k, 0);
            }
            // --- the bird in flight -------------------------------------------
            if (u >= 0 && u < 1.0) {
                crow(p, from, to, u, now, i);
            }
            double after = now - c.impactAt;
            if (after >= 0) burst(p, g, after, i);
        }
    }

    /** The crow's flight: a quadratic curve arching 16 blocks above the midpoint. */
    private static Vec3 crowPath(Vec3 from, Vec3 to, double u) {
        Vec3 control = from.m_165921_(to, 0.5).m_82520_(0, 16.0, 0);
        // This is a quadratic curve with its control point 16 above the chord midpoint. At u = 0.5
        // it passes 8 above that midpoint.
        return from.m_82490_((1 - u) * (1 - u)).m_82549_(control.m_82490_(2 * (1 - u) * u))
                .m_82549_(to.m_82490_(u * u));
    }

    /** A burning crow: body with two wings, an ember trail astern, a little fire about. */
    private static void crow(KingFxPainter p, Vec3 from, Vec3 to, double u, double now, int seed) {
        Vec3 at = crowPath(from, to, u);
        Vec3 ahead = crowPath(from, to, Math.min(1.0, u + 0.02));
        // The heading is a central difference clamped to the path ends. It points straight down if
        // the two samples coincide.
        Vec3 fwd = ahead.m_82546_(crowPath(from, to, Math.max(0.0, u - 0.02)));
        fwd = fwd.m_82556_() < 1.0e-6 ? new Vec3(0, -1, 0) : fwd.m_82541_();
        Vec3 side = fwd.m_82537_(UP);
        // A vertical heading has no sideways axis against UP, so +X is used.
        side = side.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        // up is rebuilt from side and fwd so the wing frame stays square.
        Vec3 up = side.m_82537_(fwd).m_82541_();
        double s = 1.8;                                 // size of the bird
        // ember trail
        Vec3 tail = crowPath(from, to, Math.max(0.0, u - 0.08));
        Vec3 nozzle = at.m_82546_(fwd.m_82490_(0.4 * s));
        p.streak(p.glow, tail, nozzle, 0.5, EMBER, 0.0f, 0.4f);
        p.streak(p.glow, tail.m_165921_(nozzle, 0.5), nozzle, 0.14, WHITE, 0.0f, 0.9f);
        // The spark seed changes every 2 ticks while the age runs from 0.5 to 2.5, so the nozzle
        // sparks restart in short bursts.
        BladeLight.sparks(p, nozzle, seed * 53 + (int) (now / 2.0), 4, 0.12, (now % 2.0) + 0.5, 4.0);
        LegionArts.billboard(p, p.glow, at.m_82546_(fwd.m_82490_(0.5 * s)), 0.7, GOLD, 0.6f, 0, 12);
        // the bird: a 4-point dart with flapping wings
        Vec3 nose = at.m_82549_(fwd.m_82490_(0.6 * s));
        Vec3 back = at.m_82546_(fwd.m_82490_(0.5 * s));
        Vec3 bl = at.m_82549_(side.m_82490_(0.16 * s)), br = at.m_82546_(side.m_82490_(0.16 * s));
        p.vertex(p.soot, nose, SMOKE, 0.95f);
        p.vertex(p.soot, bl, SMOKE, 0.95f);
        p.vertex(p.soot, back, SMOKE, 0.95f);
        p.vertex(p.soot, br, SMOKE, 0.95f);
        double flap = Math.sin(now * 1.4 + seed * 1.7) * 0.6;
        for (int w = -1; w <= 1; w += 2) {
            Vec3 root0 = at.m_82549_(fwd.m_82490_(0.25 * s));
            Vec3 root1 = at.m_82546_(fwd.m_82490_(0.2 * s));
            Vec3 tip = at.m_82549_(side.m_82490_(w * 0.95 * s * Math.cos(flap)))
                    .m_82549_(up.m_82490_(0.95 * s * Math.sin(flap))).m_82546_(fwd.m_82490_(0.15 * s));
            p.vertex(p.soot, root0, SMOKE, 0.9f);
            p.vertex(p.soot, tip, SMOKE, 0.9f);
            p.vertex(p.soot, root1, SMOKE, 0.9f);
            p.vertex(p.soot, root1, SMOKE, 0.9f);
            p.streak(p.glow, root0, tip, 0.06, EMBER, 0.7f, 0.4f);   // ember edge on the wing
        }
        LegionArts.spark(p, nose, 0.15, WHITE, 0.6f);
    }

    /* =====================  the crows' blast  ======================= */

    /** The blast where a crow lands: flash, fireball, shockwave, scorch, sparks and smoke. */
    private static void burst(KingFxPainter p, Vec3 g, double after, int seed) {
        // The blast is dropped after 40 ticks, which is where the scorch and smoke fades end.
        if (after > 40.0) return;
        if (after < 4.0) {                              // white flash
            LegionArts.billboard(p, p.glow, g.m_82520_(0, 1.0, 0), 4.5, WHITE,
                    0.85f * LegionArts.fade(after / 4.0), 0, 24);
        }
        if (after < 10.0) {                             // the fireball
            // The fireball shrinks as well as fading, down to 0.8 across at tick 10.
            LegionArts.billboard(p, p.glow, g.m_82520_(0, 1.2, 0), 2.8 * (1.0 - after / 14.0), EMBER,
                    0.7f * LegionArts.fade(after / 10.0), 0.1f, 20);
        }
        if (after < 14.0) {
            // The ring grows to 6.0 by tick 8 and keeps fading until tick 14.
            p.ring(p.glow, g, 0.5 + 5.5 * ChampionArtTimeline.easeOut(after / 8.0), 0.35, EMBER,
                    0.75f * LegionArts.fade(after / 14.0), 48);
            p.wall(p.glow, g, 3.5 * ChampionArtTimeline.easeOut(after / 6.0), 1.3 * (1.0 - after / 14.0),
                    EMBER, 0.2f * LegionArts.fade(after / 14.0), 0, 32);
        }
        p.disc(p.soot, g, 3.5 * 0.9, SCORCH, 0.5f * LegionArts.fade(after / 40.0), 0.05f, 28);
        // sparks thrown from the blast
        BladeLight.sparks(p, g.m_82520_(0, 0.6, 0), 1200 + seed * 37, 18, 0.30, after, 12.0);
        // smoke puffs rising and spreading
        for (int k = 0; k < 5; k++) {
            double u = after / 40.0;
            Vec3 puff = g.m_82520_((LegionArts.hash(seed * 11 + k) - 0.5) * 2.4,
                    0.8 + u * (3.0F + LegionArts.hash(seed * 11 + k + 5) * 3.0F),
                    (LegionArts.hash(seed * 11 + k + 9) - 0.5) * 2.4);
            // smooth(after / 4) holds the smoke back during the first 4 ticks, while the flash is
            // up.
            LegionArts.billboard(p, p.soot, puff, 0.9 + u * 2.2, SMOKE,
                    0.45f * LegionArts.fade(u) * (float) ChampionArtTimeline.smooth(after / 4.0), 0, 14);
        }
    }

}
