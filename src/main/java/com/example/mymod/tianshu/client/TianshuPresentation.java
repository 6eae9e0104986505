package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuVisualPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Who is performing which Tianshu move, and since when, in world time.
 *
 * <p>Every pose is a function of {@code gameTime - start} rather than of frames
 * rendered, so first and third person sample the same move at the same age.
 */
public final class TianshuPresentation {
    private TianshuPresentation() {
    }

    /**
     * A blade that has met something stalls: the swing runs slowed while stalled, then
     * catches up over {@link #STALL_RECOVERY} ticks.
     */
    private static final double STALL_PACE = 0.12;
    /**
     * Recovery is linear. For a 2-tick stall the held-back 1.76 ticks return at about 0.59 per
     * tick.
     */
    private static final double STALL_RECOVERY = 3.0;
    /** Start times of the same move closer than this, in ticks, are one swing. */
    private static final double SAME_MOVE = 4.0;

    /** One running move. */
    static final class Performance {
        final TianshuChoreo.Move move;
        final double start;
        /** The poses this move started from, third and first person. */
        final TianshuChoreo.Pose entryTp;
        final TianshuChoreo.Pose entryFp;
        /**
         * Negative infinity makes ago infinite, and with stall 0 a never-stalled move has no lag.
         */
        double stallAt = Double.NEGATIVE_INFINITY;
        float stall;
        /**
         * Advanced only by the hit feel; it restarts at 0 because each new start builds a fresh
         * Performance.
         */
        int contactsDone;

        Performance(TianshuChoreo.Move move, double start, TianshuChoreo.Pose entryTp, TianshuChoreo.Pose entryFp) {
            this.move = move;
            this.start = start;
            this.entryTp = entryTp;
            this.entryFp = entryFp;
        }

        /** Where in the move it is right now, stalls included. */
        double age(double now) {
            return now - start - lag(now);
        }

        /**
         * Example stall 2: lag is 0.88 at ago 1 and 1.76 at ago 2, drops to 0.88 at ago 3.5 and
         * reaches 0 from ago 5. Age crawls at 0.12 per tick while stalled, then runs faster to
         * catch up.
         */
        private double lag(double now) {
            double ago = now - stallAt;
            // A stall stamped at or after now adds no lag yet.
            if (ago <= 0 || stall <= 0) {
                return 0;
            }
            // While stalled the lag grows by this much per tick; afterwards the held-back
            // time is given back linearly over STALL_RECOVERY ticks.
            final double heldBack = 0.88;
            double held = heldBack * stall;
            if (ago <= stall) {
                return heldBack * ago;
            }
            double back = (ago - stall) / STALL_RECOVERY;
            return back >= 1 ? 0 : held * (1 - back);
        }
    }

    /** The running performances by entity id; cleared whenever the connection changes. */
    private static final Map<Integer, Performance> PLAYING = new HashMap<>();
    /**
     * Compared by identity only; its sole use is spotting a connection change.
     */
    private static Object connection;

    /** World time now, in ticks, including the partial tick. */
    public static double now(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : level.m_46467_() + partialTick;
    }

    private static void checkConnection() {
        Object current = Minecraft.m_91087_().m_91403_();
        // Entity ids belong to one connection, so after a change stale entries could attach to
        // unrelated entities.
        if (current != connection) {
            connection = current;
            PLAYING.clear();
        }
    }

    /** Starts the move a visual reports, unless it repeats the one already playing. */
    static void fromVisual(int entityId, TianshuVisualPacket.Visual visual, double at) {
        checkConnection();

        final TianshuChoreo.Move move;
        double start = at;
        switch (visual) {
            case L1 -> move = TianshuChoreo.Move.L1;
            case L2 -> move = TianshuChoreo.Move.L2;
            case R1, R2, R3, R4 -> {
                move = TianshuChoreo.Move.R;
                // R1 to R4 must stay consecutive in the visual enum, since the ordinal offset
                // indexes R_HITS from 0. Start is moved back by that contact's hit time, so any R
                // report maps to the same move start.
                start = at - TianshuChoreo.R_HITS[visual.ordinal() - TianshuVisualPacket.Visual.R1.ordinal()];
            }
            // Other visuals start nothing.
            default -> {
                return;
            }
        }

        Performance current = PLAYING.get(entityId);
        // A later R report for the same swing lands on nearly the same start and is absorbed here
        // rather than restarting the move.
        if (current != null && current.move == move
                && Math.abs(current.start - start) <= SAME_MOVE) {
            return; // An echo of one already shown, not a second swing.
        }
        start(entityId, move, start);
    }

    private static void start(int entityId, TianshuChoreo.Move move, double start) {
        double now = now(Minecraft.m_91087_().m_91296_());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(entityId);
        // Entry poses are sampled before the new Performance is stored, so they capture the
        // running move and the new one blends from where the blade is.
        TianshuChoreo.Pose tp = entity instanceof LivingEntity living ? tpPose(living, now) : TianshuChoreo.TP_REST;
        TianshuChoreo.Pose fp = fpPose(entityId, now);
        // This replaces any previous performance, so stall and contacts start over.
        PLAYING.put(entityId, new Performance(move, start, tp, fp));
    }

    /** Drops the entity's performance. */
    static void stop(int entityId) {
        PLAYING.remove(entityId);
    }

    /**
     * The running performance, or null if there is none. A performance past its
     * {@link TianshuChoreo#finished finish} is dropped here.
     */
    static Performance performance(int entityId) {
        checkConnection();
        Performance p = PLAYING.get(entityId);
        if (p == null) {
            return null;
        }
        // Finishing is judged at the current render time, whatever time the caller later uses.
        if (TianshuChoreo.finished(p.move, p.age(now(Minecraft.m_91087_().m_91296_())))) {
            PLAYING.remove(entityId);
            return null;
        }
        return p;
    }

    /**
     * The blade struck something: the swing stalls from now for the given ticks,
     * replacing any earlier stall.
     */
    static void stall(int entityId, double now, float ticks) {
        Performance p = PLAYING.get(entityId);
        if (p == null) {
            return;
        }
        // A new stall replaces the old one and is not added to it; unreturned lag from the earlier
        // stall is dropped.
        p.stallAt = now;
        p.stall = ticks;
    }

    /** 1 while the move runs, easing to 0 over five ticks after its length. */
    static float activity(int entityId, double now) {
        Performance p = performance(entityId);
        if (p == null) {
            return 0;
        }
        double age = p.age(now);
        double length = p.move.length;
        if (age <= length) {
            return 1;
        }
        // The input runs 0 to 1 over five ticks past the move's length.
        return (float) (1 - TianshuChoreo.smooth((age - length) / 5.0));
    }

    /** The vanilla walking arm swing of the entity; zero while riding. */
    static float walkSwing(net.minecraft.world.entity.LivingEntity entity, float partialTick) {
        if (entity.m_20159_()) {
            return 0;
        }
        float position = entity.f_267362_.m_267590_(partialTick);
        float speed = Math.min(1, entity.f_267362_.m_267711_(partialTick));
        boolean right = entity.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        // Speed is capped at 1, so the result stays within -1 to 1. The right arm is offset by
        // half a cycle.
        return Mth.m_14089_(position * 0.6662f + (right ? (float) Math.PI : 0)) * speed;
    }

    static TianshuChoreo.Pose tpRest(net.minecraft.world.entity.LivingEntity entity, float partialTick) {
        return TianshuChoreo.swung(TianshuChoreo.TP_REST, walkSwing(entity, partialTick));
    }

    public static TianshuChoreo.Pose tpPose(net.minecraft.world.entity.LivingEntity entity, double now) {
        // The partial tick is the fractional part of the world time.
        float partialTick = (float) (now - Math.floor(now));
        TianshuChoreo.Pose rest = tpRest(entity, partialTick);
        Performance p = performance(entity.m_19879_());
        if (p == null) {
            return rest;
        }
        // The rest pose carries the walk swing, so a move settles back into walking.
        return TianshuChoreo.sample(false, p.move, p.age(now), p.entryTp, rest);
    }

    public static TianshuChoreo.Pose fpPose(int entityId, double now) {
        Performance p = performance(entityId);
        if (p == null) {
            return TianshuChoreo.FP_REST;
        }
        // The same move and the same age as the third-person view.
        return TianshuChoreo.sample(true, p.move, p.age(now), p.entryFp, TianshuChoreo.FP_REST);
    }

    /** Half the window, in ticks, over which the tip velocity is measured. */
    private static final double DT = 0.3;

    public static boolean leftHanded(net.minecraft.world.entity.LivingEntity entity) {
        return entity.m_5737_() == net.minecraft.world.entity.HumanoidArm.LEFT;
    }

    /** Third-person frame: the pose, the solved hand and blade, the blade flat and the tip speed. */
    public record TpFrame(TianshuChoreo.Pose pose, TianshuChoreo.Solve solve, org.joml.Vector3f flat, float speed) {
        public org.joml.Vector3f tip() {
            // 14.96 must match tipOf so frame tips and measured tip speed refer to one point.
            return new org.joml.Vector3f(solve.hand()).add(new org.joml.Vector3f(solve.blade()).mul(14.960001f));
        }

        /** The point 3.23 units up the blade from the hand. */
        public org.joml.Vector3f root() {
            return new org.joml.Vector3f(solve.hand()).add(new org.joml.Vector3f(solve.blade()).mul(3.23f));
        }
    }

    public static TpFrame tpFrame(net.minecraft.world.entity.LivingEntity entity, double now) {
        boolean left = leftHanded(entity);
        TianshuChoreo.Pose pose = tpPose(entity, now);
        TianshuChoreo.Solve solve = TianshuChoreo.solve(pose, left);
        TianshuChoreo.Solve before = TianshuChoreo.solve(tpPose(entity, now - DT), left);
        TianshuChoreo.Solve after = TianshuChoreo.solve(tpPose(entity, now + DT), left);
        org.joml.Vector3f velocity = tipOf(after).sub(tipOf(before)).div((float) (2 * DT));
        org.joml.Vector3f resting = TianshuChoreo.restingFlat(solve.blade(), pose.roll());
        org.joml.Vector3f flat = TianshuChoreo.flat(solve.blade(), pose.roll(), velocity);
        // Without this flip the blade flat could swap sides from frame to frame as the velocity
        // turns.
        if (flat.dot(resting) < 0) {
            // Keep the flat on the same side as the resting flat.
            flat.negate();
        }
        return new TpFrame(pose, solve, flat, velocity.length());
    }

    private static org.joml.Vector3f tipOf(TianshuChoreo.Solve s) {
        return new org.joml.Vector3f(s.hand()).add(new org.joml.Vector3f(s.blade()).mul(14.960001f));
    }

    /** First-person frame, mirrored along x for the main arm. */
    public record FpFrame(TianshuChoreo.Pose pose, org.joml.Vector3f grip, org.joml.Vector3f blade, org.joml.Vector3f flat, float speed) {
        public org.joml.Vector3f tip() {
            // 23.76 must match fpTip so the tip and measured tip speed refer to one point.
            return new org.joml.Vector3f(grip).add(new org.joml.Vector3f(blade).mul(23.76f));
        }

        /** The point 5.13 units up the blade from the grip. */
        public org.joml.Vector3f root() {
            return new org.joml.Vector3f(grip).add(new org.joml.Vector3f(blade).mul(5.13f));
        }
    }

    public static FpFrame fpFrame(int entityId, double now, float mirror) {
        TianshuChoreo.Pose pose = fpPose(entityId, now);
        org.joml.Vector3f grip = new org.joml.Vector3f(pose.x() * mirror, pose.y(), pose.z());
        org.joml.Vector3f blade = pose.blade();
        blade.x *= mirror;
        org.joml.Vector3f next = fpTip(fpPose(entityId, now + DT), mirror);
        org.joml.Vector3f prev = fpTip(fpPose(entityId, now - DT), mirror);
        org.joml.Vector3f velocity = next.sub(prev).div((float) (2 * DT));
        // The roll is mirrored along with x so the left-arm flat is the true reflection.
        org.joml.Vector3f flat = TianshuChoreo.flat(blade, pose.roll() * mirror, velocity);
        return new FpFrame(pose, grip, blade, flat, velocity.length());
    }

    private static org.joml.Vector3f fpTip(TianshuChoreo.Pose pose, float mirror) {
        org.joml.Vector3f blade = pose.blade();
        blade.x *= mirror;
        return new org.joml.Vector3f(pose.x() * mirror, pose.y(), pose.z()).add(blade.mul(23.76f));
    }
}
