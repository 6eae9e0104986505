/*
 * Tracks a world malice level and strengthens hostile mobs as they join a server level. Every 1200
 * server ticks, the level is set to the highest count among online players of three advancements
 * (starlight_full, new_king and ascendancy), giving 0 to 3, and it is forced to 0 when the server
 * check m_7035_ fails. A Monster that passes isExcluded gets health, damage and speed modifiers
 * scaled by levelFor, which uses EmberArena's own malice inside that arena. Outside the arena, a
 * newly created mob may also bring one tagged copy of itself, and the tag stops that copy from
 * rolling again.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.EmberArena;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WorldMaliceHandler {

    /**
     * Static, so one value serves every dimension on the server; it changes only through the timer
     * below or setCurrentMaliceLevel.
     */
    private static int currentMaliceLevel = 0;

    public static int getCurrentMaliceLevel() {
        return currentMaliceLevel;
    }

    public static void setCurrentMaliceLevel(int level) {
        currentMaliceLevel = level;
    }

    /** 棲焰碑庭內使用擂台的怨念強度；其他地方沿用世界怨念級別。 */
    public static int levelFor(Entity entity) {
        return EmberArena.covers(entity) ? EmberArena.malice() : currentMaliceLevel;
    }

    // 使用固定的 UUID 來確保 buff 可以被正確移除和覆蓋
    private static final UUID MALICE_HEALTH_UUID = UUID.fromString("4d1259bc-dfd7-1092-8fbf-1a358234c84f");
    private static final UUID MALICE_DAMAGE_UUID = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
    private static final UUID MALICE_SPEED_UUID = UUID.fromString("24c09c76-c623-4ac9-725c-bccb26b55284");

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // 每 60 秒 (1200 ticks) 更新一次怨念等級
        if (event.getServer().m_129921_() % 1200 != 0) return;

        // Dropping to 0 affects only mobs that join afterwards, since modifiers already applied
        // are not touched here.
        if (!event.getServer().m_7035_()) {
            if (currentMaliceLevel != 0) {
                currentMaliceLevel = 0;
            }
            return;
        }

        // Example: one player with starlight_full and new_king scores 2 and another with all three
        // scores 3, so the level becomes 3; with nobody online it becomes 0.
        int maxLevel = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            int playerLevel = 0;
            if (AdvancementHelper.hasAdvancement(player, "starlight_full")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "new_king")) playerLevel++;
            if (AdvancementHelper.hasAdvancement(player, "ascendancy")) playerLevel++;

            if (playerLevel > maxLevel) {
                maxLevel = playerLevel;
            }
        }

        if (maxLevel != currentMaliceLevel) {
            currentMaliceLevel = maxLevel;
        }
    }

    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }

        // 執行過濾檢查
        if (isExcluded(mob)) {
            return;
        }

        // 擂台內使用擂台的怨念強度；其他：沿用世界怨念級別。
        boolean arena = EmberArena.covers(mob);
        int level = levelFor(mob);
        // A level of 0 leaves the mob untouched and also skips the extra-spawn roll below.
        if (level == 0) return;

        float savedHealth = mob.m_21223_();
        applyMaliceBuffs(mob, level, arena);
        // applyMaliceBuffs heals to the new maximum, so a mob reloaded from disk gets its saved
        // health back instead of returning fully healed each time its chunk loads.
        if (event.loadedFromDisk()) {
            mob.m_21153_(savedHealth);
        }

        // 擂台外且不是額外生成的怪物，按怨念級別機率額外生成一隻
        if (!arena && !event.loadedFromDisk() && !(mob instanceof BossFactionEntity || mob instanceof ExpeditionLegionEntity) && !mob.getPersistentData().m_128471_("mymod:is_extra_spawn")) {
            // Outside the arena levelFor equals currentMaliceLevel, so a level of 0 never reaches
            // here; at level 3 the chance is 0.10 + 0.60 = 0.70.
            float spawnChance = 0.10f + 0.20f * currentMaliceLevel; // 10%, 30%, 50%...
            if (mob.m_217043_().m_188501_() < spawnChance) {
                // The copy's own join passes through this handler again and is buffed, but its
                // is_extra_spawn tag blocks a further roll.
                spawnExtraMob(mob);
            }
        }
    }

    private static boolean isExcluded(Mob mob) {
        // 整個紳士擂台維度不受怨念影響
        if (mob.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return true;
        // 排除特定實體類型
        EntityType<?> type = mob.m_6095_();
        if (type == EntityType.f_217015_ ||
            type == EntityType.f_20563_ ||
            type == EntityType.f_20496_ ||
            type == EntityType.f_20565_ ||
            type == EntityType.f_20558_) {
            return true;
        }

        // 帶有 "IsKingGuard" 標記的國王護衛
        if (mob.getPersistentData().m_128471_("IsKingGuard")) {
            return true;
        }

        // 排除動物與村民
        if (mob instanceof Animal) {
            return true;
        }
        if (mob instanceof Villager) {
            return true;
        }

        // 只有 Monster 及其子類才會加上怨念 buff
        if (!(mob instanceof Monster)) {
            return true;
        }

        return false;
    }

    /**
     * MULTIPLY_BASE adds amount times the base value; at level 2 health gains 50% of base, damage
     * 16% and speed 8%. For a NewKingBossEntity inside the arena, health instead uses
     * MULTIPLY_TOTAL, which multiplies the final total by 1.5 at level 2.
     */
    private static void applyMaliceBuffs(Mob mob, int level, boolean arena) {
        if (level <= 0) return;

        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        AttributeInstance attackDamage = mob.m_21051_(Attributes.f_22281_);
        AttributeInstance moveSpeed = mob.m_21051_(Attributes.f_22279_);

        // Remove old modifiers to prevent stacking
        if (maxHealth != null) {
            // Clearing by the fixed UUIDs first means a mob buffed again when reloaded carries one
            // malice modifier of each kind, not several.
            maxHealth.m_22120_(MALICE_HEALTH_UUID);
        }
        if (attackDamage != null) {
            attackDamage.m_22120_(MALICE_DAMAGE_UUID);
        }
        if (moveSpeed != null) {
            moveSpeed.m_22120_(MALICE_SPEED_UUID);
        }

        // 擂台內的新國王 Boss 生命加成改用 MULTIPLY_TOTAL。
        boolean king = arena && mob instanceof NewKingBossEntity;
        AttributeModifier healthMod = new AttributeModifier(MALICE_HEALTH_UUID, "World Malice Health", 0.25 * level,
                king ? AttributeModifier.Operation.MULTIPLY_TOTAL : AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier damageMod = new AttributeModifier(MALICE_DAMAGE_UUID, "World Malice Damage", 0.08 * level, AttributeModifier.Operation.MULTIPLY_BASE);
        AttributeModifier speedMod = new AttributeModifier(MALICE_SPEED_UUID, "World Malice Speed", 0.04 * level, AttributeModifier.Operation.MULTIPLY_BASE);

        // Apply new modifiers
        if (maxHealth != null) {
            maxHealth.m_22125_(healthMod);
            // Sets current health to the new maximum; onEntitySpawn undoes this for mobs loaded
            // from disk.
            mob.m_21153_(mob.m_21233_()); // Heal to new max health
        }

        // In the arena no damage modifier is added, though any old one was still removed above.
        if (attackDamage != null && !arena) attackDamage.m_22125_(damageMod); // 擂台內不加傷害 buff
        if (moveSpeed != null) moveSpeed.m_22125_(speedMod);
    }

    private static void spawnExtraMob(Mob originalMob) {
        Level level = originalMob.m_9236_();
        EntityType<?> type = originalMob.m_6095_();
        // m_20615_ builds a new entity of the same type; if the result is not a Mob, nothing
        // spawns.
        Entity newMob = type.m_20615_(level);

        if (newMob instanceof Mob newMobInstance) {
            newMobInstance.m_20359_(originalMob); // Copy position
            RandomSource random = originalMob.m_217043_();
            // Each of x and z is shifted by a random amount in [-1, 1) from the original, and y is
            // kept.
            newMobInstance.m_6034_(originalMob.m_20185_() + (random.m_188500_() * 2 - 1), originalMob.m_20186_(), originalMob.m_20189_() + (random.m_188500_() * 2 - 1));

            // The tag is set before m_7967_ adds the entity, so the join event that follows
            // already sees it.
            newMobInstance.getPersistentData().m_128379_("mymod:is_extra_spawn", true);
            level.m_7967_(newMobInstance);
        }
    }
}
