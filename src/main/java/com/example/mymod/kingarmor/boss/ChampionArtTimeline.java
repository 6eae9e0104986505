package com.example.mymod.kingarmor.boss;

/**
 * Timing curves and paths the champion arts share between the server (where units move) and the
 * client (where the effects are drawn), so both trace the same shapes.
 */
public final class ChampionArtTimeline {
    /** The Imperial Barrage ends at this cast tick, after the last salvo (152) and fire (166). */
    public static final int BARRAGE_END = 170;
    /** The Full Moon rise lasts this many ticks and ends this high above the start. */
    public static final int MOON_RISE_TICKS = 100;
    public static final double MOON_RISE_HEIGHT = 4.5;
    /** Barrage lanes: five of them, 3.5 wide, 15 blocks either way along the flight. */
    public static final int LANES = 5;
    public static final double LANE_WIDTH = 3.5;
    public static final double LANE_HALF_LENGTH = 15.0;
    /** Radius of the counter's slide around the parry origin. */
    public static final double COUNTER_RADIUS = 2.6;

    private ChampionArtTimeline() {}

    /** Smoothstep with the input clamped to 0..1. */
    public static double smooth(double u) {
        u = clamp(u);
        return u * u * (3.0 - 2.0 * u);
    }

    /** Fast start, soft stop (cubic), the input clamped to 0..1. */
    public static double easeOut(double u) {
        double v = 1.0 - clamp(u);
        return 1.0 - v * v * v;
    }

    /** Height above the start of the Full Moon rise at a cast tick: 0 at 0, 4.5 from 100 on. */
    public static double moonLift(double tick) {
        return MOON_RISE_HEIGHT * smooth(tick / MOON_RISE_TICKS);
    }

    /** Point u (0..1) on the quadratic curve from a through the bend b to c, as {x, z}. */
    public static double[] bend(double ax, double az, double bx, double bz, double cx, double cz, double u) {
        u = clamp(u);
        double v = 1.0 - u;
        return new double[] {
                v * v * ax + 2.0 * v * u * bx + u * u * cx,
                v * v * az + 2.0 * v * u * bz + u * u * cz };
    }

    /**
     * Point of a vault from launch to land at u (0..1), as {x, y, z}: straight across, arcing up
     * by a third of the distance (at least 2 blocks) at the middle.
     */
    public static double[] vaultArc(double x0, double y0, double z0, double x1, double y1, double z1, double u) {
        u = clamp(u);
        double dx = x1 - x0;
        double dz = z1 - z0;
        double height = Math.max(2.0, Math.sqrt(dx * dx + dz * dz) / 3.0);
        return new double[] {
                x0 + dx * u,
                y0 + (y1 - y0) * u + Math.sin(u * Math.PI) * height,
                z0 + dz * u };
    }

    /**
     * The counter's slide around the parry origin: a half circle from in front of the origin
     * (along facing) round the given side (1 right, -1 left) to behind it, at phase p (0..1).
     * Returns {x, z}.
     */
    public static double[] counterPoint(double ox, double oz, double fx, double fz, int side, double p) {
        double length = Math.sqrt(fx * fx + fz * fz);
        if (length < 1.0e-6) {
            fx = 0.0;
            fz = 1.0;
            length = 1.0;
        }
        fx /= length;
        fz /= length;
        // the side direction is facing turned a quarter turn
        double sx = -fz * side;
        double sz = fx * side;
        double angle = clamp(p) * Math.PI;
        double along = Math.cos(angle) * COUNTER_RADIUS;
        double across = Math.sin(angle) * COUNTER_RADIUS;
        return new double[] { ox + fx * along + sx * across, oz + fz * along + sz * across };
    }

    /** Yaw (degrees, Minecraft convention) that faces the origin from the counter point at p. */
    public static float counterYaw(double ox, double oz, double fx, double fz, int side, double p) {
        double[] at = counterPoint(ox, oz, fx, fz, side, p);
        return (float) (Math.atan2(oz - at[1], ox - at[0]) * (180.0 / Math.PI)) - 90.0F;
    }

    /** Cross offset of lane k (0..4) from the barrage centre; salvos alternate offset 0 and 3.5. */
    public static double laneCentre(int k, double offset) {
        return (k - LANES / 2) * LANE_WIDTH * 2.0 + offset;
    }

    /** Whether a point (along the flight, across it) relative to the centre lies in a lane. */
    public static boolean inLane(double along, double across, double offset) {
        if (Math.abs(along) > LANE_HALF_LENGTH) return false;
        for (int k = 0; k < LANES; k++) {
            if (Math.abs(across - laneCentre(k, offset)) <= LANE_WIDTH / 2.0) return true;
        }
        return false;
    }

    private static double clamp(double u) {
        return u < 0.0 ? 0.0 : Math.min(u, 1.0);
    }
}
