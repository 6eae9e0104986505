/*
 * Lists each knight move as an enum constant with its animation key, length, lock tick, inclusive
 * hit window and damage, and holds the hit geometry for the plain attacks. hits tests a tick
 * against the window, and inShape tests a horizontal offset against the move's shape. byId maps a
 * stored ordinal back to a constant, and pose compares ordinals, so both depend on declaration
 * order.
 */
package com.example.mymod.gentleman.entity;

/**
 * The fixed move list: animation name, length, lock tick, hit window and damage, plus the
 * hit shape of each attack.
 */
public enum KnightMove {
    /**
     * A hitFrom of -1 makes hits false for every tick, for NONE and for every other -1 move.
     */
    NONE("", 0, 0, -1, -1, 0),
    THRUST("thrust", 22, 6, 10, 10, 8f),
    SWEEP("sweep", 26, 8, 14, 14, 9f),
    HEAVY("heavy", 40, 20, 26, 26, 14f),
    LUNGE("lunge", 30, 9, 10, 16, 10f),
    SPIN("spin", 28, 0, 14, 14, 9f),
    GUARD("guard", 24, 0, -1, -1, 0),
    RIDE_CLEAVE("ride_cleave", 16, 2, 8, 8, 12f),

    CHARGE_WINDUP("charge_windup", 70, 64, -1, -1, 0),
    CHARGE_RUN("charge_run", 400, 0, -1, -1, 0),
    DAZED("dazed", 60, 0, -1, -1, 0),
    HELM("helm", 80, 0, -1, -1, 0),
    CHALLENGE("challenge", 30, 0, -1, -1, 0),
    VOW("vow", 60, 0, -1, -1, 0),

    /**
     * These moves have hit windows but 0 damage, and inShape has no case for them, so it returns
     * false.
     */
    FLICK("flick", 14, 3, 5, 5, 0),
    BACKHAND("backhand", 14, 3, 5, 5, 0),
    TWIRL("twirl", 18, 0, 4, 10, 0),
    GRAND_SPIN("grand_spin", 22, 0, 11, 11, 0),
    PLANT("plant", 22, 6, 11, 11, 0),
    FLURRY("flurry", 56, 0, -1, -1, 0),
    SUMMON("summon", 36, 0, -1, -1, 0),
    PLUNGE_AIR("plunge_air", 400, 0, -1, -1, 0),
    PLUNGE("plunge", 30, 0, -1, -1, 0),
    ASCEND("ascend", 120, 0, -1, -1, 0),
    INVOKE("invoke", 160, 0, -1, -1, 0),

    COURT_LEAP("court_leap", 24, 0, -1, -1, 0),
    COURT_COIL("court_coil", 16, 0, -1, -1, 0),
    COURT_SWING("court_swing", 12, 0, -1, -1, 0),
    COURT_TWIRL("court_twirl", 400, 0, -1, -1, 0);

    public static final double THRUST_REACH = 4.8;
    public static final double THRUST_WIDTH = 1.6;
    public static final double SWEEP_RADIUS = 4.6;
    public static final double SWEEP_HALF_ANGLE = 80.0;
    public static final double HEAVY_REACH = 5.2;
    public static final double HEAVY_WIDTH = 2.6;
    public static final double LUNGE_DISTANCE = 7.0;
    public static final double LUNGE_TIP = 2.2;
    public static final double LUNGE_RADIUS = 1.8;
    public static final double SPIN_RADIUS = 4.4;
    public static final double CLEAVE_RADIUS = 5.5;
    public static final double CLEAVE_HALF_ANGLE = 100;

    /** Guard window, in ticks. */
    public static final int GUARD_FROM = 4;
    public static final int GUARD_TO = 20;
    public static final float GUARD_TAKEN = 0.4f;

    public final String animation;
    public final int length;
    public final int lockTick;
    public final int hitFrom;
    public final int hitTo;
    public final float damage;

    KnightMove(String animation, int length, int lockTick, int hitFrom, int hitTo, float damage) {
        this.animation = animation;
        this.length = length;
        this.lockTick = lockTick;
        this.hitFrom = hitFrom;
        this.hitTo = hitTo;
        this.damage = damage;
    }

    /** Moves from CHARGE_WINDUP onward are poses rather than plain attacks. */
    public boolean pose() {
        // Any constant declared after CHARGE_WINDUP counts as a pose, so inserting constants
        // shifts this split.
        return ordinal() >= CHARGE_WINDUP.ordinal();
    }

    /** Looks up a move by ordinal, NONE if out of range. */
    public static KnightMove byId(int id) {
        KnightMove[] all = values();
        // Out-of-range ids, negative or too large, give NONE instead of throwing.
        return id >= 0 && id < all.length ? all[id] : NONE;
    }

    public boolean hits(int tick) {
        // Both ends are inclusive: LUNGE hits on ticks 10 to 16, THRUST only on 10.
        return hitFrom >= 0 && tick >= hitFrom && tick <= hitTo;
    }

    /**
     * Does the horizontal offset from the knight (forward unit vector f) fall inside this
     * move's shape?
     */
    public boolean inShape(double dx, double dz, double fx, double fz, double slop) {
        // fwd is the distance along the forward vector and side the distance from the forward
        // line; both assume f is a unit vector.
        double fwd = dx * fx + dz * fz;
        double side = Math.abs(-dx * fz + dz * fx);
        double d = Math.sqrt(dx * dx + dz * dz);
        return switch (this) {
            // fwd above -0.3 lets targets just behind count; with slop 0 THRUST is a 4.8 by 1.6
            // box.
            case THRUST -> fwd > -0.3 && fwd <= THRUST_REACH + slop && side <= THRUST_WIDTH / 2 + slop;
            case HEAVY -> fwd > -0.3 && fwd <= HEAVY_REACH + slop && side <= HEAVY_WIDTH / 2 + slop;
            // Within 1 block any angle passes; otherwise the angle to forward, with its cosine
            // clamped against rounding, must be at most 80 degrees, and slop widens only the
            // radius.
            case SWEEP -> d <= SWEEP_RADIUS + slop && (d < 1 || Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, fwd / d)))) <= SWEEP_HALF_ANGLE);
            case SPIN -> d <= SPIN_RADIUS + slop;
            case RIDE_CLEAVE -> d <= CLEAVE_RADIUS + slop && (d < 1 || Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, fwd / d)))) <= CLEAVE_HALF_ANGLE);
            // A circle centred LUNGE_TIP ahead of the knight.
            case LUNGE -> {
                // Facing +x the tip is at (2.2, 0), so offset (3, 0) lies 0.8 from it, inside
                // radius 1.8.
                double tx = dx - fx * LUNGE_TIP, tz = dz - fz * LUNGE_TIP;
                yield Math.sqrt(tx * tx + tz * tz) <= LUNGE_RADIUS + slop;
            }
            default -> false;
        };
    }
}
