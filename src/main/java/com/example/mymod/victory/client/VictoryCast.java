/*
 * Holds one actor's cast timeline on the client: fixed identity fields plus a chain of timestamps,
 * each left as NaN until that stage happens. The has, canceled, raised and released predicates
 * test those timestamps for NaN. The time-based methods derive tier, progress, fade and end from
 * them, using a time passed in by the caller. steer and direction track the horizontal aim,
 * blending the last two directions by partial tick until the first strike freezes it to firstDir.
 */
package com.example.mymod.victory.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class VictoryCast {
    static final double CHARGE_TICKS = 30D;
    static final double FOLLOW_TICKS = 10D;
    static final double AFTERMATH_TICKS = 90D;
    static final double DISSOLVE_TICKS = 10D;

    final int actorId;
    final long seed;
    final double createdAt;
    Vec3 feet;
    Vec3 liveDir;
    Vec3 previousLiveDir;
    String aspect = "";
    int coreColor = 0xFFFFFF;
    double selfStart = Double.NaN;
    float selfEnergy;
    double raiseAt = Double.NaN;
    double raiseDuration = 1D;
    boolean selfActive;
    double selfEndAt = Double.NaN;
    double chargeAt = Double.NaN;
    double chargeDuration = VictoryCast.CHARGE_TICKS;
    float formedAtCharge;
    float aspectAtCharge;
    double holdAt = Double.NaN;
    int tier;
    /**
     * Five slots, matching the 0 to 4 range that tierAt counts to.
     */
    final double[] tierAt = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    double releaseAt = Double.NaN;
    double releaseTicks = 4D;
    double firstAt = Double.NaN;
    Vec3 firstDir;
    boolean followUp;
    double followAt = Double.NaN;
    double followDuration = VictoryCast.FOLLOW_TICKS;
    double secondAt = Double.NaN;
    Vec3 secondDir;
    double endAt = Double.NaN;
    double cancelAt = Double.NaN;
    /**
     * Bit set of the stages already fired; see fire.
     */
    long fired;

    VictoryCast(int actorId, long seed, double createdAt, Vec3 feet, Vec3 liveDir) {
        this.actorId = actorId;
        this.seed = seed;
        this.createdAt = createdAt;
        this.feet = feet;
        this.liveDir = liveDir;
        this.previousLiveDir = liveDir;
    }

    /**
     * Returns true only the first time a stage number is passed; for example, stage 3 uses the bit
     * with value 8. Stage numbers must stay within 0 to 63, because a long shift count wraps
     * beyond that and 64 would alias stage 0.
     */
    boolean fire(int stage) {
        long bit = 1L << stage;
        if ((fired & bit) != 0L) return false;
        fired |= bit;
        return true;
    }

    boolean hasCharge() {
        return !Double.isNaN(chargeAt);
    }

    boolean hasFirst() {
        return !Double.isNaN(firstAt);
    }

    boolean hasFollow() {
        return !Double.isNaN(followAt);
    }

    boolean hasSecond() {
        return !Double.isNaN(secondAt);
    }

    boolean canceled() {
        return !Double.isNaN(cancelAt);
    }

    boolean raised() {
        return !Double.isNaN(raiseAt);
    }

    boolean holding() {
        return !Double.isNaN(holdAt) && Double.isNaN(releaseAt) && !hasFirst() && !canceled();
    }

    boolean released() {
        return !Double.isNaN(releaseAt);
    }

    /**
     * Before release, one tier is counted per 9 ticks of hold, capped at 4 and never below the
     * stored tier: 20 ticks after holdAt gives (int) 2.2 = 2. After release, the stored tier is
     * final.
     */
    int tierAt(double time) {
        if (Double.isNaN(holdAt)) return 0;
        if (released()) return tier;
        int counted = (int) Math.min(4D, Math.max(0D, (time - holdAt) / 9D));
        return Math.max(tier, counted);
    }

    static int tierColor(int value) {
        return switch (value) {
            case 1 -> 0xCFE3FF;
            case 2 -> 0xFFE08A;
            case 3 -> 0xFFB040;
            case 4 -> 0xFF5A3C;
            default -> 0xFFF1CC;
        };
    }

    /**
     * Stays active for 300 ticks from the start of the charge, unless the cast has ended or been
     * canceled first.
     */
    boolean ultimateActive(double time) {
        return hasCharge() && Double.isNaN(endAt) && !canceled()
            && time < chargeAt + 300D;
    }

    /**
     * A cancel fade takes precedence over the end of a self-charge; with neither, the cast stays
     * fully visible.
     */
    float dissolve(double time) {
        if (canceled()) {
            return 1F - VictoryBrush.span(time, cancelAt, DISSOLVE_TICKS);
        }
        if (!hasCharge() && !Double.isNaN(selfEndAt)) {
            return 1F - VictoryBrush.span(time, selfEndAt, DISSOLVE_TICKS);
        }
        return 1F;
    }

    /**
     * A hard cap ends every cast 900 ticks after creation. A cast with a strike lives
     * AFTERMATH_TICKS past its latest strike, for example secondAt 100 ends after 190. Fades end
     * two ticks after the DISSOLVE_TICKS window.
     */
    boolean finished(double time) {
        if (time > createdAt + 900D) return true;
        if (canceled()) return time > cancelAt + DISSOLVE_TICKS + 2D;
        if (!hasCharge()) return !Double.isNaN(selfEndAt) && time > selfEndAt + DISSOLVE_TICKS + 2D;
        double end = hasSecond() ? secondAt : hasFirst() ? firstAt : Double.NaN;
        if (!Double.isNaN(end)) return time > end + AFTERMATH_TICKS;
        return !Double.isNaN(endAt) && time > endAt + DISSOLVE_TICKS + 2D;
    }

    float raiseProgress(double time) {
        if (!raised()) return -1F;
        return VictoryBrush.span(time, raiseAt, raiseDuration);
    }

    float chargeProgress(double time) {
        if (!hasCharge()) return -1F;
        return VictoryBrush.span(time, chargeAt, chargeDuration);
    }

    /**
     * From the first strike on the aim is frozen; before that, a near-zero blend of opposite
     * directions falls back to liveDir instead of being normalized.
     */
    Vec3 direction(double time, float partial) {
        if (hasFirst() && time >= firstAt) return firstDir;
        Vec3 blended = previousLiveDir.m_82490_(1F - partial).m_82549_(liveDir.m_82490_(partial));
        return blended.m_82556_() < 1.0E-6D ? liveDir : blended.m_82541_();
    }

    /**
     * Shifts liveDir into previousLiveDir first so direction can blend the two, so steer must run
     * once per update. The look is flattened to horizontal and mixed 45% into the old direction,
     * so the aim turns gradually; a straight up or down look is ignored.
     */
    void steer(Vec3 look) {
        previousLiveDir = liveDir;
        if (hasFirst()) return;
        Vec3 flat = new Vec3(look.f_82479_, 0D, look.f_82481_);
        if (flat.m_82556_() < 1.0E-6D) return;
        flat = flat.m_82541_();
        Vec3 next = liveDir.m_82490_(0.55D).m_82549_(flat.m_82490_(0.45D));
        liveDir = next.m_82556_() < 1.0E-6D ? flat : next.m_82541_();
    }

    /**
     * Signed angle taken as atan2 of the component of to along VictoryBrush.right(from) and its
     * component along from.
     */
    static double signedAngle(Vec3 from, Vec3 to) {
        Vec3 right = VictoryBrush.right(from);
        return Math.atan2(to.m_82526_(right), to.m_82526_(from));
    }

    static float clamp(float value, float min, float max) {
        return Mth.m_14036_(value, min, max);
    }
}
