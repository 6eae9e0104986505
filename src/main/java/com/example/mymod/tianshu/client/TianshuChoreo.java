package com.example.mymod.tianshu.client;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Keyframed hand poses for the tianshu moves, in third person and first person.
 *
 * <p>Each move is a list of keys sampled by age; after the last key the pose
 * eases back toward rest. {@link #solve} turns a pose into arm angles and
 * mirrors it for left-handed players.
 */
public final class TianshuChoreo {

    private TianshuChoreo() {
    }

    public static final float CROSS_LAG = 1.5f;

    /** A hand pose: grip + blade direction + roll (deg). */
    public record Pose(float x, float y, float z, float yaw, float pitch,
                       float roll, float twist, float two,
                       float offPitch, float offSpread) {
        /**
         * Angles are blended linearly with no wrap-around. A yaw going from 170 to -170 sweeps
         * back through 0 rather than across 180.
         */
        Pose lerp(Pose o, float t) {
            return new Pose(
                    Mth.m_14179_(t, x, o.x), Mth.m_14179_(t, y, o.y), Mth.m_14179_(t, z, o.z),
                    Mth.m_14179_(t, yaw, o.yaw), Mth.m_14179_(t, pitch, o.pitch),
                    Mth.m_14179_(t, roll, o.roll), Mth.m_14179_(t, twist, o.twist),
                    Mth.m_14179_(t, two, o.two),
                    Mth.m_14179_(t, offPitch, o.offPitch),
                    Mth.m_14179_(t, offSpread, o.offSpread));
        }

        Pose roll(float r) {
            return new Pose(x, y, z, yaw, pitch, r, twist, two, offPitch, offSpread);
        }

        Pose twist(float t) {
            return new Pose(x, y, z, yaw, pitch, roll, t, two, offPitch, offSpread);
        }

        Pose two(float t) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, t, offPitch, offSpread);
        }

        Pose off(float op, float os) {
            return new Pose(x, y, z, yaw, pitch, roll, twist, two, op, os);
        }

        /** Grip position. */
        public Vector3f grip() {
            return new Vector3f(x, y, z);
        }

        /** Unit blade direction. */
        public Vector3f blade() {
            return direction(yaw, pitch);
        }
    }

    enum Ease {SMOOTH, OUT, IN}

    record Key(float t, Pose pose, Ease ease) {
    }

    public enum Move {
        L1(10f, new float[]{2f}),
        L2(11f, new float[]{2.5f}),
        R(22f, new float[]{1.5f, 5.5f, 9.5f, 14.5f});

        public final float length;
        /** Contact ticks within the move. */
        public final float[] contact;

        Move(float length, float[] contact) {
            this.length = length;
            this.contact = contact;
        }
    }

    /** Hit indices for the R move. */
    public static final int[] R_HITS = {0, 4, 8, 13};

    /** Ticks to ease from the last key back to rest. */
    public static final float RETURN_TICKS = 5f;

    /** Third-person render scale. */
    public static final float TP_SCALE = 0.85f;

    /** First-person render scale. */
    public static final float FP_SCALE = 1.35f;
    /** First-person tip reach used by {@link #center}. */
    public static final float FP_TIP = 23.76f;

    /** Third-person rest pose. */
    public static final Pose TP_REST = p(6f, -11.5f, 3.5f, 8f, 28f).off(0f, 4f);
    /** First-person rest pose. */
    public static final Pose FP_REST = p(9f, -10f, 12f, -3f, 41f).roll(90f);

    /**
     * Both tables are indexed by Move ordinal. Every Move needs key arrays in both, or sample()
     * hits a null array.
     */
    private static final Key[][] TP = new Key[Move.values().length][];
    private static final Key[][] FP = new Key[Move.values().length][];

    /** Shoulder-to-hand distance. */
    private static final float ARM = 10f;

    static {
        // ---- L1 third-person ----
        TP[Move.L1.ordinal()] = new Key[]{
                k(0.8f, p(6f, -7f, -3f, -4f, -8f).twist(-18f).off(8f, 6f)),
                out(2f, p(2.5f, -3.5f, 10f, -2f, -3f).twist(20f).off(-40f, 18f)),
                k(4.5f, p(2.5f, -3.8f, 9.8f, -2f, -4f).twist(18f).off(-36f, 16f)),
                k(7.5f, p(5.5f, -9f, 5f, 4f, 12f).twist(4f).off(-6f, 8f))};
        // ---- L2 third-person ----
        TP[Move.L2.ordinal()] = new Key[]{
                k(1f, p(6.5f, -5f, -4f, 4f, 0f).roll(90f).twist(-32f).off(30f, -10f)),
                out(2.5f, p(1.5f, -3f, 10.5f, 0f, -2f).roll(90f).twist(34f).off(-55f, 24f)),
                k(5.5f, p(1.5f, -3.3f, 10.3f, 0f, -3f).roll(90f).twist(30f).off(-50f, 22f)),
                k(8.5f, p(5.5f, -9f, 5f, 4f, 12f).twist(4f).off(-6f, 8f))};
        // ---- R third-person ----
        TP[Move.R.ordinal()] = new Key[]{
                k(0.7f, p(8f, 2f, 2f, 55f, 62f).twist(-24f).off(10f, 20f)),
                in(1.5f, p(3f, -3f, 10f, -6f, 4f).twist(4f).off(-10f, 14f)),
                out(2.8f, p(-3f, -9f, 6f, -72f, -38f).twist(26f).off(-22f, 20f)),
                k(4.3f, p(-3.5f, -10f, 5f, -88f, -44f).twist(30f).off(-20f, 20f)),
                in(5.5f, p(2f, -4f, 10f, 2f, 0f).off(-12f, 14f)),
                out(6.8f, p(8f, 1f, 4f, 76f, 46f).twist(-26f).off(6f, 22f)),
                k(8.3f, p(1.5f, 7f, 1f, 0f, 150f).two(1f)),
                in(9.5f, p(1f, -2f, 10.5f, 0f, 18f).two(1f)),
                out(10.6f, p(0.5f, -10f, 8f, 0f, -55f).two(1f)),
                k(12.4f, p(9f, -9f, -1f, 118f, -28f).two(1f).twist(-40f)),
                in(14.5f, p(2f, -3f, 11f, 0f, 6f).two(0.4f).twist(6f).off(-10f, 16f)),
                out(16f, p(-6f, 3f, 6f, -102f, 40f).twist(42f).off(-28f, 26f)),
                k(19f, p(-5f, 4f, 5f, -96f, 46f).twist(38f).off(-24f, 24f))
        };

        // ---- L1 first-person ----
        FP[Move.L1.ordinal()] = new Key[]{
                k(0.8f, p(7f, -9f, 6f, -16f, 18f).roll(20f)),
                out(2f, center(3.5f, -6.5f, 17f).roll(0f)),
                k(4.5f, center(3.5f, -6.7f, 16.5f).roll(0f)),
                k(7.5f, p(8f, -10f, 11f, -12f, 30f).roll(70f))};
        // ---- L2 first-person ----
        FP[Move.L2.ordinal()] = new Key[]{
                k(1f, p(10f, -8f, 3f, -6f, 10f).roll(90f)),
                out(2.5f, center(2f, -5f, 20f).roll(90f)),
                k(5.5f, center(2f, -5.2f, 19.5f).roll(90f)),
                k(8.5f, p(8f, -10f, 11f, -12f, 30f).roll(90f))};
        // ---- R first-person ----
        FP[Move.R.ordinal()] = new Key[]{
                k(0.7f, p(12f, -2f, 8f, 40f, 55f).roll(90f)),
                in(1.5f, center(4f, -6f, 14f).roll(90f)),
                out(2.8f, p(-7f, -13f, 11f, -55f, -35f).roll(90f)),
                k(4.3f, p(-8f, -13f, 10f, -60f, -40f).roll(90f)),
                in(5.5f, center(2f, -8f, 14f).roll(90f)),
                out(6.8f, p(12f, -3f, 9f, 55f, 45f).roll(90f)),
                k(8.3f, p(4f, -2f, 13f, 0f, 108f).roll(90f).two(1f)),
                in(9.5f, center(2f, -5f, 15f).roll(90f).two(1f)),
                out(10.6f, p(1f, -14f, 11f, 0f, -60f).roll(90f).two(1f)),
                k(12.4f, p(13f, -12f, 7f, 70f, -25f).roll(90f).two(1f)),
                in(14.5f, center(3f, -7f, 15f).roll(90f).two(0.4f)),
                out(16f, p(-7f, -4f, 14f, -60f, 48f).roll(90f)),
                k(19f, p(-6f, -3.5f, 14f, -56f, 50f).roll(90f))
        };
    }

    // ---- sampler ----
    /** Build a grip+blade pose from position, yaw, and pitch. */
    private static Pose p(float x, float y, float z, float yaw, float pitch) {
        return new Pose(x, y, z, yaw, pitch, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Pose at the given grip whose blade aims back across the view axis, with the tip at {@link #FP_TIP} reach.
     */
    static Pose center(float x, float y, float z) {
        float r2 = x * x + y * y;
        // 564.5376 is FP_TIP squared (23.76²). dz is chosen so the tip sits exactly FP_TIP from
        // the origin. Example: center(3.5, -6.5, 17) gives r2 = 54.5, dz ≈ 22.58 and yaw ≈ -8.8°.
        // The z argument only places the grip and does not affect the aim. If the grip's x/y lie
        // outside that radius, dz falls back to the full reach.
        float dz = (564.5376f > r2) ? Mth.m_14116_(564.5376f - r2) : 23.76f;  // FP_TIP²
        float yaw = (float) Math.toDegrees(Math.atan2(-x, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-y, Mth.m_14116_(x * x + dz * dz)));
        return p(x, y, z, yaw, pitch);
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
     * Pose at move age {@code ticks}: from the entry pose through the keys, then eased toward rest.
     */
    public static Pose sample(boolean fp, Move move, double ticks, Pose from, Pose rest) {
        Key[] keys = (fp ? FP : TP)[move.ordinal()];
        if (ticks <= 0) {
            return from;
        }
        // The first key blends from the caller's entry pose, so keys[0].t must be above zero. Keys
        // must be in ascending time order for the scan below.
        if (ticks <= keys[0].t) {
            return from.lerp(keys[0].pose, ease(keys[0].ease, ticks / keys[0].t));
        }
        for (int i = 1; i < keys.length; i++) {
            if (ticks <= keys[i].t) {
                double span = keys[i].t - keys[i - 1].t;
                return keys[i - 1].pose.lerp(keys[i].pose,
                        ease(keys[i].ease, (ticks - keys[i - 1].t) / span));
            }
        }

        Pose last = keys[keys.length - 1].pose;
        // The return to rest starts at whichever is later, move.length or the last key. For R that
        // is 22 rather than 19, so ticks 19–22 hold the last pose.
        double tail = ticks - Math.max(move.length, keys[keys.length - 1].t);
        if (tail <= 0) {
            return last;
        }
        // smooth() clamps, so from RETURN_TICKS past the start of the return the result is exactly
        // the rest pose.
        return last.lerp(rest, (float) smooth(tail / RETURN_TICKS));
    }

    /**
     * True once the move and its return to rest are over.
     */
    public static boolean finished(Move move, double ticks) {
        // This reads the third-person keys even for first person. That only matches sample() while
        // each move's last FP key time equals its last TP key time (7.5, 8.5, 19).
        Key[] keys = TP[move.ordinal()];
        return ticks >= Math.max(move.length, keys[keys.length - 1].t) + RETURN_TICKS;
    }

    private static float ease(Ease mode, double u) {
        u = Mth.m_14008_(u, 0.0, 1.0);
        return (float) switch (mode) {
            case SMOOTH -> smooth(u);
            // OUT covers most of the distance early and IN starts slowly. Both meet their
            // endpoints at u = 0 and u = 1.
            case OUT -> 1.0 - Math.pow(1.0 - u, 2.6);
            case IN -> Math.pow(u, 1.8);
        };
    }

    static double smooth(double u) {
        u = Mth.m_14008_(u, 0.0, 1.0);
        return u * u * (3.0 - 2.0 * u);
    }

    // ---- solver ----
    /**
     * Unit direction from yaw and pitch in degrees.
     */
    public static Vector3f direction(float yaw, float pitch) {
        float cy = yaw * 0.017453292f, cp = pitch * 0.017453292f;
        return new Vector3f(Mth.m_14031_(cy) * Mth.m_14089_(cp), Mth.m_14031_(cp),
                Mth.m_14089_(cy) * Mth.m_14089_(cp));
    }


    /**
     * Blade normal for the given roll while the blade is not moving.
     */
    public static Vector3f restingFlat(Vector3f dir, float roll) {
        Vector3f flat = new Vector3f(0, 1, 0).cross(dir);
        // When the blade is near vertical, its cross product with up vanishes, so Z is used as the
        // reference instead.
        if (flat.lengthSquared() < 1e-4f) {
            flat = new Vector3f(0, 0, 1).cross(dir);
        }
        flat.normalize();
        Vector3f up = new Vector3f(dir).cross(flat).normalize();
        float r = roll * 0.017453292f;
        return flat.mul(Mth.m_14089_(r)).add(up.mul(Mth.m_14031_(r))).normalize();
    }

    /** Blade normal turned toward the cutting plane in proportion to the tip's sideways speed. */
    public static Vector3f flat(Vector3f dir, float roll, Vector3f tipVel) {
        Vector3f rest = restingFlat(dir, roll);
        // Only tip motion across the blade counts. Sliding along the blade's own axis is removed.
        Vector3f perp = new Vector3f(tipVel).sub(new Vector3f(dir).mul(dir.dot(tipVel)));
        float speed = perp.length();
        if (speed < 0.3f) {
            return rest;
        }
        Vector3f cutPlane = new Vector3f(dir).cross(perp).normalize();
        // This keeps the cutting-plane normal on the same side as the resting normal, so a
        // reversing swing does not flip the blade face by 180°.
        if (cutPlane.dot(rest) < 0) {
            cutPlane.negate();
        }
        // The blend starts at a sideways speed of 0.3 and reaches full cut-plane alignment at 5.3.
        float blend = Mth.m_14036_((speed - 0.3f) / 5f, 0, 1);
        return rest.lerp(cutPlane, blend).normalize();
    }

    /**
     * Arm angles for both hands plus the solved hand position, blade and twist.
     */
    public record Solve(float rx, float ry, float rz, float lx, float ly, float lz, float offWeight,
        Vector3f hand, Vector3f blade, float twist) {
}
    /** Solves a pose into arm angles; a left-handed player gets the mirror image. */
    public static Solve solve(Pose pose, boolean leftHanded) {
        // For left-handed players the x axis and the twist sign are flipped, so both shoulders and
        // the whole pose come out mirrored.
        float s = leftHanded ? -1f : 1f;
        float yaw = pose.twist * 0.017453292f * s;
        Vector3f tip = pose.blade();
        tip.x *= s;
        Vector3f grip = new Vector3f(pose.x * s, pose.y, pose.z);
        rotY(tip, yaw);
        rotY(grip, yaw);
        Vector3f mainSh = rotY(new Vector3f(5f * s, -2f, 0), yaw);
        Vector3f offSh = rotY(new Vector3f(-5f * s, -2f, 0), yaw);
        Vector3f toGrip = new Vector3f(grip).sub(mainSh);
        // A grip right on the shoulder has no direction, so the arm hangs straight down instead.
        if (toGrip.lengthSquared() < 1e-4f) {
            toGrip.set(0, -1, 0);
        }
        Vector3f n = new Vector3f(toGrip).normalize();
        // The hand always sits exactly ARM from the shoulder, whatever the grip distance. The grip
        // only supplies the arm's direction.
        Vector3f hand = new Vector3f(mainSh).add(new Vector3f(n).mul(ARM));
        float[] a = armAngles(n);
        float offW = 0f;
        float[] off;
        if (pose.two > 0.01f) {
            // Off hand reaches for a point further along the blade; its weight fades with distance.
            Vector3f solveTip = new Vector3f(hand).sub(new Vector3f(tip).mul(2.5500002f));
            Vector3f dOff = new Vector3f(solveTip).sub(offSh);
            float tipReach = dOff.length();
            // The off hand has full weight when its reach is at most ARM (10) and none at 15. A
            // reach of 12.5 gives 0.5, which is then scaled by pose.two.
            float gSag = Mth.m_14036_(1f - (tipReach - ARM) / 5f, 0, 1);
            offW = gSag * pose.two;
            Vector3f n2 = dOff.normalize();
            off = armAngles(n2);
        } else off = new float[]{0, 0, 0};
        return new Solve(a[0], a[1], a[2],
                off[0], off[1], off[2], offW, hand, tip, yaw);
    }

    private static float[] armAngles(Vector3f n) {
        float dx = -n.x, dy = -n.y, dz = -n.z;
        // A straight-down direction (0, -1, 0) gives all-zero angles. The y rotation is always 0.
        return new float[]{(float) Math.asin(Mth.m_14036_(dz, -1f, 1f)), 0f,
                (float) Math.atan2(-dx, dy)};
    }

    static Vector3f rotY(Vector3f v, float a) {
        // This rotates the argument in place and returns that same instance, including when the
        // angle is zero.
        if (a == 0) {
            return v;
        }
        float c = Mth.m_14089_(a), sn = Mth.m_14031_(a);
        float nx = v.x * c - v.z * sn, nz = v.x * sn + v.z * c;
        v.x = nx;
        v.z = nz;
        return v;
    }

    /**
     * Rotates a body-local vector into world space for the given yaw.
     */
    public static Vector3f toWorld(Vector3f d, float yaw) {
        float r = yaw * 0.017453292f;
        // At yaw 0, local +z maps to world +z and local +x to world -x.
        float fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        float rx = -Mth.m_14089_(r), rz = -Mth.m_14031_(r);
        return new Vector3f(rx * d.x + fx * d.z, d.y, rz * d.x + fz * d.z);
    }

    /**
     * Rotates a pose's grip and blade about the main shoulder by {@code rad} around the X axis.
     */
    public static Pose swung(Pose p, float rad) {
        if (Math.abs(rad) < 1e-4f) {
            return p;
        }
        // This is the right-handed main shoulder used in solve(). swung() does no mirroring.
        Vector3f sh = new Vector3f(5f, -2f, 0f);
        Vector3f g = p.grip().sub(sh), b = p.blade();
        rotX(g, rad);
        rotX(b, rad);
        g.add(sh);
        // This inverts direction(): yaw comes from atan2(x, z) and pitch from asin(y). Pitch is
        // clamped against float drift past ±1.
        float yaw = (float) Math.toDegrees(Math.atan2(b.x, b.z));
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14036_(b.y, -1f, 1f)));
        return new Pose(g.x, g.y, g.z, yaw, pitch, p.roll, p.twist, p.two, p.offPitch, p.offSpread);
    }

    private static void rotX(Vector3f v, float a) {
        float c = Mth.m_14089_(a), sn = Mth.m_14031_(a);
        float ny = v.y * c - v.z * sn, nz = v.y * sn + v.z * c;
        v.y = ny;
        v.z = nz;
    }
}
