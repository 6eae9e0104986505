package com.example.mymod.trident.client.look;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Dispatches the body of a projected judgment to the show its family draws.
 *
 * <p>Owns one {@link SkyPen}, reused every frame.
 */
public final class GrandShows {
    /**
     * Slots with no show stay null. Family 0 and any unfilled id therefore give null from of().
     */
    private static final GrandShow[] SHOWS = new GrandShow[JudgmentLook.FAMILIES];

    static {
        // Family 0 has no show.
        SHOWS[1] = new GazeShow();
        SHOWS[2] = new StarfallShow();
        SHOWS[3] = new FirmamentShow();
    }

    private static final SkyPen PEN = new SkyPen();

    /** The show for a family, or {@code null} where none draws. */
    public static GrandShow of(int familyId) {
        // The id is passed through JudgmentLook.clamp before it indexes the array. An empty slot
        // comes back as null.
        return SHOWS[JudgmentLook.clamp(familyId)];
    }

    public static GrandShow of(GrandJudgmentClientState.VisualCast cast) {
        return cast == null ? null : of(cast.family());
    }

    /**
     * Draws one entry. Does nothing when there is no show for the cast or no
     * level is loaded.
     */
    public static void draw(PoseStack levelPose, Camera camera, GrandJudgmentClientState.VisualCast cast,
            float partialTick, float strength) {
        GrandShow show = of(cast);
        Minecraft minecraft = Minecraft.m_91087_();
        if (show == null || minecraft.f_91073_ == null) {
            return;
        }
        // Timing starts before the landing search, so lastNanos covers that search, the show and
        // the flush.
        long started = System.nanoTime();
        // Once landed, find the shown landing point a single time.
        if (cast.sinceLanding(partialTick) >= 0F && cast.landingPoint() == null) {
            Vec3 direction = cast.direction();
            // Travel length is the origin-to-target distance minus the approach for this
            // direction.
            double length = cast.target().m_82554_(cast.origin())
                    - JudgmentfallSky.approach(direction);
            Vec3 shown = JudgmentfallSky.shownDirection(direction, length);
            Vec3 at = JudgmentfallSky.turned(cast.finalPosition(), cast.target(), direction, shown);
            JudgmentfallSky.Landing landing =
                    JudgmentfallSky.findLanding(minecraft.f_91073_, at, shown);
            // When no landing is found, the turned point with an upward normal is stored instead.
            // The landing point is then non-null, so the search never runs again for this cast.
            cast.landingPoint(landing != null ? landing
                    : new JudgmentfallSky.Landing(at, new Vec3(0, 1, 0)));
        }
        Vec3 eye = camera.m_90583_();
        Matrix4f toCamera = LevelStageMatrix.forStage(levelPose)
                .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // The smaller of the fog distance and the render distance.
        double limit = Math.min(
                minecraft.f_91063_.m_172790_() * 0.88,
                Math.max(96.0, minecraft.f_91066_.m_193772_() * 16.0 * 0.85));
        PEN.begin(toCamera, eye, limit);
        try {
            show.draw(new GrandFrame(cast, camera, partialTick, strength), PEN);
        } finally {
            PEN.flush();
            lastNanos = System.nanoTime() - started;
        }
    }

    /** Nanoseconds the last {@link #draw} took. */
    public static long lastNanos;

    private GrandShows() {
    }
}
