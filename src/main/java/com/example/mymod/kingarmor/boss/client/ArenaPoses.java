/*
 * Stores per-entity pose overrides for arena scenes on the client. Callers pick a preset by side,
 * role or coaching gesture, may blend two presets or step through a time-based sequence, and
 * breathe adds a per-entity sway before the result is stored. Scripted staging writes to STAGED,
 * while the entrance and result sequences write to WORLD; staged() reads them back with STAGED
 * taking priority. A stored pose is a fixed snapshot, so to animate, a stage call must be repeated
 * with the current t until the entry is replaced or cleared.
 */
package com.example.mymod.kingarmor.boss.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class ArenaPoses {

    public enum Role { KING, YUESHEN, HUGUAN, JINJUN, SOLDIER }

    /**
     * Weak keys let an entity's entry go away once nothing else holds the entity, and unstage
     * removes it explicitly.
     */
    private static final Map<LivingEntity, KingChoreo.Pose> STAGED =
            new WeakHashMap<LivingEntity, KingChoreo.Pose>();
    /**
     * Holds poses from stageEntrance and stageResult; clearWorld empties it for one entity or for
     * all of them.
     */
    private static final Map<LivingEntity, KingChoreo.Pose> WORLD =
            new WeakHashMap<LivingEntity, KingChoreo.Pose>();

    /**
     * Presets prefixed L_ serve side 0 and R_ serve any other side, picked through base().
     */
    private static final KingChoreo.Pose L_KING = KingChoreo
            .p(0, -9, 7, 0, -88, 0).hands(-1f, .04f).body(0, -4).legs(4, 11).nod(-12f);
    private static final KingChoreo.Pose L_MOON = KingChoreo
            .p(6, 9, -1, 160, 55, 0).left(-6f, 2, 9).body(-14, -6).legs(14, 12).nod(-10f);
    private static final KingChoreo.Pose L_FOX = KingChoreo
            .p(2, -3, 10, -35, 10, 90).left(-6f, -9, 3).body(24, 14).legs(20, 18).nod(4f);
    private static final KingChoreo.Pose L_GUARD = KingChoreo
            .p(8, -7, 3, 0, 88, 0).left(-3f, -5, 8).body(0, 0).legs(6, 13).nod(-6f);
    private static final KingChoreo.Pose L_SOLDIER = KingChoreo
            .p(6, -7, 8, 15, 15, 0).left(-6f, -10, 3).body(-8, 10).legs(16, 12);

    private static final KingChoreo.Pose R_KING = KingChoreo
            .p(7, 1, 10, -8, 4, 50).left(-6f, -8, -1).body(26, 6).legs(16, 12).nod(4f);
    private static final KingChoreo.Pose R_MOON = KingChoreo
            .p(1, -2, 7, 0, 88, 90).left(-5f, -9, -3).body(0, -2).legs(2, 8).nod(-4f);
    private static final KingChoreo.Pose R_FOX = KingChoreo
            .p(7, -10, 3, 10, -70, 90).left(-5f, 2, -4).body(-10, 0).legs(6, 10).nod(-6f);
    private static final KingChoreo.Pose R_GUARD = KingChoreo
            .p(6, 4, -1, 180, 45, 0).left(-2f, -3, 8).body(4, 4).legs(8, 12).nod(0f);
    private static final KingChoreo.Pose R_SOLDIER = KingChoreo
            .p(5, -4, 3, 0, 84, 0).left(-6f, -11, 1).body(0, -2).legs(2, 7).nod(-2f);

    /**
     * Shared end pose for CHEER, for the full cheer blend of the retinue methods, and for a won
     * result when the role is KING or SOLDIER.
     */
    private static final KingChoreo.Pose VICTORY = KingChoreo
            .p(4, 13, 2, 0, 80, 0).left(-8f, 2, 3).body(-6, -10).legs(10, 12).nod(-18f);

    public enum Coach { IDLE, REACH, REVEAL, RAISE, CHEER, DESPAIR, POINT }

    private static final KingChoreo.Pose C_IDLE_L = KingChoreo
            .p(0, -9, 7, 0, -88, 0).hands(-1f, .04f).body(0, -3).legs(2, 11).nod(-8f);
    private static final KingChoreo.Pose C_IDLE_R = KingChoreo
            .p(6, 4, -1, 180, 45, 0).left(-6f, -8, -1).body(4, 2).legs(6, 12).nod(-2f);
    private static final KingChoreo.Pose C_REACH = KingChoreo
            .p(4, -9, 6, 0, -88, 0).left(-2f, -9, 12).body(-6, 14).legs(10, 12).nod(16f);
    private static final KingChoreo.Pose C_REVEAL = KingChoreo
            .p(4, -9, 6, 0, -88, 0).left(-3f, 11, 5).body(-4, -6).legs(8, 12).nod(-14f);
    private static final KingChoreo.Pose C_RAISE = KingChoreo
            .p(5, -8, 4, 0, -80, 0).left(-2f, 17, 1).body(-8, -8).legs(10, 13).nod(-20f);
    private static final KingChoreo.Pose C_DESPAIR = KingChoreo
            .p(0, -10, 8, 0, -88, 0).hands(-1f, .04f).body(0, 16).legs(2, 10).nod(30f);
    private static final KingChoreo.Pose C_POINT = KingChoreo
            .p(4, -9, 6, 0, -88, 0).left(-1f, 5, 15).body(-12, 4).legs(10, 12).nod(-4f);

    /**
     * Gesture set for side 1: apart from CHEER, each case starts from the right-hand idle pose and
     * overrides only left, body and nod, so the legs and main placement stay those of C_IDLE_R.
     */
    private static KingChoreo.Pose heir(Coach kind) {
        return switch (kind) {
            case IDLE -> C_IDLE_R;
            case REACH -> C_IDLE_R.left(-2f, -9, 12).body(-4, 14).nod(16f);
            case REVEAL -> C_IDLE_R.left(-3f, 11, 5).body(-4, -6).nod(-14f);
            case RAISE -> C_IDLE_R.left(-2f, 17, 1).body(-8, -8).nod(-20f);
            case CHEER -> VICTORY;
            case DESPAIR -> C_IDLE_R.left(-5f, -10, 2).body(0, 16).nod(30f);
            case POINT -> C_IDLE_R.left(-1f, 5, 15).body(-12, 4).nod(-4f);
        };
    }

    /**
     * Side 0 gets the left idle pose, side 1 goes to heir, and any other side uses the right idle
     * pose for IDLE and the shared gestures otherwise.
     */
    private static KingChoreo.Pose coachPose(int side, Coach kind) {
        // Side 1 uses its own variants built on the right-hand idle pose
        if (side == 1) return heir(kind);
        boolean left = side == 0;
        return switch (kind) {
            case IDLE -> left ? C_IDLE_L : C_IDLE_R;
            case REACH -> C_REACH;
            case REVEAL -> C_REVEAL;
            case RAISE -> C_RAISE;
            case CHEER -> VICTORY;
            case DESPAIR -> C_DESPAIR;
            case POINT -> C_POINT;
        };
    }

    public static void stageCoach(LivingEntity entity, int side, Coach from, Coach to,
                                  float blend, float t) {
        KingChoreo.Pose a = coachPose(side, from);
        KingChoreo.Pose b = coachPose(side, to);
        // The blend is clamped first, so an overshoot such as 1.4 acts as 1 and a negative value
        // acts as 0.
        KingChoreo.Pose pose = a.lerp(b, Mth.m_14036_(blend, 0f, 1f));
        STAGED.put(entity, breathe(pose, t, entity.m_19879_()));
    }

    /**
     * Side 0 rests on L_GUARD and every other side on R_SOLDIER. Gloom slumps the pose first, and
     * cheer then blends that result toward VICTORY, so cheer is applied on top of whatever slump
     * gloom produced.
     */
    public static void stageRetinue(LivingEntity entity, int side, float cheer,
                                    float gloom, float t) {
        KingChoreo.Pose rest = side == 0 ? L_GUARD : R_SOLDIER;
        KingChoreo.Pose low   = rest.body(0, 12).nod(26f);
        KingChoreo.Pose pose  = rest.lerp(low, Mth.m_14036_(gloom, 0f, 1f))
                .lerp(VICTORY, Mth.m_14036_(cheer, 0f, 1f));
        STAGED.put(entity, breathe(pose, t, entity.m_19879_()));
    }

    /**
     * Always starts from R_SOLDIER, whatever side the entity is on.
     */
    public static void stageCheer(LivingEntity entity, float amount, float t) {
        KingChoreo.Pose rest = R_SOLDIER;
        STAGED.put(entity, breathe(
                rest.lerp(VICTORY, Mth.m_14036_(amount, 0f, 1f)), t, entity.m_19879_()));
    }

    private ArenaPoses() {}

    public static void stage(LivingEntity entity, int side, Role role, float t) {
        STAGED.put(entity, breathe(base(side, role), t, entity.m_19879_()));
    }

    public static void stageVictory(LivingEntity entity, float t) {
        STAGED.put(entity, breathe(VICTORY, t, entity.m_19879_()));
    }

    /**
     * Once the entry is removed, staged() falls back to any WORLD pose for the same entity.
     */
    public static void unstage(LivingEntity entity) { STAGED.remove(entity); }

    // Staged poses take precedence over world poses
    static KingChoreo.Pose staged(LivingEntity entity) {
        // The isEmpty checks skip the lookup when a map holds nothing; a null result means the
        // entity has no override.
        KingChoreo.Pose a = STAGED.isEmpty() ? null : STAGED.get(entity);
        if (a != null) return a;
        return WORLD.isEmpty() ? null : WORLD.get(entity);
    }

    private static final KingChoreo.Pose E_KING_READY = KingChoreo
            .p(4, -6, 6, 20, 10, 50).body(-20, 8).legs(16, 14).nod(6f);
    private static final KingChoreo.Pose E_KING_SPIN = KingChoreo
            .p(1, 12, 0, 180, 70, 0).body(0, -8).legs(12, 12).nod(-14f);
    private static final KingChoreo.Pose E_MOON_LOW = KingChoreo
            .p(6, -8, 4, 30, -30, 0).left(-6f, -10, 3).body(10, 6).legs(10, 12);
    private static final KingChoreo.Pose E_MOON_ARC = KingChoreo
            .p(-5, 8, 6, -120, 40, 50).left(-6f, 3, 6).body(-26, -4).legs(16, 13).nod(-8f);
    private static final KingChoreo.Pose E_FOX_DRAW = KingChoreo
            .p(2, 2, 10, 0, 10, 90).left(-1f, 3, 14).body(16, 4).legs(16, 16).nod(0f);
    private static final KingChoreo.Pose E_GUARD_UP = KingChoreo
            .p(8, 6, 2, 0, 88, 0).left(-3f, -2, 8).body(0, -6).legs(6, 13).nod(-8f);

    /**
     * Entrance timeline in units of t: hold ready until 8, ease into the flourish until 16, ease
     * back to base until 26, then hold base. For example, t = 12 gives (12 - 8) / 8 = 0.5, and
     * ease(0.5) = 0.5, so the pose is halfway between ready and flourish.
     */
    public static void stageEntrance(LivingEntity entity, int side, Role role, float t) {
        KingChoreo.Pose base = base(side, role);
        KingChoreo.Pose ready, flourish;
        switch (role) {
            case KING -> { ready = E_KING_READY; flourish = E_KING_SPIN; }
            case YUESHEN -> { ready = E_MOON_LOW; flourish = E_MOON_ARC; }
            case HUGUAN -> {
                ready = base.body(16, 12).legs(18, 16); flourish = E_FOX_DRAW;
            }
            case JINJUN -> {
                ready = base.body(0, 10).legs(10, 13); flourish = E_GUARD_UP;
            }
            // SOLDIER has ready, flourish and base all equal, so every phase of the timeline
            // yields its base pose.
            default -> { ready = base; flourish = base; }
        }
        // Hold ready, blend into the flourish, then settle back to the base pose
        KingChoreo.Pose pose;
        if (t < 8f) {
            pose = ready;
        } else if (t < 16f) {
            pose = ready.lerp(flourish, ease((t - 8f) / 8f));
        } else if (t < 26f) {
            pose = flourish.lerp(base, ease((t - 16f) / 10f));
        } else {
            pose = base;
        }
        WORLD.put(entity, breathe(pose, t, entity.m_19879_()));
    }

    private static final KingChoreo.Pose W_MOON = KingChoreo
            .p(3, 13, 1, 0, 85, 90).left(-7f, 6, 6).body(-4, -8).legs(10, 12).nod(-14f);
    private static final KingChoreo.Pose W_FOX = KingChoreo
            .p(2, 12, 2, 0, 0, 90).left(-6f, -2, 4).body(0, -8).legs(10, 12).nod(-12f);
    private static final KingChoreo.Pose W_GUARD = KingChoreo
            .p(7, 12, 1, 0, 80, 0).left(-4f, 0, 9).body(-4, -6).legs(10, 13).nod(-10f);

    public static void stageResult(LivingEntity entity, int side, Role role,
                                   boolean won, float t) {
        KingChoreo.Pose base = base(side, role);
        if (won) {
            KingChoreo.Pose up = switch (role) {
                case YUESHEN -> W_MOON;
                case HUGUAN -> W_FOX;
                case JINJUN -> W_GUARD;
                default -> VICTORY;
            };
            // The rise reaches full strength at t = 10; t = 5 gives ease(0.5) = 0.5.
            float rise = ease(Math.min(1f, t / 10f));
            // The beat is a sine clipped at zero and offset by the entity number modulo 5, so
            // neighbours pulse out of step.
            float beat = Math.max(0f, Mth.m_14031_(t * 0.16f + entity.m_19879_() % 5));
            // The blend factor swings between 0.75 and 1 times the rise, so once risen the pose
            // bobs between three quarters of the way and fully into the win pose.
            WORLD.put(entity, breathe(base.lerp(up, rise * (0.75f + 0.25f * beat)), t, entity.m_19879_()));
        } else {
            // A losing KING takes the coach despair pose; other roles slump from their own base.
            // The slump settles over 14 units of t.
            KingChoreo.Pose spent = role == Role.KING
                    ? C_DESPAIR
                    : base.body(0, 13).nod(26f).legs(4, 10);
            WORLD.put(entity, breathe(base.lerp(spent, ease(Math.min(1f, t / 14f))), t, entity.m_19879_()));
        }
    }

    public static void clearWorld(LivingEntity entity) { WORLD.remove(entity); }

    public static void clearWorld() { WORLD.clear(); }

    // Smoothstep on the clamped input
    private static float ease(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Only side 0 counts as left; every other side value selects the right-hand preset.
     */
    private static KingChoreo.Pose base(int side, Role role) {
        boolean left = side == 0;
        return switch (role) {
            case KING -> left ? L_KING : R_KING;
            case YUESHEN -> left ? L_MOON : R_MOON;
            case HUGUAN -> left ? L_FOX : R_FOX;
            case JINJUN -> left ? L_GUARD : R_GUARD;
            case SOLDIER -> left ? L_SOLDIER : R_SOLDIER;
        };
    }

    // Adds a slow idle sway, phase-shifted per entity
    private static KingChoreo.Pose breathe(KingChoreo.Pose pose, float t, int seed) {
        // The seed modulo 7 shifts the phase in steps of 0.9; a seed of 10 gives 3 * 0.9 = 2.7.
        float phase = t * 0.11f + (seed % 7) * 0.9f;
        float b = Mth.m_14031_(phase);
        // Only y, ly, lean and nod move with the sway, nod against the others, and every other
        // component is copied unchanged.
        return new KingChoreo.Pose(
                pose.x(), pose.y() + b * 0.35f, pose.z(),
                pose.yaw(), pose.pitch(), pose.roll(),
                pose.slide(), pose.off(),
                pose.lx(), pose.ly() + b * 0.3f, pose.lz(),
                pose.twist(), pose.lean() + b * 1.2f,
                pose.stride(), pose.spread(), pose.nod() - b * 1.5f);
    }
}
