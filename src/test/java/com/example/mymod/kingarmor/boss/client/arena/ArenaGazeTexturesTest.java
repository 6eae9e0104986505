package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import org.junit.jupiter.api.Test;

/** Q6: the gaze masks are made off-thread and registered as dynamic textures once done. */
class ArenaGazeTexturesTest {
    @Test
    void theMasksAreRegisteredOnceMade() throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000L;
        while (!ArenaGazeTextures.ready() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(ArenaGazeTextures.ready());
        var textures = Minecraft.m_91087_().m_91097_();
        for (var id : new net.minecraft.resources.ResourceLocation[] {ArenaGazeTextures.CLOUD, ArenaGazeTextures.VEIN}) {
            assertTrue(textures.m_118506_(id) instanceof DynamicTexture, id.toString());
            assertEquals(512, ((DynamicTexture) textures.m_118506_(id)).m_117991_().m_84982_());
        }
    }
}
