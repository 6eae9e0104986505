package com.example.mymod.trident;

import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visual state of grand judgment casts, started and ended by server packets.
 */
public final class GrandJudgmentClientState {

    /** Ticks before the cast starts moving. */
    public static final int WINDUP_TICKS = 80;
    /** Dissolve length of a cast that ended without landing. */
    public static final int DISSOLVE_TICKS = 24;
    /** How long a landed cast lingers before it is removed. */
    public static final int PLANTED_TICKS = 84;
    /** Fade length of a landed cast. */
    public static final int SKY_CLEAR_TICKS = 32;
    /**
     * These must match GrandJudgmentManager.WINDUP_TICKS and FLIGHT_SPEED, or the drawn cast
     * drifts from the server's ray.
     */
    public static final double FLIGHT_SPEED = 18.0;

    private static final int FAILSAFE_LIFETIME = 200;
    /**
     * Insertion order, so activeCasts() yields the oldest cast first.
     */
    private static final Map<UUID, VisualCast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentClientState() {
    }

    public static void start(UUID id, Vec3 origin, Vec3 direction, Vec3 fallbackTarget, double range) {
        start(id, origin, direction, fallbackTarget, range, 0);
    }

    public static void start(UUID id, Vec3 origin, Vec3 direction, Vec3 fallbackTarget, double range, int family) {
        VisualCast cast = new VisualCast(id, origin, direction(direction), fallbackTarget, range);
        cast.family = JudgmentLook.clamp(family);
        // A repeated start with the same id replaces the cast and restarts its age at zero.
        CASTS.put(id, cast);
    }

    public static void end(UUID id, Vec3 position, Vec3 direction, boolean landed) {
        VisualCast cast = CASTS.get(id);
        // An end for an unknown id, such as one whose start never arrived, still gets a cast of
        // range 0 so a short dissolve plays at the end position; it never counts as landed.
        if (cast == null) {
            cast = new VisualCast(id, position, direction(direction), position, 0.0);
            CASTS.put(id, cast);
            landed = false;
        }
        cast.beginDissolve(position, landed);
    }

    /** How hard the caster is shaking; values above {@code 1} also speed up the tremor. */
    public static float shiver = 1f;

    /**
     * Freezes a cast's age while held, so it neither advances nor expires until it is released or dissolves.
     */
    public static void hold(UUID id, boolean held) {
        VisualCast cast = CASTS.get(id);
        if (cast != null) {
            cast.held = held;
        }
    }

    public static VisualCast cast(UUID id) {
        return CASTS.get(id);
    }

    public static void tick() {
        CASTS.values().removeIf(VisualCast::tickAndShouldRemove);
    }

    public static Collection<VisualCast> activeCasts() {
        // This is the live view of the map, so entries disappear once tick() removes them.
        return CASTS.values();
    }

    public static void clear() {
        CASTS.clear();
    }

    private static Vec3 direction(Vec3 direction) {
        // A near-zero direction falls back to straight down, as on the server.
        return direction.m_82556_() < 1.0E-8 ? new Vec3(0.0, -1.0, 0.0) : direction.m_82541_();
    }

    public static final class VisualCast {

        private final UUID castId;
        private final Vec3 origin, direction, target;
        private final double maxTravelDistance;
        private int age, dissolveAge = -1, consumedAudioCues;
        private int family;
        private Vec3 finalPosition;
        private boolean impactAudioPending, landed;
        private float endedAt;
        private boolean held;

        private VisualCast(UUID id, Vec3 o, Vec3 d, Vec3 t, double range) {
            castId = id;
            origin = o;
            direction = d;
            target = t;
            maxTravelDistance = Math.max(0.0, range);
            finalPosition = o;
        }

        private boolean tickAndShouldRemove() {
            // Held and not yet ended: neither the age nor the failsafe advances.
            if (held && dissolveAge < 0) {
                return false;
            }
            age++;
            if (dissolveAge >= 0) {
                dissolveAge++;
                // Removal needs the count to exceed the limit, so a landed cast goes 85 ticks
                // after its end and an unlanded one 25.
                return dissolveAge > (landed ? PLANTED_TICKS : DISSOLVE_TICKS);
            }
            // A cast that never receives an end is dropped once its age passes 200.
            return age > FAILSAFE_LIFETIME;
        }

        private void beginDissolve(Vec3 position, boolean didImpact) {
            // Only the first end counts; later ends keep the first position and landed flag.
            if (dissolveAge >= 0) {
                return;
            }
            finalPosition = position;
            dissolveAge = 0;
            endedAt = age;
            landed = didImpact;
            impactAudioPending = true;
        }

        /** Fractional ticks since a landed cast began dissolving, or {@code -1}. */
        public float sinceLanding(float partialTicks) {
            return landed && dissolveAge >= 0 ? dissolveAge + partialTicks : -1f;
        }

        /** @return the age at which this cast ended, {@code 0} before then. */
        public float endedAt() {
            return endedAt;
        }

        /** The landing stored for this cast, or {@code null}. */
        JudgmentfallSky.Landing landing() {
            return landing;
        }

        void landing(JudgmentfallSky.Landing landing) {
            this.landing = landing;
        }

        /** {@code true} exactly once per cue, after a landed cast has dissolved for at least {@code since} ticks. */
        public boolean consumeLandingCue(int cueBit, int since) {
            int mask = 1 << cueBit;
            // This shares consumedAudioCues with consumeAudioCue, so bits used by the two must
            // differ; a bit of 32 or more wraps modulo 32.
            if (!landed || dissolveAge < since || (consumedAudioCues & mask) != 0) {
                return false;
            }
            consumedAudioCues |= mask;
            return true;
        }

        private JudgmentfallSky.Landing landing;

        public UUID castId() {
            return castId;
        }

        /** The {@link JudgmentLook} family of this cast. */

        public int family() {
            return family;
        }

        /** Fractional ticks since a cast that did not land began dissolving, or {@code -1}. */
        public float sinceEnded(float partialTicks) {
            return !landed && dissolveAge >= 0 ? dissolveAge + partialTicks : -1f;
        }

        public Vec3 finalPosition() {
            return finalPosition;
        }

        public JudgmentfallSky.Landing landingPoint() {
            return landing;
        }

        public void landingPoint(JudgmentfallSky.Landing landing) {
            this.landing = landing;
        }

        public Vec3 origin() {
            return origin;
        }

        public Vec3 direction() {
            return direction;
        }

        public Vec3 target() {
            return target;
        }

        public float phase(float partialTicks) {
            if (held && dissolveAge < 0) {
                // While held the phase trembles around the frozen age instead of advancing.
                float hard = Math.max(0f, shiver - 1f);
                // At shiver 1 the offset is scaled by 0.4 with rate 0.045; at shiver 2 it is
                // scaled by 0.8 with rate 0.065.
                return age + 0.4f * shiver * (float) Math.sin(Util.m_137550_() * (0.045 + 0.02 * hard));
            }
            return age + partialTicks;
        }

        public boolean held() {
            return held;
        }

        public boolean consumeAudioCue(int bit, int age) {
            int mask = 1 << bit;
            // The parameter shadows the field; the check uses the cast's own age, so each bit
            // fires once when that age is reached.
            if (this.age >= age && (consumedAudioCues & mask) == 0) {
                consumedAudioCues |= mask;
                return true;
            }
            return false;
        }

        public boolean consumeImpactAudio() {
            // Every end sets this, landed or not, so it fires once per cast.
            if (!impactAudioPending) {
                return false;
            }
            impactAudioPending = false;
            return true;
        }

        public Vec3 visualPosition(float partialTicks) {
            if (dissolveAge >= 0) {
                return finalPosition;
            }
            // The cast stays at its origin through windup, then moves 18 blocks per tick; phase
            // 82.5 gives 45 blocks, capped at the range.
            double travel = Math.max(0.0, phase(partialTicks) - WINDUP_TICKS) * FLIGHT_SPEED;
            return origin.m_82549_(direction.m_82490_(Math.min(maxTravelDistance, travel)));
        }

        public float opacity(float partialTicks) {
            float appear = Mth.m_14036_(phase(partialTicks) / 14f, 0f, 1f);
            // Smoothstep over the first 14 ticks of phase: phase 7 gives t = 0.5 and opacity 0.5.
            appear = appear * appear * (3f - 2f * appear);
            if (dissolveAge < 0) {
                return appear;
            }
            // A landed cast fades over 32 ticks but lingers until tick 84, so it stays invisible
            // for its last ticks.
            float end = Mth.m_14036_((dissolveAge + partialTicks) / (landed ? SKY_CLEAR_TICKS : DISSOLVE_TICKS), 0f, 1f);
            return appear * (1f - end);
        }
    }
}
