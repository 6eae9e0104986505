/*
 * Drives the client-side pose of an entity holding the sword, with one State per entity id.
 * strike, hitStop and cast record events from outside; update then turns them into a mode of REST,
 * STRIKE or CAST and records which pose the sword is taking over from. tpPose and fpPose ask
 * RebirthChoreo for a pose at a given time. The frame builders render that pose and estimate blade
 * speed from tip positions just before and after now. All state is dropped whenever the client
 * level object changes.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * 持剑姿态的客户端呈现。每实体记住从什么姿态接手；每帧按时钟判定当前模式，
 * 姿态由 {@link RebirthChoreo} 计算。
 */
public final class RebirthPresentation {

    /**
     * 同一招重复到达（非预测）时不重起的时间窗。
     */
    private static final double SAME = 4; // 同招续势窗

    /**
     * CAST takes priority over STRIKE, and STRIKE takes priority over REST (see modeAt).
     */
    enum Mode { REST, STRIKE, CAST }

    /** 每实体姿态记忆：刀从哪来、现在到哪。 */
    static final class State {
        Mode mode = Mode.REST;
        /**
         * Time that age is measured from: strikeStart, cast.start, or the moment REST began.
         */
        double modeStart;
        int step;
        /**
         * Entry poses are copied from the last rendered poses when the mode changes, so each
         * motion starts from where the sword was actually drawn.
         */
        RebirthChoreo.Pose entryTp = RebirthChoreo.TP_REST;
        RebirthChoreo.Pose entryFp = RebirthChoreo.FP_REST;
        RebirthChoreo.Pose lastTp = RebirthChoreo.TP_REST;
        RebirthChoreo.Pose lastFp = RebirthChoreo.FP_REST;
        // strikeStart 为 NaN 表示无打击。
        double strikeStart = Double.NaN;
        int strikeStep;
        RebirthClient.Cast cast;
        /**
         * Starts at negative infinity so the first update call always runs.
         */
        double updatedAt = Double.NEGATIVE_INFINITY;   // 同一时刻只推进一次
        // 命中停帧：接触后取帧时钟在接触点停住 stopLen。
        double stopAt = Double.NaN;    // 本招接触点；NaN = 无停帧
        float stopLen;                 // 驻停时长
    }
    /**
     * Keyed by entity id and only valid for the level stored in `level`, which is compared by
     * identity.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Object level;

    private RebirthPresentation() {}

    public static double now(float partial) {
        return RebirthClient.now(partial);
    }

    private static State state(int id) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // A different level object clears every entity's memory, because ids from the old level no
        // longer mean the same entity.
        if (current != level) { level = current; STATES.clear(); }
        return STATES.computeIfAbsent(id, k -> new State());
    }

    public static boolean holds(LivingEntity entity) {
        return entity.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    /** 速度估算用的中心差分半步。 */
    private static final double DT = 0.3;

    /** 一刀出手。本地预测与服务端回包可能各到一次。 */
    public static void strike(int entityId, int step, boolean predicted) {
        // The partial-tick clock is the same time base that frames and hit stops use.
        double now = now(Minecraft.m_91087_().m_91296_());
        State s = state(entityId);
        // 非预测的同招在窗口内到达时不重起；改招照常重起。
        if (!predicted && !Double.isNaN(s.strikeStart) && s.strikeStep == step
                && now - s.strikeStart <= SAME) return;
        s.strikeStart = now;
        s.strikeStep = step;
        s.stopAt = Double.NaN;        // 新招起势，旧停帧作废
    }

    /** 命中：在本招接触点起停帧。 */
    public static void hitStop(int entityId, int step) {
        // Uses get rather than state(), so a hit never creates memory for an entity that has not
        // struck.
        State s = STATES.get(entityId);
        if (s == null || Double.isNaN(s.strikeStart) || s.strikeStep != step) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        // Example: strikeStart 10 with CUT_TO[step] 3 gives cut 13. A hit arriving at 13.5 is 0.5
        // late, which is within 1.5, so the stop starts at 13.5. A hit arriving at 15 is dropped.
        double cut = s.strikeStart + RebirthChoreo.CUT_TO[step];
        // 接触点已过去太久的迟到命中直接丢弃。
        if (now - cut > 1.5) return;
        s.stopAt = Math.max(cut, now);   // 停帧起点不早于当前时刻
        // step indexes a four-entry array, so only steps 0 to 3 are accepted here.
        s.stopLen = new float[]{1.5F, 1.4F, 1.8F, 2.4F}[step];   // 每招的驻停时长
    }

    /** 停帧取帧时钟：接触后钳住，释放后扣除停帧时长。
     *  只有 STRIKE 模式认停帧。 */
    static double strikeTime(State s, double now) {
        // A stop recorded before the current mode began belongs to an earlier strike and is
        // ignored.
        if (s.mode != Mode.STRIKE || Double.isNaN(s.stopAt) || s.stopAt < s.modeStart) return now;
        if (now < s.stopAt) return now;                        // 起势段
        if (now < s.stopAt + s.stopLen) return s.stopAt;       // 停帧：钳住
        // Example: stopAt 13 and stopLen 1.5. At now 12 the clock reads 12, at 14 it reads 13
        // (held), and at 15 it reads 13.5. At the release point the clock reads 13 either way, so
        // it never jumps.
        return now - s.stopLen;                                // 停后：时钟补偿
    }

    public static void cast(int entityId, RebirthClient.Cast cast) {
        State s = state(entityId);
        s.cast = cast;
        // 施法中断连续出招。
        s.strikeStart = Double.NaN;
    }

    /** 本帧正打第几招，没有返回 -1。 */
    static int strikeStep(int entityId) {
        State s = STATES.get(entityId);
        return s != null && !Double.isNaN(s.strikeStart) ? s.strikeStep : -1;
    }

    private static Mode modeAt(State s, double now) {
        // A cast counts only within [start, start + castLength) and only while abortedAt is NaN.
        if (s.cast != null && now - s.cast.start < RebirthChoreo.castLength()
                && Double.isNaN(s.cast.abortedAt) && now >= s.cast.start) return Mode.CAST;
        // 有停帧时，打击模式延长驻停时长。
        float stop = Double.isNaN(s.stopAt) ? 0 : s.stopLen;
        // Example: strikeLength 5 with stopLen 1.5 keeps STRIKE active until 6.5 after
        // strikeStart.
        if (!Double.isNaN(s.strikeStart) && now - s.strikeStart < RebirthChoreo.strikeLength(s.strikeStep) + stop)
            return Mode.STRIKE;
        return Mode.REST;
    }

    /** 模式切换或新招时记下交接姿态并重设起点。 */
    static State update(LivingEntity entity, double now) {
        State s = state(entity.m_19879_());
        // tpFrame and fpFrame can both call update for the same now. The second call returns here,
        // so the entry poses are not overwritten by the first call's output.
        if (now == s.updatedAt) return s;          // 本时刻已推进过
        s.updatedAt = now;
        Mode mode = modeAt(s, now);
        // A new strike in the same mode is detected by a changed start time or step, so chained
        // strikes each re-anchor.
        boolean newStrike = mode == Mode.STRIKE
                && (s.modeStart != s.strikeStart || s.step != s.strikeStep);
        if (mode != s.mode || newStrike || (mode == Mode.CAST && s.modeStart != s.cast.start)) {
            s.entryTp = s.lastTp;
            s.entryFp = s.lastFp;
            s.mode = mode;
            s.step = s.strikeStep;
            // REST 的 age 锚在当前时刻：从交接姿态平滑归位。
            s.modeStart = switch (mode) {
                case STRIKE -> s.strikeStart;
                case CAST -> s.cast.start;
                case REST -> now;
            };
        }
        return s;
    }

    static RebirthChoreo.Pose tpPose(State s, double now) {
        // Outside STRIKE, strikeTime returns now unchanged.
        double age = strikeTime(s, now) - s.modeStart;   // 停帧期间时钟被钳住
        RebirthChoreo.Pose p = switch (s.mode) {
            case STRIKE -> RebirthChoreo.strike(false, s.step, age, s.entryTp);
            case CAST -> RebirthChoreo.cast(false, age, s.entryTp);
            case REST -> null;
        };
        if (p != null) return p;
        // REST：从交接姿态平滑归位到静止姿态。
        return age > 3.0
                ? RebirthChoreo.TP_REST
                : s.entryTp.lerp(RebirthChoreo.TP_REST, (float) RebirthChoreo.smooth(age / 3.0));
    }

    static RebirthChoreo.Pose fpPose(State s, double now) {
        double age = strikeTime(s, now) - s.modeStart;
        RebirthChoreo.Pose p = switch (s.mode) {
            case STRIKE -> RebirthChoreo.strike(true, s.step, age, s.entryFp);
            case CAST -> RebirthChoreo.cast(true, age, s.entryFp);
            case REST -> null;
        };
        if (p != null) return p;
        return age > 3.0
                ? RebirthChoreo.FP_REST
                : s.entryFp.lerp(RebirthChoreo.FP_REST, (float) RebirthChoreo.smooth(age / 3.0));
    }

    /**
     * Selects which side the third-person solve and roll sign use.
     */
    public static boolean leftHanded(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    // ── 渲染层消费的帧描述 ─────────────────────────────────────────────

    public record TpFrame(RebirthChoreo.Pose pose, RebirthChoreo.Solve solve, Vector3f flat, float speed,
            float glow, Mode mode) {
        public Vector3f tip() {
            // Uses the same 16.864 blade length as tipOf, so tip and velocity sampling agree.
            return new Vector3f(solve.grip()).add(new Vector3f(solve.blade())
                    .mul(16.864F));
        }
    }

    public record FpFrame(RebirthChoreo.Pose pose, Vector3f grip, Vector3f blade, Vector3f flat,
            Vector3f mouth, Vector3f axis, float speed, float glow, Mode mode) {
        public Vector3f tip() {
            return new Vector3f(grip).add(new Vector3f(blade).mul(24.48F));
        }
    }

    private static float glow(State s, RebirthChoreo.Pose pose) {
        // Example: sheath 0.2 in STRIKE gives (1-0.2)·0.55 = 0.44. During CAST it gives 0.8.
        float drawn = 1 - Mth.m_14036_(pose.sheath(), 0, 1); // 出鞘越多越亮
        return drawn * (s.mode == Mode.CAST ? 1 : 0.55F);
    }

    /** 第三人称全套。速度由刀尖位置的中心差分估算。 */
    public static TpFrame tpFrame(LivingEntity entity, double now) {
        State s = update(entity, now);
        boolean left = leftHanded(entity);
        RebirthChoreo.Pose pose = tpPose(s, now);
        // lastTp is stored before the ±DT samples, so only the pose at now becomes the next entry
        // pose.
        s.lastTp = pose;
        RebirthChoreo.Solve solve = RebirthChoreo.solve(pose, left);
        // The samples reuse the current mode and entry pose without calling update. Speed
        // therefore follows one motion curve even across a mode boundary.
        Vector3f before = tipOf(RebirthChoreo.solve(tpPose(s, now - DT), left));
        Vector3f after = tipOf(RebirthChoreo.solve(tpPose(s, now + DT), left));
        // This is a central difference over 2·DT = 0.6 time units.
        Vector3f vel = after.sub(before).div((float) (2 * DT));
        // A left hand mirrors the solve, so the roll is negated to match.
        Vector3f flat = RebirthChoreo.flat(solve.blade(), pose.roll() * (left ? -1 : 1), vel);
        return new TpFrame(pose, solve, flat, vel.length(), glow(s, pose), s.mode);
    }

    private static Vector3f tipOf(RebirthChoreo.Solve s) {
        return new Vector3f(s.grip()).add(new Vector3f(s.blade()).mul(16.864F));
    }

    /** 第一人称全套。速度同样由刀尖位置的中心差分估算。 */
    public static FpFrame fpFrame(LivingEntity entity, double now, float mirror) {
        State s = update(entity, now);
        RebirthChoreo.Pose pose = fpPose(s, now);
        s.lastFp = pose;
        // mirror multiplies every x component. For sword vectors this is done in fpSword; for
        // mouth and axis it is done below.
        Vector3f[] sw = fpSword(pose, mirror);
        Vector3f[] before = fpSword(fpPose(s, now - DT), mirror);
        Vector3f[] after = fpSword(fpPose(s, now + DT), mirror);
        Vector3f vel = fpTip(after).sub(fpTip(before)).div((float) (2 * DT));
        Vector3f flat = RebirthChoreo.flat(sw[1], pose.roll() * mirror, vel);
        RebirthChoreo.Frame fr = RebirthChoreo.frame(RebirthChoreo.FP_HOME, pose);
        Vector3f mouth = new Vector3f(fr.mouth().x * mirror, fr.mouth().y, fr.mouth().z);
        Vector3f axis = new Vector3f(fr.axis().x * mirror, fr.axis().y, fr.axis().z);
        return new FpFrame(pose, sw[0], sw[1], flat, mouth, axis, vel.length(), glow(s, pose), s.mode);
    }

    private static Vector3f[] fpSword(RebirthChoreo.Pose pose, float mirror) {
        // Mirrors the x of grip and blade in place on the arrays that sword returns.
        Vector3f[] sw = RebirthChoreo.sword(RebirthChoreo.FP_HOME, pose);
        sw[0].x *= mirror;
        sw[1].x *= mirror;
        return sw;
    }

    private static Vector3f fpTip(Vector3f[] sw) {
        // The first-person blade length is 24.48, against 16.864 in third person.
        return new Vector3f(sw[0]).add(new Vector3f(sw[1]).mul(24.48F));
    }

    // ── 刀身线段取样 ────────────────────────────────────────────────────

    /** 指定时刻第三人称刀身线段（护手端、刀尖）；不在该模式或刀入鞘过半时返回 null。 */
    static Vector3f[] tpBladeAt(LivingEntity entity, double time, Mode mode) {
        State s = STATES.get(entity.m_19879_());
        // Sampling at times before modeStart or in another mode returns null rather than a pose
        // from a motion that has not started yet.
        if (s == null || s.mode != mode || time < s.modeStart) return null;   // 只在同一模式内取样
        RebirthChoreo.Pose pose = tpPose(s, time);
        if (pose.sheath() > 0.5F) return null;
        RebirthChoreo.Solve solve = RebirthChoreo.solve(pose, leftHanded(entity));
        // root sits 1.984 along the blade from the grip, the guard end of the segment.
        Vector3f root = new Vector3f(solve.grip()).add(new Vector3f(solve.blade()).mul(1.9840001F));
        return new Vector3f[]{root, tipOf(solve)};
    }

    /** 指定时刻第一人称刀身线段（护手端、刀尖）；不在该模式或刀入鞘过半时返回 null。 */
    static Vector3f[] fpBladeAt(int entityId, double time, Mode mode, float mirror) {
        State s = STATES.get(entityId);
        if (s == null || s.mode != mode || time < s.modeStart) return null;   // 只在同一模式内取样
        RebirthChoreo.Pose pose = fpPose(s, time);
        if (pose.sheath() > 0.5F) return null;
        Vector3f[] sw = fpSword(pose, mirror);
        // This is the first-person guard offset, scaled like the tip from 1.984/16.864 of the
        // blade.
        Vector3f root = new Vector3f(sw[0]).add(new Vector3f(sw[1]).mul(2.8799999F));
        return new Vector3f[]{root, fpTip(sw)};
    }

    /** 只读取实体的姿态记忆，不创建。 */
    static State peek(int entityId) { return STATES.get(entityId); }

    /** 当前活跃度（非 REST = 1，REST 时 smoothstep 衰减）。 */
    static float activity(State s, double now) {
        // Example: 1.5 units into REST gives 1 - smooth(0.5). Activity reaches 0 at three units,
        // in step with the pose settling.
        return s.mode != Mode.REST ? 1 : (float) (1 - RebirthChoreo.smooth((now - s.modeStart) / 3.0));
    }
}
