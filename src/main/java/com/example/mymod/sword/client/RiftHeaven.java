/*
 * Renders every effect of one sword style through the VictoryBrush taken from each call's Ctx, all
 * on the brush's glow layer: the charging ground ring and rune sphere, the scabbard, the draw and
 * cut beams, blade trails, hits, a collapsing dome and an ultimate. No method keeps state between
 * calls; each rebuilds its shapes from the time values passed in (hold, age, CutTime) plus c.now()
 * and seeded RiftLook.hash values. heavenLens is the shared beam body used by draw, cut and burst,
 * greatRing serves ring, dome serves resolve, and burst replays hit once per target with staggered
 * ages.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * 流派「天域」的光效：金、苍白金、天光与琥珀四色。
 *
 * <p>绘制<b>符天之环</b>（{@link #ring}）、<b>破天一式</b>（{@link #draw}）、<b>碎陨一式</b>
 * （{@link #cut}）、刀迹、命中、领域崩塌与大招。</p>
 */
final class RiftHeaven implements RiftLook {

    /**
     * Single shared instance; the constructor is private, so every caller uses this object.
     */
    static final RiftHeaven INSTANCE = new RiftHeaven();

    /**
     * Colours are 24-bit RGB with no alpha byte; opacity is always passed separately as a float.
     */
    static final int GOLD = 0xFFCF73;
    static final int PALE = 0xFFF1CF;
    static final int HEAVEN = 0xFFF8E6;
    static final int AMBER = 0xE39A3B;

    /**
     * X and Z are the horizontal basis for every flat circle drawn here, so those circles lie
     * parallel to the ground.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    /** 玄环的基础倾角（23.5°）。 */
    private static final double TILT = Math.toRadians(23.5);

    private RiftHeaven() {}

    /**
     * turn falls from 1.6 rad at k = 0 to 0 at k = 1, so both the outer ticks and the inner strips
     * settle into fixed angles once the hold is complete.
     */
    @Override
    public void ring(Ctx c, Vec3 feet, double range, double hold, float alpha, long seed) {
        VictoryBrush b = c.brush();
        // Lifted slightly above the feet so the ground shapes do not sit exactly at foot height.
        Vec3 at = feet.m_82520_(0, 0.05, 0);
        // === 持握：金环转得越来越慢，蓄满后停稳 ===
        float k = RiftLook.smooth(RiftLook.span(hold, 0, 17.0));
        // Both bounds are inclusive: a hold of exactly 13.0 or 21.99 counts as open, and anything
        // above 21.99 is late instead.
        boolean open = hold >= 13.0 && hold <= 21.99; // 满劲
        boolean late = hold > 21.99;                  // 已过劲
        float dim = late ? 0.55f : 1f;
        // With k = 0.5 the outer ring is offset by 0.8 rad and the inner strips by -0.8 rad.
        double turn = (1 - k) * 1.6;
        b.groundCircle(b.glow, at, range, 0.035, GOLD, alpha * 0.55f * dim);
        b.groundCircle(b.glow, at, range - 0.5, 0.02, PALE, alpha * 0.35f * dim);
        // 28 ticks sit 2π/28 apart. The cast to float in 6.2831855F keeps the same constant
        // throughout the file.
        for (int i = 0; i < 28; i++) {
            double a = turn + 6.2831855F * i / 28f;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            // i = 0, 7, 14 and 21 give four long ticks of 0.5; the other 24 are 0.2. Each tick
            // runs inward from radius range.
            double len = (i % 7 == 0) ? 0.5 : 0.2;
            b.groundStrip(b.glow, at.m_82549_(d.m_82490_(range)), at.m_82549_(d.m_82490_(range - len)),
                    0.02, 0.012, GOLD, alpha * 0.65f * dim, GOLD, alpha * 0.1f * dim);
        }
        // 内环逆转
        for (int i = 0; i < 4; i++) {
            // The four inner strips use -turn, so they rotate opposite to the outer ticks, between
            // radii range - 0.5 and range - 0.95.
            double a = -turn + 6.2831855F * i / 4f;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            b.groundStrip(b.glow, at.m_82549_(d.m_82490_(range - 0.5)), at.m_82549_(d.m_82490_(range - 0.95)),
                    0.05, 0.01, PALE, alpha * 0.75f * dim, PALE, 0);
        }
        // The soft band appears only while open and ignores dim, since open and late never hold at
        // the same time.
        if (open) b.circle(b.glow, at, X, Z, range - 0.25, 0.3, GOLD, alpha * 0.14f);
        // Beyond this return only the floating sphere is drawn, so a near camera still sees the
        // ground ring.
        if (c.camera().m_82557_(feet.m_82520_(0, 1.6, 0)) < 1.2) return;
        // === 符文球环：三道环同心，各自倾一个角度，合起来是一个球 ===
        Vec3 heart = feet.m_82520_(0, 1.0, 0);
        // The sphere never drops below 30% of its opacity: at k = 0 ra is 0.3 × alpha × dim, and
        // at k = 1 it is the full alpha × dim.
        float ra = alpha * dim * (0.3f + 0.7f * k);
        double r = 1.3;
        // The seed sets a base heading so that different casts start the sphere at different
        // angles.
        double phase = RiftLook.hash(seed, 1) * 6.2831855F;
        // The horizontal ring gets 2.2 rad of extra spin before charging completes; the other two
        // rings use 2.8 and 3.1 rad with their own signs.
        double e = phase + (1 - k) * 2.2;
        Vec3 eA = new Vec3(Math.cos(e), 0, Math.sin(e));
        Vec3 eB = new Vec3(-Math.sin(e), 0, Math.cos(e));
        // 乾环：水平，极细，带刻度
        greatRing(b, heart, eA, eB, r, 0.016, ra, 12);
        // 坤环垂直
        double m = phase + 0.6 - (1 - k) * 2.8;
        // Pairing mA with UP makes this ring vertical, with its plane turning around the vertical
        // axis as m changes.
        Vec3 mA = new Vec3(Math.cos(m), 0, Math.sin(m));
        greatRing(b, heart, mA, RiftLook.UP, r * 1.04, 0.014, ra * 0.85f, 0);
        // 玄环斜
        double q = phase + 1.3 + (1 - k) * 3.1;
        // The tilt starts at 23.5° plus 1.1 rad and eases to exactly 23.5° when k reaches 1.
        double tilt = TILT + (1 - k) * 1.1;
        Vec3 qA = new Vec3(Math.cos(q), 0, Math.sin(q));
        Vec3 qP = new Vec3(-Math.sin(q), 0, Math.cos(q));
        // qB leans from horizontal qP toward UP by tilt, so the ring plane is spanned by qA and
        // that leaning vector.
        Vec3 qB = qP.m_82490_(Math.cos(tilt)).m_82549_(RiftLook.UP.m_82490_(Math.sin(tilt)));
        greatRing(b, heart, qA, qB, r * 0.96, 0.012, ra * 0.8f, 0);
        // 满劲时，三颗光点沿环运行，脚下立起一道光柱
        if (open) {
            // Each light follows its own ring's radius and axes; the vertical ring's light runs in
            // reverse through -run, and the tilted one is 2 rad ahead.
            double run = c.now() * 0.35;
            b.sprite(b.glow, heart.m_82549_(eA.m_82490_(Math.cos(run) * r)).m_82549_(eB.m_82490_(Math.sin(run) * r)),
                    0.09, HEAVEN, 0.9f * alpha);
            b.sprite(b.glow, heart.m_82549_(mA.m_82490_(Math.cos(-run) * r * 1.04))
                    .m_82549_(RiftLook.UP.m_82490_(Math.sin(-run) * r * 1.04)), 0.08, HEAVEN, 0.8f * alpha);
            b.sprite(b.glow, heart.m_82549_(qA.m_82490_(Math.cos(run + 2) * r * 0.96))
                    .m_82549_(qB.m_82490_(Math.sin(run + 2) * r * 0.96)), 0.08, HEAVEN, 0.8f * alpha);
            // The column runs from the feet, not the lifted point, up 2.8 and fades to zero at the
            // top.
            b.line(b.glow, feet, feet.m_82520_(0, 2.8, 0), 0.04, 0.005, GOLD, 0.35f * alpha, PALE, 0);
        }
    }

    /** 一道大环：宽而极淡的琥珀晕 + 细金环，可带刻度。 */
    private static void greatRing(VictoryBrush b, Vec3 center, Vec3 axisA, Vec3 axisB,
                                  double r, double width, float alpha, int ticks) {
        // Rings this faint are skipped entirely, along with their ticks.
        if (alpha <= 0.01f) return;
        // 宽而极淡的琥珀晕打底，细金环在上
        b.circle(b.glow, center, axisA, axisB, r, width * 4, AMBER, alpha * 0.07f);
        b.circle(b.glow, center, axisA, axisB, r, width, GOLD, alpha * 0.7f);
        // ticks = 0 draws no ticks; greatRing is called with 12 for the horizontal ring and 0 for
        // the others.
        for (int i = 0; i < ticks; i++) {
            double a = 6.2831855F * i / ticks;
            Vec3 d = axisA.m_82490_(Math.cos(a)).m_82549_(axisB.m_82490_(Math.sin(a)));
            // With 12 ticks, i = 0, 3, 6 and 9 reach 0.16 inward and the remaining eight reach
            // 0.08.
            b.line(b.glow, center.m_82549_(d.m_82490_(r)), center.m_82549_(d.m_82490_(r - (i % 3 == 0 ? 0.16 : 0.08))),
                    0.008, PALE, alpha * 0.7f);
        }
    }

    /**
     * Each edge is drawn twice: a wide 0.05 amber glow at 10% and a thin 0.011 gold line at 80%,
     * both running from one mouth corner to the end point.
     */
    @Override
    public void scabbard(Ctx c, Vec3 mouth, Vec3 end, Vec3 side, double halfWidth, float alpha) {
        VictoryBrush b = c.brush();
        b.line(b.glow, mouth.m_82549_(side.m_82490_(halfWidth)), end, 0.05, AMBER, alpha * 0.1f);
        b.line(b.glow, mouth.m_82546_(side.m_82490_(halfWidth)), end, 0.05, AMBER, alpha * 0.1f);
        b.line(b.glow, mouth.m_82549_(side.m_82490_(halfWidth)), end, 0.011, GOLD, alpha * 0.8f);
        b.line(b.glow, mouth.m_82546_(side.m_82490_(halfWidth)), end, 0.011, GOLD, alpha * 0.8f);
        // p and q form a frame perpendicular to the blade, so the circles around the mouth face
        // along it.
        Vec3 axis = end.m_82546_(mouth).m_82541_();
        Vec3 p = RiftLook.perpendicular(axis);
        Vec3 q = axis.m_82537_(p).m_82541_();
        b.circle(b.glow, mouth, p, q, halfWidth * 2.2, 0.012, GOLD, alpha * 0.65f);
        // 一道更大的半开环慢转
        double spin = c.now() * 0.04;
        // The larger circle is a partial arc from 0 to the given angle, rotated about the blade
        // axis by spin so the gap travels around it.
        b.circle(b.glow, mouth, RiftLook.rotate(p, axis, spin), RiftLook.rotate(q, axis, spin),
                halfWidth * 3.0, 0.008, 0, 3.7699111843077517, PALE, alpha * 0.45f);
        // 光粒从剑身上升
        for (int i = 0; i < 6; i++) {
            // u wraps through % 1, so each of the six motes loops from bottom to top with its own
            // hash phase.
            double u = (c.now() * 0.035 + RiftLook.hash(i, 3)) % 1;
            // The start point is 15% to 75% of the way toward the end (given a hash in 0 to 1),
            // shifted sideways by up to half of halfWidth.
            Vec3 from = mouth.m_165921_(end, 0.15 + 0.6 * RiftLook.hash(i, 5))
                    .m_82549_(side.m_82490_((RiftLook.hash(i, 7) - 0.5) * halfWidth));
            b.sprite(b.glow, from.m_82520_(0, 0.5 * u, 0), 0.03, HEAVEN,
                    (float) (Math.sin(Math.PI * u) * 0.75 * alpha));
        }
    }

    /**
     * The beam lies across the view: mid is 2.2 ahead of the chest and the beam runs ±reach along
     * the right vector around it.
     */
    @Override
    public void draw(Ctx c, Vec3 chest, Vec3 forward, double range, double age,
                     boolean perfect, long seed) {
        VictoryBrush b = c.brush();
        Vec3 right = VictoryBrush.right(forward);
        // run grows the beam's length, and fade ends the whole effect; when fade reaches 0 nothing
        // is drawn.
        float run = RiftLook.easeOut(RiftLook.span(age, 0.5, 2.0));
        float fade = 1f - RiftLook.span(age, 6, 6);
        if (fade <= 0) return;
        // Example: range 3 with run at 1 gives reach (2 + 4.8) = 6.8 on each side, so the beam is
        // 13.6 long.
        double reach = (2 + range * 1.6) * run;
        Vec3 mid = chest.m_82549_(forward.m_82490_(2.2)).m_82520_(0, 0.05, 0);
        Vec3 a = mid.m_82546_(right.m_82490_(reach)), e = mid.m_82549_(right.m_82490_(reach));
        Vec3 side = RiftLook.facing(right, mid, c.camera());
        // open controls how wide the lens body is, and heavenLens draws nothing while it stays at
        // or below 0.002.
        double open = 0.11 * RiftLook.envelope(age, 12, 1.5, 7);
        // === 光矢：琥珀底光 + 天穹光体 + 白芯 ===
        b.line(b.glow, a, e, 0.4, AMBER, 0.06f * fade);
        heavenLens(b, a, e, side, open, fade);
        b.line(b.glow, a, e, 0.012, 0xFFFFFF, fade);
        // 两端星芒，随后淡去
        float tips = fade * (1f - RiftLook.span(age, 3, 5));
        // Four-point glints sit at both ends; tips multiplies fade by a second fade, so they
        // vanish before the beam does.
        b.glint(b.glow, a, 0.45, 4, 0, PALE, 0.75f * tips);
        b.glint(b.glow, e, 0.45, 4, 0, PALE, 0.75f * tips);
        // 光粒自光矢缓缓下落
        for (int i = 0; i < 26; i++) {
            // Each of 26 motes begins at a delay of 1 plus up to 3 scaled by its hash, then lives
            // for 8 units of p.
            double p = age - 1.0 - RiftLook.hash(seed, i) * 3.0;
            // Motes outside 0 < p < 8 are skipped, which gives both the start delay and the end of
            // each life.
            if (p <= 0 || p >= 8) continue;
            double u = RiftLook.hash(seed, i + 40);
            Vec3 at = a.m_165921_(e, u).m_82549_(side.m_82490_((RiftLook.hash(seed, i + 80) - 0.5) * 0.2))
                    .m_82520_(0, -0.07 * p, 0);
            // Motes sink 0.07 per unit of p; at p = 4 one has dropped 0.28 and shows at 0.4 ×
            // fade.
            b.sprite(b.glow, at, 0.035, HEAVEN, (float) ((1 - p / 8) * 0.8 * fade));
        }
        // 一道竖立的金环在扩开
        float ringFade = fade * (1f - RiftLook.span(age, 2, 6));
        // The upright ring grows from radius 0.5 to 2.0, in the plane of right and UP around mid.
        double rr = 0.5 + 1.5 * RiftLook.easeOut(RiftLook.span(age, 0.5, 7));
        b.circle(b.glow, mid, right, RiftLook.UP, rr, 0.016, GOLD, 0.6f * ringFade);
        // === 完美拔剑：再加一道竖直光矢、八芒星与外环 ===
        if (perfect) {
            // Example: range 4 gives vh = 2 when fully grown, so the vertical beam spans from 1.1
            // below mid to 2 above it.
            double vh = (1 + range * 0.25) * RiftLook.easeOut(RiftLook.span(age, 1.2, 2.0));
            // The lower end is only 55% as long as the upper, so the vertical beam is off-centre,
            // reaching higher than it drops.
            Vec3 va = mid.m_82520_(0, -vh * 0.55, 0), ve = mid.m_82520_(0, vh, 0);
            Vec3 vside = RiftLook.facing(RiftLook.UP, mid, c.camera());
            // The vertical lens is 80% as wide as the horizontal one and uses its own
            // camera-facing side vector.
            heavenLens(b, va, ve, vside, open * 0.8, fade);
            b.line(b.glow, va, ve, 0.01, 0xFFFFFF, fade);
            b.glint(b.glow, mid, 0.55 * RiftLook.envelope(age, 10, 1.5, 7), 8,
                    Math.PI * 0.125, HEAVEN, 0.6f * fade);
            b.circle(b.glow, mid, right, RiftLook.UP, rr * 1.3, 0.01, PALE, 0.45f * ringFade);
        }
    }

    /**
     * 一道透镜形光体：中线为天光色，向两侧渐隐到金沿；两沿各一条细金线，
     * 中间隔点连几笔金色横线。
     */
    static void heavenLens(VictoryBrush b, Vec3 a, Vec3 e, Vec3 side, double open, float fade) {
        // Thin or faint lenses are skipped before any array is allocated.
        if (open <= 0.002 || fade <= 0.01f) return;
        // 16 samples along a to e; the lips, colour arrays and alpha arrays all share this length.
        final int n = 16;
        Vec3[] mid = new Vec3[n], lipU = new Vec3[n], lipD = new Vec3[n];
        int[] cM = RiftLook.fill(n, HEAVEN), cL = RiftLook.fill(n, GOLD);
        float[] aM = new float[n], aL = new float[n];
        for (int i = 0; i < n; i++) {
            // u spans 0 to 1 inclusive: i = 0 gives a, i = 15 gives e.
            double u = i / (n - 1.0);
            // The half-width follows RiftPortal.profile along the beam, scaled by open.
            double w = RiftPortal.profile(u) * open;
            mid[i] = a.m_165921_(e, u);
            lipU[i] = mid[i].m_82549_(side.m_82490_(w));
            lipD[i] = mid[i].m_82546_(side.m_82490_(w));
            // Centre alpha is 0.55 × fade while lip alpha is 0, so each band fades from the centre
            // out to its edge.
            aM[i] = 0.55f * fade;
            aL[i] = 0f;
        }
        // The two bands mirror each other about the centre line, forming the lens from lipU to
        // lipD.
        b.band(b.glow, mid, lipU, n, cM, aM, cL, aL);
        b.band(b.glow, mid, lipD, n, cM, aM, cL, aL);
        float[] lipW = new float[n];
        float[] lipA = RiftLook.fill(n, 0.55f * fade);
        // A fixed 0.006 width for both lip ribbons, drawn at the same opacity as the lens centre.
        java.util.Arrays.fill(lipW, 0.006f);
        b.ribbon(b.glow, lipU, n, lipW, lipA, RiftLook.fill(n, GOLD));
        b.ribbon(b.glow, lipD, n, lipW, lipA, RiftLook.fill(n, GOLD));
        // 两沿之间隔点连几笔金
        for (int i = 1; i < n - 1; i += 2)
            b.line(b.glow, lipU[i], lipD[i], 0.004, GOLD, 0.4f * fade);
    }

    /**
     * The beam grows to its full length over the first span of age, widens later, and a broken cut
     * swells and then fades out.
     */
    @Override
    public void cut(Ctx c, Vec3 at, Vec3 axis, double length, RiftLook.CutTime t, int index,
                    long seed, Vec3 previous) {
        VictoryBrush b = c.brush();
        // fade is 1 minus t.orphan(), so a larger orphan value dims the whole cut, including the
        // landing glint and the burst.
        float fade = 1f - t.orphan();
        // half runs from 0 up to length / 2 as the beam extends both ways from at.
        double half = length * 0.5 * RiftLook.easeOut(RiftLook.span(t.age(), 0, 1));
        Vec3 side = RiftLook.facing(axis, at, c.camera());
        double open = 0.07 * RiftLook.easeOut(RiftLook.span(t.age(), 0.6, 3));
        float alpha = fade, burst = 0f;
        // Only a broken cut builds a burst; otherwise burst stays 0 and the final glint is
        // skipped.
        if (t.isBroken()) {
            burst = RiftLook.envelope(t.broken(), 7, 0.5, 5);
            // At a full burst of 1 the lens opens to 2.4 times its width.
            open *= 1 + 1.4f * burst;
            alpha *= 1f - RiftLook.span(t.broken(), 2.5, 5);
        }
        // This covers both a fully orphaned cut and a broken cut that has faded out.
        if (alpha <= 0.01f) return;
        Vec3 a = at.m_82546_(axis.m_82490_(half)), e = at.m_82549_(axis.m_82490_(half));
        // 一束天光：琥珀底光 + 天穹光体 + 白芯；落点一颗星芒
        b.line(b.glow, a, e, 0.16, AMBER, 0.07f * alpha);
        heavenLens(b, a, e, side, open, alpha);
        b.line(b.glow, a, e, 0.007, 0xFFFFFF, alpha);
        // The landing glint has its own timer, so it can fade before the beam does; its angle is
        // set by the seed and index.
        float land = 1f - RiftLook.span(t.age(), 0, 4);
        if (land > 0) {
            b.glint(b.glow, at, 0.42, 4, RiftLook.hash(seed, index) * Math.PI, PALE, 0.8f * land * fade);
        }
        // ringA starts at 0 and grows, so the motes and spinning rings fade in after the beam
        // appears.
        float ringA = alpha * RiftLook.easeOut(RiftLook.span(t.age(), 1, 3));
        // 几颗光粒沿光束上升
        for (int m = 0; m < 3; m++) {
            // Hash keys index * 7 + m and index * 11 + m give each cut's three motes their own
            // phase and position along the beam.
            double u = (t.age() * 0.06 + RiftLook.hash(seed, index * 7 + m)) % 1;
            Vec3 from = a.m_165921_(e, RiftLook.hash(seed, index * 11 + m));
            b.sprite(b.glow, from.m_82520_(0, 0.55 * u, 0), 0.026, HEAVEN,
                    (float) (Math.sin(Math.PI * u) * 0.7 * ringA));
        }
        // 两道半开的环绕着光束慢转
        Vec3 p = RiftLook.perpendicular(axis);
        Vec3 q = axis.m_82537_(p).m_82541_();
        // Adding index offsets each cut's starting spin, so neighbouring cuts do not turn in step.
        double spin = c.now() * 0.05 + index;
        double r = 0.32 + 0.1 * RiftLook.hash(seed, index);
        Vec3 r1a = RiftLook.rotate(p, axis, spin), r1b = RiftLook.rotate(q, axis, spin);
        // The first arc's second axis is r1b leaned mostly toward the beam axis (0.35 and 0.94
        // before normalising), which tilts this arc steeply around the beam.
        b.circle(b.glow, at, r1a, r1b.m_82490_(0.35).m_82549_(axis.m_82490_(0.94)).m_82541_(),
                r, 0.011, 0, 4.39822971502571, GOLD, 0.75f * ringA);
        // The second arc is a half circle from spin to spin + π, lying in the plane of the beam
        // axis and r1b.
        b.circle(b.glow, at, axis, r1b, r * 0.7, 0.008, spin, spin + Math.PI, PALE, 0.6f * ringA);
        // Applies only to broken cuts: the glint grows from 0.25 to 1.05 as burst rises to 1.
        if (burst > 0.01f) {
            b.glint(b.glow, at, 0.25 + 0.8 * burst, 6, RiftLook.hash(seed, index + 9) * Math.PI,
                    HEAVEN, 0.7f * burst * fade);
        }
    }

    /**
     * roots, tips and fade must each hold at least n entries; segment i joins samples i and i + 1.
     */
    @Override
    public void trail(Ctx c, Vec3[] roots, Vec3[] tips, float[] fade, int n,
                      boolean finisher, long seed) {
        VictoryBrush b = c.brush();
        // Each quad runs from an inner edge (transparent amber) to the tip edge (white-gold at
        // 0.34 × fade), so the sweep glows brightest along the blade edge.
        for (int i = 0; i < n - 1; i++) {
            // Inner points come from blending 0.55 between tip and root at each sample.
            Vec3 in0 = tips[i].m_165921_(roots[i], 0.55);
            Vec3 in1 = tips[i + 1].m_165921_(roots[i + 1], 0.55);
            b.quad(b.glow,
                    in0, AMBER, 0, in1, AMBER, 0,
                    tips[i + 1], HEAVEN, 0.34f * fade[i + 1], tips[i], HEAVEN, 0.34f * fade[i]);
            // i = 0, 3, 6, and so on, add a thin gold hatch from tip to inner edge, but only where
            // the trail is still above 0.1.
            if (i % 3 == 0 && fade[i] > 0.1f) {
                b.line(b.glow, tips[i], in0, 0.004, GOLD, 0.45f * fade[i]);
            }
        }
        // 剑气本体：极细亮线
        float[] w = new float[n];
        // Uniform 0.009 width; per-sample opacity comes straight from fade.
        java.util.Arrays.fill(w, 0.009f);
        b.ribbon(b.glow, tips, n, w, fade, RiftLook.fill(n, 0xFFFFFF));
        // 沿刀迹点缀光粒
        for (int i = 2; i < n; i += 5) {
            if (fade[i] > 0.15f) b.sprite(b.glow, tips[i], 0.035, HEAVEN, 0.6f * fade[i]);
        }
        // The finisher mark is checked against the last sample's fade, so it disappears once the
        // trail end has faded.
        if (finisher && fade[n - 1] > 0.1f) {
            // 收招：末端一圈环 + 一颗星芒
            Vec3 tip = tips[n - 1];
            // The ring at the tip faces along the root-to-tip direction of the last sample.
            Vec3 axis = tips[n - 1].m_82546_(roots[n - 1]).m_82541_();
            Vec3 p = RiftLook.perpendicular(axis);
            b.circle(b.glow, tip, p, axis.m_82537_(p).m_82541_(), 0.3, 0.01, GOLD, 0.7f * fade[n - 1]);
            b.glint(b.glow, tip, 0.35, 4, 0, PALE, 0.6f * fade[n - 1]);
        }
    }

    /**
     * The stages are chained by age: the beam falls during 0 to 2, and everything after is timed
     * from since = age - 2.
     */
    @Override
    public void hit(Ctx c, Vec3 at, int carried, double age, boolean perfect, long seed) {
        VictoryBrush b = c.brush();
        // f sets the fade for every stage after the fall and ends the hit once it reaches 0.
        float f = 1f - RiftLook.span(age, 3, 10);
        if (f <= 0) return;
        // === 命中：天光落下 → 光柱升起 → 地面金环 → 光粒腾升 ===
        Vec3 foot = at.m_82520_(0, -0.9, 0);
        // Ⅰ天光——一道光自上空落到脚下
        float fall = VictoryBrush.easeIn(RiftLook.span(age, 0, 2));
        // The falling ray starts 10 above the hit point; its head eases in from there down to the
        // foot point, 0.9 below the hit.
        Vec3 sky = at.m_82520_(0, 10, 0);
        Vec3 head = sky.m_165921_(foot, fall);
        // The ray begins fading at age 2, when the later stages start.
        float ray = 1f - RiftLook.span(age, 2, 3);
        if (ray > 0) {
            b.line(b.glow, sky, head, 0.004, 0.03, PALE, 0f, HEAVEN, 0.9f * ray);
        }
        // 落地之后才有后续
        if (age < 2) return;
        // Returning before age 2 keeps the column, ground rings and motes from showing before the
        // ray lands.
        double since = age - 2;
        // Ⅱ光柱——从脚下升起
        double rise = RiftLook.easeOut(RiftLook.span(since, 0, 4));
        // The column rises from the foot to a height of up to 5.5, drawn as a wide gold glow with
        // a thin white core.
        Vec3 top = foot.m_82520_(0, 5.5 * rise, 0);
        b.line(b.glow, foot, top, 0.24, 0.05, GOLD, 0.3f * f, PALE, 0f);
        b.line(b.glow, foot, top, 0.03, 0.008, 0xFFFFFF, 0.8f * f, PALE, 0f);
        b.glint(b.glow, at, 0.7 * (1f - RiftLook.span(since, 0, 5)), 4, Math.PI / 4,
                HEAVEN, 0.75f * f);
        // Ⅲ地面金环——双环加刻度，缓缓转动
        double g = RiftLook.easeOut(RiftLook.span(since, 0, 5));
        Vec3 ground = foot.m_82520_(0, 0.05, 0);
        // The outer ring grows from 0.5 to 1.4 and the inner ring stays at 62% of it, ending near
        // 0.87.
        double outer = 0.5 + 0.9 * g;
        double spin = c.now() * 0.04;
        b.circle(b.glow, ground, X, Z, outer, 0.022, GOLD, 0.6f * f);
        b.circle(b.glow, ground, X, Z, outer * 0.62, 0.014, PALE, 0.5f * f);
        // Eight spokes join the two rings and turn with c.now() × 0.04.
        for (int i = 0; i < 8; i++) {
            double a = spin + 6.2831855F * i / 8f;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            b.groundStrip(b.glow, ground.m_82549_(d.m_82490_(outer)), ground.m_82549_(d.m_82490_(outer * 0.62)),
                    0.012, 0.012, GOLD, 0.5f * f, GOLD, 0.1f * f);
        }
        // Ⅳ光粒——贴身腾升
        for (int i = 0; i < 6; i++) {
            // since × 0.07 plus a hash phase, wrapped by % 1, makes each mote loop up to 2.6 above
            // the foot.
            double u = (since * 0.07 + RiftLook.hash(seed, i)) % 1;
            double ang = RiftLook.hash(seed, i + 20) * 6.2831855F;
            double rad = 0.2 + 0.4 * RiftLook.hash(seed, i + 30);
            // Motes sit on a circle 0.2 to 0.6 from the foot if hashes fall in 0 to 1; the angle
            // and radius come from separate hash keys.
            Vec3 p = foot.m_82520_(Math.cos(ang) * rad, 2.6 * u, Math.sin(ang) * rad);
            b.sprite(b.glow, p, 0.03, HEAVEN, (float) (Math.sin(Math.PI * u) * 0.7 * f));
        }
    }

    /**
     * A 16 × 6 grid of dome panels first appears from the top down, then breaks away in the same
     * order, followed by falling light, a ground wave and drifting specks.
     */
    @Override
    public void resolve(Ctx c, Vec3 feet, double range, double age, boolean perfect, long seed) {
        VictoryBrush b = c.brush();
        // Past age 24 nothing is drawn at all.
        if (age > 24) return;
        // The dome is never smaller than radius 4; for example range 10 gives 9.
        double radius = Math.max(4, range * 0.9);
        Vec3 center = feet.m_82520_(0, 0.2, 0);
        // === 苍穹：半球自上而下显形 → 逐片碎裂崩落 → 天光倾泻 ===
        int lon = 16, lat = 6;
        // 96 panels: i walks longitude in steps of 2π/16 and j walks latitude from the rim (j = 0)
        // to the top band (j = 5).
        for (int i = 0; i < lon; i++) {
            for (int j = 0; j < lat; j++) {
                // id runs from 0 to 95, one per panel, and keys every hash so each panel has its
                // own delay, spin and direction.
                int id = i * lat + j;
                double a0 = 6.2831855F * i / lon, a1 = 6.2831855F * (i + 1) / lon;
                // Latitude covers 0 to π/2, only the upper half, which is why the grid forms a
                // dome and not a sphere.
                double p0 = (Math.PI / 2) * j / lat, p1 = (Math.PI / 2) * (j + 1) / lat;
                // 自上而下显形
                float reveal = RiftLook.easeOut(RiftLook.span(age, (lat - 1 - j) * 0.45, 1.2));
                // 崩塌自上而下，各片错开
                double start = 3.5 + (lat - 1 - j) * 0.7 + RiftLook.hash(seed, id) * 1.6;
                // Example with a hash of 0: the top band (j = 5) starts collapsing at 3.5 and the
                // rim band (j = 0) at 3.5 + 3.5 = 7.0.
                float fall = RiftLook.easeOut(RiftLook.span(age, start, 10));
                // A panel fades 3.5 after its own collapse start, and the loop skips it once alpha
                // falls to 0.01 or below.
                float alpha = reveal * (1f - RiftLook.span(age, start + 3.5, 7));
                if (alpha <= 0.01f) continue;
                Vec3 v00 = dome(center, radius, a0, p0), v10 = dome(center, radius, a1, p0);
                Vec3 v11 = dome(center, radius, a1, p1), v01 = dome(center, radius, a0, p1);
                // mid is the average of the four corners; the panel flies and spins around this
                // point.
                Vec3 mid = v00.m_82549_(v10).m_82549_(v11).m_82549_(v01).m_82490_(0.25);
                // 崩：每片向外飞、下坠、各自翻转、缩小
                if (fall > 0) {
                    // The drift is 2 × fall outward from the centre and 2.6 × fall² downward, so
                    // the path curves into a drop.
                    Vec3 out = mid.m_82546_(center).m_82541_().m_82490_(2.0 * fall)
                            .m_82520_(0, -2.6 * fall * fall, 0);
                    // Spin magnitude is fall times 1 plus a hash, and the hash at id + 600 picks
                    // the direction.
                    double turn = fall * (1 + RiftLook.hash(seed, id + 500))
                            * (RiftLook.hash(seed, id + 600) > 0.5 ? 1 : -1);
                    // Each panel rotates about the direction of its own v00 to v10 edge.
                    Vec3 axis = v10.m_82546_(v00).m_82541_();
                    // At fall = 1 the panel has shrunk to 70% of its size.
                    double shrink = 1 - 0.3 * fall;
                    v00 = mid.m_82549_(RiftLook.rotate(v00.m_82546_(mid), axis, turn).m_82490_(shrink)).m_82549_(out);
                    v10 = mid.m_82549_(RiftLook.rotate(v10.m_82546_(mid), axis, turn).m_82490_(shrink)).m_82549_(out);
                    v11 = mid.m_82549_(RiftLook.rotate(v11.m_82546_(mid), axis, turn).m_82490_(shrink)).m_82549_(out);
                    v01 = mid.m_82549_(RiftLook.rotate(v01.m_82546_(mid), axis, turn).m_82490_(shrink)).m_82549_(out);
                }
                // 每片错开闪一下白
                float glint = RiftLook.envelope(age - start, 5, 0.4, 4);
                // The panel face stays very faint at 0.025 except during its glint, which can add
                // up to 0.22.
                float face = 0.025f + 0.22f * glint;
                b.quad(b.glow,
                        v00, HEAVEN, face * alpha * 0.6f, v10, HEAVEN, face * alpha * 0.6f,
                        v11, PALE, face * alpha, v01, PALE, face * alpha);
                // 经纬线
                b.line(b.glow, v00, v10, 0.011, GOLD, 0.55f * alpha);
                b.line(b.glow, v00, v01, 0.011, GOLD, 0.5f * alpha);
                // Corner dots show only while the panel is still in place; once it starts to fall
                // they disappear.
                if (fall <= 0) b.sprite(b.glow, v01, 0.06, PALE, 0.75f * alpha);
                if (glint > 0.01f) {
                    // The diagonal flash runs from 15% to 85% of the way between opposite corners.
                    b.line(b.glow, v00.m_165921_(v11, 0.15), v00.m_165921_(v11, 0.85), 0.012, 0xFFFFFF,
                            0.7f * glint * alpha);
                }
            }
        }
        // radius × 0.75 is where dome() places latitude π/2, so the crown sits at the dome's apex.
        Vec3 zenith = center.m_82520_(0, radius * 0.75, 0);
        // The crown fades in by age 1.5 and fades out from age 6 onward.
        float crown = RiftLook.easeOut(RiftLook.span(age, 0, 1.5)) * (1f - RiftLook.span(age, 6, 6));
        double cr = 1.2 + 3.0 * RiftLook.easeOut(RiftLook.span(age, 3.5, 8));
        b.circle(b.glow, zenith, X, Z, cr, 0.02, GOLD, 0.7f * crown);
        b.circle(b.glow, zenith, X, Z, cr * 0.7, 0.012, PALE, 0.5f * crown);
        // The star's alpha is a fixed 0.8; only its size follows the envelope, starting from the
        // collapse time of 3.5.
        b.glint(b.glow, zenith, 1.4 * RiftLook.envelope(age - 3.5, 8, 0.6, 6), 8,
                Math.PI / 8, HEAVEN, 0.8f);
        // === 天光倾泻：崩塌开始后，光束自天顶直落铺地 ===
        float pour = RiftLook.envelope(age - 3.5, 16, 3, 10);
        // Shafts and the ground sheet exist only after the collapse begins, since the envelope is
        // timed from age - 3.5.
        if (pour > 0.01f) {
            // The 14 shafts land on a ring 30% of the dome radius around the centre and turn
            // slowly with c.now().
            double shaft = radius * 0.3;
            for (int i = 0; i < 14; i++) {
                double a = 6.2831855F * i / 14f + c.now() * 0.004;
                Vec3 off = new Vec3(Math.cos(a) * shaft, 0, Math.sin(a) * shaft);
                float w = 0.6f + 0.4f * RiftLook.hash(seed, i + 1300);
                // Each shaft starts 7 above a point on a smaller ring (60% of shaft) around the
                // zenith and widens as it falls to the ground ring, transparent at the top.
                b.line(b.glow, zenith.m_82549_(off.m_82490_(0.6)).m_82520_(0, 7, 0), center.m_82549_(off),
                        0.12 * w, 0.3 * w, HEAVEN, 0f, HEAVEN, 0.16f * pour * w);
            }
            // 触地铺开的淡金光幕，实心渐淡
            b.groundDisc(b.glow, feet.m_82520_(0, 0.06, 0), radius, HEAVEN, 0.12f * pour, 0f);
            // The small gold ring marks where the shafts land, on the same shaft radius.
            b.groundCircle(b.glow, feet.m_82520_(0, 0.07, 0), shaft, 0.05, GOLD, 0.4f * pour);
        }
        // 地面一道金环向外扩开
        float wave = 1f - RiftLook.span(age, 4, 7);
        // The ground wave begins at age 3.5, when the first panels break loose.
        if (age > 3.5 && wave > 0) {
            double wr = radius * (0.2 + 1.0 * RiftLook.easeOut(RiftLook.span(age, 3.5, 7)));
            b.groundCircle(b.glow, feet.m_82520_(0, 0.08, 0), wr, 0.06, GOLD, 0.5f * wave);
        }
        // 光屑自穹顶飘落，落到脚下高度即消失
        for (int i = 0; i < 40; i++) {
            // 40 specks each start 4 plus up to 6 hash-scaled units in and live for 12 units of p.
            double p = age - 4 - RiftLook.hash(seed, i + 900) * 6;
            if (p <= 0 || p >= 12) continue;
            double a = RiftLook.hash(seed, i + 1000) * 6.2831855F;
            double l = RiftLook.hash(seed, i + 1100) * 1.2;
            // Specks start on shrunken copies of the dome (60% to 100% of the radius) at latitudes
            // up to 1.2 rad, below its top.
            Vec3 from = dome(center, radius * (0.6 + 0.4 * RiftLook.hash(seed, i + 1200)), a, l);
            // The fall speeds up over time: p = 5 gives a drop of 0.6 + 0.25 = 0.85.
            Vec3 at = from.m_82520_(0, -0.12 * p - 0.01 * p * p, 0);
            // Specks below the feet height are skipped instead of being drawn under the ground.
            if (at.f_82480_ < feet.f_82480_) continue;
            // sin(π p / 12) fades each speck in and out over its 12-unit life, peaking at p = 6.
            b.sprite(b.glow, at, 0.04, HEAVEN, (float) (Math.sin(Math.PI * p / 12) * 0.8));
        }
    }

    /** 压扁的半球面上一点（经度、纬度）。 */
    private static Vec3 dome(Vec3 center, double r, double lon, double lat) {
        // The vertical term is scaled by 0.75, so the dome is as wide as r but only 0.75 r tall;
        // at lat = π/2 the point is center plus 0.75 r straight up.
        double c = Math.cos(lat);
        return center.m_82520_(Math.cos(lon) * c * r, Math.sin(lat) * r * 0.75, Math.sin(lon) * c * r);
    }

    /**
     * Negative age is the charge-up, which returns early; from age 0 to 32 the strike plays; after
     * 32 nothing is drawn.
     */
    @Override
    public void burst(Ctx c, Vec3 feet, Vec3 facing, double range, double age,
                      List<Vec3> targets, long seed) {
        VictoryBrush b = c.brush();
        // RiftLook.sweep supplies the centre, axis, length and end points that every later shape
        // here is placed from.
        RiftLook.Sweep w = RiftLook.sweep(feet, facing, range, targets, seed);
        Vec3 center = w.center();
        Vec3 axis = w.axis();
        // The halo radius is 30% of the sweep length, never below 3.
        double ringR = Math.max(3, w.length() * 0.3);
        // 天环悬在扫击区中心上空 10 格
        Vec3 crown = new Vec3(center.f_82479_, feet.f_82480_ + 10, center.f_82481_);
        // The charge-up sweeps both arcs from 0 to a full turn, gold one way and pale the other
        // from opposite start angles, and returns before any strike shape is drawn.
        if (age < 0) {
            // === 蓄势：天环在高空逐段画出 ===
            float g = RiftLook.span(age, -8.0, 8.0);
            // The arc length eases from 0 to 2π as the charge progresses, so the halo is drawn in
            // segment by segment.
            double sweep = 6.2831855F * RiftLook.easeOut(g);
            double turn = (1 - g) * 1.2;
            b.circle(b.glow, crown, X, Z, ringR, 0.04, turn, turn + sweep, GOLD, 0.75f * g);
            b.circle(b.glow, crown, X, Z, ringR * 0.8, 0.025, -turn, -turn + sweep, PALE, 0.5f * g);
            for (int i = 0; i < 24; i++) {
                double a = turn + 6.2831855F * i / 24f;
                // Ticks past the drawn arc end the loop, so ticks appear only on the part of the
                // ring already drawn; every sixth tick is longer (0.7).
                if (a - turn > sweep) break;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                b.line(b.glow, crown.m_82549_(d.m_82490_(ringR)),
                        crown.m_82549_(d.m_82490_(ringR - (i % 6 == 0 ? 0.7 : 0.35))), 0.02, PALE, 0.7f * g);
            }
            // A faint guide line drops from the halo to ground level at the sweep centre.
            b.line(b.glow, crown, new Vec3(center.f_82479_, feet.f_82480_, center.f_82481_), 0.06, 0.2, PALE,
                    0.2f * g, HEAVEN, 0);
            return;
        }
        // Later targets' hits stop here too, even if their shifted ages are still mid-effect.
        if (age > 32) return;
        // fade starts at age 18 and ends the beam by its end time.
        float fade = 1f - RiftLook.span(age, 18, 12);
        // === 巨大光矢自天环斜落到地面 ===
        Vec3 top = crown.m_82546_(axis.m_82490_(w.length() * 0.3));
        // The beam lands past the centre, 0.35 of the sweep length along the axis, while its top
        // sits 0.3 of the length behind the halo, so it comes down at a slant.
        Vec3 bottom = new Vec3(center.f_82479_, feet.f_82480_ + 0.05, center.f_82481_)
                .m_82549_(axis.m_82490_(w.length() * 0.35));
        // The beam head takes 2.5 age units to reach the ground.
        float run = RiftLook.easeOut(RiftLook.span(age, 0, 2.5));
        Vec3 head = top.m_165921_(bottom, run);
        // side is worked out from the beam drawn so far, using its direction and its midpoint, so
        // the lens faces the camera as it grows.
        Vec3 side = RiftLook.facing(head.m_82546_(top).m_82541_(), top.m_165921_(head, 0.5), c.camera());
        // Much wider than the draw beam (0.38 against 0.11), and it holds for a longer span.
        double open = 0.38 * RiftLook.envelope(age, 28, 1.0, 18);
        b.line(b.glow, top, head, 0.6, AMBER, 0.08f * fade);
        heavenLens(b, top, head, side, open, fade);
        b.line(b.glow, top, head, 0.02, 0xFFFFFF, fade);
        // 地面沿扫击方向一道光线，落点一道金环扩开
        float groundLine = RiftLook.envelope(age - 2, 24, 1.0, 16);
        if (groundLine > 0.01f) {
            // The ground strip runs between the sweep's from and to points, placed at feet height
            // plus 0.06.
            Vec3 g0 = new Vec3(w.from().f_82479_, feet.f_82480_ + 0.06, w.from().f_82481_);
            Vec3 g1 = new Vec3(w.to().f_82479_, feet.f_82480_ + 0.06, w.to().f_82481_);
            b.groundStrip(b.glow, g0, g1, 0.06, 0.06, PALE, 0.7f * groundLine, PALE, 0.7f * groundLine);
            b.groundStrip(b.glow, g0, g1, 0.5, 0.5, GOLD, 0.12f * groundLine, GOLD, 0.12f * groundLine);
            // The impact ring grows from 0.5 to 6.5 between ages 2 and 8, fading out as it grows.
            float ring = 1f - RiftLook.span(age, 2, 8);
            b.groundCircle(b.glow, bottom, 0.5 + 6.0 * RiftLook.easeOut(RiftLook.span(age, 2, 8)),
                    0.08, GOLD, 0.6f * ring);
        }
        // 每个目标依次落下一道天罚（最多 32 个）
        for (int i = 0; i < Math.min(32, targets.size()); i++) {
            // Each target gets a perfect hit with carried 10, started 0.5 ahead and lagging 0.15
            // per index; target 4 sees age - 0.1. The multiply binds before the XOR, so the seed
            // becomes seed ^ (i × 977).
            hit(c, targets.get(i), 10, age + 0.5 - i * 0.15, true, seed ^ i * 977L);
        }
        // 天环碎成十二段，向外散落消失
        float ringFade = 1f - RiftLook.span(age, 4, 10);
        // The twelve pieces drift outward by 2 × fall and drop by 3 × fall², each keeping the
        // halo's full radius around its own moved centre.
        if (ringFade > 0.01f) {
            float fall = RiftLook.easeOut(RiftLook.span(age, 0, 12));
            for (int k = 0; k < 12; k++) {
                // Each piece spans 0.4189 rad of a 2π/12 ≈ 0.5236 slot, which leaves a visible gap
                // between neighbours.
                double a0 = 6.2831855F * k / 12f, a1 = a0 + 0.41887903213500977;
                Vec3 out = new Vec3(Math.cos(a0 + 0.26), 0, Math.sin(a0 + 0.26));
                // Each piece's centre moves along its own outward direction, so the pieces
                // separate as they fall.
                Vec3 at = crown.m_82549_(out.m_82490_(2.0 * fall)).m_82520_(0, -3.0 * fall * fall, 0);
                b.circle(b.glow, at, X, Z, ringR, 0.04, a0, a1, GOLD, 0.75f * ringFade);
            }
        }
    }
}
