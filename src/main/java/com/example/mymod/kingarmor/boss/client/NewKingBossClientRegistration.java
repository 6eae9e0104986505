/*
 * Registers client renderers during Forge's client setup: the boss, two legion types, the training
 * dummy, the arena knight (which reuses GentlemanKnightRenderer) and arena props. The
 * registrations are queued through enqueueWork, not run inside the event handler.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.client.GentlemanKnightRenderer;
import com.example.mymod.kingarmor.boss.client.arena.ArenaPropRenderer;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyRenderer;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only renderer registration for the New King boss and its arena legions. */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NewKingBossClientRegistration {
    /**
     * Never instantiated; the class exists only for its static event handler.
     */
    private NewKingBossClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the block on the main thread once the parallel setup stage allows it,
        // so these renderer map writes are not made from a worker thread.
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(ModEntityTypes.NEW_KING_BOSS.get(),
                    NewKingBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.OLD_KINGDOM_LEGION.get(),
                    OldKingdomLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.EXPEDITION_LEGION.get(),
                    ExpeditionLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.TRAINING_DUMMY.get(),
                    TrainingDummyRenderer::new);
            registerArenaKnight();
            EntityRenderers.m_174036_(ModEntityTypes.ARENA_PROP.get(),
                    ArenaPropRenderer::new);
        });
    }

    /**
     * Same registration as the others, kept in its own method.
     */
    private static void registerArenaKnight() {
        EntityRenderers.m_174036_(ModEntityTypes.ARENA_KNIGHT.get(),
                GentlemanKnightRenderer::new);
    }
}
