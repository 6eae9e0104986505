package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One frame of a Grand cast, resolved once and shared by every show:
 * phases, the camera and the turned geometry of the throw.
 */
public final class GrandFrame {

    public final GrandJudgmentClientState.VisualCast cast;
    public final float partial;
    /** Show-local attack progress in ticks. */
    public final float phase;
    /** Cinematic intensity of the show. */
    public final float strength;

    public final Vec3 eye, left, up;
    /** Unit direction of the shown spear flight; straight down if degenerate. */
    public final Vec3 axis, right, ortho;
    /** Cast origin turned onto the shown direction. */
    public final Vec3 serverOrigin;
    /** The turned origin pulled back along the axis. */
    public final Vec3 origin;
    /** A point further back along the axis from the origin. */
    public final Vec3 aperture;
    /** Landing target of the cast. */
    public final Vec3 target;
    /** Visual spear position turned onto the shown direction. */
    public final Vec3 tip;

    public final float w, r0;
    public final float charge, breath, flash, loose;
    public final float landed, endedAt, ended;
    public final JudgmentfallSky.Landing landing;
    /** The landing contact point after landing; null before. */
    public final Vec3 struck;
    /** Flight time in ticks from the turned origin to the target. */
    public final float flight;
    /** Stable per-cast seed derived from the cast id. */
    public final long seed;

    GrandFrame(GrandJudgmentClientState.VisualCast cast, Camera camera,
            float partial, float strength) {
        this.cast = cast;
        this.partial = partial;
        this.strength = strength;
        eye = camera.m_90583_();
        left = new Vec3(camera.m_252775_());
        up = new Vec3(camera.m_253028_());

        Vec3 dir = cast.direction();
        Vec3 pivot = cast.target();
        // Distance from the target back to the thrower point, which is the origin advanced by the
        // approach along dir.
        double thrower = pivot.m_82554_(cast.origin()) - JudgmentfallSky.approach(dir);
        Vec3 shown = JudgmentfallSky.shownDirection(dir, thrower);
        // Straight down when the shown direction is shorter than 1e-4.
        axis = shown.m_82556_() < 1.0e-8 ? new Vec3(0.0, -1.0, 0.0) : shown.m_82541_();
        Vec3 r = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // A vertical axis is parallel to world up, so the cross product falls back to the X axis.
        if (r.m_82556_() < 1.0e-7) r = axis.m_82537_(new Vec3(1.0, 0.0, 0.0));
        right = r.m_82541_();
        // axis, right and ortho form a perpendicular unit frame.
        ortho = axis.m_82537_(right).m_82541_();
        serverOrigin = JudgmentfallSky.turned(cast.origin(), pivot, dir, shown);
        origin = serverOrigin.m_82546_(axis.m_82490_(130.0));
        // The aperture sits 122.4 blocks further back, 252.4 from the turned origin.
        aperture = origin.m_82546_(axis.m_82490_(122.40000343322754));
        target = pivot;
        tip = JudgmentfallSky.turned(cast.visualPosition(partial), pivot, dir, shown);

        phase = cast.phase(partial);
        w = 80.0F;
        r0 = JudgmentfallSky.release(w);
        charge = JudgmentfallSky.charge(phase, w);
        breath = JudgmentfallSky.breath(phase, w);
        // 1 at release, about 0.37 four ticks either side and 0.018 at eight.
        flash = (float) Math.exp(-Math.pow((phase - r0) / 4.0, 2.0));
        // 0 until one tick before release, 1 from two ticks after.
        loose = Mth.m_14036_((phase - r0 + 1.0f) / 3.0f, 0.0f, 1.0f);
        landed = cast.sinceLanding(partial);
        endedAt = cast.endedAt();
        ended = cast.sinceEnded(partial);
        landing = cast.landingPoint();
        // Falls back to the final position when no landing point was recorded.
        struck = landed >= 0 ? (landing != null ? landing.at() : cast.finalPosition()) : null;
        // Assumes 18 blocks per tick, so 360 blocks take 20 ticks.
        flight = (float) (serverOrigin.m_82554_(target)
                / 18.0);
        // Fixed per cast id, so hashed detail stays the same every frame.
        seed = cast.castId().getLeastSignificantBits()
                ^ cast.castId().getMostSignificantBits();
    }

    /** Phase at which the cast lands, or the recorded end once landed. */
    public float landsAt() {
        // Before landing, the estimate is the window plus the flight time.
        return landed >= 0 ? endedAt
                : w + flight;
    }

    /** Where the flying weapon is shown: the lagged tip in flight, then
     * the struck point once it lands. */
    public Vec3 shownPoint() {
        if (landed >= 0) return struck;
        return tip.m_82546_(axis.m_82490_(
                JudgmentfallSky.lag(phase, w, charge)));
    }

    /** 0 at cast ignition -> 1 at release. */
    public float gathering() {
        return Mth.m_14036_(phase / r0, 0.0f, 1.0f);
    }

    /** True once more than {@code after} ticks have passed since the end, or since landing. */
    public boolean over(float after) {
        // Once ended, the landing time no longer matters.
        if (ended >= 0) return ended > after;
        return landed >= 0 && landed > after;
    }

    /** The landing ground: struck point, else the target. */
    public Vec3 ground() {
        return struck != null ? struck : target;
    }

    /** Surface normal at the landing (up when no landing is known). */
    public Vec3 groundNormal() {
        return landing != null ? landing.normal() : new Vec3(0, 1, 0);
    }
}
