// Stand-in for Mojang's PoseStack: a real stack of JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    /** pushPose */ public void m_85836_() { Pose top = stack.peek(); stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal))); }
    /** popPose */ public void m_85849_() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }
    public void pushPose() { m_85836_(); }
    public void popPose() { m_85849_(); }
    /** last */ public Pose m_85850_() { return stack.peek(); }
    /** setIdentity */ public void m_166856_() { Pose top = stack.peek(); top.pose.identity(); top.normal.identity(); }
    /** mulPoseMatrix */ public void m_252931_(Matrix4f matrix) { stack.peek().pose.mul(matrix); }
    /** clear: whether only the root is left */ public boolean m_85851_() { return stack.size() == 1; }

    /** translate(float) */ public void m_252880_(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }
    /** translate(double) */ public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { m_252880_(x, y, z); }
    public void translate(double x, double y, double z) { m_85837_(x, y, z); }
    public void scale(float x, float y, float z) { m_85841_(x, y, z); }
    /** scale */ public void m_85841_(float x, float y, float z) {
        Pose top = stack.peek();
        top.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1 / x, 1 / y, 1 / z);
    }
    /** mulPose */ public void m_252781_(Quaternionf rotation) { Pose top = stack.peek(); top.pose.rotate(rotation); top.normal.rotate(rotation); }
    /** rotateAround */ public void m_272245_(Quaternionf rotation, float x, float y, float z) {
        Pose top = stack.peek();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        /** pose */ public Matrix4f m_252922_() { return pose; }
        /** normal */ public Matrix3f m_252943_() { return normal; }
    }
}
