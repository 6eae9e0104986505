package com.example.mymod.kingarmor.boss.training;

import net.minecraft.util.Mth;

/**
 * Settings of one training trial. The component order is the wire order of
 * TrainingDummySnapshotPacket.writeConfig/readConfig.
 */
public record TrainingConfig(
        int durationSeconds,
        float referenceHealth,
        float armor,
        float toughness,
        int resistanceLevel,
        int protectionLevel,
        Mode mode,
        TargetType targetType,
        boolean undead,
        boolean flying,
        boolean aquatic,
        boolean lightBlessingCurse,
        boolean logosAdventSix,
        boolean simulatedAttacks,
        boolean retainWeaponDebuffs,
        boolean showLiveDps,
        boolean showDamageNumbers) {

    /** DPS measures damage over the duration; KILL runs until the virtual health is gone. */
    public enum Mode { DPS, KILL }

    /** Matches the identity chips of the settings screen: normal, elite, boss. */
    public enum TargetType { NORMAL, ELITE, BOSS }

    public static final TrainingConfig DEFAULT = new TrainingConfig(60, 1000F, 0F, 0F, 0, 0,
            Mode.DPS, TargetType.NORMAL, false, false, false, false, false, false, false, true, true);

    /**
     * Clamps every value to the ranges the settings screen offers: duration 5..600 s, health
     * 1..10,000,000, armor 0..30, toughness 0..20, resistance 0..3, protection 0..4.
     */
    public TrainingConfig sanitized() {
        return new TrainingConfig(
                Mth.m_14045_(durationSeconds, 5, 600),
                Float.isFinite(referenceHealth) ? Mth.m_14036_(referenceHealth, 1F, 10_000_000F) : DEFAULT.referenceHealth,
                Float.isFinite(armor) ? Mth.m_14036_(armor, 0F, 30F) : 0F,
                Float.isFinite(toughness) ? Mth.m_14036_(toughness, 0F, 20F) : 0F,
                Mth.m_14045_(resistanceLevel, 0, 3),
                Mth.m_14045_(protectionLevel, 0, 4),
                mode == null ? Mode.DPS : mode,
                targetType == null ? TargetType.NORMAL : targetType,
                undead, flying, aquatic, lightBlessingCurse, logosAdventSix, simulatedAttacks,
                retainWeaponDebuffs, showLiveDps, showDamageNumbers);
    }
}
