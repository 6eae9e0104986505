package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceSweep;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The lance performances the client is showing, one per entity, started by the server's visuals.
 * Poses follow world time: the call raises the lance, the leap couches it, standing plants it, and
 * a wave swings it level round the dais as LanceSweep turns. The pennant (cloth) trails the
 * bearer's motion.
 */
public final class LancePresentation {

    /** How long each action shows before the bearer returns to rest, in ticks. */
    private static final double CALL_TICKS = 8, LEAP_TICKS = 6, EXIT_TICKS = 10, PARRY_TICKS = 6;
    /** Ticks to blend from one pose into the next. */
    private static final double BLEND = 4;

    public static final class Performance {
        public final LanceAction action;
        public final Vec3 point;
        public final float yaw;
        final int flags;
        final double start;
        final LanceChoreo.Pose from;

        Performance(LanceAction action, Vec3 point, float yaw, int flags, double start, LanceChoreo.Pose from) {
            this.action = action;
            this.point = point;
            this.yaw = yaw;
            this.flags = flags;
            this.start = start;
            this.from = from;
        }

        LanceSweep.Timing timing() {
            return (flags & LanceSweep.FINALE_FLAG) != 0 ? LanceSweep.FINALE : LanceSweep.NORMAL;
        }

        /** Standing and the waves last until the next visual; the others run out. */
        public boolean finished(double now) {
            double age = now - start;
            return switch (action) {
                case NONE -> true;
                case COURT_CALL -> age > CALL_TICKS + 20;
                case COURT_LEAP -> age > LEAP_TICKS + 20;
                case COURT_EXIT -> age > EXIT_TICKS;
                case COURT_WAVE, COURT_FINALE -> age > timing().end() + 60;
                case COURT_STAND -> false;
            };
        }
    }

    private static final Map<Integer, Performance> PLAYING = new HashMap<>();
    private static final Map<Integer, float[]> CLOTH = new HashMap<>();
    private static ClientLevel level;

    private LancePresentation() {}

    public static double now(float partialTick) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        return world == null ? 0 : world.m_46467_() + partialTick;
    }

    private static void checkLevel() {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            level = world;
            PLAYING.clear();
            CLOTH.clear();
        }
    }

    public static void fromVisual(LancePackets.Visual visual) {
        checkLevel();
        LanceAction[] actions = LanceAction.values();
        if (visual.action() < 0 || visual.action() >= actions.length) return;
        double now = now(0F);
        var entity = level == null ? null : level.m_6815_(visual.entityId());
        LanceChoreo.Pose from = entity instanceof LivingEntity living ? tpPose(living, now) : LanceChoreo.REST;
        PLAYING.put(visual.entityId(), new Performance(actions[visual.action()], visual.point(), visual.yaw(), visual.flags(), now, from));
    }

    public static Performance performance(int entityId) {
        checkLevel();
        return PLAYING.get(entityId);
    }

    public static boolean leftHanded(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    /** The third-person pose at world time now. */
    public static LanceChoreo.Pose tpPose(LivingEntity entity, double now) {
        Performance p = performance(entity.m_19879_());
        LanceChoreo.Pose pose = LanceChoreo.REST;
        if (p != null && !p.finished(now)) {
            double age = now - p.start;
            LanceChoreo.Pose target = switch (p.action) {
                case COURT_CALL -> age < CALL_TICKS ? LanceChoreo.CALL : LanceChoreo.STAND;
                case COURT_LEAP -> age < LEAP_TICKS ? LanceChoreo.LEAP : LanceChoreo.STAND;
                case COURT_STAND -> LanceChoreo.STAND;
                case COURT_WAVE, COURT_FINALE -> wave(p, age, entity);
                case COURT_EXIT, NONE -> LanceChoreo.REST;
            };
            pose = p.from.lerp(target, (float) Math.min(1.0, age / BLEND));
        }
        long parried = LanceClient.parriedAt(entity.m_19879_());
        if (parried >= 0 && now >= parried && now - parried < PARRY_TICKS) {
            float k = (float) (1.0 - (now - parried) / PARRY_TICKS);
            pose = new LanceChoreo.Pose(pose.spin(), pose.couch() + 30F * k, pose.swing(), pose.lift(), pose.two());
        }
        return pose;
    }

    /** Level across the body, the body banked to follow the blade's turn round the dais. */
    private static LanceChoreo.Pose wave(Performance p, double age, LivingEntity entity) {
        LanceSweep.Timing timing = p.timing();
        if (!LanceSweep.sweeping(timing, age)) return age < timing.windup() ? LanceChoreo.STAND : LanceChoreo.SWEEP;
        int dir = (p.flags & 8) != 0 ? -1 : 1;
        double angle = LanceSweep.angle(timing, p.yaw, dir, age);
        float bodyYaw = entity.f_20883_;
        float spin = Mth.m_14177_((float) (angle - 90.0) - bodyYaw);
        LanceChoreo.Pose sweep = LanceChoreo.SWEEP;
        return new LanceChoreo.Pose(spin, sweep.couch(), sweep.swing(), sweep.lift(), sweep.two());
    }

    /**
     * The pennant's pitch and yaw (degrees) off the lance: it streams back against the bearer's
     * motion across the lance and eases toward that each frame.
     */
    public static float[] cloth(int entityId, Vector3f pole, Vector3f side, Vec3 motion, double now) {
        float[] state = CLOTH.computeIfAbsent(entityId, id -> new float[]{0F, 0F});
        float across = (float) (motion.f_82479_ * side.x + motion.f_82481_ * side.z);
        float along = (float) (motion.f_82479_ * pole.x + motion.f_82480_ * pole.y + motion.f_82481_ * pole.z);
        float wantYaw = Mth.m_14036_(-across * 120F, -70F, 70F) + 6F * Mth.m_14031_((float) (now * 0.3));
        float wantPitch = Mth.m_14036_(along * 60F, -45F, 45F);
        state[0] += (wantPitch - state[0]) * 0.2F;
        state[1] += (wantYaw - state[1]) * 0.2F;
        return new float[]{state[0], state[1]};
    }
}
