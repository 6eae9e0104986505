/*
 * Keeps one spring-damper State per dummy entity in a weak map and integrates it in small fixed
 * substeps whenever the motion is touched. hit and struck are the inputs. hit records the
 * horizontal direction away from the attacker and applies a unit kick. struck adds an extra kick,
 * scaled by how the strike's damage compares to a running average, and reuses that last direction.
 * pose is called by the renderer each frame; it advances the state to the current client time and
 * reads out angles plus a flash value that fades over 0.18 seconds. Every entry point advances
 * before changing velocities, so motion up to now is integrated with the old velocities.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingHit;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side motion for the training dummy: a damped spring sways the whole frame, the cross-bar
 * spins, the punching bag swings off the same motions, the head lags behind, and a short flash
 * follows each hit.
 */
public final class TrainingDummyMotion {

    /**
     * Sway spring: sqrt(150) ≈ 12.2 rad/s natural frequency, about 2 Hz, with damping ratio 5.5 /
     * (2 × 12.2) ≈ 0.23, so a kick rocks the frame through several shrinking swings; SWAY_MAX
     * clamps pitch and roll to about 24 degrees.
     */
    private static final float SWAY_K = 150.0F;
    private static final float SWAY_DAMP = 5.5F;
    private static final float SWAY_MAX = 0.42F;
    /** Linear bleed and spring pull-back applied to the spin. */
    private static final float SPIN_FRICTION = 1.1F;
    private static final float SPIN_RETURN = 3.0F;
    /**
     * The bag spring is softer and less damped (about 6.2 rad/s, ratio near 0.13), so it keeps
     * swinging after the frame settles; the head lag spring (about 9.5 rad/s, ratio near 0.47)
     * settles within a swing or two.
     */
    private static final float BAG_K = 38.0F;
    private static final float BAG_DAMP = 1.6F;
    private static final float LAG_K = 90.0F;
    private static final float LAG_DAMP = 9.0F;

    /**
     * Weak keys let a state drop out once nothing else references its entity, so removed dummies
     * don't accumulate here.
     */
    private static final Map<Entity, State> STATES = new WeakHashMap<>();

    private TrainingDummyMotion() {
    }

    /** Renderer reads these to drive the model. */
    public record Pose(float pitch, float roll, float spin, float bag, float headPitch, float headRoll, float tabard, float flash) {
        static final Pose REST = new Pose(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Kicks the dummy away from {@code from}, or in a random direction when it is null. */
    public static void hit(TrainingDummyEntity dummy, Vec3 from) {
        State s = state(dummy);
        s.advance(dummy, now());
        Vec3 away;
        if (from == null) {
            // a is a random angle over a full turn, giving a unit vector in a random horizontal
            // direction.
            float a = dummy.m_217043_().m_188501_() * 6.2831855F;
            away = new Vec3(Mth.m_14089_(a), 0, Mth.m_14031_(a));
        } else {
            // Horizontal offset from the attacker to the dummy, with y zeroed so a height
            // difference doesn't tilt it; if both stand on almost the same spot (squared length
            // under 1e-4), +Z is used instead of normalizing a near-zero vector.
            away = dummy.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
            if (away.m_82556_() < 1.0E-4) {
                away = new Vec3(0, 0, 1);
            }
            away = away.m_82541_();
        }
        // Stored so struck can push the same way, since its hits carry no position.
        s.lastAway = away;
        s.impulse(dummy, away, 1.0F);
        s.flashAt = now();
    }

    /** Hits from one strike, possibly several — the kick grows with how far they exceed the typical total. */
    public static void struck(int entityId, List<TrainingHit> hits) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(entityId) instanceof TrainingDummyEntity dummy)) {
            return;
        }
        float total = 0.0F;
        boolean crit = false;
        for (TrainingHit h : hits) {
            total += h.amount();
            crit |= h.crit();
        }
        if (total <= 0.0F) {
            return;
        }
        State s = state(dummy);
        s.advance(dummy, now());
        // typical is a running average moving 15% toward each strike total, seeded by the first
        // one. Example: typical 10 and total 20 give typical 11.5, weight 20 / 11.5 ≈ 1.74 and
        // extra 0.74 × 0.45 ≈ 0.33, or 0.83 with a crit. A first non-crit strike has weight 1 and
        // adds nothing.
        s.typical = s.typical <= 0.0F ? total : Mth.m_14179_(0.15F, s.typical, total);
        // Dividing by at least 1 keeps a tiny average from inflating the weight; weight is held to
        // 0.4..4 and extra to 0..1.6.
        float weight = Mth.m_14036_(total / Math.max(1.0F, s.typical), 0.4F, 4.0F);
        float extra = Mth.m_14036_((weight - 1.0F) * 0.45F + (crit ? 0.5F : 0.0F), 0.0F, 1.6F);
        if (extra > 0.02F) {
            s.impulse(dummy, s.lastAway, extra);
            // The added spin follows the sign of the last impulse's sideways component, so heavy
            // strikes keep the cross-bar turning the same way.
            s.spinVel += (s.spinSide >= 0 ? 1 : -1) * extra * 7.0F;
            s.bagVel += extra * 3.0F;
        }
    }

    /** Sample (and advance) the motion; called from the renderer. */
    public static Pose pose(TrainingDummyEntity dummy, float partialTick) {
        State s = STATES.get(dummy);
        double t = now();
        if (s == null) {
            // A state first created here starts at rest at the current time.
            s = state(dummy);
        }
        s.advance(dummy, t);
        // Flash falls linearly from 1 at the hit to 0 after 0.18 s and is squared for a quicker
        // fade: 0.09 s after a hit it is 0.5, returned as 0.25. The initial flashAt of -10 keeps
        // it 0 until a first hit.
        float flash = (float) Mth.m_14008_(1.0 - (t - s.flashAt) / 0.18, 0.0, 1.0);
        // Idle bob of about 0.012 rad, phase-shifted by the entity's m_19879_ value so
        // neighbouring dummies don't move in step.
        float idle = (float) Math.sin(t * 0.9 + dummy.m_19879_()) * 0.012F;
        return new Pose(
                s.pitch + idle,
                s.roll,
                s.spin,
                s.bag,
                s.headPitch,
                s.headRoll,
                s.tabard,
                flash * flash
        );
    }

    private static State state(TrainingDummyEntity dummy) {
        return STATES.computeIfAbsent(dummy, e -> new State(now()));
    }

    /**
     * Client time in seconds: the world's tick count plus the frame's partial tick, divided by 20
     * ticks per second; 0 when no world is loaded.
     */
    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0;
    }

    private static final class State {
        double time;
        float pitch, roll, pitchVel, rollVel;
        float spin, spinVel;
        int spinSide = 1;
        float bag, bagVel;
        float headPitch, headRoll, headPitchVel, headRollVel;
        float tabard, tabardVel;
        double flashAt = -10.0;
        float typical;
        Vec3 lastAway = new Vec3(0, 0, 1);

        State(double time) {
            this.time = time;
        }

        /**
         * Rotates the world direction by the body yaw into the dummy's frame, where lx is the
         * sideways part and lz the forward part. Forward drives pitch and the bag, sideways drives
         * roll and spin, all scaled by strength.
         */
        void impulse(TrainingDummyEntity dummy, Vec3 away, float strength) {
            float yaw = dummy.f_20883_ * 0.017453292F;
            double lx = away.f_82479_ * Math.cos(yaw) + away.f_82481_ * Math.sin(yaw);
            double lz = -away.f_82479_ * Math.sin(yaw) + away.f_82481_ * Math.cos(yaw);
            pitchVel += (float) (-lz * 2.6 * strength);
            rollVel += (float) (lx * 2.6 * strength);
            spinSide = lx >= 0 ? 1 : -1;
            spinVel += (float) (lx * 0.9 * strength);
            bagVel += (float) (lz * 1.4 * strength);
        }

        void advance(TrainingDummyEntity dummy, double t) {
            double elapsed = t - time;
            time = t;
            // With no time passed the call does nothing, so sampling the pose from several render
            // hooks in one frame doesn't integrate twice.
            if (elapsed <= 0.0) {
                return;
            }
            // Gaps over 0.25 s, such as after the dummy was off screen, are cut so the springs
            // don't jump; the rest is split into substeps of at most 0.008 s. Example: 0.05 s
            // gives ceil(6.25) = 7 steps of about 0.0071 s; the cap allows at most 32 steps.
            elapsed = Math.min(elapsed, 0.25);
            int steps = (int) Math.ceil(elapsed / 0.008);
            float dt = (float) (elapsed / steps);
            // The attack value and target yaw are read once and held fixed across all substeps.
            float attack = dummy.m_21324_(Minecraft.m_91087_().m_91296_());
            float attackYaw = attack > 0.0F ? attackYaw(dummy) : 0.0F;
            for (int i = 0; i < steps; i++) {
                step(dt, attack, attackYaw);
            }
        }

        private float attackYaw(TrainingDummyEntity dummy) {
            Player player = dummy.m_9236_().m_45930_(dummy, 8.0);
            if (player == null) {
                return 0.0F;
            }
            double dx = player.m_20185_() - dummy.m_20185_();
            double dz = player.m_20189_() - dummy.m_20189_();
            float yaw = dummy.f_20883_ * 0.017453292F;
            double lx = dx * Math.cos(yaw) + dz * Math.sin(yaw);
            double lz = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
            // Angle of the direction from the player to the dummy in the dummy's own frame, the
            // cross-bar's target while attacking; 0 when no player is within 8 blocks.
            return (float) Math.atan2(-lz, -lx);
        }

        private void step(float dt, float attack, float attackYaw) {
            // Velocity is updated from spring and damping first, then position uses the new
            // velocity, which keeps the explicit step stable.
            pitchVel += (-SWAY_K * pitch - SWAY_DAMP * pitchVel) * dt;
            rollVel += (-SWAY_K * roll - SWAY_DAMP * rollVel) * dt;
            pitch = Mth.m_14036_(pitch + pitchVel * dt, -SWAY_MAX, SWAY_MAX);
            roll = Mth.m_14036_(roll + rollVel * dt, -SWAY_MAX, SWAY_MAX);

            if (attack > 0.0F) {
                // While attacking: turn the cross-bar toward the nearest player and push the bag.
                float target = attackYaw + (spin - wrap(spin));
                spinVel += (70.0F * (target - spin) - 9.0F * spinVel) * dt;
                bagVel += 22.0F * attack * dt;
            } else {
                // Otherwise: bleed the spin and, once slow, let a spring unwind the cross-bar.
                float rest = spin - wrap(spin);
                float speed = Math.abs(spinVel);
                // The return spring fades in as the spin slows: strength 3 at rest, 1.5 at 1.25
                // rad/s, none at 2.5 rad/s or faster.
                float pull = speed < 2.5F ? SPIN_RETURN * (1.0F - speed / 2.5F) : 0.0F;
                spinVel += (-pull * (spin - rest) * 4.0F - SPIN_FRICTION * spinVel) * dt;
            }
            spin += spinVel * dt;
            // Fast spinning flings the bag outward.
            float fling = Mth.m_14036_(spinVel * spinVel * 0.035F, 0.0F, 1.2F);
            bagVel += (-BAG_K * (bag - fling) - BAG_DAMP * bagVel - rollVel * 6.0F) * dt;
            bag = Mth.m_14036_(bag + bagVel * dt, -1.4F, 1.4F);

            // The head's target is -0.35 times the frame's tilt, so it leans against the sway and
            // trails behind it.
            headPitchVel += (-LAG_K * (headPitch + pitch * 0.35F) - LAG_DAMP * headPitchVel) * dt;
            headRollVel += (-LAG_K * (headRoll + roll * 0.35F) - LAG_DAMP * headRollVel) * dt;
            headPitch += headPitchVel * dt;
            headRoll += headRollVel * dt;

            // The tabard springs toward -0.9 times the frame pitch and is clamped to ±0.9.
            tabardVel += (-60.0F * (tabard + pitch * 0.9F) - 4.0F * tabardVel) * dt;
            tabard = Mth.m_14036_(tabard + tabardVel * dt, -0.9F, 0.9F);
        }

        private static float wrap(float angle) {
            // Converts to degrees, wraps into the -180..180 range and converts back to radians.
            return Mth.m_14177_(angle * 57.295776F) * 0.017453292F;
        }
    }
}
