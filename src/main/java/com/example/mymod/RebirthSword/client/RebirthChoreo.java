/*
 * Poses a sword, its sheath and the wielding arm over time for four strike steps and one cast of
 * three rain cuts, with separate third-person and first-person keyframe tables. Static blocks
 * build each table as Key records in ascending time, and the pose factories place the grip
 * relative to a Home sheath mouth. strike() and cast() pass a table to run(), which blends from an
 * entry pose at time zero through the keys with eased Hermite or linear interpolation. sword(),
 * frame() and solve() then turn a Pose into grip, blade, sheath and arm geometry, and flat()
 * orients the blade face for rendering.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class RebirthChoreo {
    public static final float CROSS_LAG = 1.0F;

    /** 姿势：柄点 xyz、剑身 yaw/pitch、滚转、身体扭转、握剑权重、入鞘度与鞘几何参数、副手姿态。 */
    public record Pose(float x, float y, float z, float yaw, float pitch,
            float roll, float twist, float hand, float sheath, float out,
            float tilt, float turn, float pull, float offPitch, float offSpread) {
        /**
         * Must equal the component count, and values() and of() must use the same order, since
         * with() addresses components by index: 5 roll, 6 twist, 7 hand, 13 offPitch, 14
         * offSpread.
         */
        static final int N = 15;

        float[] values() {
            return new float[]{x, y, z, yaw, pitch, roll, twist, hand, sheath, out, tilt, turn,
                    pull, offPitch, offSpread};
        }

        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10],
                    v[11], v[12], v[13], v[14]);
        }

        /**
         * The target yaw (index 3) is rebased so the difference is wrapped to ±180 first: from 170
         * to -170 the difference −340 wraps to 20, so the midpoint is 180, not 0.
         */
        Pose lerp(Pose o, float t) {
            float[] a = values();
            float[] b = o.values();
            b[3] = a[3] + Mth.m_14177_(b[3] - a[3]);
            float[] r = new float[N];
            for (int i = 0; i < N; i++) r[i] = Mth.m_14179_(t, a[i], b[i]);
            return of(r);
        }

        Pose roll(float v) {
            return with(5, v);
        }

        Pose twist(float v) {
            return with(6, v);
        }

        Pose hand(float v) {
            return with(7, v);
        }

        Pose off(float pitch, float spread) {
            return with(13, pitch).with(14, spread);
        }

        /**
         * Each call copies all components into a new record, so chains like hand(1).twist(28)
         * build a fresh Pose per step and never change the receiver.
         */
        Pose with(int index, float value) {
            float[] v = values();
            v[index] = value;
            return of(v);
        }

        /**
         * Moves only the free grip point; for a pose with sheath 1, sword() replaces x, y, z with
         * the locked sheath position, so the shift has no visible effect there.
         */
        Pose shifted(float dx, float dy, float dz) {
            float[] v = values();
            v[0] += dx;
            v[1] += dy;
            v[2] += dz;
            return of(v);
        }
    }

    enum Ease {
        SMOOTH, OUT, IN, LINE
    }

    /** t 时刻到达 pose；ease 决定前一段怎么到这里（SMOOTH=两头软，OUT=快甩慢停，IN=慢起，LINE=近直线）。 */
    record Key(float t, Pose pose, Ease ease) {}

    /** 鞘口位置、鞘的 yaw/pitch 与缩放。 */
    public record Home(Vector3f mouth, float yaw, float pitch, float scale) {}

    /**
     * Indexed by strike step 0..3. CUT_FROM[1..3] and CUT_TO also serve as key times in the strike
     * tables, so changing them moves keyframes. Index 0 is NaN, so any < or > test against it is
     * false.
     */
    public static final float[] CUT_FROM = {Float.NaN, 1.15F, 4.1F, 5.4F};
    public static final float[] LIGHT_FROM = {Float.NaN, 1.32F, 4.32F, 5.62F};
    public static final float[] CUT_TO = {1.3F, 2.1F, 5.1F, 6.9F};
    public static final float RAIN_CUT_LEAD = 0.2F;

    public static final float RAIN_CUT_TAIL = 0.9F;

    /**
     * The scale multiplies the sheath distances in frame(), sheathed() and mouth(): with TP_SCALE,
     * sheathed() puts the grip 2·0.62 = 1.24 behind the mouth.
     */
    public static final float TP_SCALE = 0.62F;
    public static final float FP_SCALE = 0.90F;
    public static final Home TP_HOME = new Home(new Vector3f(-4.10F, -9.40F, 2.80F), -170.0F,
            -26.0F, TP_SCALE);
    public static final Home FP_HOME = new Home(new Vector3f(8.50F, -10.00F, 12.50F), 152.0F,
            -36.0F, FP_SCALE);

    /** 入鞘时的滚转角。 */
    static final float SHEATHED_ROLL = 180.0F;
    /** 静止位姿：剑在鞘中，手不握剑。 */
    public static final Pose TP_REST = sheathed(TP_HOME, 0.0F, 0.0F, 0.0F, 0.0F).hand(0.0F);
    /**
     * Both tables end on these rest poses, so a finished clip stops exactly at rest; they are
     * declared before the static blocks that read them.
     */
    public static final Pose FP_REST = sheathed(FP_HOME, 0.0F, 0.0F, 0.0F, 0.0F).hand(0.0F);
    public static final float RETURN_TICKS = 3.0F;

    /*═══ 挥 ═══*/

    private static final Key[][] TP_STRIKES = new Key[4][];
    /**
     * One table per strike step, selected by strike() after clamping the step to 0..3.
     */
    private static final Key[][] FP_STRIKES = new Key[4][];
    static {
        // Every table needs ascending key times, all above zero, because run() scans for the first
        // key not earlier than the age and treats the entry pose as time 0. 1.0 + 1·0.3 = 1.3
        // equals CUT_TO[0].
        Home h = TP_HOME;
        // ── 第一式 ──
        TP_STRIKES[0] = new Key[]{
                k(0.45f, sheathed(h, -16, 0, 2.0f, 0).hand(1).twist(28).off(24, -12)),
                out(1.0f + 1 * 0.3f,
                        sheathed(h, -58, 10, -6.5f, 0).hand(1).twist(-18).off(-14, 22)),
                k(2.60f, sheathed(h, -52, 8, -5.5f, 0).hand(1).twist(-15).off(-12, 20)),
                k(4.40f, sheathed(h, -12, 0, -0.5f, 0).hand(1).twist(-3)),
                k(6.00f, TP_REST),
        };
        // ── 第二式 ──
        TP_STRIKES[1] = new Key[]{
                k(0.45f, sheathed(h, -6, 0, 0, 0).hand(1).twist(30).off(20, -10)),
                k(0.95f, sheathed(h, -7, 0, 0.5f, 1.4f).hand(1).twist(31).off(20, -10)),
                line(CUT_FROM[1], mouth(h, -6, 0, 11).hand(1).twist(26).roll(90)),
                in(1.6f, free(2.5f, -4.5f, 11.5f, 0.0f, -2.0f).roll(90).twist(-4).off(-4, 12)),
                out(CUT_TO[1], free(9.5f, -4.5f, 4, 118, -4).roll(90).twist(-36).off(-10, 24)),
                k(4.00f, free(9.7f, -4.8f, 4.2f, 120.0f, -6.0f).roll(90).twist(-37).off(-10, 24)),
                k(5.00f, free(1.0f, -6.5f, 9.0f, -40.0f, -16.0f).roll(160).twist(8)),
                line(5.60f, mouth(h, 0, 0, 11).hand(1).twist(8)), line(6.30f, sheathed(h, 0, 0, 0, 0).hand(1).twist(4)),
                k(7.40f, TP_REST), };
        // ── 第三式 ──
        TP_STRIKES[2] = new Key[]{
                k(0.60f, sheathed(h, -4, 0, 0, 0).hand(1).twist(20).off(20, -8)),
                line(1.50f, mouth(h, -4, 0, 9).hand(1).twist(10).roll(270)),
                k(2.60f, free(9.0f, -2.5f, 3.0f, 118.0f, -4.0f).roll(270).twist(-44).off(-14, 26)),
                k(CUT_FROM[2], free(9.5f, -2.0f, 1.5f, 132.0f, -2.0f).roll(270).twist(-52).off(-16, 28)),
                in(4.60f, free(2.0f, -6.0f, 11.0f, 0.0f, -10.0f).roll(270).twist(-2).off(-2, 12)),
                out(CUT_TO[2], free(-7.0f, -6.5f, 6.0f, -112.0f, -14.0f).roll(270).twist(38).off(16, -4)),
                k(7.60f, free(-7.3f, -6.9f, 5.7f, -114.0f, -16.0f).roll(270).twist(39).off(16, -4)),
                k(9.00f, free(-3, -8, 8, -150, -22).roll(200).twist(20)),
                line(10.0f, mouth(h, 0, 0, 9).hand(1).twist(12)), line(11.20f, sheathed(h, 0, 0, 0, 0).hand(1).twist(4)),
                k(12.6f, TP_REST), };
        // ── 第四式 ──
        TP_STRIKES[3] = new Key[]{
                k(1.00f, sheathed(h, -8, 0, 0, 0).hand(1).twist(30).off(24, -12)),
                k(3.00f, sheathed(h, -12, -2, 1.5f, 1.8f).hand(1).twist(44).off(28, -14)),
                k(5.00f, sheathed(h, -13, -2, 1.8f, 2.2f).hand(1).twist(46).off(28, -14)),
                line(CUT_FROM[3], mouth(h, -6, 0, 11).hand(1).twist(34).roll(130)),
                in(6.40f, free(2.0f, -3.0f, 12.0f, 8.0f, 22.0f).roll(130).twist(0).off(-4, 12)),
                out(CUT_TO[3], free(8.0f, 4.0f, 4.5f, 72.0f, 62.0f).roll(130).twist(-34).off(-14, 28)),
                k(11.00f, free(8.3f, 3.6f, 4.8f, 74.0f, 59.0f).roll(120).twist(-31).off(-12, 26)),
                k(12.60f, free(9.0f, -7.0f, 7.0f, 62.0f, -30.0f).roll(20).twist(-14).off(-4, 18)),
                k(14.40f, free(1.0f, -6.5f, 9.5f, -40.0f, -14.0f).roll(160).twist(8)),
                line(16.00f, mouth(h, 0, 0, 11).hand(1).twist(10)),
                line(18.00f, sheathed(h, 0, 0, 0, 0).hand(1).twist(4)),
                k(20,TP_REST)
        };
        // These tables end at the same times as the third-person ones (6, 7.4, 12.6, 20), which
        // strikeLength() relies on. center() aims the tip at the view axis.
        Home f = FP_HOME;
        // ── 第一人称 ──
        FP_STRIKES[0] = new Key[]{
                k(0.45f, sheathed(f, -6, -8, 2.5f, 0).hand(1)),
                out(1.0f + 1 * 0.3f, sheathed(f, 16, 10, -9, 0).hand(1)),
                k(2.60f, sheathed(f, 13, 8, -7.5f, 0).hand(1)),
                k(4.40f, sheathed(f, 2, 1, -1, 0).hand(1)),
                k(6.00f, FP_REST),
        };
        FP_STRIKES[1] = new Key[]{
                k(0.45f, sheathed(f, -4, 0, 0, 0).hand(1)),
                k(0.95f, sheathed(f, -5, 0, 0.5f, 1.6f).hand(1)),
                line(CUT_FROM[1], mouth(f, -4, 0, 0).hand(1).roll(270)),
                in(1.6f, center(2, -6, 15).roll(270)),
                out(CUT_TO[1], free(-15, -7, 9, -82, -4).roll(270)),
                k(4.00f, free(-15.3f, -7.3f, 9, -84, -6).roll(270)),
                k(5.00f, free(4, -11, 12, 120, -20).roll(200)),
                line(5.60f, mouth(f, 0, 0, 0).hand(1)), line(6.30f, FP_REST.hand(1)),
                k(7.40f, FP_REST), };
        FP_STRIKES[2] = new Key[]{
                k(0.60f, sheathed(f, -4, 0, 0, 0).hand(1)),
                line(1.50f, mouth(f, -4, 0, 0).hand(1).roll(90)),
                k(2.60f, free(-14, -6, 8, -92, -6).roll(90)),
                k(CUT_FROM[2], free(-15, -5, 6.5f, -104, -4).roll(90)),
                in(4.60f, center(1, -7, 15).roll(90)),
                out(CUT_TO[2], free(15, -10, 9, 86, -14).roll(90)),
                k(7.60f, free(15.4f, -10.4f, 8.7f, 89, -16).roll(90)),
                k(9.00f, free(6, -12, 12, 140, -24).roll(200)),
                line(10.0f, mouth(f, 0, 0, 0).hand(1)), line(11.20f, FP_REST.hand(1)),
                k(12.6f, FP_REST), };
        FP_STRIKES[3] = new Key[]{
                k(1.00f, sheathed(f, -6, 0, 0, 0).hand(1)),
                k(3.00f, sheathed(f, -9, -4, 1.5f, 2.4f).hand(1)),
                k(5.00f, sheathed(f, -10, -4, 1.8f, 2.8f).hand(1)),
                line(CUT_FROM[3], mouth(f, -6, 0, 0).hand(1).roll(220)),
                in(6.40f, center(3, -7, 15).roll(220)),
                out(CUT_TO[3], free(-13, 3.5f, 9, -62, 52).roll(220)),
                k(11.00f, free(-12.4f, 3.0f, 9.3f, -61, 48).roll(215)),
                k(12.60f, free(10, -10, 11, 60, -30).roll(330)),
                k(14.40f, free(4, -11, 12, 120, -20).roll(200)),
                line(16.00f, mouth(f, 0, 0, 0).hand(1)),
                line(18.00f, FP_REST.hand(1)),
                k(20, FP_REST)
        };
    }

    /*═══ 斩 ═══*/
    // 三次落雨斩的时刻取自 RebirthRules.RAIN。

    private static final Key[] TP_CAST;
    private static final Key[] FP_CAST;
    static {
        Home h = TP_HOME;
        Home f = FP_HOME;
        // Each rain cut uses five keys at r−2.5, r−0.2, r+0.4, r+0.9 and r+5, so for ascending
        // times consecutive RAIN entries must be more than 7.5 apart, r[0] must exceed 14.5 and
        // r[2] + 5 must stay below sh.
        int[] r = RebirthRules.RAIN;
        // sh starts the recovery after the last cut, and ret is when the blade is back in the
        // sheath; both tables then end at ret + 4 = 62.
        float sh = 44.0f;
        float ret = 58.0f;
        TP_CAST = new Key[]{
                k(1.5f, sheathed(h, -6, 0, 0, 0).hand(1).twist(20).off(20, -8)),
                k(5.0f, sheathed(h, -8, 0, 0, 2.6f).hand(1).twist(22).off(22, -10)),
                line(12.0f, mouth(h, -6, 0, 11).hand(1).twist(24).roll(130)),
                k(r[0] - 2.5f, free(6.0f, 6.5f, 5.0f, 30.0f, 72.0f).roll(0).twist(-6).off(-20, 14)),
                k(r[0] - 0.2f, free(6.3f, 7.0f, 4.6f, 32.0f, 76.0f).roll(0).twist(-8).off(-22, 14)),
                in(r[0] + 0.4f, free(1.5f, -3.0f, 12.0f, -12.0f, -6.0f).roll(0).twist(6)),
                out(r[0] + 0.9f, free(-5.0f, -9.5f, 7.0f, -62.0f, -46.0f).roll(0).twist(16).off(10, 8)),
                k(r[0] + 5.0f, free(-5.2f, -9.8f, 6.8f, -63.0f, -48.0f).roll(0).twist(17).off(10, 8)),
                k(r[1] - 2.5f, free(-3.0f, 6.5f, 6.0f, -32.0f, 72.0f).roll(0).twist(10).off(-18, 16)),
                k(r[1] - 0.2f, free(-3.3f, 7.0f, 5.6f, -34.0f, 76.0f).roll(0).twist(12).off(-20, 16)),
                in(r[1] + 0.4f, free(2.5f, -3.0f, 12.0f, 14.0f, -6.0f).roll(0).twist(-4)),
                out(r[1] + 0.9f, free(8.5f, -9.0f, 7.0f, 62.0f, -46.0f).roll(0).twist(-20).off(-6, 22)),
                k(r[1] + 5.0f, free(8.7f, -9.3f, 6.8f, 63.0f, -48.0f).roll(0).twist(-21).off(-6, 22)),
                k(r[2] - 2.5f, free(2, 7.5f, 6, 0, 82).roll(0).twist(0).off(-26, 18)),
                k(r[2] - 0.2f, free(2, 8, 5.6f, 0, 86).roll(0).twist(0).off(-28, 18)),
                in(r[2] + 0.4f, free(2, -2.5f, 12, 0, -4).roll(0).twist(0)),
                out(r[2] + 0.9f, free(2, -10.5f, 10, 0, -52).roll(0).twist(0).off(-4, 18)),
                k(r[2] + 5.0f, free(9.0f, -8.0f, 7.0f, 70.0f, -28.0f).roll(25).twist(-16).off(-8, 22)),
                k(sh, free(9.0f, -8.5f, 7.0f, 70.0f, -30.0f).roll(25).twist(-16).off(-8, 22)),
                k(sh + 3.5f, free(1, -6.5f, 9.5f, -40, -14).roll(160).twist(8)),
                line(sh + 7.5f, mouth(h, 0, 0, 11).hand(1).twist(10)),
                line(ret, sheathed(h, 0, 0, 0, 0).hand(1).twist(4)),
                k(ret + 1.5f, sheathed(h, 0, 0, 0, 0).hand(1).twist(4)),
                k(ret + 4.0f, TP_REST),
        };
        // Shares the key times of TP_CAST, which castLength() reads for both views.
        FP_CAST = new Key[]{
                k(1.5f, sheathed(f, -4, 0, 0, 0).hand(1)),
                k(5.0f, sheathed(f, -6, 0, 0, 3.0f).hand(1)),
                line(12.0f, mouth(f, -6, 0, 0).hand(1).roll(220)),
                k(r[0] - 2.5f, free(9, 6, 10, 30, 64).roll(0)),
                k(r[0] - 0.2f, free(9.4f, 6.6f, 9.6f, 32, 67).roll(0)),
                in(r[0] + 0.4f, center(2, -5, 15).roll(0)),
                out(r[0] + 0.9f, free(-10, -12, 10, -50, -48).roll(0)),
                k(r[0] + 5, free(-10.3f, -12.3f, 9.8f, -51, -50).roll(0)),
                k(r[1] - 2.5f, free(-8, 6, 10, -30, 64).roll(0)),
                k(r[1] - 0.2f, free(-8.4f, 6.6f, 9.6f, -32, 67).roll(0)),
                in(r[1] + 0.4f, center(1, -5, 15).roll(0)),
                out(r[1] + 0.9f, free(11, -12, 10, 50, -48).roll(0)),
                k(r[1] + 5, free(11.3f, -12.3f, 9.8f, 51, -50).roll(0)),
                k(r[2] - 2.5f, free(1, 8, 9, 0, 76).roll(0)),
                k(r[2] - 0.2f, free(1, 8.6f, 8.6f, 0, 80).roll(0)),
                in(r[2] + 0.4f, center(1, -4, 15).roll(0)),
                out(r[2] + 0.9f, free(1, -13, 12, 0, -55).roll(0)),
                k(r[2] + 5, free(10, -10, 11, 60, -30).roll(330)),
                k(sh, free(10, -10.5f, 11, 60, -32).roll(330)),
                k(sh + 3.5f, free(4, -11, 12, 120, -20).roll(200)),
                line(sh + 7.5f, mouth(f, 0, 0, 0).hand(1)),
                line(ret, FP_REST.hand(1)),
                k(ret + 1.5f, FP_REST.hand(1)),
                k(ret + 4.0f, FP_REST),
        };
    }

    // 手臂从肩到手的最大长度
    private static final float ARM = 10.0f;

    /**
     * Holds only static data and functions.
     */
    private RebirthChoreo() {
    }

    /**
     * A free pose has sheath 0 and zero tilt, turn and pull, so sword() uses its own grip and
     * angles, and the sheath frame stays at the Home rest orientation.
     */
    private static Pose free(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
    }

    /** 入鞘姿势：柄点由鞘口沿鞘轴后退 2·scale + out。 */
    static Pose sheathed(Home home, float tilt, float turn, float pull, float out) {
        // The grip is pushed back along the tilted axis by 2·scale + out: in third person with out
        // 1.4 that is 1.24 + 1.4 = 2.64. Tilt, turn and pull are stored so sword() can rebuild the
        // same frame.
        Frame fr = frame(home, tilt, turn, pull);
        Vector3f grip = new Vector3f(fr.mouth).sub(new Vector3f(fr.axis).mul(2.0f * home.scale + out));
        return new Pose(grip.x, grip.y, grip.z, home.yaw + turn, home.pitch + tilt, SHEATHED_ROLL, 0,
                1, 1, out, tilt, turn, pull, 0, 0);
    }

    /** 剑在鞘口：柄点由鞘口沿鞘轴后退 27.2·scale，已不算入鞘。 */
    static Pose mouth(Home home, float tilt, float turn, float pull) {
        // At 27.2·scale (16.864 in third person, 24.48 in first person) the grip sits where the
        // blade has just left the mouth. sheath is 0, so sword() uses these coordinates directly.
        Frame fr = frame(home, tilt, turn, pull);
        Vector3f grip = new Vector3f(fr.mouth).sub(new Vector3f(fr.axis).mul(27.2f * home.scale));
        return new Pose(grip.x, grip.y, grip.z, home.yaw + turn, home.pitch + tilt, SHEATHED_ROLL, 0,
                1, 0, 0, tilt, turn, pull, 0, 0);
    }

    /** 从柄点 (x, y, z) 让剑尖指向视线中心的自由姿势。 */
    static Pose center(float x, float y, float z) {
        // 24.48 equals 27.2·FP_SCALE, the grip distance that mouth() uses in first person. ahead
        // completes (x, y, ahead) to that length, so the blade direction is (−x, −y, ahead)/24.48
        // and the tip lands on the x = y = 0 axis. z does not enter the angles. For (2, −6, 15):
        // ahead ≈ 23.65, yaw ≈ −4.8°, pitch ≈ 14.2°. If x² + y² reaches 24.48², ahead falls back
        // to 24.48.
        float hypotenuse = 24.48f;
        float lateral = x * x + y * y;
        float ahead = hypotenuse * hypotenuse > lateral
                ? Mth.m_14116_(hypotenuse * hypotenuse - lateral) : hypotenuse;
        float yaw = (float) Math.toDegrees(Math.atan2(-x, ahead));
        float pitch = (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + ahead * ahead)));
        return free(x, y, z, yaw, pitch);
    }

    /**
     * A key's ease governs the segment that ends at that key, not the one leaving it.
     */
    private static Key k(float t, Pose pose) {
        return new Key(t, pose, Ease.SMOOTH);
    }

    private static Key out(float t, Pose pose) {
        return new Key(t, pose, Ease.OUT);
    }

    private static Key in(float t, Pose pose) {
        return new Key(t, pose, Ease.IN);
    }

    private static Key line(float t, Pose pose) {
        return new Key(t, pose, Ease.LINE);
    }

    /** 鞘的几何：鞘口位置与鞘轴单位方向。 */
    public record Frame(Vector3f mouth, Vector3f axis) {}

    /** 鞘轴按 tilt/turn 绕 home 前方 3·scale 处的支点转动，鞘口再沿鞘轴移出 pull。 */
    public static Frame frame(Home home, float tilt, float turn, float pull) {
        // Turning the axis about a pivot 3·scale ahead of the home mouth keeps the mouth at
        // home.mouth + pull·axis when tilt and turn are zero. Otherwise the mouth swings around
        // the pivot.
        Vector3f axis = direction(home.yaw + turn, home.pitch + tilt);
        Vector3f pivot = new Vector3f(home.mouth).add(direction(home.yaw, home.pitch).mul(3.0f * home.scale));
        Vector3f mouth = new Vector3f(pivot).sub(new Vector3f(axis).mul(3.0f * home.scale)).add(new Vector3f(axis).mul(pull));
        return new Frame(mouth, axis);
    }

    public static Frame frame(Home home, Pose pose) {
        return frame(home, pose.tilt, pose.turn, pose.pull);
    }

    /** 剑的实际位置 [柄点, 剑身单位方向]：按 sheath 在自由姿势与鞘中姿势间插值，方向退化时回退到鞘轴。 */
    public static Vector3f[] sword(Home home, Pose pose) {
        // locked repeats the grip formula of sheathed(), so sheath 1 reproduces that grip whatever
        // x, y, z hold. The directions are blended linearly, not by rotation, so opposite vectors
        // at s 0.5 cancel; that case takes the sheath axis.
        Frame fr = frame(home, pose);
        Vector3f locked = new Vector3f(fr.mouth).sub(new Vector3f(fr.axis).mul(2.0f * home.scale + pose.out));
        float s = Mth.m_14036_(pose.sheath, 0.0f, 1.0f);
        Vector3f grip = new Vector3f(pose.x, pose.y, pose.z).lerp(locked, s);
        Vector3f blade = direction(pose.yaw, pose.pitch).lerp(fr.axis, s);
        if (blade.lengthSquared() < 1.0e-6f)
            blade.set(fr.axis);
        blade.normalize();
        return new Vector3f[]{grip, blade};
    }

    /** 按关键帧播放，age 超过末帧时返回 null。LINE 段全部线性插值；其余段位置与朝向用 Hermite 样条，其余维线性。 */
    private static Pose run(Key[] keys, double age, Pose entry) {
        // The result is null once age passes the last key, so callers must treat null as finished;
        // an age equal to the last time still yields a pose.
        if (age <= 0.0) return entry;
        if (age > keys[keys.length - 1].t) return null;
        // Point count including the entry pose: point 0 is entry at time 0, point i is keys[i−1].
        int n = keys.length + 1;
        int seg = 0;
        // seg ends as the first key with t ≥ age, and the segment runs from point seg to point
        // seg+1. In TP_STRIKES[0] at age 1.0 this gives seg 1, ta 0.45, tb 1.3, OUT ease, raw
        // fraction 0.647 and u ≈ 0.933.
        while (seg < keys.length && age > keys[seg].t)
            seg++;
        float ta = seg == 0 ? 0.0F : keys[seg - 1].t;
        float tb = keys[seg].t;
        Ease ease = keys[seg].ease;
        // The max avoids division by zero when two keys share a time.
        float u = ease(ease, (age - ta) / Math.max(1.0e-4f, tb - ta));
        Pose a = point(keys, entry, seg);
        Pose b = point(keys, entry, seg + 1);
        float[] pa = a.values();
        float[] pb = b.values();
        // Same yaw wrapping as Pose.lerp, so splines and linear blends both take the short way
        // round.
        pb[3] = pa[3] + Mth.m_14177_(pb[3] - pa[3]);
        if (ease == Ease.LINE) {
            float[] out = new float[Pose.N];
            for (int i = 0; i < Pose.N; i++)
                out[i] = Mth.m_14179_(u, pa[i], pb[i]);
            return Pose.of(out);
        }
        // The tangents are per unit time, and h rescales them to the eased parameter u. Only x, y,
        // z, yaw and pitch follow the spline; the other components blend linearly in u. At u 0 and
        // 1 the result equals the end points exactly.
        float[] ma = tangent(keys, entry, seg, n);
        float[] mb = tangent(keys, entry, seg + 1, n);
        float h = tb - ta;
        float u2 = u * u;
        float u3 = u2 * u;
        float h00 = 2.0f * u3 - 3.0f * u2 + 1.0f;
        float h10 = u3 - 2.0f * u2 + u;
        float h01 = -2.0f * u3 + 3.0f * u2;
        float h11 = u3 - u2;
        float[] out = new float[Pose.N];
        for (int i = 0; i < Pose.N; i++)
            out[i] = i <= 4 ? h00 * pa[i] + h10 * h * ma[i] + h01 * pb[i] + h11 * h * mb[i]
                    : Mth.m_14179_(u, pa[i], pb[i]);
        return Pose.of(out);
    }

    private static Pose point(Key[] keys, Pose entry, int index) {
        return index == 0 ? entry : keys[index - 1].pose;
    }

    private static float time(Key[] keys, int index) {
        return index == 0 ? 0.0F : keys[index - 1].t;
    }

    /** 关键帧处的切向：端点及与 LINE 段相邻处为零。 */
    private static float[] tangent(Key[] keys, Pose entry, int index, int n) {
        float[] z = new float[Pose.N];
        // Point 0 (entry), the last point and any point next to a LINE segment get a zero tangent;
        // keys[index−1] is the incoming segment and keys[index] the outgoing one. The bound test
        // comes first so keys[index] is never read past the end.
        if (index <= 0 || index >= n - 1 || keys[index - 1].ease == Ease.LINE
                || keys[index].ease == Ease.LINE) return z;
        float[] a = point(keys, entry, index - 1).values();
        float[] c = point(keys, entry, index + 1).values();
        float[] b = point(keys, entry, index).values();
        a[3] = b[3] + Mth.m_14177_(a[3] - b[3]);
        c[3] = b[3] + Mth.m_14177_(c[3] - b[3]);
        // Central difference: the slope spans the neighbouring points, from time(index−1) to
        // time(index+1), with yaws wrapped relative to the middle point.
        float dt = Math.max(1.0e-4f, time(keys, index + 1) - time(keys, index - 1));
        float[] m = new float[Pose.N];
        for (int i = 0; i < Pose.N; i++) m[i] = (c[i] - a[i]) / dt;
        return m;
    }

    public static Pose strike(boolean firstPerson, int step, double age, Pose entry) {
        Key[] keys = (firstPerson ? FP_STRIKES : TP_STRIKES)[Mth.m_14045_(step, 0, 3)];
        return run(keys, age, entry);
    }

    /**
     * Reads only the third-person table; the first-person tables end at the same times.
     */
    public static float strikeLength(int step) {
        Key[] keys = TP_STRIKES[Mth.m_14045_(step, 0, 3)];
        return keys[keys.length - 1].t;
    }


    public static Pose cast(boolean firstPerson, double age, Pose entry) {
        return run(firstPerson ? FP_CAST : TP_CAST, age, entry);
    }

    public static float castLength() {
        return TP_CAST[TP_CAST.length - 1].t;
    }

    private static float ease(Ease ease, double f) {
        f = Mth.m_14008_(f, 0.0, 1.0);
        return switch (ease) {
            case SMOOTH -> (float) smooth(f);
            case OUT -> (float) (1.0 - Math.pow(1.0 - f, 2.6));
            case IN -> (float) Math.pow(f, 1.8);
            case LINE -> (float) (0.65 * f + 0.35 * smooth(f));
        };
    }

    /**
     * Smoothstep: zero slope at both ends, 0.5 at the middle.
     */
    static double smooth(double f) {
        f = Mth.m_14008_(f, 0.0, 1.0);
        return f * f * (3.0 - 2.0 * f);
    }

    /*═══ 工具 ═══*/

    /** yaw/pitch（度）对应的单位方向向量。 */
    public static Vector3f direction(float yawDeg, float pitchDeg) {
        // Yaw 0, pitch 0 gives (0, 0, 1), yaw 90 gives (1, 0, 0) and pitch 90 gives (0, 1, 0); the
        // result is always unit length.
        float yaw = yawDeg * 0.017453292F;
        float pitch = pitchDeg * 0.017453292F;
        return new Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch), Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /** 剑面法向：与剑轴垂直，roll 为 0 时水平，再按 rollDeg 绕剑轴转。 */
    public static Vector3f restingFlat(Vector3f blade, float rollDeg) {
        // side is horizontal and perpendicular to the blade. When the blade is nearly vertical
        // that cross product is close to zero, so +Z is used instead. Roll then turns within the
        // plane of side and blade×side, and roll 90 yields blade×side.
        Vector3f side = new Vector3f(0, 1, 0).cross(blade);
        if (side.lengthSquared() < 1.0e-4f)
            side = new Vector3f(0, 0, 1).cross(blade);
        side.normalize();
        Vector3f other = new Vector3f(blade).cross(side).normalize();
        float r = rollDeg * 0.017453292F;
        return side.mul(Mth.m_14089_(r)).add(other.mul(Mth.m_14031_(r))).normalize();
    }

    /** 剑面朝向：剑尖有横向速度时逐渐转向切削面。 */
    public static Vector3f flat(Vector3f blade, float rollDeg, Vector3f tipVelocity) {
        Vector3f f0 = restingFlat(blade, rollDeg);
        // Only velocity across the blade counts. Below 0.4 the resting face is kept; above it, the
        // weight rises from 0 toward 1 at 5.4, so a speed of 2.9 gives 0.5. q is the normal of the
        // plane swept by the blade.
        Vector3f perp = new Vector3f(tipVelocity).sub(new Vector3f(blade).mul(blade.dot(tipVelocity)));
        float sp = perp.length();
        if (sp < 0.4f)
            return f0;
        Vector3f q = new Vector3f(blade).cross(perp).normalize();
        if (q.dot(f0) < -0.2f)
            return f0; // 切削面与静止剑面相反时不转
        float w = Mth.m_14036_((sp - 0.4f) / 5.0f, 0.0f, 1.0f);
        return f0.lerp(q, w).normalize();
    }

    /** 手臂解算结果：手臂旋转角、握剑权重及扭转后的手、柄、剑身与鞘几何。 */
    public record Solve(float rx, float ry, float rz, float handWeight,
                        Vector3f hand, Vector3f grip, Vector3f blade,
                        Vector3f mouth, Vector3f axis, float twist) {}

    /**
     * Uses TP_HOME geometry in all cases. Left-handed use mirrors X and reverses the twist.
     * mirrorX returns copies, so the in-place rotY calls leave the sword() and frame() results
     * untouched.
     */
    public static Solve solve(Pose pose, boolean leftHanded) {
        float mirror = leftHanded ? -1 : 1;
        float twist = pose.twist * 0.017453292F * mirror;
        Vector3f[] sw = sword(TP_HOME, pose);
        Frame fr = frame(TP_HOME, pose);
        Vector3f grip = mirrorX(sw[0], mirror);
        Vector3f blade = mirrorX(sw[1], mirror);
        Vector3f mouth = mirrorX(fr.mouth, mirror);
        Vector3f axis = mirrorX(fr.axis, mirror);
        rotY(grip, twist);
        rotY(blade, twist);
        rotY(mouth, twist);
        rotY(axis, twist);
        Vector3f shoulder = rotY(new Vector3f(5.0f * mirror, -2.0f, 0.0f), twist);
        Vector3f toGrip = new Vector3f(grip).sub(shoulder);
        if (toGrip.lengthSquared() < 1.0e-4f)
            toGrip.set(0, -1, 0);
        Vector3f arm = new Vector3f(toGrip).normalize();
        // The arm reaches at most ARM: a grip 14 from the shoulder leaves the hand 10 along the
        // same line.
        Vector3f hand = new Vector3f(shoulder).add(new Vector3f(arm).mul(Math.min(ARM, toGrip.length())));
        float[] a = armAngles(arm);
        float s = Mth.m_14036_(pose.sheath, 0.0f, 1.0f);
        // The hand is drawn fully onto the grip when sheathed or not holding. At hand 1 and sheath
        // 0.3 it moves 0.3 of the way.
        Vector3f held = new Vector3f(hand).lerp(grip, Math.max(s, 1.0f - Mth.m_14036_(pose.hand, 0.0f, 1.0f)));
        return new Solve(a[0], a[1], a[2], Mth.m_14036_(pose.hand, 0.0f, 1.0f), hand, held, blade, mouth, axis, twist);
    }

    private static Vector3f mirrorX(Vector3f v, float mirror) {
        return new Vector3f(v.x * mirror, v.y, v.z);
    }

    /** 手臂指向 dir 时绕 X、Y、Z 的旋转角（弧度）。 */
    private static float[] armAngles(Vector3f dir) {
        // Angles are measured from straight down: dir (0, −1, 0) gives all zeros. The Y rotation
        // is always 0.
        float tx = -dir.x, ty = -dir.y, tz = -dir.z;
        float beta = (float) Math.asin(Mth.m_14036_(tz, -1.0f, 1.0f));
        float alpha = (float) Math.atan2(-tx, ty);
        return new float[]{beta, 0.0f, alpha};
    }

    /** 将 v 原地绕 Y 轴旋转 angle（弧度）。 */
    static Vector3f rotY(Vector3f v, float angle) {
        // Rotates in place and returns the same instance; zero returns v at once.
        if (angle == 0.0f) return v;
        float c = Mth.m_14089_(angle);
        float s = Mth.m_14031_(angle);
        float x = v.x * c - v.z * s;
        float z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    /** 将局部向量按 yaw（度）转到世界坐标。 */
    public static Vector3f toWorld(Vector3f v, float yaw) {
        float r = yaw * 0.017453292F;
        // Forward is (−sin, 0, cos) and right is (−cos, 0, −sin): at yaw 0, local (1, 0, 0) maps
        // to (−1, 0, 0) and local (0, 0, 1) to (0, 0, 1).
        float fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        float rx = -Mth.m_14089_(r), rz = -Mth.m_14031_(r);
        return new Vector3f(rx * v.x + fx * v.z, v.y, rz * v.x + fz * v.z);
    }

}
