package com.example.mymod.tianshu.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import com.example.mymod.tianshu.TianshuCombatManager;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class TianshuVisualSyncTest {
    @Test
    void theServersMoveReachesTheClientsPresentation() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "tianshu_edict_sword"), 1);
        host.tick(1);
        // The server starts the edict itself, so only its visual can tell the client.
        TianshuCombatManager.handleRightInput(host.player(), 0L);
        host.tick(1);
        TianshuPresentation.Performance performance = TianshuPresentation.performance(host.player().m_19879_());
        assertNotNull(performance);
        assertEquals(TianshuChoreo.Move.R, performance.move);
    }
}
