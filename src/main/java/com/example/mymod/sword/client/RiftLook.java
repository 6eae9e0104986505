/*
 * Defines the drawing hooks that one visual style of sword rift must provide (ring, scabbard,
 * draw, cut, hit, trail, burst and an optional resolve), plus shared geometry helpers. `of` maps
 * an integer to one of six singleton styles. Every hook receives a `Ctx` bundling the brush, the
 * portal batch, the camera and the current time. `sweep` lays a slash line through the targets'
 * centroid. The other static helpers either build direction vectors or pass easing and hashing
 * through to `VictoryBrush`.
 */
package com.example.mymod.sword.client;

import com.example.mymod.victory.client.VictoryBrush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

interface RiftLook {

    record Ctx(VictoryBrush brush, RiftPortal portal, Vec3 camera, double now) {
    }

    /**
     * `broken` holds NaN while the cut is intact, so `isBroken` tests for NaN rather than
     * comparing against a sentinel number.
     */
    record CutTime(double age, double broken, float orphan) {

        boolean isBroken() {
            return !Double.isNaN(broken);
        }
    }

    void ring(Ctx ctx, Vec3 feet, double range, double hold, float alpha, long seed);

    void scabbard(Ctx ctx, Vec3 mouth, Vec3 end, Vec3 side, double halfWidth, float alpha);

    void draw(Ctx ctx, Vec3 chest, Vec3 forward, double range, double age, boolean perfect, long seed);

    void cut(Ctx ctx, Vec3 at, Vec3 axis, double length, CutTime time, int index, long seed, Vec3 previous);

    void hit(Ctx ctx, Vec3 at, int carried, double age, boolean perfect, long seed);

    void trail(Ctx ctx, Vec3[] roots, Vec3[] tips, float[] fade, int n, boolean finisher, long seed);

    /**
     * A no-op by default, so a style that has no resolve effect draws nothing here.
     */
    default void resolve(Ctx c, Vec3 feet, double range, double age, boolean perfect, long seed) {
    }

    void burst(Ctx ctx, Vec3 feet, Vec3 facing, double range, double age, List<Vec3> targets, long seed);

    default boolean resolveYieldsToBurst() { return false; }

    /**
     * Values 1 to 5 select a style; any other value, including 0 or a negative, falls back to
     * `RiftBoundary`.
     */
    static RiftLook of(int grid) {
        switch (grid) {
            case 1:
                return RiftSilk.INSTANCE;
            case 2:
                return RiftPrism.INSTANCE;
            case 3:
                return RiftAstral.INSTANCE;
            case 4:
                return RiftHeaven.INSTANCE;
            case 5:
                return RiftAbyss.INSTANCE;
            default:
                return RiftBoundary.INSTANCE;
        }
    }


    record Sweep(Vec3 center, Vec3 axis, Vec3 forward, double length, List<Vec3> order) {
        /**
         * The endpoints lie half the length either side of the center along the axis, so from() to
         * to() spans exactly `length`.
         */
        Vec3 from() {
            return center.m_82546_(axis.m_82490_(length * 0.5));
        }

        Vec3 to() {
            return center.m_82549_(axis.m_82490_(length * 0.5));
        }

    }

    // Builds a slash line through the targets' centroid, ordering targets along the slightly tilted axis.
    static Sweep sweep(Vec3 feet, Vec3 facing, double range, List<Vec3> targets, long seed) {
        // Facing is flattened onto the horizontal plane. If it points almost straight up or down
        // (squared length under 1e-6), +Z is used so that normalizing never divides by near zero.
        Vec3 hand = new Vec3(facing.f_82479_, 0.0, facing.f_82481_);
        hand = hand.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : hand.m_82541_();
        Vec3 right = VictoryBrush.right(hand);
        Vec3 anchor;
        // With no targets the line is anchored at chest height (1.2 up), 0.45 of the range ahead
        // of the feet.
        if (targets.isEmpty()) {
            anchor = feet.m_82520_(0.0, 1.2, 0.0).m_82549_(hand.m_82490_(range * 0.45));
        } else {
            Vec3 sum = Vec3.f_82478_;
            for (Vec3 sc : targets) {
                sum = sum.m_82549_(sc);
            }
            anchor = sum.m_82490_(1.0 / targets.size());
        }
        double lo = 0.0;
        double hi = 0.0;
        for (Vec3 sc : targets) {
            double axial = sc.m_82546_(anchor).m_82526_(right);
            lo = Math.min(lo, axial);
            hi = Math.max(hi, axial);
        }
        // For example, range 8 gives a minimum of 11.2. Targets spread 10 apart along `right` give
        // 10 + 6 = 16, so the length is 16.
        double length = Math.max(range * 1.4, hi - lo + 6.0);
        // The hashed tilt is (hash - 0.5) * 0.35 radians about the facing vector; a hash of 0.9
        // tilts the axis by 0.14 radians.
        Vec3 axis = rotate(right, hand, (RiftLook.hash(seed, 77) - 0.5) * 0.35);
        // Sorts a copy, leaving the caller's list unchanged, and orders by projection onto the
        // tilted axis rather than onto `right`.
        List<Vec3> order = new ArrayList<>(targets);
        order.sort(Comparator.comparingDouble(sc -> sc.m_82546_(anchor).m_82526_(axis)));
        return new Sweep(anchor, axis, hand, length, order);
    }


    Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    double BURST_SHOW = 32.0;

    /**
     * Yaw and tilt are in radians; y is sin(tilt) and the horizontal part is scaled by cos(tilt),
     * giving a unit direction.
     */
    static Vec3 axis(float yaw, float tilt) {
        double c = Math.cos(tilt);
        return new Vec3(Math.cos(yaw) * c, Math.sin(tilt), Math.sin(yaw) * c).m_82541_();
    }

    /**
     * Returns a unit side vector perpendicular to both the axis and the line to the camera, so a
     * strip built on it faces the viewer. If the axis points at the camera it falls back to the
     * cross product with up, then to +X.
     */
    static Vec3 facing(Vec3 axis, Vec3 at, Vec3 camera) {
        Vec3 view = camera.m_82546_(at);
        Vec3 side = axis.m_82537_(view);
        if (side.m_82556_() < 1e-8) {
            side = axis.m_82537_(UP);
        }
        if (side.m_82556_() < 1e-8) {
            side = new Vec3(1, 0, 0);
        }
        return side.m_82541_();
    }

    /**
     * The cross product with up fails for a vertical axis, so +X is used in that case.
     */
    static Vec3 perpendicular(Vec3 axis) {
        Vec3 p = axis.m_82537_(UP);
        if (p.m_82556_() < 1e-6) {
            p = axis.m_82537_(new Vec3(1, 0, 0));
        }
        return p.m_82541_();
    }

    static float hash(long seed, int salt) {
        return VictoryBrush.hash(seed, salt);
    }

    static float span(double t, double from, double length) {
        return VictoryBrush.span(t, from, length);
    }

    static float easeOut(float p) {
        return VictoryBrush.easeOut(p);
    }

    static float smooth(float p) {
        return VictoryBrush.smooth(p);
    }

    static float envelope(double t, double life, double fadeIn, double fadeOut) {
        return VictoryBrush.envelope(t, life, fadeIn, fadeOut);
    }

    static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        return VictoryBrush.rotate(v, axis, angle);
    }

    /**
     * Picks a point on the unit sphere from an angle and a height z = 2h - 1, with ring radius
     * sqrt(1 - z²); the max guards against rounding below zero.
     */
    static Vec3 scatter(long seed, int salt) {
        double a = RiftLook.hash(seed, salt) * (float) (Math.PI * 2);
        double z = RiftLook.hash(seed, salt + 31) * 2.0F - 1.0F;
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }

    static float[] fill(int n, float value) {
        float[] result = new float[n];
        Arrays.fill(result, value);
        return result;
    }

    static int[] fill(int n, int value) {
        int[] result = new int[n];
        Arrays.fill(result, value);
        return result;
    }

}
