package com.example.mymod.kingarmor.relic.client;

/**
 * The spirit fox as a handful of triangles, in fox space: x forward, y up, z to the side, about
 * one block long. The gait (a running phase in radians) swings the legs and the tail.
 */
public final class SpiritFoxAmbushGeometry {
    /** A point of the fox's body. */
    public record Point(double x, double y, double z) {}

    /** Receives each triangle with its colour (0xRRGGBB) and opacity. */
    @FunctionalInterface
    public interface Sink {
        void triangle(Point a, Point b, Point c, int rgb, double alpha);
    }

    static final int BODY = 0xFFB347;
    static final int GLOW = 0xFFF1C9;
    static final int TIP = 0xFF6A1F;

    private SpiritFoxAmbushGeometry() {}

    public static void emit(double gait, Sink sink) {
        // body: a flat diamond seen from the side and from above
        Point chest = new Point(0.35, 0.45, 0), rump = new Point(-0.35, 0.42, 0);
        Point top = new Point(0.0, 0.6, 0), belly = new Point(0.0, 0.3, 0);
        Point left = new Point(0.0, 0.45, -0.16), right = new Point(0.0, 0.45, 0.16);
        sink.triangle(chest, top, rump, BODY, 0.9);
        sink.triangle(chest, belly, rump, BODY, 0.7);
        sink.triangle(chest, left, rump, BODY, 0.6);
        sink.triangle(chest, right, rump, BODY, 0.6);
        // head with its snout and two ears
        Point snout = new Point(0.68, 0.52, 0);
        Point crown = new Point(0.45, 0.66, 0);
        sink.triangle(chest, crown, snout, GLOW, 0.95);
        sink.triangle(crown, new Point(0.46, 0.82, -0.07), new Point(0.52, 0.66, -0.05), TIP, 0.9);
        sink.triangle(crown, new Point(0.46, 0.82, 0.07), new Point(0.52, 0.66, 0.05), TIP, 0.9);
        // tail: sways side to side with the gait
        double sway = Math.sin(gait) * 0.15;
        Point tailMid = new Point(-0.62, 0.55, sway * 0.5);
        Point tailTip = new Point(-0.9, 0.68, sway);
        sink.triangle(rump, tailMid, new Point(-0.5, 0.45, sway * 0.3), BODY, 0.8);
        sink.triangle(tailMid, tailTip, new Point(-0.72, 0.5, sway * 0.8), TIP, 0.85);
        // legs: front and hind pairs swing opposite each other
        for (int i = 0; i < 4; i++) {
            boolean front = i < 2;
            double side = (i % 2 == 0 ? -0.09 : 0.09);
            double phase = gait + (front ? 0 : Math.PI) + (i % 2 == 0 ? 0 : Math.PI);
            double hipX = front ? 0.25 : -0.25;
            double footX = hipX + Math.sin(phase) * 0.14;
            sink.triangle(new Point(hipX - 0.04, 0.38, side), new Point(hipX + 0.04, 0.38, side),
                    new Point(footX, 0.0, side), BODY, 0.75);
        }
    }
}
