/*
 * Checks that the client renderer follows a Victory ultimate: with a full bar, 25 ticks of use
 * leave a VictoryCast for the player's id that is charging and held, the local ultimate is active,
 * and its tier is 2.
 */
package com.example.mymod.victory.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.victory.VictoryResourceHelper;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class VictoryVisualSyncTest {
    @Test
    void theClientFollowsTheUltimatesChargeAndRanks() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "victory"), 1);
        VictoryResourceHelper.setHalfPoints(host.player().m_21205_(), VictoryResourceHelper.FULL);
        host.tick(1);
        host.use();
        host.tick(25);
        // The cast is looked up by the player's entity id; null means the client saw no ultimate.
        VictoryCast cast = VictoryVisualRenderer.cast(host.player().m_19879_());
        assertNotNull(cast);
        assertTrue(cast.hasCharge() && cast.holding());
        assertTrue(VictoryVisualRenderer.isLocalUltimateActive());
        // Ranks C and B were reached by the 25th tick.
        assertEquals(2, cast.tier);
    }
}
