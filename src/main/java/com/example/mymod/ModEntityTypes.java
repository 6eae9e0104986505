/*
 * Declares the mod's entity types, each as a RegistryObject returned by one shared
 * DeferredRegister in the fantasyweapons namespace. Every entry hands the register a path and a
 * supplier lambda. The lambda builds an EntityType with EntityType.Builder from a constructor
 * reference and a MobCategory, chains further builder calls, and ends with m_20712_ given the same
 * string as the path. The suppliers run only when the register performs its registration, so other
 * code reads these types through the RegistryObject fields rather than building them itself.
 */
package com.example.mymod;

import com.example.mymod.GoldenRush.GoldenSpearEntity;
import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.cloak.PhantomDecoyEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.trident.ThunderTridentEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Acts only as a namespace: every member is static, and nothing here holds per-instance state.
 */
public class ModEntityTypes {
    /**
     * Shares the fantasyweapons namespace with the keys in ModDamageSources, so ids from both
     * files resolve as fantasyweapons:<path>. Entries are added to this register while the class
     * initializes, and a DeferredRegister refuses new entries once its registration has fired.
     * Calling get() on a field before then fails.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "fantasyweapons");

    /**
     * Passes 80 to m_20702_, the largest value given to that call in this file. The other
     * projectile entries pass between 12 and 64.
     */
    public static final RegistryObject<EntityType<ThunderTridentEntity>> THUNDER_TRIDENT_ENTITY =
            ENTITY_TYPES.register("thunder_trident_entity", () ->
                    EntityType.Builder.<ThunderTridentEntity>m_20704_(ThunderTridentEntity::new, MobCategory.MISC)
                            .m_20699_(0.5F, 0.5F)
                            .m_20702_(80)
                            .m_20717_(1)
                            .m_20712_("thunder_trident_entity"));

    /**
     * Takes the same calls in the same order as the trident entry. Only the path, the class, and
     * the m_20702_ value of 12 differ.
     */
    public static final RegistryObject<EntityType<YingJieProjectile>> YING_JIE_PROJECTILE =
            ENTITY_TYPES.register("ying_jie_projectile", () ->
                    EntityType.Builder.<YingJieProjectile>m_20704_(YingJieProjectile::new, MobCategory.MISC)
                            .m_20699_(0.5F, 0.5F)
                            .m_20702_(12)
                            .m_20717_(1)
                            .m_20712_("ying_jie_projectile"));

    /**
     * Uses a smaller m_20699_ pair (0.3F each) than the spear-like projectiles, and
     * CELESTIAL_ARROW below goes lower still with 0.2F.
     */
    public static final RegistryObject<EntityType<LightArrowEntity>> LIGHT_ARROW =
            ENTITY_TYPES.register("light_arrow", () ->
                    EntityType.Builder.<LightArrowEntity>m_20704_(LightArrowEntity::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("light_arrow"));

    public static final RegistryObject<EntityType<CelestialArrowEntity>> CELESTIAL_ARROW =
            ENTITY_TYPES.register("celestial_arrow", () ->
                    EntityType.Builder.<CelestialArrowEntity>m_20704_(CelestialArrowEntity::new, MobCategory.MISC)
                            .m_20699_(0.2F, 0.2F)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("celestial_arrow"));

    /**
     * Written as one chain, but the calls and their order match the multi-line projectile entries
     * above.
     */
    public static final RegistryObject<EntityType<GoldenSpearEntity>> GOLDEN_SPEAR =
            ENTITY_TYPES.register("golden_spear", () -> EntityType.Builder.<GoldenSpearEntity>m_20704_(GoldenSpearEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(12).m_20717_(1).m_20712_("golden_spear"));

    /**
     * Its 0.65F pair is the largest m_20699_ value among the six MISC projectile entries. They run
     * 0.2F, 0.3F, 0.5F and 0.65F.
     */
    public static final RegistryObject<EntityType<XuanDuSpearEntity>> XUAN_DU_SPEAR =
            ENTITY_TYPES.register("xuan_du_spear", () ->
                    EntityType.Builder.<XuanDuSpearEntity>m_20704_(XuanDuSpearEntity::new, MobCategory.MISC)
                            .m_20699_(0.65F, 0.65F)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_("xuan_du_spear"));
    /**
     * From here on, every entry except TRAINING_DUMMY calls m_20719_ before m_20712_. None of the
     * projectile entries above call it.
     */
    public static final RegistryObject<EntityType<GentlemanKnightEntity>> GENTLEMAN_KNIGHT =
            ENTITY_TYPES.register("gentleman_knight", () -> EntityType.Builder.<GentlemanKnightEntity>m_20704_(GentlemanKnightEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 2.3F).m_20702_(16).m_20717_(1)
                    .m_20719_().m_20712_("gentleman_knight"));

    /**
     * CHOSEN_STEED below reuses this 1.5F, 2.4F pair but passes 10 to m_20702_. DULCINEA_DAIS
     * after it is the only entry that passes 20 to m_20717_, while most entries pass 1.
     */
    public static final RegistryObject<EntityType<GentlemanSteedEntity>> GENTLEMAN_STEED =
            ENTITY_TYPES.register("gentleman_steed", () -> EntityType.Builder.<GentlemanSteedEntity>m_20704_(GentlemanSteedEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.4F).m_20702_(16).m_20717_(1)
                    .m_20719_().m_20712_("gentleman_steed"));
// 🌟 注册圣座实体
    public static final RegistryObject<EntityType<ChosenSteedEntity>> CHOSEN_STEED =
            ENTITY_TYPES.register("chosen_steed", () -> EntityType.Builder.<ChosenSteedEntity>m_20704_(ChosenSteedEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.4F).m_20702_(10).m_20717_(1).m_20719_().m_20712_("chosen_steed"));
    // 🌟 注册运载台实体
    public static final RegistryObject<EntityType<DulcineaDaisEntity>> DULCINEA_DAIS =
            ENTITY_TYPES.register("dulcinea_dais", () -> EntityType.Builder.<DulcineaDaisEntity>m_20704_(DulcineaDaisEntity::new, MobCategory.MISC)
                    .m_20699_(3.0F, 2.0F).m_20702_(10).m_20717_(20).m_20719_().m_20712_("dulcinea_dais"));

// 💡 新武器系统：注册替身人偶
    public static final RegistryObject<EntityType<ArenaKnightEntity>> ARENA_KNIGHT =
            ENTITY_TYPES.register("arena_knight", () -> EntityType.Builder.<ArenaKnightEntity>m_20704_(ArenaKnightEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 2.3F).m_20702_(16).m_20717_(1).m_20719_().m_20712_("arena_knight"));
    /**
     * Stays in MobCategory.MISC like ARENA_KNIGHT above, whereas the boss and legion entries
     * further down use MONSTER or CREATURE.
     */
    public static final RegistryObject<EntityType<ArenaPropEntity>> ARENA_PROP =
            ENTITY_TYPES.register("arena_prop", () -> EntityType.Builder.<ArenaPropEntity>m_20704_(ArenaPropEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 2.0F).m_20702_(16).m_20717_(1).m_20719_().m_20712_("arena_prop"));
    /**
     * From this entry on, the builder call drops the explicit type witness, so Java infers the
     * generic type from the RegistryObject field type. This statue entry and the four MONSTER
     * entries after it also skip m_20717_. The elite, pilgrim, bell priest, windmill, boss and
     * legion entries name their classes by fully qualified name instead of imports.
     */
    public static final RegistryObject<EntityType<GentlemanStatueEntity>> GENTLEMAN_STATUE = ENTITY_TYPES.register("gentleman_statue",
            () -> EntityType.Builder.m_20704_(GentlemanStatueEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 2.6F).m_20702_(16).m_20719_().m_20712_("gentleman_statue"));
    // 🚨 红色骑士本体 (Elite)
// 体型：0.8宽，2.7高。追踪距离中等（12），设为怪物分类。
    public static final RegistryObject<EntityType<com.example.mymod.gentleman.entity.GentlemanEliteEntity>> GENTLEMAN_ELITE = ENTITY_TYPES.register("gentleman_elite",
            () -> EntityType.Builder.m_20704_(com.example.mymod.gentleman.entity.GentlemanEliteEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.7F).m_20702_(12).m_20719_().m_20712_("gentleman_elite"));
    // 🚨 注册朝圣者（傀儡圣杯）
// 体型：宽0.7，高1.7。追踪范围 12 格。
    public static final RegistryObject<EntityType<com.example.mymod.gentleman.entity.GentlemanPilgrimEntity>> GENTLEMAN_PILGRIM = ENTITY_TYPES.register("gentleman_pilgrim",
            () -> EntityType.Builder.m_20704_(com.example.mymod.gentleman.entity.GentlemanPilgrimEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.7F).m_20702_(12).m_20719_().m_20712_("gentleman_pilgrim"));

    // 🚨 注册钟司祭（傀儡圣杯）
// 体型：宽0.75，高2.6。追踪范围 12 格。
    public static final RegistryObject<EntityType<com.example.mymod.gentleman.entity.GentlemanBellPriestEntity>> GENTLEMAN_BELL_PRIEST = ENTITY_TYPES.register("gentleman_bell_priest",
            () -> EntityType.Builder.m_20704_(com.example.mymod.gentleman.entity.GentlemanBellPriestEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.75F, 2.6F).m_20702_(12).m_20719_().m_20712_("gentleman_bell_priest"));
    // 🚨 注册巨型风车
// 体型：宽1.9，高3.8。追踪范围 12 格，设为怪物分类。
    public static final RegistryObject<EntityType<com.example.mymod.gentleman.entity.GentlemanWindmillEntity>> GENTLEMAN_WINDMILL = ENTITY_TYPES.register("gentleman_windmill",
            () -> EntityType.Builder.m_20704_(com.example.mymod.gentleman.entity.GentlemanWindmillEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.9F, 3.8F).m_20702_(12).m_20719_().m_20712_("gentleman_windmill"));

// 🚨 旧王系统：注册首领
    public static final RegistryObject<EntityType<com.example.mymod.kingarmor.boss.NewKingBossEntity>> NEW_KING_BOSS = ENTITY_TYPES.register("new_king_boss",
            () -> EntityType.Builder.m_20704_(com.example.mymod.kingarmor.boss.NewKingBossEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F).m_20702_(12).m_20717_(1).m_20719_().m_20712_("new_king_boss"));
    /**
     * Shares the 0.6F, 1.99F pair with EXPEDITION_LEGION, but that entry uses MobCategory.CREATURE
     * rather than MONSTER, which places it under a different spawn category. Keep the categories
     * as they are unless that difference is intended to change.
     */
    public static final RegistryObject<EntityType<com.example.mymod.kingarmor.boss.OldKingdomLegionEntity>> OLD_KINGDOM_LEGION = ENTITY_TYPES.register("old_kingdom_legion",
            () -> EntityType.Builder.m_20704_(com.example.mymod.kingarmor.boss.OldKingdomLegionEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.99F).m_20702_(12).m_20717_(1).m_20719_().m_20712_("old_kingdom_legion"));
    /**
     * PHANTOM_DECOY and TRAINING_DUMMY, which come after this entry, are the only two that call
     * m_20716_. TRAINING_DUMMY is also the only entry that passes 3 to m_20717_, and the only
     * non-projectile entry without m_20719_.
     */
    public static final RegistryObject<EntityType<com.example.mymod.kingarmor.boss.ExpeditionLegionEntity>> EXPEDITION_LEGION = ENTITY_TYPES.register("expedition_legion",
            () -> EntityType.Builder.m_20704_(com.example.mymod.kingarmor.boss.ExpeditionLegionEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.99F).m_20702_(12).m_20717_(1).m_20719_().m_20712_("expedition_legion"));
// 👻 注册诸界幻影（追踪范围 10格，频率 2tick，抗火）
    public static final RegistryObject<EntityType<PhantomDecoyEntity>> PHANTOM_DECOY = ENTITY_TYPES.register("phantom_decoy", () ->
            EntityType.Builder.m_20704_(PhantomDecoyEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20717_(2).m_20719_().m_20716_().m_20712_("phantom_decoy"));
    // 🆕 注册特训用假人
    // 参数：宽 0.9F，高 2.1F，追踪范围 10 格，频率 3
    public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY = ENTITY_TYPES.register("training_dummy",
            () -> EntityType.Builder.m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
                    .m_20699_(0.9F, 2.1F).m_20702_(10).m_20717_(3).m_20716_().m_20712_("training_dummy"));
}
