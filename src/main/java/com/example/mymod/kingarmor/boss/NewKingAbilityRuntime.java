package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;

/**
 * The one place that knows every ability a New King unit can be busy with: champion casts, the
 * meteor fall, the iron cavalry, the war stomp and the Blazing Sun leap.
 */
public final class NewKingAbilityRuntime {
    /** Mounts the encounter's casts spawn carry this tag with the encounter's id. */
    static final String MOUNT_TAG = "fantasyweapons:new_king_encounter";

    private NewKingAbilityRuntime() {}

    /** A unit in the middle of an ability holds its ground: nothing moves or staggers it. */
    public static boolean hasSuperArmor(LivingEntity entity) {
        return NewKingChampionAbilityRuntime.hasSuperArmor(entity)
                || DungeonMeteorFallAbility.isActive(entity)
                || IronCavalryHandler.isActive(entity)
                || NewKingWarStompAbility.isActive(entity)
                || BlazingSunLeapHandler.isActive(entity);
    }

    /** Ends every ability running for an encounter. */
    public static void cancelEncounter(UUID encounterId) {
        NewKingChampionAbilityRuntime.cancelEncounter(encounterId);
        DungeonMeteorFallAbility.cancelEncounter(encounterId);
        NewKingWarStompAbility.cancelEncounter(encounterId);
    }

    /** Removes the mounts left in an arena by casts (tagged with an encounter). */
    public static void cleanupArenaMounts(ServerLevel level, AABB bounds) {
        for (Horse horse : level.m_6443_(Horse.class, bounds,
                mount -> mount.getPersistentData().m_128403_(MOUNT_TAG))) {
            for (Entity rider : horse.m_20197_()) rider.m_8127_();
            horse.m_146870_();
        }
    }
}
