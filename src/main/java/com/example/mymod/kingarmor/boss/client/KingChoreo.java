package com.example.mymod.kingarmor.boss.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Key poses for humanoid bodies and the solve that turns one into model angles.
 *
 * <p>A pose is written in the body's own frame, in model pixels: x to the right, y up from the
 * neck, z forward. It names where the weapon hand grips and which way the weapon points (yaw 0
 * forward, 90 to the right; pitch up; roll about the weapon's own axis), where the other hand is,
 * and how the body twists and leans, the legs stride and spread, and the head nods (degrees).
 */
public final class KingChoreo {

    private KingChoreo() {}

    /** Shoulder pivots in the body frame, as the vanilla humanoid model places them. */
    private static final float SHOULDER_X = 5f;
    private static final float SHOULDER_Y = -2f;
    /** From the shoulder pivot to the grip, in pixels. */
    private static final float ARM = 10f;
    /** The other hand's place when a pose names none: hanging at the side. */
    private static final float REST_LX = -6f, REST_LY = -11f, REST_LZ = 1f;

    /**
     * slide moves the grip along the weapon (in half lengths, negative toward the butt); off,
     * when not 0, puts the other hand on the weapon that far along it from the grip (in lengths)
     * instead of at lx, ly, lz.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll,
                       float slide, float off,
                       float lx, float ly, float lz,
                       float twist, float lean, float stride, float spread, float nod) {

        public Pose grip(float x, float y, float z) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        public Pose hands(float slide, float off) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        public Pose left(float lx, float ly, float lz) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        public Pose body(float twist, float lean) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        public Pose legs(float stride, float spread) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        public Pose nod(float nod) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist, lean, stride, spread, nod);
        }

        /** Blends every value toward b; angles take the short way round. */
        public Pose lerp(Pose b, float t) {
            return new Pose(Mth.m_14179_(t, x, b.x), Mth.m_14179_(t, y, b.y), Mth.m_14179_(t, z, b.z),
                    Mth.m_14189_(t, yaw, b.yaw), Mth.m_14189_(t, pitch, b.pitch), Mth.m_14189_(t, roll, b.roll),
                    Mth.m_14179_(t, slide, b.slide), Mth.m_14179_(t, off, b.off),
                    Mth.m_14179_(t, lx, b.lx), Mth.m_14179_(t, ly, b.ly), Mth.m_14179_(t, lz, b.lz),
                    Mth.m_14179_(t, twist, b.twist), Mth.m_14179_(t, lean, b.lean),
                    Mth.m_14179_(t, stride, b.stride), Mth.m_14179_(t, spread, b.spread),
                    Mth.m_14179_(t, nod, b.nod));
        }
    }

    /** A pose with the weapon hand at x, y, z and the weapon pointing along yaw, pitch, roll. */
    public static Pose p(float x, float y, float z, float yaw, float pitch, float roll) {
        return new Pose(x, y, z, yaw, pitch, roll, 0f, 0f, REST_LX, REST_LY, REST_LZ,
                0f, 0f, 0f, 0f, 0f);
    }

    /**
     * How a held weapon sits: its size, and, in the item's own model units (centred on the item),
     * the grip and the direction the business end points.
     */
    public enum Weapon {
        SABRE(1.0f, -0.28f, -0.28f, 1f, 1f, 0.9f),
        HALBERD(1.6f, -0.22f, -0.22f, 1f, 1f, 1.3f),
        RIDER_HALBERD(1.6f, -0.05f, -0.05f, 1f, 1f, 1.3f),
        SPEAR(1.5f, -0.25f, -0.25f, 1f, 1f, 1.3f),
        BOW(1.0f, 0f, 0f, 0f, 1f, 0.9f),
        BANNER(1.4f, 0f, -0.45f, 0f, 1f, 1.0f);

        public final float scale;
        private final Vector3f grip;
        private final Vector3f axis;
        private final float length;

        Weapon(float scale, float gx, float gy, float ax, float ay, float length) {
            this.scale = scale;
            this.grip = new Vector3f(gx, gy, 0f);
            this.axis = new Vector3f(ax, ay, 0f).normalize();
            this.length = length;
        }

        /** The weapon a stack is held as, or null for an empty hand. */
        public static Weapon of(ItemStack stack) {
            if (stack == null || stack.m_41619_()) return null;
            if (stack.m_41720_() instanceof AxeItem) return HALBERD;
            if (stack.m_41720_() instanceof TridentItem) return SPEAR;
            if (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem) return BOW;
            if (stack.m_41720_() instanceof BannerItem) return BANNER;
            return SABRE;
        }

        /** The point of the item that sits in the hand, moved along the weapon by slide. */
        public Vector3f itemPoint(float slide) {
            return new Vector3f(axis).mul(slide * length * 0.5f).add(grip);
        }

        /** The item's own axis, from grip toward its end. */
        Vector3f axis() {
            return new Vector3f(axis);
        }
    }

    /**
     * A solved pose: the reached grip and other hand (body frame, pixels), the weapon direction
     * (body frame, unit), the arm angles (radians, model convention; the other arm both on the
     * weapon and free, where the pose puts that hand) and the body values.
     */
    public record Solve(Weapon weapon, Vector3f hand, Vector3f leftHand, Vector3f direction,
                        float roll, float slide,
                        float rightX, float rightY, float leftX, float leftY,
                        float freeLeftX, float freeLeftY,
                        float twist, float lean, float stride, float spread, float nod) {}

    public static Solve solve(Pose pose, Weapon weapon) {
        float twist = pose.twist() * Mth.f_14130_;
        Vector3f right = shoulder(1f, twist);
        Vector3f left = shoulder(-1f, twist);
        Vector3f dir = direction(pose.yaw(), pose.pitch());
        Vector3f hand = reach(right, new Vector3f(pose.x(), pose.y(), pose.z()));
        Vector3f other = pose.off() != 0f
                ? new Vector3f(dir).mul(pose.off() * weapon.length * weapon.scale * 16f).add(hand)
                : new Vector3f(pose.lx(), pose.ly(), pose.lz());
        Vector3f leftHand = reach(left, other);
        float[] ra = armAngles(right, hand);
        float[] la = armAngles(left, leftHand);
        float[] free = armAngles(left, reach(left, new Vector3f(pose.lx(), pose.ly(), pose.lz())));
        return new Solve(weapon, hand, leftHand, dir, pose.roll(), pose.slide(),
                ra[0], ra[1], la[0], la[1], free[0], free[1],
                twist, pose.lean() * Mth.f_14130_, pose.stride() * Mth.f_14130_,
                pose.spread() * Mth.f_14130_, pose.nod() * Mth.f_14130_);
    }

    /**
     * Puts the solve on the model: body, head, arms and legs. An armed body's other hand joins the
     * weapon where the pose asks it to; an unarmed one keeps that hand where the pose puts it.
     * Mounted legs take the saddle instead of the stride.
     */
    public static void applyTo(HumanoidModel<?> model, Solve s, boolean armed, boolean mounted) {
        model.f_102810_.f_104203_ = s.lean();
        model.f_102810_.f_104204_ = s.twist();
        // Arm pivots follow the body's turn, as the vanilla attack swing moves them.
        model.f_102811_.f_104202_ = Mth.m_14031_(s.twist()) * SHOULDER_X;
        model.f_102811_.f_104200_ = -Mth.m_14089_(s.twist()) * SHOULDER_X;
        model.f_102812_.f_104202_ = -Mth.m_14031_(s.twist()) * SHOULDER_X;
        model.f_102812_.f_104200_ = Mth.m_14089_(s.twist()) * SHOULDER_X;
        model.f_102811_.f_104203_ = s.rightX();
        model.f_102811_.f_104204_ = s.rightY();
        model.f_102811_.f_104205_ = 0f;
        model.f_102812_.f_104203_ = armed ? s.leftX() : s.freeLeftX();
        model.f_102812_.f_104204_ = armed ? s.leftY() : s.freeLeftY();
        model.f_102812_.f_104205_ = 0f;
        model.f_102808_.f_104203_ = s.nod();
        if (mounted) {
            model.f_102813_.f_104203_ = -1.4137167f;
            model.f_102813_.f_104204_ = 0.31415927f;
            model.f_102813_.f_104205_ = 0.07853982f;
            model.f_102814_.f_104203_ = -1.4137167f;
            model.f_102814_.f_104204_ = -0.31415927f;
            model.f_102814_.f_104205_ = -0.07853982f;
        } else {
            // The right leg steps forward by the stride, the left trails by half of it.
            model.f_102813_.f_104203_ = -s.stride();
            model.f_102814_.f_104203_ = s.stride() * 0.5f;
            model.f_102813_.f_104205_ = s.spread() * 0.5f;
            model.f_102814_.f_104205_ = -s.spread() * 0.5f;
            model.f_102813_.f_104204_ = 0f;
            model.f_102814_.f_104204_ = 0f;
        }
        model.f_102809_.m_104315_(model.f_102808_); // hat follows the head
    }

    /**
     * The item's turn into the model frame: its axis onto the weapon direction and its flat
     * turned by the roll. The model frame is the body frame with every axis reversed.
     */
    public static Matrix3f weaponBasis(Solve s) {
        Vector3f a = s.weapon().axis();
        Vector3f n = new Vector3f(0f, 0f, 1f);
        Vector3f b = new Vector3f(n).cross(a);
        Vector3f A = new Vector3f(s.direction()).negate();
        Vector3f up = new Vector3f(0f, -1f, 0f);
        Vector3f N = new Vector3f(up).cross(A);
        if (N.lengthSquared() < 1.0E-6f) N.set(1f, 0f, 0f).cross(A);
        N.normalize();
        float roll = s.roll() * Mth.f_14130_;
        Vector3f turned = new Vector3f(A).cross(N).mul(Mth.m_14031_(roll));
        N.mul(Mth.m_14089_(roll)).add(turned).normalize();
        Vector3f B = new Vector3f(N).cross(A);
        Matrix3f target = new Matrix3f(A.x, A.y, A.z, B.x, B.y, B.z, N.x, N.y, N.z);
        Matrix3f source = new Matrix3f(a.x, a.y, a.z, b.x, b.y, b.z, n.x, n.y, n.z);
        return target.mul(source.transpose());
    }

    private static Vector3f shoulder(float side, float twist) {
        // The pivot turns with the body about the spine.
        return new Vector3f(side * Mth.m_14089_(twist) * SHOULDER_X, SHOULDER_Y,
                -side * Mth.m_14031_(twist) * SHOULDER_X);
    }

    private static Vector3f direction(float yawDeg, float pitchDeg) {
        float yaw = yawDeg * Mth.f_14130_;
        float pitch = pitchDeg * Mth.f_14130_;
        return new Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch), Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /** The arm is straight: the hand ends ARM from the shoulder, toward the target. */
    private static Vector3f reach(Vector3f shoulder, Vector3f target) {
        Vector3f d = new Vector3f(target).sub(shoulder);
        if (d.lengthSquared() < 1.0E-6f) d.set(0f, -1f, 0f);
        return d.normalize().mul(ARM).add(shoulder);
    }

    /**
     * xRot and yRot that point a hanging arm (model +y) from the shoulder to the hand. The model
     * frame reverses the body frame's axes.
     */
    private static float[] armAngles(Vector3f shoulder, Vector3f hand) {
        Vector3f v = new Vector3f(hand).sub(shoulder).negate().normalize();
        float flat = (float) Math.sqrt(v.x * v.x + v.z * v.z);
        float x = (float) Mth.m_14136_(-flat, v.y);
        float y = flat < 1.0E-4f ? 0f : (float) Mth.m_14136_(-v.x, -v.z);
        return new float[] {x, y};
    }
}
