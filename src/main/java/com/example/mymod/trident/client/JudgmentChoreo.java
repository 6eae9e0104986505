package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentRules;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class JudgmentChoreo {
    private JudgmentChoreo() {
    }

    /**
     * Shaft length from pommel to tip. aimed and the tip() methods depend on it.
     */
    public static final float LENGTH = 32f;
    public static final float RETURN_TICKS = 4.0f;
    /**
     * Equals the last key time of both plant tracks.
     */
    public static final float PLANT_LENGTH = 15.0f;
    /**
     * Equals the last key time of both throw tracks.
     */
    public static final float THROW_LENGTH = 11.0f;

    /**
     * One authored pose / animation sample.  The spear is described by a grip position,
     * an aim direction (yaw, pitch) and a roll about the shaft.  {@code slide} is the
     * distance from the grip back to the pommel, and {@code twist} yaws the whole weapon
     * about the vertical axis.
     */
    public record Pose(float x, float y, float z,
                       float yaw, float pitch, float roll,
                       float slide, float offAt, float offW, float twist) {

        /**
         * Must match the channel order in values() and of(). run and tangent index channels 0 to 4
         * as position and aim.
         */
        static final int N = 10;

        float[] values() {
            return new float[]{x, y, z, yaw, pitch, roll, slide, offAt, offW, twist};
        }

        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
        }

        /** Blend two authored poses.  Yaw takes the shortest arc. */
        public Pose lerp(Pose other, float t) {
            float[] a = values();
            float[] b = other.values();
            // Wraps the yaw difference into -180..180 before blending. The other channels, twist
            // included, blend as plain numbers.
            b[3] = a[3] + Mth.m_14177_(b[3] - a[3]);
            float[] out = new float[N];
            for (int i = 0; i < N; i++) out[i] = Mth.m_14179_(t, a[i], b[i]);
            return of(out);
        }

        Pose yaw(float y) {
            float[] a = values();
            a[3] = y;
            return of(a);
        }

        /** Translate the whole authored pose (aim direction untouched). */
        Pose shifted(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, slide, offAt, offW, twist);
        }
    }

    enum Ease {
        SMOOTH, OUT, IN
    }

    record Key(float t, Pose pose, Ease ease) {
    }

    /** Key times of the main thrust of each of the four strikes. */
    public static final float[] CROSS = {2.5f, 4.4f, 5.5f, 9.4f};

    // Rest guard.
    public static final Pose TP_REST = p(5.5f, -12f, 2f,  0f, 80f, 0f, 13f, 22f, 0f,  0f);
    public static final Pose FP_REST = p(8.5f, -10.5f, 13f, -9f, 56f, 0f, 12f, 22f, 0f,  0f);
    // Aim.
    public static final Pose TP_AIM  = p(6f,  7f, -6f,  0f,  6f, 0f, 14f, 22f, 0f, -10f);
    public static final Pose FP_AIM  = p(10f, -3.5f, 6f, -3f, 5f, 0f, 14f, 22f, 0f,   0f);

    // ---- strikes, steps 0 to 3 ----
    private static final Key[][] TP_STRIKES = new Key[4][];
    private static final Key[][] FP_STRIKES = new Key[4][];
    // Third person.
    static {
        TP_STRIKES[0] = new Key[]{
                k(1.2f, p(7f, -7f, -3f,  2f, 3f, 0f, 14f, 24f, 1f, -22f)),
                out(CROSS[0], p(1f, -4f, 13f,  0f, 2f, 0f, 11f, 24f, 0f,  10f)),
                k(5f, p(1.2f, -4.3f, 12.6f,  0f, 1f, 0f, 11f, 24f, 0f,   9f)),
                k(8f, TP_REST)};
        TP_STRIKES[1] = new Key[]{
                k(2.2f, p(10f,-5f, 1f,  125f,  8f, 90f, 12f, 22f, 1f, -38f)),
                in(3.6f, p(4f,-6f, 10f,   20f,  2f, 90f, 12f, 22f, 1f,  -5f)),
                out(4.9f,p(-7f,-6f,  6f, -105f,  0f, 90f, 12f, 22f, 1f,  42f)),
                k(7.5f, p(-7.5f,-6.5f,5.5f,-108f,  -2f, 90f, 12f, 22f, 1f,  44f)),
                k(11f, TP_REST)};
        TP_STRIKES[2] = new Key[]{
                k(3f, p(6f, -9f, -6f,  3f, -2f, 0f, 8f, 22f, 1f, -28f)),
                k(4.2f, p(6.5f,-9.2f,-7f,  3f, -2f, 0f, 8f, 22f, 1f, -31f)),
                out(CROSS[2], p(1f,-6f, 15f,  0f,  0f, 0f, 8f, 22f, 1f,  14f)),
                k(9f, p(1f,-6.5f,14f,  0f, -1f, 0f, 8f, 22f, 1f,  12f)),
                k(13f, TP_REST)};
        TP_STRIKES[3] = new Key[]{
                k(4.5f, p(4f, 10f,  0f,   0f, 112f, 0f, 12f, 22f, 1f,  0f)),
                k(7.8f, p(4f, 11f, -1f,   0f, 118f, 0f, 12f, 22f, 1f,  0f)),
                in(8.6f,p(3f,  6f,  8f,   0f,  40f, 0f, 12f, 22f, 1f,  0f)),
                out(CROSS[3],p(2f, -8f, 11f,  0f, -55f, 0f, 12f, 22f, 1f,  0f)),
                k(15f, p(2f, -8.4f,11f, 0f, -56f, 0f, 12f, 22f, 1f,  0f)),
                k(20f, TP_REST)};
        // First person, in view space.
        FP_STRIKES[0] = new Key[]{
                k(1.2f,  p(9f, -11f, 7f, 3f, 2f, 0f, 14f, 24f, 1f, 0f)),
                out(CROSS[0], aimed(5f, -7f, 15f, 11f)),
                k(5f,  aimed(5.2f, -7.3f, 14.6f, 11f)),
                k(8f, FP_REST)};
        FP_STRIKES[1] = new Key[]{
                k(2.2f,  p(12f, -8f, 10f, 60f, 6f, 90f, 12f, 22f, 1f, 0f)),
                in(3.6f, p(3f, -8f, 16f, 8f, 3f, 90f, 12f, 22f, 1f, 0f)),
                out(4.9f,p(-9f,-9f, 13f, -58f, 0f, 90f, 12f, 22f, 1f, 0f)),
                k(7.5f,  p(-9.4f,-9.3f,12.8f,-60f,-2f,90f,12f,22f,1f,0f)),
                k(11f, FP_REST)};
        FP_STRIKES[2] = new Key[]{
                k(3f,   p(8f, -12f, 5f, 2f, 0f, 0f, 8f, 22f, 1f, 0f)),
                k(4.2f, p(8.3f,-12.3f,4.4f,2f,0f,0f,8f,22f,1f,0f)),
                out(CROSS[2], aimed(3f, -8f, 18f, 8f)),
                k(9f,   aimed(3.2f, -8.3f, 17.4f, 8f)),
                k(13f,  FP_REST)};
        FP_STRIKES[3] = new Key[]{
                k(4.5f, p(8f, 1f, 14f, -6f, 78f, 0f, 12f, 22f, 1f, 0f)),
                k(7.8f, p(8f, 2f, 13.5f, -6f, 82f, 0f, 12f, 22f, 1f, 0f)),
                in(8.6f,p(5f, -3f, 16f, 0f, 30f, 0f, 12f, 22f, 1f, 0f)),
                out(CROSS[3],p(3f, -13f, 16f, 0f, -50f, 0f, 12f, 22f, 1f, 0f)),
                k(15f,p(3f, -13.4f,16f, 0f, -51f, 0f, 12f, 22f, 1f, 0f)),
                k(20f, FP_REST)};
    }
    // ---- abilities ----
    private static final Key[] TP_PLANT = {
            k(2f,  p(3f, 8f, 5f,     0f, -84f, 0f, 10f, 20f, 1f, 0f)),
            out(3.4f, p(2f, -10f, 6f, 0f, -88f, 0f, 18f, 26f, 1f, 0f)),
            k(10f, p(2f, -10.2f,6f,  0f, -88f, 0f, 18f, 26f, 1f, 0f)),
            k(15f, TP_REST)};
    private static final Key[] FP_PLANT = {
            k(2f,  p(4f, 4f, 12f,    0f, -84f, 0f, 10f, 20f, 1f, 0f)),
            out(3.4f, p(3f, -14f, 14f, 0f, -88f, 0f, 18f, 26f, 1f, 0f)),
            k(10f, p(3f, -14.3f,14f, 0f, -88f, 0f, 18f, 26f, 1f, 0f)),
            k(15f, FP_REST)};

    // The throw follow-through.
    private static final Key[] TP_THROW = {
            out(2f, p(3f, -4f, 12f,  0f, -8f, 0f, 13f, 22f, 0f, 18f)),
            k(5f, p(2f, -7f, 9f,  0f, -20f, 0f, 13f, 22f, 0f, 12f)),
            k(11f, TP_REST)};
    private static final Key[] FP_THROW = {
            out(2f, p(4f, -7f, 18f,      0f, -4f, 0f, 13f, 22f, 0f, 0f)),
            k(5f, p(5f, -11f, 15f,       0f, -14f, 0f, 13f, 22f, 0f, 0f)),
            k(11f, FP_REST)};

    private static Pose p(float x, float y, float z, float yaw, float pitch, float roll,
                          float slide, float offAt, float offW, float twist) {
        return new Pose(x, y, z, yaw, pitch, roll, slide, offAt, offW, twist);
    }

    /** Pose with the grip at (x, y, z) whose yaw and pitch aim the shaft from (x, y) back
     *  toward the centre line, the tip landing straight ahead at the reach left in front
     *  of the grip. */
    private static Pose aimed(float x, float y, float z, float slide) {
        // Worked case for slide 11 at (5, -7, 15): reach 21, ax = sqrt(441 - 74) = 19.16, yaw ≈
        // -14.6°, pitch ≈ 19.5°. The shaft is then (-x, -y, ax)/reach, so the tip lands at (0, 0,
        // z + ax) ≈ (0, 0, 34.2).
        float reach = LENGTH - slide;                                     // shaft length ahead of the grip
        float horiz = x * x + y * y;
        // If the grip sits farther off-centre than the reach, the tip cannot reach the centre
        // line. The forward extent then falls back to reach.
        float ax = reach * reach > horiz ? Mth.m_14116_(reach * reach - horiz) : reach;
        float yaw = (float) Math.toDegrees(Math.atan2(-x, ax));
        float pitch = (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + ax * ax)));
        return p(x, y, z, yaw, pitch, 0f, slide, 24f, 0f, 0f);
    }

    private static Key k(float t, Pose p) {
        return new Key(t, p, Ease.SMOOTH);
    }

    private static Key out(float t, Pose p) {
        return new Key(t, p, Ease.OUT);
    }

    private static Key in(float t, Pose p) {
        return new Key(t, p, Ease.IN);
    }

    /**
     * Samples a key track at age ticks. Segment 0 runs from the caller's pose at time 0 to
     * keys[0], and each later segment runs from one key to the next. Key times must rise. Age at
     * or below 0 returns from unchanged, and age past the last key returns null, which marks the
     * track as finished.
     */
    private static Pose run(Key[] keys, double age, Pose from) {
        if (age <= 0) {
            return from;
        }
        if (age > keys[keys.length - 1].t) {
            return null;
        }
        // Point count: from plus every key. Points 0 and n-1 are the ends, which get zero
        // tangents.
        int n = keys.length + 1;
        int index = 0;
        while (index < keys.length && age > keys[index].t) {
            index++;
        }
        float start = index == 0 ? 0f : keys[index - 1].t;
        float end = keys[index].t;
        // The ease reshapes the segment's time before the Hermite step. The 0.0001 floor keeps two
        // keys at the same time from dividing by zero.
        float f = ease(keys[index].ease, (age - start) / Math.max(0.0001f, end - start));
        float[] p1 = point(keys, from, index).values();
        float[] p2 = point(keys, from, index + 1).values();
        // Unwraps the end yaw so that 350 to 10 runs +20 degrees, not -340.
        p2[3] = p1[3] + Mth.m_14177_(p2[3] - p1[3]);                     // shortest yaw arc
        float[] m1 = tangent(keys, from, index, n);
        float[] m2 = tangent(keys, from, index + 1, n);
        float dt = end - start;
        float f2 = f * f;
        float f3 = f2 * f;
        float h00 = 2f * f3 - 3f * f2 + 1f;
        float h10 = f3 - 2f * f2 + f;
        float h01 = -2f * f3 + 3f * f2;
        float h11 = f3 - f2;
        float[] out = new float[Pose.N];
        for (int i = 0; i < Pose.N; i++) {
            // Position and aim channels (x, y, z, yaw, pitch) follow a Hermite curve; the
            // remaining channels blend linearly.
            out[i] = i <= 4
                    ? h00 * p1[i] + h10 * dt * m1[i] + h01 * p2[i] + h11 * dt * m2[i]
                    : Mth.m_14179_(f, p1[i], p2[i]);
        }
        return Pose.of(out);
    }
    private static Pose point(Key[] keys, Pose from, int index) {
        return index == 0 ? from : keys[index - 1].pose;
    }
    private static float time(Key[] keys, int index) {
        return index == 0 ? 0f : keys[index - 1].t;
    }
    /**
     * Catmull-Rom style slope (units per tick) through a point, using its two neighbours. The spec
     * is taken over their time gap, so run multiplies by the segment length dt. For index 1 of
     * TP_STRIKES[0], the neighbours are from at t=0 and keys[1] at t=2.5, so the span is 2.5.
     */
    private static float[] tangent(Key[] keys, Pose from, int index, int n) {
        float[] tangent = new float[Pose.N];
        if (index <= 0 || index >= n - 1) return tangent;
        float[] a = point(keys, from, index - 1).values();
        float[] b = point(keys, from, index + 1).values();
        float[] c = point(keys, from, index).values();
        // Neighbour yaws are unwrapped around this point, so the slope never spans a 360 degree
        // jump.
        a[3] = c[3] + Mth.m_14177_(a[3] - c[3]);
        b[3] = c[3] + Mth.m_14177_(b[3] - c[3]);
        float span = Math.max(0.0001f, time(keys, index + 1) - time(keys, index - 1));
        for (int i = 0; i < Pose.N; i++) tangent[i] = (b[i] - a[i]) / span;
        // A key that barely moves from its neighbour on either side gets a zero tangent,
        // so the curve settles there instead of overshooting.
        float spatialIn = 0, spatialOut = 0;
        for (int i = 0; i < 5; i++) {
            spatialIn += Math.abs(c[i] - a[i]);
            spatialOut += Math.abs(b[i] - c[i]);
        }
        // The sum covers x, y, z, yaw and pitch together, mixing units and degrees. A hold key
        // such as the 5f key after CROSS[0] falls under 2 and stops dead.
        if (spatialIn < 2f || spatialOut < 2f) {
            tangent = new float[Pose.N];
        }
        return tangent;
    }

    public static Pose strike(boolean firstPerson, int strike, double age, Pose from) {
        Key[][] table = firstPerson ? FP_STRIKES : TP_STRIKES;
        // Out-of-range strike indexes clamp to the nearest of 0 to 3.
        return run(table[Mth.m_14045_(strike, 0, 3)], age, from);
    }

    public static float strikeLength(int strike) {
        // Only the third-person table is read. The first-person strikes must end at the same times
        // (8, 11, 13, 20).
        Key[] k = TP_STRIKES[Mth.m_14045_(strike, 0, 3)];
        return k[k.length - 1].t;
    }

    public static Pose plant(boolean firstPerson, double age, Pose from) {
        return run(firstPerson ? FP_PLANT : TP_PLANT, age, from);
    }

    public static Pose thrown(boolean firstPerson, double age, Pose from) {
        return run(firstPerson ? FP_THROW : TP_THROW, age, from);
    }

    public static Pose charge(boolean firstPerson, double age, int chargeTicks, Pose from) {
        double tick = Math.max(0, age);
        double winding = Math.min(tick, chargeTicks);
        // Whole-weapon spin that speeds up while charging and keeps turning once full.
        double yaw = 12.0 * winding + 17.0 * winding * winding / chargeTicks
                + Math.max(0, tick - chargeTicks) * 46.0;
        Pose core = firstPerson
                ? p(2f, 10f, 16f,  0f, 4f, 0f,  16f, 16f, 0f,  0f)
                : p(3f, 11f, 1f,   0f, 4f, 0f,  16f, 16f, 0f,  0f);
        core = core.shifted(0, (float) Math.sin(tick * 0.45) * 0.35f, 0).yaw((float) Mth.m_14175_(yaw));
        // Eases from the caller's pose into the charge pose over the first 5 ticks.
        float blend = (float) smooth(tick / 5.0);
        return blend >= 1f ? core : from.lerp(core, blend);
    }

    private static float ease(Ease ease, double f) {
        f = Mth.m_14008_(f, 0.0, 1.0);
        return switch (ease) {
            case SMOOTH -> (float) smooth(f);
            // OUT starts fast and settles. IN starts slowly.
            case OUT -> (float) (1.0 - Math.pow(1.0 - f, 2.8));
            case IN -> (float) Math.pow(f, 1.8);
        };
    }

    static double smooth(double f) {
        f = Mth.m_14008_(f, 0.0, 1.0);
        // Smoothstep on clamped input, so 0.5 maps to 0.5 with zero slope at both ends.
        return f * f * (3.0 - 2.0 * f);
    }

    /** Unit shaft direction from the pose's yaw and pitch. */
    public static Vector3f shaft(Pose pose) {
        // Yaw 0 and pitch 0 point along +z. Pitch +90 points along +y.
        float yaw = pose.yaw * 0.017453292f;
        float pitch = pose.pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch),
                Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /** Unit vector perpendicular to the shaft, turned about it by the pose roll. */
    public static Vector3f flat(Pose pose, Vector3f shaft) {
        Vector3f up = new Vector3f(0f, 1f, 0f).cross(shaft);
        // A near-vertical shaft makes Y × shaft vanish, so Z is used as the reference instead.
        if (up.lengthSquared() < 1.0e-4f) up = new Vector3f(0f, 0f, 1f).cross(shaft);
        up.normalize();
        Vector3f world = new Vector3f(shaft).cross(up).normalize();
        float rl = pose.roll * 0.017453292f;
        // Roll 0 gives up. Roll 90 gives shaft × up.
        return up.mul(Mth.m_14089_(rl)).add(world.mul(Mth.m_14031_(rl))).normalize();
    }

    /** Everything the renderers need for one frame: spear placement, the main and off
     *  arm angles, and how strongly the off arm holds the shaft. */
    public record Solve(float rx, float ry, float rz, float lx, float ly, float lz,
                        float offWeight, Vector3f pommel, Vector3f shaft, Vector3f flat,
                        Vector3f hand, float twist) {
        /** Spear tip. */
        public Vector3f tip() {
            return new Vector3f(pommel).add(new Vector3f(shaft).mul(LENGTH));
        }
    }

    // Arm length from shoulder to hand.
    private static final float ARM = 10f;

    /** Place the spear and solve the arms for a pose.  Shaft, grip and shoulders are
     *  turned about Y by the pose twist; the main arm reaches toward the grip and the
     *  off arm toward the second grip point along the shaft. */
    public static Solve solve(Pose pose, boolean leftHanded) {
        float hand = leftHanded ? -1f : 1f;
        float spin = pose.twist * 0.017453292f * hand;
        Vector3f forward = shaft(pose);
        Vector3f up = flat(pose, forward);
        // A left hand mirrors the shaft and flat across x before the twist. The twist itself is
        // negated through spin.
        if (hand < 0f) { forward.x = -forward.x; up.x = -up.x; }
        float side = 5f * hand;
        Vector3f shoulder = rotY(new Vector3f(side, -2f, 0f), spin);
        Vector3f shoulderOff = rotY(new Vector3f(-side, -2f, 0f), spin);
        Vector3f grip = new Vector3f(pose.x * hand, pose.y, pose.z);
        rotY(forward, spin);
        rotY(up, spin);
        rotY(grip, spin);
        Vector3f toGrip = new Vector3f(grip).sub(shoulder);
        if (toGrip.lengthSquared() < 1.0e-4f) toGrip.set(0f, -1f, 0f);
        Vector3f armDir = new Vector3f(toGrip).normalize();
        // The hand is always placed a full ARM length from the shoulder toward the grip, not at
        // the grip itself. The pommel follows the hand.
        Vector3f handPos = new Vector3f(shoulder).add(new Vector3f(armDir).mul(ARM));
        Vector3f pommel = new Vector3f(handPos).sub(new Vector3f(forward).mul(pose.slide));
        float[] main = armAngles(armDir);
        float ax = 0f, ay = 0f, az = 0f;
        float wgt = 0f;
        // Below this weight the off arm keeps zero angles and weight 0.
        if (pose.offW > 0.001f) {
            Vector3f offHand = new Vector3f(pommel).add(new Vector3f(forward).mul(pose.offAt));
            Vector3f toOff = new Vector3f(offHand).sub(shoulderOff);
            float len = toOff.length();
            // The off hand holds fully within ARM and fades to zero 7 units beyond. For example, a
            // distance of 13.5 gives 0.5.
            float reach = Mth.m_14036_(1f - (len - ARM) / 7f, 0f, 1f);
            wgt = reach * Mth.m_14036_(pose.offW, 0f, 1f);
            float[] off = armAngles(toOff.normalize());
            ax = off[0];
            ay = off[1];
            az = off[2];
        }
        return new Solve(main[0], main[1], main[2], ax, ay, az, wgt, pommel, forward, up, handPos, spin);
    }

    /** Unit arm direction to arm rotation angles about X and Z (radians). */
    private static float[] armAngles(Vector3f dir) {
        float fx = -dir.x, fy = -dir.y, fz = -dir.z;
        // Takes its angles from the reversed direction. The result has no rotation about Y.
        float rx = (float) Math.asin(Mth.m_14036_(fz, -1f, 1f));
        float rz = (float) Math.atan2(-fx, fy);
        return new float[]{rx, 0f, rz};
    }

    /** Turn about +Y, in place. */
    static Vector3f rotY(Vector3f v, float angle) {
        // Mutates and returns the same vector. solve relies on this for forward, up and grip.
        if (angle == 0f) return v;
        float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
        float x = v.x * c - v.z * s;
        float z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    /** Rotate a body-local vector into world space by the given body yaw. */
    public static Vector3f toWorld(Vector3f v, float bodyYaw) {
        float r = bodyYaw * 0.017453292f;
        // At body yaw 0, local +z stays world +z and local +x becomes world -x.
        float fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);      // local +z
        float lx = -Mth.m_14089_(r), lz = -Mth.m_14031_(r);     // local +x
        return new Vector3f(lx * v.x + fx * v.z, v.y, lz * v.x + fz * v.z);
    }

    public record Held(Vector3f pommel, Vector3f shaft, Vector3f flat, Vector3f grip,
                       Vector3f second, float offW) {
        public Vector3f tip() {
            return new Vector3f(pommel).add(new Vector3f(shaft).mul(LENGTH));
        }
    }

    /** Spear placement straight from a pose, without arm solving; {@code hand} mirrors x. */
    public static Held held(Pose pose, float hand) {
        Vector3f shaft = shaft(pose);
        Vector3f flat = flat(pose, shaft);
        // Mirroring follows the flat computation. Unlike solve, no twist is applied.
        shaft.x *= hand;
        flat.x *= hand;
        Vector3f grip = new Vector3f(pose.x * hand, pose.y, pose.z);
        Vector3f pommel = new Vector3f(grip).sub(new Vector3f(shaft).mul(pose.slide));
        Vector3f second = new Vector3f(pommel).add(new Vector3f(shaft).mul(pose.offAt));
        return new Held(pommel, shaft, flat, grip, second, Mth.m_14036_(pose.offW, 0f, 1f));
    }

    static int fill(boolean godForm) {
        return JudgmentRules.chargeTicks(godForm);
    }
}
