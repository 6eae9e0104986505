// Stand-in for Mojang's PoseStack: a real stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    /** translate(double) */ public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    /** translate(float) */ public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }
    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0F) p.normal.scale(-1F);
            return;
        }
        float ix = 1F / x, iy = 1F / y, iz = 1F / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(k * ix, k * iy, k * iz);
    }
    /** mulPose */ public void m_252781_(Quaternionf q) { Pose p = stack.getLast(); p.pose.rotate(q); p.normal.rotate(q); }
    /** rotateAround */
    public void m_272245_(Quaternionf q, float x, float y, float z) {
        Pose p = stack.getLast(); p.pose.rotateAround(q, x, y, z); p.normal.rotate(q);
    }
    /** mulPoseMatrix */ public void m_252931_(Matrix4f m) { stack.getLast().pose.mul(m); }
    /** pushPose */ public void m_85836_() { Pose p = stack.getLast(); stack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
    /** popPose */ public void m_85849_() { stack.removeLast(); }
    /** last */ public Pose m_85850_() { return stack.getLast(); }
    /** clear */ public boolean m_85851_() { return stack.size() == 1; }
    /** setIdentity */ public void m_166856_() { Pose p = stack.getLast(); p.pose.identity(); p.normal.identity(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        /** pose */ public Matrix4f m_252922_() { return pose; }
        /** normal */ public Matrix3f m_252943_() { return normal; }
    }
}
