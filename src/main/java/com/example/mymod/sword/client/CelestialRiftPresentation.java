package com.example.mymod.sword.client;

import com.example.mymod.sword.CustomSword;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The per-entity state machine behind the sword's first-person and third-person
 * presentation.
 *
 * Each frame it yields a pose (hand position plus blade direction), the blade's
 * flat, and the tip's speed.
 *
 * Priority, highest first:
 * <ol>
 *   <li>an active cast (see {@link CelestialRiftIai});</li>
 *   <li>using the sword as the held item (the stance);</li>
 *   <li>an unfinished combo swing;</li>
 *   <li>rest.</li>
 * </ol>
 */
public final class CelestialRiftPresentation {

    /** Swing starts closer than this count as the same swing. */
    private static final double SAME_COMBO = 4.0;

    enum Mode { REST, COMBO, STANCE, IAI }

    /**
     * Per-entity animation state: current mode plus the handoff bookkeeping.
     */
    static final class State {
        Mode mode = Mode.REST;
        double modeStart;
        CelestialRiftChoreo.Pose entryTp = CelestialRiftChoreo.TP_REST;
        CelestialRiftChoreo.Pose entryFp = CelestialRiftChoreo.FP_REST;
        CelestialRiftChoreo.Pose lastTp = CelestialRiftChoreo.TP_REST;
        CelestialRiftChoreo.Pose lastFp = CelestialRiftChoreo.FP_REST;
        /** Start of the most recent combo swing; NaN before the first. */
        double comboStart = Double.NaN;
        CelestialRiftIai.Cast cast;
        /**
         * Negative infinity ensures the first update never matches and always runs.
         */
        double updatedAt = Double.NEGATIVE_INFINITY;
    }

    /**
     * Keyed by entity id. Entries are only dropped when the level changes.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    // The level the stored states belong to; the map is cleared when it
    // changes so stale entity ids don't carry over.
    private static Object level;

    private CelestialRiftPresentation() {}

    /** The cast clock, shared by both renderers. */
    public static double now(float pt) {
        return CelestialRiftIai.now(pt);
    }

    private static State state(int id) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // A new level object, including null, discards every stored state.
        if (world != level) {
            level = world;
            STATES.clear();
        }
        return STATES.computeIfAbsent(id, k -> new State());
    }

    /** Whether the entity is holding the sword in its main hand. */
    public static boolean holds(LivingEntity entity) {
        return entity.m_21205_().m_41720_() instanceof CustomSword;
    }

    /** Called on a main-hand swing (either renderer may fire first this frame). */
    public static void comboStep(int entityId, int step) {
        // Out-of-range steps are dropped before indexing COMBO_HITS.
        if (step < 0 || step >= CelestialRiftChoreo.COMBO_HITS.length) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        State s = state(entityId);
        // A repeat of the recorded attack time means the other renderer already
        // saw this swing.
        double start = now - CelestialRiftChoreo.COMBO_HITS[step];
        // Both renderers may report the same swing in one frame. A start within SAME_COMBO of the
        // recorded one, while that swing is unfinished, is treated as a repeat and ignored. For
        // example, a recorded start of 100 and a computed start of 102.5 keep 100. Once the
        // recorded swing has finished, any new start replaces it.
        if (!Double.isNaN(s.comboStart) && Math.abs(s.comboStart - start) <= SAME_COMBO
                && !CelestialRiftChoreo.comboFinished(now - s.comboStart)) return;
        s.comboStart = start;
    }

    /**
     * True while a cast is active for the entity, which preempts every other mode.
     */
    public static boolean drawing(int entityId) {
        return CelestialRiftIai.active(entityId, now(Minecraft.m_91087_().m_91296_())) != null;
    }

    private static Mode modeAt(LivingEntity entity, State s, double now) {
        if (CelestialRiftIai.active(entity.m_19879_(), now) != null) return Mode.IAI;
        if (entity.m_6117_() && entity.m_21211_().m_41720_() instanceof CustomSword) {
            return Mode.STANCE;
        }
        // A NaN comboStart means no swing has been recorded yet.
        if (!Double.isNaN(s.comboStart)
                && !CelestialRiftChoreo.comboFinished(now - s.comboStart)) return Mode.COMBO;
        return Mode.REST;
    }

    /** Advance the machine to now; idempotent for the same timestamp. */
    static State update(LivingEntity entity, double now) {
        State s = state(entity.m_19879_());
        // Both frame builders call this each frame. Exact equality means only the identical
        // timestamp returns early, so the second caller cannot restart a mode the first already
        // entered.
        if (now == s.updatedAt) return s;
        s.updatedAt = now;

        Mode mode = modeAt(entity, s, now);
        CelestialRiftIai.Cast cast = mode == Mode.IAI
                ? CelestialRiftIai.active(entity.m_19879_(), now) : null;
        // In COMBO, a modeStart that differs from comboStart means comboStep recorded a new swing
        // since entry. In IAI, the cast is compared by identity, so a different cast object
        // restarts from the last drawn pose.
        if (mode != s.mode
                || (mode == Mode.IAI && cast != s.cast)
                || (mode == Mode.COMBO && s.modeStart != s.comboStart)) {
            // A mode change, a new cast or a new combo swing launches from the
            // pose last drawn.
            s.entryTp = s.lastTp;
            s.entryFp = s.lastFp;
            s.mode = mode;
            s.cast = cast;
            s.modeStart = switch (mode) {
                case COMBO -> s.comboStart;
                // modeStart is backdated so that now - modeStart equals stanceAge and the stance
                // resumes at its true progress.
                case STANCE -> now - stanceAge(entity, now);
                // Age counts from the cast's own start, not from when this state first saw it.
                case IAI -> cast.start;
                case REST -> now;
            };
        }
        return s;
    }

    /** Ticks the item has been in use, plus the partial tick. */
    private static double stanceAge(LivingEntity entity, double now) {
        return entity.m_21252_() + (now - Math.floor(now));
    }

    /** Signed walking amplitude in [-1, 1]; zero while riding. */
    static float walkSwing(LivingEntity entity, float pt) {
        // While riding, the rest pose gets no walking sway.
        if (entity.m_20159_()) return 0f;
        float position = entity.f_267362_.m_267590_(pt);
        // Speed is capped at 1, so the swing amplitude never exceeds the base curve.
        float speed = Math.min(1f, entity.f_267362_.m_267711_(pt));
        boolean right = entity.m_5737_() == HumanoidArm.RIGHT;
        return Mth.m_14089_(position * 0.6662f + (right ? 3.1415927f : 0f)) * speed;
    }

    public static CelestialRiftChoreo.Pose tpPose(LivingEntity entity, State s, double now) {
        // The fractional part of now serves as the partial tick. For example, 1234.25 gives 0.25.
        float pt = (float) (now - Math.floor(now));
        CelestialRiftChoreo.Pose rest = CelestialRiftChoreo.swung(
                CelestialRiftChoreo.TP_REST, walkSwing(entity, pt));
        return tpPoseIn(entity, s, now, rest);
    }

    /**
     * The third-person pose for the mode in force, with the walking rest pose
     * supplied.
     */
    private static CelestialRiftChoreo.Pose tpPoseIn(LivingEntity entity, State s, double now,
            CelestialRiftChoreo.Pose rest) {
        double age = now - s.modeStart;
        return switch (s.mode) {
            case COMBO -> CelestialRiftChoreo.combo(false, age, s.entryTp, rest);
            case STANCE -> CelestialRiftChoreo.stance(false, age, s.entryTp);
            case IAI -> CelestialRiftChoreo.iai(false, age, s.entryTp, rest,
                    s.cast.sheatheFrom(), s.cast.resolveAt());
            case REST -> {
                // Past an age of 5 the walking pose is used directly. Before that, the entry pose
                // eases toward it on smooth(age / 5), so age 2.5 uses smooth(0.5).
                if (s.entryTp == rest || age > 5.0) {
                    yield rest;
                }
                yield s.entryTp.lerp(rest, (float) CelestialRiftChoreo.smooth(
                        age / 5.0));
            }
        };
    }

    public static CelestialRiftChoreo.Pose fpPose(State s, double now) {
        CelestialRiftChoreo.Pose rest = CelestialRiftChoreo.FP_REST;
        double age = now - s.modeStart;
        return switch (s.mode) {
            case COMBO -> CelestialRiftChoreo.combo(true, age, s.entryFp, rest);
            case STANCE -> CelestialRiftChoreo.stance(true, age, s.entryFp);
            case IAI -> CelestialRiftChoreo.iai(true, age, s.entryFp, rest,
                    s.cast.sheatheFrom(), s.cast.resolveAt());
            case REST -> age > 5.0
                    ? rest
                    : s.entryFp.lerp(rest, (float) CelestialRiftChoreo.smooth(
                    age / 5.0));
        };
    }

    // --- per-frame outputs -------------------------------------------------

    static float activity(State s, double now) {
        // Any non-rest mode is fully active. In REST the value follows the same five-unit ramp as
        // the rest blend.
        if (s.mode != Mode.REST) return 1f;
        // Fades out on the same ramp as the rest blend.
        double age = now - s.modeStart;
        return (float) (1 - CelestialRiftChoreo.smooth(age / 5.0));
    }

    public static boolean leftHanded(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    // --- the renderer views -------------------------------------------------

    /**
     * The frame a third-person renderer acts on.
     */
    public record TpFrame(CelestialRiftChoreo.Pose pose, CelestialRiftChoreo.Solve solve,
                          Vector3f flat, float speed, Mode mode) {
        /**
         * Tip and root sit 15.3 and 2.89 blade units from the hand. tipOf and tpBladeAt use the
         * same factors and must match.
         */
        public Vector3f tip() { return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(15.3f)); }
        public Vector3f root() { return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(2.89f)); }
    }

    /** The frame a first-person grip acts on, in player-local space. */
    public record FpFrame(CelestialRiftChoreo.Pose pose, Vector3f grip, Vector3f blade,
                          Vector3f flat, float speed, Mode mode) {
        /**
         * The first-person tip is 23.4 blade units from the grip. fpTip and fpBladeAt use the same
         * factor, with 4.42 for the root.
         */
        public Vector3f tip() { return new Vector3f(grip).add(new Vector3f(blade).mul(23.4f)); }
    }

    /** Third-person view: what it draws, and where its tip is going. */
    public static TpFrame tpFrame(LivingEntity entity, double now) {
        State s = update(entity, now);
        boolean left = leftHanded(entity);
        CelestialRiftChoreo.Pose pose = tpPose(entity, s, now);
        // The drawn pose becomes the entry pose of the next mode change.
        s.lastTp = pose;
        CelestialRiftChoreo.Solve solve = CelestialRiftChoreo.solve(pose, left);
        // Tip velocity by a centred difference.
        double h = 0.3;
        // The samples at now ± 0.3 reuse the current state without calling update, so both use the
        // current mode's formulas even near a mode boundary. A tip moving 3 units between samples
        // gives a speed of 3 / 0.6 = 5.
        Vector3f vel = tipOf(CelestialRiftChoreo.solve(tpPose(entity, s, now + h), left))
                .sub(tipOf(CelestialRiftChoreo.solve(tpPose(entity, s, now - h), left)))
                .div((float) (2 * h));
        // The blade's flat from its roll and the tip's motion.
        Vector3f resting = CelestialRiftChoreo.restingFlat(solve.blade(), pose.roll());
        Vector3f flat = CelestialRiftChoreo.flat(solve.blade(), pose.roll(), vel);
        // Keep the flat in the resting flat's hemisphere so it doesn't flip.
        if (flat.dot(resting) < 0f) flat.negate();
        return new TpFrame(pose, solve, flat, vel.length(), s.mode);
    }

    private static Vector3f tipOf(CelestialRiftChoreo.Solve s) {
        return new Vector3f(s.hand()).add(new Vector3f(s.blade()).mul(15.3f));
    }

    /** First-person view: the grip in player-local space. */
    public static FpFrame fpFrame(LivingEntity entity, double now, float mirror) {
        State s = update(entity, now);
        CelestialRiftChoreo.Pose pose = fpPose(s, now);
        s.lastFp = pose;
        // mirror flips x for the grip, the blade and the roll sign, so one pose serves either
        // hand.
        Vector3f grip = new Vector3f(pose.x() * mirror, pose.y(), pose.z());
        Vector3f blade = pose.blade();
        blade.x *= mirror;
        // Tip velocity by a centred difference.
        double h = 0.3;
        Vector3f vel = fpTip(fpPose(s, now + h), mirror)
                .sub(fpTip(fpPose(s, now - h), mirror)).div((float) (2 * h));
        Vector3f flat = CelestialRiftChoreo.flat(blade, pose.roll() * mirror, vel);
        return new FpFrame(pose, grip, blade, flat, vel.length(), s.mode);
    }

    private static Vector3f fpTip(CelestialRiftChoreo.Pose p, float mirror) {
        Vector3f blade = p.blade();
        blade.x *= mirror;
        return new Vector3f(p.x() * mirror, p.y(), p.z()).add(blade.mul(23.4f));
    }

    // --- past-time queries ---------------------------------------------------

    /**
     * The third-person blade, root end first, then tip, at the given time.
     * Null when the entity has no state, is in another mode, or the time lies
     * before the current mode began.
     */
    static Vector3f[] tpBladeAt(LivingEntity entity, double time, Mode want) {
        State s = STATES.get(entity.m_19879_());
        // Before modeStart the age would be negative, so no pose is given.
        if (s == null || s.mode != want || time < s.modeStart) return null;
        CelestialRiftChoreo.Solve solve =
                CelestialRiftChoreo.solve(tpPose(entity, s, time), leftHanded(entity));
        return new Vector3f[]{
                new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(2.89f)),
                new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(15.3f))};
    }

    /**
     * The first-person blade, root end first, then tip, at the given time, in
     * player-local space. Null under the same conditions as the third-person
     * query.
     */
    static Vector3f[] fpBladeAt(int entityId, double time, Mode want, float mirror) {
        State s = STATES.get(entityId);
        if (s == null || s.mode != want || time < s.modeStart) return null;
        CelestialRiftChoreo.Pose p = fpPose(s, time);
        Vector3f grip = new Vector3f(p.x() * mirror, p.y(), p.z());
        Vector3f blade = p.blade();
        blade.x *= mirror;
        return new Vector3f[]{new Vector3f(grip).add(new Vector3f(blade).mul(4.42f)),
                new Vector3f(grip).add(new Vector3f(blade).mul(23.4f))};
    }

    /** Time the entity has been in its current mode, or NaN if it has no state. */
    static double modeAge(int entityId, double now) {
        State s = STATES.get(entityId);
        return s == null ? Double.NaN : now - s.modeStart;
    }

    static Mode mode(int entityId) {
        State s = STATES.get(entityId);
        // An entity with no state reads as REST.
        return s == null ? Mode.REST : s.mode;
    }

    /**
     * The stored state of the entity, or null if it has none.
     */
    static State peek(int entityId) {
        return STATES.get(entityId);
    }

}
