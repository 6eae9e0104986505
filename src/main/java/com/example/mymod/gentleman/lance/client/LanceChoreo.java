package com.example.mymod.gentleman.lance.client;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Poses of a lance bearer. A pose is the body's bank (spin, degrees), the lance's pitch from
 * straight ahead (couch, degrees; 90 is upright) and its swing across the body (swing, degrees),
 * the lift of the lance arm (0 at the side, 1 raised high) and the weight of the off hand on the
 * shaft (two). solve turns it into the lance's placement in body space (pixels; +z is forward,
 * +y is down the body, +x is the main-hand side).
 */
public final class LanceChoreo {

    public record Pose(float spin, float couch, float swing, float lift, float two) {
        Pose lerp(Pose o, float t) {
            return new Pose(Mth.m_14179_(t, spin, o.spin), Mth.m_14179_(t, couch, o.couch),
                    Mth.m_14179_(t, swing, o.swing), Mth.m_14179_(t, lift, o.lift), Mth.m_14179_(t, two, o.two));
        }
    }

    /**
     * twist: the body's turn toward the lance (radians); pole: the lance's direction; side: across
     * the lance, level; butt: where the butt sits; basis: lance space (y along the pole, x along
     * the side) to body space.
     */
    public record Solve(float twist, Vector3f pole, Vector3f side, Vector3f butt, Matrix3f basis) {}

    /** Upright at the side: carried. */
    public static final Pose REST = new Pose(0F, 80F, 0F, 0.1F, 0F);
    /** Raised high, calling the court. */
    public static final Pose CALL = new Pose(0F, 90F, 0F, 1F, 0F);
    /** Couched forward for the leap. */
    public static final Pose LEAP = new Pose(0F, 10F, 0F, 0.4F, 0.6F);
    /** Standing on the dais, lance planted upright. */
    public static final Pose STAND = new Pose(0F, 88F, 8F, 0.5F, 0.3F);
    /** Level across the body for a sweep. */
    public static final Pose SWEEP = new Pose(0F, 4F, 60F, 0.5F, 0.8F);

    /** The main-hand shoulder, in body pixels. */
    private static final Vector3f SHOULDER = new Vector3f(5F, -22F, 0F);
    /** Arm length, in pixels. */
    private static final float ARM = 10F;

    private LanceChoreo() {}

    public static Solve solve(Pose pose, boolean leftHanded) {
        float s = leftHanded ? -1F : 1F;
        float pitch = pose.couch() * Mth.f_13994_ / 180F;
        float swing = pose.swing() * Mth.f_13994_ / 180F * s;
        // Forward (+z) pitched up toward -y (up the body), then swung across toward -x.
        Vector3f pole = new Vector3f(-Mth.m_14031_(swing) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(swing) * Mth.m_14089_(pitch));
        Vector3f side = new Vector3f(pole).cross(0F, -1F, 0F);
        if (side.lengthSquared() < 1.0E-6F) side.set(s, 0F, 0F);
        side.normalize();
        // The hand hangs from the shoulder and rises with lift; the butt sits a little behind it.
        Vector3f hand = new Vector3f(SHOULDER.x * s, SHOULDER.y + ARM * (1F - pose.lift()), SHOULDER.z + ARM * 0.3F * pose.lift());
        Vector3f butt = new Vector3f(pole).mul(-6F).add(hand);
        Vector3f up = new Vector3f(side).cross(pole).normalize();
        Matrix3f basis = new Matrix3f(side, pole, up);
        float twist = swing * 0.35F + pose.two() * 0.1F * s;
        return new Solve(twist, pole, side, butt, basis);
    }
}
