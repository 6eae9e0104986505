package com.example.mymod.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared {@link MultiBufferSource} for this mod's effects.
 *
 * <p>It keeps dedicated buffers for a fixed set of render types plus one shared fallback
 * buffer, is created on first use, and is flushed in {@link #onStage} after every level
 * render stage.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class FxBuffers {

    private static MultiBufferSource.BufferSource source;

    private FxBuffers() {}

    public static MultiBufferSource.BufferSource get() {
        // This is not synchronized. The first call builds the source and every later call reuses
        // it.
        if (source == null) {
            Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
            // LinkedHashMap keeps the fixed buffers in the order of this array.
            for (RenderType type : new RenderType[] {
                    RenderType.m_110490_(), RenderType.m_110493_(),
                    RenderType.m_110487_(), RenderType.m_110496_(),
                    RenderType.m_110499_(), RenderType.m_110481_(),
                    RenderType.m_110484_()
            }) {
                fixed.put(type, new BufferBuilder(type.m_110507_()));
            }
            // Render types outside the fixed map share this one fallback buffer of 256 * 1024 =
            // 262,144 bytes.
            source = MultiBufferSource.m_109900_(fixed, new BufferBuilder(256 * 1024));
        }
        return source;
    }

    /**
     * LOWEST priority lets other listeners on the same stage add their geometry before it is
     * flushed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStage(RenderLevelStageEvent event) {
        // Before the first get() there is nothing to flush.
        if (source != null) source.m_109911_();
    }
}
