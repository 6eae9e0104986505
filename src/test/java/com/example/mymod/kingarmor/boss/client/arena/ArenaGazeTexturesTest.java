/*
 * Two checks on the arena's client side. The first waits for ArenaGazeTextures to finish its masks
 * and expects CLOUD and VEIN each to be registered as a DynamicTexture whose image measures 512.
 * The second enters the arena and checks, for four rows of seats, that ArenaVenue.seat gives a
 * position whose block is air with a solid block below it.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The gaze masks are made off-thread and registered as dynamic textures once done; the crowd sits on the stands. */
class ArenaGazeTexturesTest {
    @Test
    void theMasksAreRegisteredOnceMade() throws InterruptedException {
        // The masks are built off the test thread, so the test polls every 20 ms against a
        // 20-second wall-clock limit.
        long until = System.currentTimeMillis() + 20_000L;
        while (!ArenaGazeTextures.ready() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(ArenaGazeTextures.ready());
        var textures = Minecraft.m_91087_().m_91097_();
        // Both masks must pass the same checks.
        for (var id : new net.minecraft.resources.ResourceLocation[] {ArenaGazeTextures.CLOUD, ArenaGazeTextures.VEIN}) {
            assertTrue(textures.m_118506_(id) instanceof DynamicTexture, id.toString());
            // The texture's image must measure 512.
            assertEquals(512, ((DynamicTexture) textures.m_118506_(id)).m_117991_().m_84982_());
        }
    }

    @Test
    void theCrowdSitsOnTopOfTheSeatBlocks() {
        Host host = Host.boot(line -> {}, false);
        // A REQUEST action takes the player into the arena; two ticks let the client receive the
        // arena and its stands.
        ModMessages.sendToServer(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
        host.tick(2);
        var level = Minecraft.m_91087_().f_91073_;
        // Rows 0 to 3, each at the same angle of 30.0 along the stands.
        for (int ring = 0; ring < 4; ring++) {
            BlockPos at = BlockPos.m_274446_(ArenaVenue.seat(ring, 30.0));
            // The block under the seat position must not be air: the row rests on a seat block.
            assertFalse(level.m_8055_(at.m_7495_()).m_60795_(), "no seat block under row " + ring);
            // The seat position itself must be air, so the crowd sits on top of the block and not
            // inside it.
            assertTrue(level.m_8055_(at).m_60795_(), "row " + ring + " sits inside its seat block");
        }
    }
}
