package com.example.mymod.trident.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTrident;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Client-side presentation state: what each player is doing with the spear, since when, and
 * the last pose shown.
 *
 * <p>The tunable numbers live in JudgmentChoreo; this layer only decides WHICH choreography
 * owns the hand, and hands it a start time, the previous pose, and the weapon-glow level.
 */
public final class JudgmentPresentation {
    private JudgmentPresentation() {
    }

    public static double now(float partial) {
        return JudgmentClient.now(partial);
    }

    enum Mode {REST, STRIKE, CHARGE, PLANT, AIM, THROW}

    /** One entity's presentation state. */
    static final class State {
        Mode mode = Mode.REST;
        double modeStart;
        int step;                                       // combo step of the current mode
        JudgmentChoreo.Pose entryTp = JudgmentChoreo.TP_REST;   // pose the current mode started from
        JudgmentChoreo.Pose entryFp = JudgmentChoreo.FP_REST;
        JudgmentChoreo.Pose lastTp = JudgmentChoreo.TP_REST;
        JudgmentChoreo.Pose lastFp = JudgmentChoreo.FP_REST;
        double strikeStart = Double.NaN;
        int strikeStep;
        double chargeStart = Double.NaN;
        /**
         * Replaced by JudgmentChoreo.fill on each charge; it divides the charge age in
         * chargeProgress.
         */
        int chargeFill = 40;
        double plantStart = Double.NaN;
        double throwStart = Double.NaN;
        boolean wasAiming;
        double updatedAt = Double.NEGATIVE_INFINITY;
        // Hit-stop: the moment the animation FREEZES at the current step's contact, for
        // which length. NaN = not stopped.
        double stopAt = Double.NaN;
        float stopLen;
    }

    /**
     * Hit-stop length per combo step, indexed by step like JudgmentChoreo.CROSS.
     */
    private static final float[] STOP = {1.2f, 1.0f, 1.6f, 2.6f};

    /**
     * Keyed by entity id; entries leave only when state() clears the map on a level change.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private static Object level; // all states are dropped when the level changes

    private static State state(int id) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            STATES.clear();
        }
        return STATES.computeIfAbsent(id, k -> new State());
    }

    static State peek(int id) {
        return STATES.get(id);
    }

    public static boolean holds(LivingEntity entity) {
        // Visuals follow the held item only; being alive is not checked here.
        return entity instanceof Player && entity.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    public static boolean leftHanded(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    // --- strike, charge and plant events ---------------------------------------------------

    /**
     * Record a strike. A non-predicted strike of the same step shortly after the last one is
     * taken as the echo of our own prediction and dropped.
     */
    static boolean strike(int entityId, int step, boolean predicted) {
        double now = now(Minecraft.m_91087_().m_91296_());
        State s = state(entityId);
        // E.g. a predicted step 1 at 100.0: a server strike of step 1 at 103.0 is dropped, one at
        // 104.5 is recorded.
        if (!predicted && !Double.isNaN(s.strikeStart) && s.strikeStep == step && now - s.strikeStart <= 4.0) {
            return false; // our own idea coming back
        }
        s.strikeStart = now;
        s.strikeStep = step;
        // A new strike drops any stop left from the previous step.
        s.stopAt = Double.NaN;
        return true;
    }

    /**
     * The hit landed: freeze the animation at this step's contact for a beat. Only a hit for
     * the step currently shown counts.
     */
    static void hitStop(int entityId, int step) {
        State s = STATES.get(entityId);
        if (s == null || Double.isNaN(s.strikeStart) || s.strikeStep != step) {
            return;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        // E.g. with a strike at 100 and a crossing offset of 2, contact is 102: a confirm at 103
        // stops at 103, one at 103.6 is ignored.
        double contact = s.strikeStart + JudgmentChoreo.CROSS[step];
        if (now - contact > 1.5) {
            return; // late confirm: don't reach back and stop a later beat
        }
        // If the confirm arrives after contact, stop now and spend the beat.
        s.stopAt = Math.max(contact, now);
        s.stopLen = STOP[step];
    }

    static void charge(int entityId, boolean godform) {
        State s = state(entityId);
        double now = now(Minecraft.m_91087_().m_91296_());
        // A repeated charge within 30 keeps the running bar, e.g. charged at 100, again at 120
        // ignored, at 131 restarted.
        if (!Double.isNaN(s.chargeStart) && now - s.chargeStart < 30) {
            return;
        }
        s.chargeStart = now;
        s.chargeFill = JudgmentChoreo.fill(godform);
        // Clearing the strike keeps it from resuming once the charge ends.
        s.strikeStart = Double.NaN;
    }

    static void uncharge(int entityId) {
        State s = STATES.get(entityId);
        if (s != null) {
            s.chargeStart = Double.NaN;
        }
    }

    static void plant(int entityId) {
        State s = state(entityId);
        double now = now(Minecraft.m_91087_().m_91296_());
        // A plant always ends the charge, even when the plant itself is taken as a repeat below.
        s.chargeStart = Double.NaN;
        if (!Double.isNaN(s.plantStart) && now - s.plantStart <= 4.0) {
            return;
        }
        s.plantStart = now;
    }

    /** 0..1 while charging, -1 otherwise. */
    static float chargeProgress(int entityId, double now) {
        State s = STATES.get(entityId);
        if (s == null || Double.isNaN(s.chargeStart)) {
            return -1;
        }
        // E.g. a fill of 40 and an age of 10 gives 0.25; a negative age reads 0 and anything past
        // 40 reads 1.
        return (float) Math.min(1, Math.max(0, now - s.chargeStart) / s.chargeFill);
    }

    /** Time since the charge started (NaN if not charging). */
    static double chargeAge(int entityId, double now) {
        State s = STATES.get(entityId);
        return s == null || Double.isNaN(s.chargeStart) ? Double.NaN : now - s.chargeStart;
    }

    private static boolean aiming(LivingEntity entity) {
        return entity.m_6117_() && entity.m_21211_().m_41720_() instanceof ThunderTrident;
    }

    /** Time with the hit-stop frozen in: during the stop it stays at the stop moment. */
    private static double strikeTime(State s, double now) {
        // Only a stop that belongs to the strike now shown, and has been reached, bends the time.
        if (s.mode != Mode.STRIKE || Double.isNaN(s.stopAt) || s.stopAt < s.modeStart || now < s.stopAt) {
            return now;
        }
        // E.g. a stop at 102 for 1.6: at 103 the time reads 102, at 104 it reads 102.4, lagging by
        // the stop length from then on.
        return now < s.stopAt + s.stopLen ? s.stopAt : now - s.stopLen;
    }

    /** The mode visible at this exact instant (a pure function of state and time). */
    private static Mode modeAt(State s, LivingEntity entity, double now) {
        // Priority: aiming over plant over charge over throw over strike over rest; a charge has
        // no time limit and lasts until uncharge or plant.
        if (aiming(entity)) {
            return Mode.AIM;
        }
        // The lower bound keeps a replay at an earlier time from seeing a later plant.
        if (!Double.isNaN(s.plantStart) && now - s.plantStart < 15 && now >= s.plantStart) {
            return Mode.PLANT;
        }
        if (!Double.isNaN(s.chargeStart)) {
            return Mode.CHARGE;
        }
        if (!Double.isNaN(s.throwStart) && now - s.throwStart < 11) {
            return Mode.THROW;
        }
        float stop = Double.isNaN(s.stopAt) ? 0f : s.stopLen;
        // The strike window grows by the stop length only while a stop is set.
        if (!Double.isNaN(s.strikeStart) && now - s.strikeStart < JudgmentChoreo.strikeLength(s.strikeStep) + stop) {
            return Mode.STRIKE;
        }
        return Mode.REST;
    }

    /** Advance the state machine once per frame (idempotent within a frame). */
    static State update(LivingEntity entity, double now) {
        State s = state(entity.m_19879_());
        // Exact match: the third- and first-person frames of one frame pass the same time.
        if (now == s.updatedAt) {
            return s; // both poses in one frame through one mode and one entry
        }
        s.updatedAt = now;
        boolean aim = aiming(entity);
        // Leaving aim while still holding the spear starts the throw animation.
        if (s.wasAiming && !aim && holds(entity)) {
            s.throwStart = now;
        }
        s.wasAiming = aim;
        if (aim) {
            s.strikeStart = Double.NaN; // aiming cancels a running strike
        }
        Mode mode = modeAt(s, entity, now);
        double start = switch (mode) {
            case STRIKE -> s.strikeStart;
            case CHARGE -> s.chargeStart;
            case PLANT -> s.plantStart;
            case THROW -> s.throwStart;
            // Rest and aim keep their start while they continue, otherwise they start now.
            default -> s.mode == mode ? s.modeStart : now;
        };
        // A new step overlapping an unfinished one still restarts at the blend frame.
        boolean restart = mode != s.mode || start != s.modeStart
                || mode == Mode.STRIKE && s.step != s.strikeStep;
        if (restart) {
            // The new mode blends from the pose last shown, not from rest.
            s.entryTp = s.lastTp;
            s.entryFp = s.lastFp;
            s.mode = mode;
            s.step = s.strikeStep;
            s.modeStart = start;
        }
        return s;
    }

    /** The resolved pose at the current mode's age; REST blends home from the entry pose. */
    private static JudgmentChoreo.Pose pose(State s, boolean fp, double now) {
        // The age reads through the hit-stop, so the impact pose holds for its length.
        double age = strikeTime(s, now) - s.modeStart;
        JudgmentChoreo.Pose entry = fp ? s.entryFp : s.entryTp;
        JudgmentChoreo.Pose rest = fp ? JudgmentChoreo.FP_REST : JudgmentChoreo.TP_REST;
        JudgmentChoreo.Pose pose = switch (s.mode) {
            case STRIKE -> JudgmentChoreo.strike(fp, s.step, age, entry);
            case CHARGE -> JudgmentChoreo.charge(fp, age, s.chargeFill, entry);
            case PLANT -> JudgmentChoreo.plant(fp, age, entry);
            case THROW -> JudgmentChoreo.thrown(fp, age, entry);
            case AIM -> entry.lerp(fp ? JudgmentChoreo.FP_AIM : JudgmentChoreo.TP_AIM,
                    (float) JudgmentChoreo.smooth(age / 4.0));
            default -> null;
        };
        if (pose != null) {
            return pose;
        }
        if (s.mode == Mode.REST && !(age > 4.0)) {
            // E.g. 2 into rest blends with smooth(0.5); after 4 the rest pose is returned as is.
            return entry.lerp(rest, (float) JudgmentChoreo.smooth(age / 4.0));
        }
        return rest;
    }

    /** The weapon-glow level for the current mode. */
    private static float glow(State s, LivingEntity entity, double now) {
        float g = 0.16f;
        if (s.mode == Mode.STRIKE || s.mode == Mode.THROW) {
            g = 0.60f;
        }
        if (s.mode == Mode.CHARGE) {
            // E.g. half charged gives 0.30 + 0.30 = 0.60; a progress of -1 counts as 0, giving
            // 0.30.
            g = 0.30f + 0.60f * Math.max(0f, chargeProgress(entity.m_19879_(), now));
        }
        // Applied last, so it overrides the strike and charge levels.
        if (s.mode == Mode.PLANT || JudgmentClient.storm(entity.m_19879_(), now) != null) {
            g = 0.80f; // planted or inside a storm: full glow
        }
        return g;
    }

    public record TpFrame(JudgmentChoreo.Pose pose, JudgmentChoreo.Solve solve, float glow,
                          Mode mode, float activity) {
    }

    /** Third person: advance the machine, solve the pose, hand over the weapon glow. */
    public static TpFrame tpFrame(LivingEntity entity, double now) {
        State s = update(entity, now);
        JudgmentChoreo.Pose pose = pose(s, false, now);
        // Kept so the next mode change blends from this pose.
        s.lastTp = pose;
        return new TpFrame(pose, JudgmentChoreo.solve(pose, leftHanded(entity)),
                glow(s, entity, now), s.mode, activity(s, now));
    }

    public record FpFrame(JudgmentChoreo.Pose pose, JudgmentChoreo.Held held, float glow, Mode mode) {
    }

    /** First person: advance the machine, choreograph the VIEWMODEL hand, share the pose. */
    public static FpFrame fpFrame(LivingEntity entity, double now, float mirror) {
        State s = update(entity, now);
        JudgmentChoreo.Pose pose = pose(s, true, now);
        s.lastFp = pose;
        return new FpFrame(pose, JudgmentChoreo.held(pose, mirror), glow(s, entity, now), s.mode);
    }

    /**
     * Where the third-person hand held the tip at this instant — replayed, not remembered:
     * the pose is a pure function of state and time.
     */
    static Vector3f tpTipAt(LivingEntity entity, double time) {
        State s = STATES.get(entity.m_19879_());
        // Before the current mode began there is no pose to replay; replays use the current mode
        // and entry pose only.
        if (s == null || time < s.modeStart) {
            return null;
        }
        return JudgmentChoreo.solve(pose(s, false, time), leftHanded(entity)).tip();
    }

    /** The rig weight: 1 while choreographed, easing to 0 as REST blends home. */
    static float activity(State s, double now) {
        if (s.mode != Mode.REST) {
            return 1f;
        }
        // E.g. 2 into rest gives 1 - smooth(0.5); from 4 on the rig weight follows smooth(1).
        return (float) (1.0 - JudgmentChoreo.smooth((now - s.modeStart) / 4.0));
    }

    static boolean godform(Player player) {
        return GodformHandler.isGodified(player);
    }
}
