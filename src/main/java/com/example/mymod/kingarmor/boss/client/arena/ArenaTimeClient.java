package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaTime;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client half of the activity clock: remembers when the active slow-motion profile
 * started and reports its current time factor. Everything consults {@link #factor()}
 * instead of tracking slow state of its own.
 *
 * <p>The anchor is only valid on the level it was taken from; a level change ends the
 * slow motion.
 */
public final class ArenaTimeClient {

    private static int kind;
    /**
     * MIN_VALUE marks no slow motion running.
     */
    private static long start = Long.MIN_VALUE;

    private ArenaTimeClient() {
    }

    static void start(int profile) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no clock to anchor to, so the request is dropped.
        if (mc.f_91073_ == null) {
            return;
        }
        kind = profile;
        level = mc.f_91073_;
        start = mc.f_91073_.m_46467_();
    }

    /**
     * Unlike endSlow, this also cancels a pending freeze.
     */
    static void stop() {
        start = Long.MIN_VALUE;
        level = null;
        frozenUntil = 0L;
    }

    /** The clock object the anchor was taken from - ticks mean nothing without it. */
    private static ClientLevel level;

    /**
     * Real-time expiry of the current freeze, or {@code 0} when nothing is frozen.
     * Stamped as an expiry so the resume needs no packet.
     */
    private static long frozenUntil;

    /** Ends the slow motion without touching an active freeze. */
    private static void endSlow() {
        start = Long.MIN_VALUE;
        level = null;
    }

    /** Freezes the activity for the given number of real milliseconds. */
    static void freeze(long ms) {
        frozenUntil = Util.m_137550_() + ms;
    }

    /** Current factor; {@code 1} outside activities or after the scheduled end. */
    public static double factor() {
        if (start == Long.MIN_VALUE) {
            return 1.0;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A different level object means its ticks are unrelated to the anchor.
        if (mc.f_91073_ == null || mc.f_91073_ != level) {
            endSlow();
            return 1.0;
        }
        long t = mc.f_91073_.m_46467_() - start;
        // Ends once the profile's length has passed. A backward jump of more than 40 ticks also
        // ends it; smaller negative offsets are tolerated.
        if (t >= EmberArenaTime.length(kind) || t < -40) {
            endSlow();
            return 1.0;
        }
        return EmberArenaTime.factor(kind, t);
    }

    /**
     * Wall-clock ticks per activity tick right now ({@code >= 1}); effectively infinite
     * while frozen.
     */
    public static float stretch() {
        if (frozenUntil != 0L) {
            if (Util.m_137550_() < frozenUntil) {
                // A very large finite stretch stands in for "stopped" and keeps callers free of
                // infinity.
                return 1_000_000f;
            }
            // An expired freeze is cleared lazily on the first call after it runs out.
            frozenUntil = 0L;
        }
        double f = factor();
        // The factor is floored at 0.05, so the stretch is capped at 20, e.g. a factor of 0.5
        // gives 2.
        return f >= 0.999 ? 1f : (float) (1.0 / Math.max(0.05, f));
    }

    /**
     * How far below real time the activity clock sits right now, for the image, from
     * {@code 0} to {@code 1}. Full depth is reached at a factor of 0.25.
     */
    public static float depth() {
        double f = factor();
        // E.g. a factor of 0.625 gives 0.5, and any factor at or below 0.25 gives 1.
        return f >= 0.999 ? 0f : (float) Math.min(1.0, (1.0 - f) / 0.75);
    }
}
