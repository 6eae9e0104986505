// Stand-in for Mojang's PoseStack: a real stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_85850_().pose.translate((float) x, (float) y, (float) z);
    }
    /** translate(float) */ public void m_252880_(float x, float y, float z) { m_85850_().pose.translate(x, y, z); }
    public void translate(float x, float y, float z) { m_252880_(x, y, z); }
    public void translate(double x, double y, double z) { m_85837_(x, y, z); }
    public void scale(float x, float y, float z) { m_85841_(x, y, z); }
    public void pushPose() { m_85836_(); }
    public void popPose() { m_85849_(); }
    public void mulPose(Quaternionf rotation) { m_252781_(rotation); }
    public void mulPoseMatrix(Matrix4f matrix) { m_85850_().pose.mul(matrix); }
    /** rotateAround: turns about the point (x, y, z) */
    public void m_272245_(Quaternionf rotation, float x, float y, float z) {
        Pose p = m_85850_();
        p.pose.rotateAround(rotation, x, y, z);
        p.normal.rotate(rotation);
    }
    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose p = m_85850_();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1.0F);
        } else {
            // Unlike Mojang's PoseStack, which also multiplies these inverse factors by the
            // inverse cube root of their product to keep the normal matrix normalized, this stub
            // scales the normals by the bare inverses.
            p.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }
    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        Pose p = m_85850_();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }
    /** pushPose */
    public void m_85836_() {
        Pose p = m_85850_();
        poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }
    /** popPose */ public void m_85849_() { poses.removeLast(); }
    /** setIdentity */
    public void m_166856_() {
        Pose p = m_85850_();
        p.pose.identity();
        p.normal.identity();
    }
    /** last */ public Pose m_85850_() { return poses.getLast(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */ public Matrix4f m_252922_() { return pose; }
        /** normal */ public Matrix3f m_252943_() { return normal; }
    }

    /** mulPoseMatrix */ public void m_252931_(org.joml.Matrix4f m) { m_85850_().pose.mul(m); }
}
