/*
 * Defines ResourceKey constants for custom damage types, each built by passing
 * Registries.f_268580_ and a ResourceLocation in the fantasyweapons namespace to
 * ResourceKey.m_135785_. Each key is only an identifier and carries no damage amount or behaviour
 * of its own. Callers pick a damage type by referring to one of these constants.
 */
package com.example.mymod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * No instance is needed, because every member is a static final constant built once when the class
 * is initialized.
 */
public class ModDamageSources {

    // =====================================
    // 💡 旧武器系统
    // =====================================
    public static final ResourceKey<DamageType> OCHOKOCHI_TOLL = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "ochokochi_toll"));

    public static final ResourceKey<DamageType> CELESTIAL_JUDGMENT = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "celestial_judgment"));

    public static final ResourceKey<DamageType> BING_JIE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "bing_jie"));

    public static final ResourceKey<DamageType> TRIBULATION_LIGHTNING = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "tribulation_lightning"));

    /**
     * GOLDEN_RUSH and GOLDEN_RUSH_HYMN below have different paths, so they are separate ids and a
     * check against one key never matches the other.
     */
    public static final ResourceKey<DamageType> GOLDEN_RUSH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "golden_rush"));

    public static final ResourceKey<DamageType> GOLDEN_RUSH_HYMN = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "golden_rush_hymn"));

    /**
     * The three YING_JIE keys differ only in their _physical, _magic and _true suffixes. Each is a
     * distinct id, so a caller chooses one of them for each hit.
     */
    public static final ResourceKey<DamageType> YING_JIE_PHYSICAL = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "ying_jie_physical"));

    public static final ResourceKey<DamageType> YING_JIE_MAGIC = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "ying_jie_magic"));

    public static final ResourceKey<DamageType> YING_JIE_TRUE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "ying_jie_true"));

    public static final ResourceKey<DamageType> VICTORY_TRUE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "victory_true"));

    /**
     * TIANSHU_PHYSICAL and TIANSHU_MAGIC are joined by TIANSHU_TRUE further down, which follows
     * the same namespace and naming pattern.
     */
    public static final ResourceKey<DamageType> TIANSHU_PHYSICAL = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "tianshu_physical"));

    public static final ResourceKey<DamageType> TIANSHU_MAGIC = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "tianshu_magic"));

    // =====================================
    // 💡 新武器系统：禁灵竞技场（审判）
    // =====================================
    public static final ResourceKey<DamageType> ARENA_JUDGMENT = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "arena_judgment"));

    /**
     * The path "arena_judgment_true" differs from the "judgment_true" used by JUDGMENT_TRUE at the
     * end of the class, so these are two distinct damage types despite their similar names.
     */
    public static final ResourceKey<DamageType> ARENA_JUDGMENT_TRUE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "arena_judgment_true"));

    // 💡 障气箭 (残灰之荣) 伤害类型
    public static final ResourceKey<DamageType> ARENA_WHITE_ASH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "arena_white_ash"));

    // 💡 裂空狐的独门狙击
    public static final ResourceKey<DamageType> FOX_SNIPE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("fantasyweapons", "fox_snipe"));
    // =====================================
    // 💡 天书伤害类型
    // =====================================
    // 1. 余波乱舞攻击 (苦将天下伤害)
    public static final ResourceKey<DamageType> TIANSHU_TRUE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("fantasyweapons", "tianshu_true"));

    // 2. 天书右键判决
    public static final ResourceKey<DamageType> JUDGMENT_TRUE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("fantasyweapons", "judgment_true"));
}
