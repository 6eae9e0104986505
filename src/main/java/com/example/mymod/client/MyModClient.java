package com.example.mymod.client;

import com.example.mymod.ModEntityTypes;

import net.minecraft.Util;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side values shared by the mod's items, and the renderer of the Dulcinea dais and of the other types that have
 * no renderer of their own, which draws nothing.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MyModClient {
    /** The two ends of the shimmer, storm blue and lightning gold. */
    private static final int STORM = 0x5FC8FF;
    private static final int LIGHTNING = 0xFFE27A;
    /** One full shimmer, there and back, in milliseconds. */
    private static final long PERIOD_MS = 3000L;

    private MyModClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(ModEntityTypes.DULCINEA_DAIS.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.YING_JIE_PROJECTILE.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.LIGHT_ARROW.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.CELESTIAL_ARROW.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GOLDEN_SPEAR.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.XUAN_DU_SPEAR.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.CHOSEN_STEED.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_STATUE.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_ELITE.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_PILGRIM.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.GENTLEMAN_WINDMILL.get(), NoopRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.PHANTOM_DECOY.get(), NoopRenderer::new);
        });
    }

    /** A colour that shimmers between storm blue and lightning gold with the clock. */
    public static int getDynamicColor() {
        double phase = (Util.m_137550_() % PERIOD_MS) / (double) PERIOD_MS;
        float t = (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
        int r = Math.round((STORM >> 16 & 255) + ((LIGHTNING >> 16 & 255) - (STORM >> 16 & 255)) * t);
        int g = Math.round((STORM >> 8 & 255) + ((LIGHTNING >> 8 & 255) - (STORM >> 8 & 255)) * t);
        int b = Math.round((STORM & 255) + ((LIGHTNING & 255) - (STORM & 255)) * t);
        return r << 16 | g << 8 | b;
    }
}
