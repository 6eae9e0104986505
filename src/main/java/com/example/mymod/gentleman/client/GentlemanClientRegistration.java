/*
 * Binds the Gentleman knight's and steed's entity types to their renderers during client setup, on
 * the mod bus and only on the client.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only renderer registration for the Gentleman and his steed. */
@Mod.EventBusSubscriber(modid = "fantasyweapons",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GentlemanClientRegistration {
    private GentlemanClientRegistration() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the binding to the main thread after the parallel setup step, because
        // the renderer registry is not meant to be filled from worker threads.
        event.enqueueWork(() -> {
            // Only a constructor reference is stored here; the renderer itself is built later,
            // when the client creates its entity renderers.
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_KNIGHT.get(), GentlemanKnightRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_STEED.get(), GentlemanSteedRenderer::new);
        });
    }
}
