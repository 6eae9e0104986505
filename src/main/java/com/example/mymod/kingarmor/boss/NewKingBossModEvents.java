/*
 * Registers the attribute sets for the boss encounter's entity types and the gentleman entities
 * during mod loading. The single handler runs when EntityAttributeCreationEvent fires on the mod
 * event bus. For each type it calls a static attribute factory on an entity class and passes the
 * builder through m_22265_.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes to the MOD bus rather than the game bus, because EntityAttributeCreationEvent is
 * posted there during loading, before any of these entities can spawn.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NewKingBossModEvents {
    /**
     * Static-only holder, so instantiation is blocked.
     */
    private NewKingBossModEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each put pairs a registered type, resolved through get(), with the attributes built by
        // its class's factory, so the registry objects must already exist when the event fires.
        event.put(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionEntity.m_32166_().m_22265_());
        event.put(ModEntityTypes.TRAINING_DUMMY.get(), TrainingDummyEntity.createAttributes().m_22265_());
        // ARENA_KNIGHT reuses the GentlemanKnightEntity factory, so it gets the same attributes as
        // GENTLEMAN_KNIGHT below.
        event.put(ModEntityTypes.ARENA_KNIGHT.get(), GentlemanKnightEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.ARENA_PROP.get(), ArenaPropEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_KNIGHT.get(), GentlemanKnightEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_STEED.get(), GentlemanSteedEntity.m_21552_().m_22265_());
        event.put(ModEntityTypes.CHOSEN_STEED.get(), ChosenSteedEntity.m_21552_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_STATUE.get(), GentlemanStatueEntity.m_21552_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_ELITE.get(), GentlemanEliteEntity.m_33035_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_PILGRIM.get(), GentlemanPilgrimEntity.m_33035_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(), GentlemanBellPriestEntity.m_33035_().m_22265_());
        event.put(ModEntityTypes.GENTLEMAN_WINDMILL.get(), GentlemanWindmillEntity.m_33035_().m_22265_());
    }
}
