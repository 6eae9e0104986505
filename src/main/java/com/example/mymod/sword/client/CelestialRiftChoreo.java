package com.example.mymod.sword.client;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Celestial Rift choreography — pure data + math, no engine link.
 *
 * Every move is authored as where the GRIP lands in model space and
 * where the BLADE points. The arm angles used to render are DERIVED
 * from that.
 */
public final class CelestialRiftChoreo {

    private CelestialRiftChoreo() {}

    /**
     * With COMBO_HITS {0, 3, 6, 10} the blade crosses center at ticks 1.2, 4.2, 7.2 and 11.2.
     */
    public static final float CROSS_LAG = 1.2f;

    /** One authored beat.
     *
     * x/y/z is the GRIP's position in model space, yaw/pitch aim the
     * blade. {@code two} > 0 fades in the off hand on the handle. */
    public record Pose(float x, float y, float z, float yaw, float pitch,
                       float roll, float twist, float two,
                       float offPitch, float offSpread) {

        /** Component-wise lerp; yaw takes the shortest way round. */
        Pose lerp(Pose o, float t) {
            // t is not clamped, so t outside 0..1 extrapolates every field.
            return new Pose(
                    Mth.m_14179_(t, x, o.x),
                    Mth.m_14179_(t, y, o.y),
                    Mth.m_14179_(t, z, o.z),
                    lerpAngle(t, yaw, o.yaw),
                    Mth.m_14179_(t, pitch, o.pitch),
                    Mth.m_14179_(t, roll, o.roll),
                    Mth.m_14179_(t, twist, o.twist),
                    Mth.m_14179_(t, two, o.two),
                    Mth.m_14179_(t, offPitch, o.offPitch),
                    Mth.m_14179_(t, offSpread, o.offSpread));
        }

        Pose roll(float v) {
            return new Pose(x, y, z, yaw, pitch, v, twist, two, offPitch, offSpread);
        }

        Pose twist(float v) {
            return new Pose(x, y, z, yaw, pitch, roll, v, two, offPitch, offSpread);
        }

        Pose two(float v) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, v, offPitch, offSpread);
        }

        Pose off(float v, float s) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, two, v, s);
        }

        /** Every driven field in one vector, in the layout {@link #of}
         * reads back (10 components). */
        float[] values() {
            // Index 3 must stay yaw and 0..4 the curved fields, because run() and tangent() index
            // this array directly.
            return new float[]{x, y, z, yaw, pitch, roll, twist, two, offPitch, offSpread};
        }

        /**
         * Needs at least 10 entries, in the order values() writes them.
         */
        static Pose of(float[] v) {
            return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
        }

        /** Rigid translation of the whole frame. */
        Pose shifted(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, twist, two, offPitch, offSpread);
        }

        /** Where the authored grip point sits in the model. */
        public Vector3f grip() {
            return new Vector3f(x, y, z);
        }

        /** Unit blade direction for this pose (grip → tip). */
        public Vector3f blade() {
            return CelestialRiftChoreo.direction(yaw, pitch);
        }
    }

    enum Ease { SMOOTH, OUT, IN }

    record Key(float t, Pose pose, Ease ease) {}

    /** Authored hit ticks within a combo, relative to start. */
    public static final int[] COMBO_HITS = {0, 3, 6, 10};
    public static final float COMBO_LENGTH = 15f;
    public static final float RETURN_TICKS = 5f;
    public static final float IAI_RETURN = 7f;

    /** Third-person and first-person render scales. */
    public static final float TP_SCALE = 0.85f;
    public static final float FP_SCALE = 1.3f;

    /** First-person blade reach in model units. */
    public static final float FP_TIP = 23.4f;

    /** Ready stances. */
    public static final Pose TP_REST = p(6f, -11.5f, 3.5f, 8f, 28f).off(0f, 4f);
    public static final Pose FP_REST = p(9f, -10f, 12f, -3f, 41f).roll(90f);

    public static final Pose TP_STANCE = p(-2.5f, -10.5f, 4.5f, -158f, -22f).twist(28f).off(26f, -14f);
    public static final Pose FP_STANCE = p(-4f, -6f, 15f, -112f, -16f).roll(0f);

    /** Post-draw forward presentation. */
    public static final Pose TP_ZANSHIN = p(9f, -8f, 6.5f, 72f, -26f).roll(25f).twist(-16f).off(-8f, 22f);
    public static final Pose FP_ZANSHIN = p(12f, -10f, 12f, 42f, -20f).roll(40f);

    private static Pose p(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 0, 0, 0, 0, 0);
    }

    /** A pose at the given grip whose blade angles back toward the view
     * axis at FP_TIP reach. */
    static Pose center(float x, float y, float z) {
        float lat = x * x + y * y;
        // 547.56 is FP_TIP squared (23.4 × 23.4). Once the grip's lateral offset reaches that
        // reach, dz falls back to FP_TIP rather than going negative.
        float dz = 547.56f > lat ? Mth.m_14116_(547.56f - lat) : FP_TIP;
        float yaw = (float) Math.toDegrees(Math.atan2(-x, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + dz * dz)));
        return p(x, y, z, yaw, pitch);
    }

    private static Key k(float t, Pose p) { return new Key(t, p, Ease.SMOOTH); }
    private static Key out(float t, Pose p) { return new Key(t, p, Ease.OUT); }
    private static Key in(float t, Pose p) { return new Key(t, p, Ease.IN); }

    /** Cubic Hermite sample through the keys: the segment's ease shapes
     * the parameter, x/y/z/yaw/pitch follow the curve and the remaining
     * fields blend linearly. Returns null past the last key. */
    private static Pose run(Key[] keys, double age, Pose entry) {
        if (age <= 0) return entry;
        // n counts the entry pose as point 0 plus one point per key. tangent() treats points 0 and
        // n-1 as flat ends.
        int n = keys.length + 1;
        // Keys must be non-empty and sorted by ascending t. An age exactly on the last key still
        // samples; only a later age gives null.
        if (age > keys[keys.length - 1].t) return null; // past the end
        int seg = 0;
        while (seg < keys.length && age > keys[seg].t) seg++;
        float ta = seg == 0 ? 0 : keys[seg - 1].t;
        float tb = keys[seg].t;
        // The 1e-4 floor stops two keys with the same t from dividing by zero.
        float u = ease(keys[seg].ease, (age - ta) / Math.max(1e-4f, tb - ta));
        Pose a = point(keys, entry, seg);
        Pose b = point(keys, entry, seg + 1);
        float[] pa = a.values(), pb = b.values();
        // Only yaw (index 3) is unwrapped, so the curve turns the short way round; pitch, roll and
        // the other fields are blended as authored.
        pb[3] = pa[3] + Mth.m_14177_(pb[3] - pa[3]); // keep the shortest way round
        float[] ma = tangent(keys, entry, seg, n);
        float[] mb = tangent(keys, entry, seg + 1, n);
        // h rescales the per-tick tangents to the segment's length. At u = 0.5 the weights are h00
        // = h01 = 0.5 and h10 = 0.125, h11 = -0.125.
        float h = tb - ta;
        float u2 = u * u, u3 = u2 * u;
        float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
        float[] out = new float[pa.length];
        for (int k = 0; k < pa.length; k++) {
            // Indices follow the values() layout, so 0..4 are x, y, z, yaw and pitch. Reordering
            // values() changes which fields curve.
            boolean curved = k <= 4; // x, y, z, yaw, pitch carry the stroke
            out[k] = curved
                    ? h00 * pa[k] + h10 * h * ma[k] + h01 * pb[k] + h11 * h * mb[k]
                    : Mth.m_14179_(u, pa[k], pb[k]);
        }
        return Pose.of(out);
    }

    private static Pose point(Key[] keys, Pose entry, int i) {
        return i == 0 ? entry : keys[i - 1].pose;
    }

    private static float time(Key[] keys, int i) {
        return i == 0 ? 0 : keys[i - 1].t;
    }

    /** Catmull-Rom tangent at key i (endpoints flat). */
    private static float[] tangent(Key[] keys, Pose entry, int i, int n) {
        float[] zero = new float[10];
        // The entry pose and the last key get zero slope, so the curved fields start and finish at
        // rest.
        if (i <= 0 || i >= n - 1) return zero;
        float[] prev = point(keys, entry, i - 1).values();
        float[] next = point(keys, entry, i + 1).values();
        // angle values must be direction-continuous (unwrap adjacency)
        float[] here = point(keys, entry, i).values();
        prev[3] = here[3] + Mth.m_14177_(prev[3] - here[3]);
        next[3] = here[3] + Mth.m_14177_(next[3] - here[3]);
        // Catmull-Rom slope spans both neighbours. For points at 1.2 and 3.3 ticks, dt is 2.1.
        float dt = Math.max(1e-4f, time(keys, i + 1) - time(keys, i - 1));
        float[] m = new float[10];
        for (int k = 0; k < 10; k++) m[k] = (next[k] - prev[k]) / dt;
        return m;
    }

    public static Pose combo(boolean fp, double age, Pose entry, Pose rest) {
        Key[] keys = fp ? FP_COMBO : TP_COMBO;
        Pose p = run(keys, age, entry);
        if (p != null) return p;
        // after the last key: hold it until the combo length, then
        // blend into the rest pose
        Pose last = keys[keys.length - 1].pose;
        // With the last key at 14 and COMBO_LENGTH 15, the last key holds until tick 15, then
        // blends to rest by tick 20.
        double after = age - Math.max(COMBO_LENGTH, keys[keys.length - 1].t);
        if (after <= 0) return last;
        return last.lerp(rest, (float) smooth(after / RETURN_TICKS));
    }

    public static boolean comboFinished(double age) {
        // Reads only TP_COMBO. This holds for first person only while FP_COMBO's last key is no
        // later; both end at 14, giving 15 + 5 = 20 ticks.
        return age >= Math.max(COMBO_LENGTH, TP_COMBO[TP_COMBO.length - 1].t) + RETURN_TICKS;
    }

    public static Pose stance(boolean fp, double age, Pose entry) {
        // The held stance breathes and slowly settles; it blends in from
        // the entry pose over the first 5 ticks.
        Pose base = fp ? FP_STANCE : TP_STANCE;
        // Breath swings ±0.25 with a period of about 28.6 ticks (2π / 0.22).
        float breath = (float) Math.sin(age * 0.22) * 0.25f;
        // Drift is 0 until tick 4 and complete at tick 21. It lowers the grip by 0.6 and, in third
        // person only, pulls it back by 0.4.
        float drift = (float) smooth(Mth.m_14008_((age - 4) / 17.0, 0, 1));
        base = base.shifted(0, breath - 0.6f * drift, fp ? 0 : -0.4f * drift);
        // The entry blend covers only the first 5 ticks; after that the base pose is returned
        // untouched.
        if (age >= 5.0) return base;
        return entry.lerp(base, (float) smooth(age / 5.0));
    }

    /** Iai: draw into zanshin until sheatheFrom, sheathe into stance
     * until resolveAt, then return to rest over IAI_RETURN ticks. */
    public static Pose iai(boolean fp, double age, Pose entry, Pose rest,
                           int sheatheFrom, int resolveAt) {
        Key[] draw = fp ? FP_DRAW : TP_DRAW;
        Pose zanshin = fp ? FP_ZANSHIN : TP_ZANSHIN;
        if (age < sheatheFrom) {
            Pose p = run(draw, age, entry);
            if (p != null) return p;
            // The draw's last key is at 6, so settling starts exactly where run() returns null and
            // completes at sheatheFrom. max(1, ...) keeps the divisor at least 1 when sheatheFrom
            // is 7 or less.
            float settle = (float) smooth(Mth.m_14008_((age - 6) / Math.max(1, sheatheFrom - 6), 0, 1));
            return zanshin.shifted(0, -0.5f * settle, 0);
        }
        // sheathe: start from the fully settled zanshin
        Pose settleFrom = zanshin.shifted(0, -0.5f, 0);
        if (age < resolveAt) {
            Pose p = run(fp ? FP_SHEATHE : TP_SHEATHE, age - sheatheFrom, settleFrom);
            // The sheathe keys last 14 ticks. A longer gap before resolveAt holds the static
            // stance, not the breathing one from stance().
            return p != null ? p : (fp ? FP_STANCE : TP_STANCE);
        }
        Pose stancePose = fp ? FP_STANCE : TP_STANCE;
        double after = age - resolveAt;
        if (after >= IAI_RETURN) return rest;
        // Holds the stance for 1.5 ticks, then blends over 5.5. After 4.25 ticks the blend is
        // halfway (0.5).
        return stancePose.lerp(rest, (float) smooth(Math.max(0, after - 1.5) / (IAI_RETURN - 1.5)));
    }

    public static boolean iaiFinished(double age, int resolveAt) {
        // Same cutoff at which iai() starts returning rest.
        return age >= resolveAt + IAI_RETURN;
    }

    private static float ease(Ease e, double u) {
        u = Mth.m_14008_(u, 0, 1);
        return switch (e) {
            case SMOOTH -> (float) smooth(u);
            // OUT starts fast and eases into the key; IN starts slow.
            case OUT -> (float) (1 - Math.pow(1 - u, 2.6));
            case IN -> (float) Math.pow(u, 1.8);
        };
    }

    static double smooth(double u) {
        u = Mth.m_14008_(u, 0, 1);
        // Slope is zero at both ends. For example, u = 0.25 gives 0.15625.
        return u * u * (3 - 2 * u);
    }

    private static float lerpAngle(float t, float a, float b) {
        float d = Mth.m_14177_(b - a);
        return a + d * t;
    }

    // ── Geometry: the single source of truth for posture ─────────────

    /** Unit blade direction from the two free angles. yaw 0 = model +Z
     * (toward facing), positive yaw = toward +X (model right). */
    public static Vector3f direction(float yawDeg, float pitchDeg) {
        // Degrees to radians (π/180). At pitch ±90 the result is straight up or down, whatever the
        // yaw.
        float y = yawDeg * 0.017453292f;
        float p = pitchDeg * 0.017453292f;
        return new Vector3f(Mth.m_14031_(y) * Mth.m_14089_(p),
                Mth.m_14031_(p),
                Mth.m_14089_(y) * Mth.m_14089_(p));
    }

    /** Flat-blade normal for a pointing direction, rolled by the given
     * angle about the blade's own axis. */
    public static Vector3f restingFlat(Vector3f b, float add) {
        Vector3f side = new Vector3f(0, 1, 0).cross(b); // up × blade
        // A blade within about 0.01 of vertical has no usable up × blade, so +Z is crossed
        // instead.
        if (side.lengthSquared() < 1e-4f) side = new Vector3f(0, 0, 1).cross(b);
        side.normalize();
        Vector3f up = new Vector3f(b).cross(side).normalize();
        float a = add * 0.017453292f;
        // add turns the flat from the horizontal side vector toward the blade-relative up.
        return side.mul(Mth.m_14089_(a)).add(up.mul(Mth.m_14031_(a))).normalize();
    }

    public static Vector3f flat(Vector3f b, float roll,
                                        Vector3f tipVel) {
        Vector3f resting = restingFlat(b, roll);
        float dot = b.dot(tipVel);
        // Assumes b is unit length. This strips the along-blade part of the tip velocity.
        Vector3f perp = new Vector3f(tipVel).sub(new Vector3f(b).mul(dot));
        float speed = perp.length();
        if (speed < 0.3f) return resting;
        // the cut face turns toward the plane the tip is moving in
        Vector3f target = new Vector3f(b).cross(perp).normalize();
        // Keeps the target on the resting side so the flat never flips 180°.
        if (target.dot(resting) < 0) target.negate();
        // Weight ramps from 0 at speed 0.3 to 1 at 5.3. A speed of 2.8 gives 0.5.
        float w = Mth.m_14036_((speed - 0.3f) / 5f, 0, 1);
        return resting.lerp(target, w).normalize();
    }

    /**
     * Derived arm angles for a pose. The main arm aims at the grip; when
     * two-handed the off arm aims at a second grip further down the
     * handle, fading out as that stretch runs past arm reach.
     */
    public record Solve(float rx, float ry, float rz, float lx, float ly, float lz,
                        float offWeight, Vector3f hand, Vector3f blade, float twist) {}

    // Shoulder pivots sit at ±5 in model X, -2 in Y.
    private static final float ARM = 10f; // forearm length

    /**
     * Twist rotates the whole pose about Y before the arms are solved;
     * left-handed mirrors the pose in X.
     */
    public static Solve solve(Pose p, boolean left) {
        float s = left ? -1 : 1;
        float tw = p.twist * 0.017453292f * s;
        Vector3f b = p.blade();
        // Mirroring negates X on blade and grip. The twist sign flips with s as well.
        b.x *= s;
        Vector3f g = new Vector3f(p.x * s, p.y, p.z);
        rotY(b, tw);
        rotY(g, tw);
        // Arm pivots spin on the body with the twist.
        Vector3f shR = rotY(new Vector3f(5 * s, -2, 0), tw);
        Vector3f shL = rotY(new Vector3f(-5 * s, -2, 0), tw);

        Vector3f gvec = new Vector3f(g).sub(shR);
        // Degenerate grip at the pivot: fall back to a straight hang.
        if (gvec.lengthSquared() < 1e-4f) {
            gvec.set(0, -1, 0);
        }
        Vector3f aim = new Vector3f(gvec).normalize();
        // The hand sits ARM units from the shoulder along the aim, whatever the grip's real
        // distance.
        Vector3f hand = new Vector3f(shR).add(new Vector3f(aim).mul(ARM));
        float[] main = armAngles(aim);

        float offWeight = 0;
        float[] off;
        if (p.two > 0.01f) {
            // The off-hand grip is 2.55 units back down the handle from the main hand.
            Vector3f gripL = new Vector3f(hand).sub(new Vector3f(b).mul(2.5500002f));
            Vector3f oldir = new Vector3f(gripL).sub(shL);
            float len = oldir.length();
            // Full weight up to ARM (10), none at 15 or more. A stretch of 12.5 gives 0.5.
            float reach = Mth.m_14036_(1 - (len - ARM) / (ARM * 0.5f), 0, 1);
            offWeight = reach * p.two;
            off = armAngles(oldir.normalize());
        } else {
            off = new float[]{0, 0, 0};
        }
        // Both roll slots are always 0. twist is returned in radians, signed for handedness.
        return new Solve(main[0], main[1], main[2],
                off[0], off[1], off[2], offWeight, hand, b, tw);
    }

    /** MC humanoid convention: forearm down = (0,-1,0) at zero angles. */
    private static float[] armAngles(Vector3f dir) {
        // A straight-down direction (0, -1, 0) yields all-zero angles.
        float fx = -dir.x, fy = -dir.y, fz = -dir.z;
        float pitch = (float) Math.asin(Mth.m_14036_(fz, -1, 1));
        float swing = (float) Math.atan2(-fx, fy);
        float roll = 0;
        return new float[]{pitch, roll, swing};
    }

    static Vector3f rotY(Vector3f v, float a) {
        // Rotates in place and returns the same vector, so callers pass copies.
        if (a == 0) return v;
        float c = Mth.m_14089_(a), sn = Mth.m_14031_(a);
        float nx = v.x * c - v.z * sn, nz = v.x * sn + v.z * c;
        v.x = nx;
        v.z = nz;
        return v;
    }

    /** Model-frame (x right, z forward) vector into WORLD frame for the
     * given body yaw. */
    public static Vector3f toWorld(Vector3f v, float bodyYaw) {
        float y = bodyYaw * 0.017453292f;
        float fx = -Mth.m_14031_(y), fz = Mth.m_14089_(y);
        float rx = -Mth.m_14089_(y), rz = -Mth.m_14031_(y);
        // Y passes through unchanged; only the horizontal plane turns with the body.
        return new Vector3f(rx * v.x + fx * v.z, v.y, rz * v.x + fz * v.z);
    }

    /** The pose with its grip AND blade rotated together about X through
     * the right shoulder pivot (angle in radians). */
    public static Pose swung(Pose p, float angle) {
        // Below 1e-4 radians the same instance is returned.
        if (Math.abs(angle) < 1e-4f) return p;
        // Always the right pivot, regardless of handedness or twist.
        Vector3f pivot = new Vector3f(5f, -2f, 0f); // right shoulder pivot
        Vector3f g = p.grip().sub(pivot);
        Vector3f b = p.blade();
        rotX(g, angle);
        rotX(b, angle);
        g.add(pivot);
        // re-express the swung blade as yaw/pitch
        float yaw = (float) Math.toDegrees(Math.atan2(b.x, b.z));
        float pit = (float) Math.toDegrees(Math.asin(Mth.m_14036_(b.y, -1, 1)));
        return new Pose(g.x, g.y, g.z, yaw, pit, p.roll, p.twist, p.two, p.offPitch, p.offSpread);
    }

    private static void rotX(Vector3f v, float a) {
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        float y = v.y * c - v.z * s, z = v.y * s + v.z * c;
        v.y = y;
        v.z = z;
    }

    // ── Keyframes ────────────────────────────────────────────────────

    private static final Key[] TP_COMBO;
    private static final Key[] FP_COMBO;
    private static final Key[] TP_DRAW;
    private static final Key[] FP_DRAW;
    private static final Key[] TP_SHEATHE;
    private static final Key[] FP_SHEATHE;

    static {
        // each cut crosses center CROSS_LAG ticks after its hit tick
        float c = CROSS_LAG;
        TP_COMBO = new Key[]{
            k(0.4f, p(8f, 2f, 2f, 52f, 60f).twist(-22f).off(10f, 18f)),
            in(c, p(3f, -3f, 10f, -6f, 4f).twist(4f).off(-10f, 14f)),
            out(c + 1.2f, p(-3f, -9f, 6f, -72f, -38f).twist(24f).off(-20f, 20f)),
            k(3.3f, p(-3.5f, -10f, 5f, -86f, -42f).twist(28f).off(-20f, 20f)),
            in(3f + c, p(2f, -4f, 10f, 2f, 0f).off(-12f, 14f)),
            out(3f + c + 1.2f, p(8f, 1f, 4f, 76f, 44f).twist(-24f).off(6f, 22f)),
            k(6.3f, p(9f, -3f, 3f, 96f, 6f).roll(90f).twist(-30f).off(-6f, 24f)),
            in(6f + c, p(2f, -3.5f, 11f, 0f, 3f).roll(90f).off(-14f, 16f)),
            out(6f + c + 1.2f, p(-6f, -4f, 6f, -96f, 4f).roll(90f).twist(30f).off(-24f, 20f)),
            k(9.4f, p(-6f, -6f, 1f, -128f, -8f).roll(90f).twist(46f).off(-30f, 10f)),
            in(10f + c, p(3f, -4.5f, 12f, 0f, -2f).roll(90f).twist(-4f).off(-12f, 18f)),
            out(10f + c + 1.6f, p(9f, -6f, 3f, 124f, -10f).roll(90f).twist(-50f).off(10f, 28f)),
            k(14f, p(8f, -7.5f, 3.5f, 112f, -16f).roll(70f).twist(-42f).off(8f, 26f))
        };
        FP_COMBO = new Key[]{
            k(0.4f, p(12f, -2f, 8f, 40f, 55f).roll(90f)),
            in(c, center(4f, -6f, 14f).roll(90f)),
            out(c + 1.2f, p(-7f, -13f, 11f, -55f, -35f).roll(90f)),
            k(3.3f, p(-8f, -13f, 10f, -60f, -40f).roll(90f)),
            in(3f + c, center(2f, -8f, 14f).roll(90f)),
            out(3f + c + 1.2f, p(12f, -3f, 9f, 55f, 45f).roll(90f)),
            k(6.3f, p(14f, -8f, 8f, 70f, 0f).roll(0f)),
            in(6f + c, center(2f, -6f, 15f).roll(0f)),
            out(6f + c + 1.2f, p(-12f, -8f, 9f, -70f, -4f).roll(0f)),
            k(9.4f, p(-12f, -9f, 6f, -85f, -6f).roll(0f)),
            in(10f + c, center(2f, -7f, 15f).roll(0f)),
            out(10f + c + 1.6f, p(14f, -9f, 8f, 88f, -8f).roll(0f)),
            k(14f, p(13f, -10f, 10f, 70f, -16f).roll(20f))
        };
        TP_DRAW = new Key[]{
            k(0.8f, p(0.5f, -8.5f, 9f, -60f, -6f).roll(90f).twist(18f).off(30f, -10f)),
            in(1.7f, p(2.5f, -5f, 11.5f, 0f, 2f).roll(90f).twist(2f).off(14f, -2f)),
            out(3f, p(10f, -4f, 5.5f, 108f, 2f).roll(90f).twist(-30f).off(-10f, 26f)),
            k(6f, TP_ZANSHIN)
        };
        FP_DRAW = new Key[]{
            k(0.8f, p(-3f, -10f, 13f, -55f, -8f).roll(90f)),
            in(1.7f, center(1f, -6f, 15f).roll(90f)),
            out(3f, p(15f, -7f, 9f, 95f, -2f).roll(90f)),
            k(6f, FP_ZANSHIN)
        };
        // Sheathe length in ticks. Its keys fall at 3.08, 7, 10.64 and 14.
        int sh = 14;
        TP_SHEATHE = new Key[]{
            k(sh * 0.22f, p(7f, -6f, 8f, 40f, -8f).roll(80f).twist(-8f).off(-2f, 18f)),
            k(sh * 0.5f, p(0.5f, -7.5f, 9.5f, -60f, -10f).roll(90f).twist(14f).off(18f, -6f)),
            k(sh * 0.76f, p(-1.5f, -9.5f, 7f, -150f, -18f).roll(20f).twist(24f).off(24f, -12f)),
            k(sh * 1.0f, TP_STANCE)
        };
        FP_SHEATHE = new Key[]{
            k(sh * 0.22f, p(10f, -9f, 12f, 30f, -12f).roll(70f)),
            k(sh * 0.5f, p(-2f, -10f, 13f, -60f, -10f).roll(90f)),
            k(sh * 0.76f, p(-5f, -12f, 10f, -140f, -20f).roll(30f)),
            k(sh * 1.0f, FP_STANCE)
        };
    }
}
