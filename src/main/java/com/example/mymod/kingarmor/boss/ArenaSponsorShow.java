package com.example.mymod.kingarmor.boss;

import net.minecraft.world.phys.Vec3;

/**
 * timing and geometry of the sponsor show: the thrown gift, the gaze and the counter.
 **/
public final class ArenaSponsorShow {

    /** offset of the thrower from the mark. */
    public static final Vec3 THROWER = new Vec3(-34.0, 215.0, 70.0);
    /** how far behind the thrower the throw starts. */
    public static final double BEHIND = 96.0;
    public static final int WINDUP = 80;
    /** blocks per tick. */
    public static final double SPEED = 18.0;

    private ArenaSponsorShow() {
    }

    /** the thrown-blades gift. */
    public static final int MOTHER_TICKS = 200;

    public static final int ASH_TICKS = 200;

    /** the gaze: when it starts, how long it holds and how long it stays on screen. */
    public static final int GAZE_AT = 60;
    public static final int GAZE_HOLD = 150;
    public static final int GAZE_SHOW = 270;
    public static final int GAZE_WEAKEN = 200;

    /** the counter window and display times. */
    public static final int COUNTER_BEFORE = 14;
    public static final int COUNTER_SHOW = 180;
    public static final int COUNTER_SHATTER = 90;

    /** the stage offset of the sponsor's eye. */
    public static final Vec3 GAZE_EYE = new Vec3(0.0, 55.0, -78.0);
    public static final double GAZE_RADIUS = 34.0;

    public static Vec3 thrower(Vec3 mark) {
        return mark.m_82549_(THROWER);
    }

    public static Vec3 direction(Vec3 mark) {
        // Normalizing the negated THROWER gives the same direction for every mark.
        return mark.m_82546_(thrower(mark)).m_82541_();
    }

    public static Vec3 origin(Vec3 mark) {
        // The start point lies BEHIND blocks further back along the same line, away from the mark.
        return thrower(mark).m_82546_(direction(mark).m_82490_(BEHIND));
    }

    /** ticks from the start of the windup until the throw reaches the mark. */
    public static int landing(Vec3 mark) {
        // The distance is always |THROWER| + 96, about 228.65 + 96 = 324.65 blocks. 324.65 / 18
        // rounds up to 19, so the result is 80 + 19 = 99 for any mark.
        return WINDUP + (int) Math.ceil(origin(mark).m_82554_(mark) / SPEED);
    }
}
