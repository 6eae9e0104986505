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

    @Test
    void aPressTheServerRefusesInItsBusyWindowStartsNoMoveOnTheClient() {
        Host host = Host.boot(line -> {}, false);
        host.give(new ResourceLocation("fantasyweapons", "tianshu_edict_sword"), 1);
        host.tick(1);
        host.attack(null);
        host.tick(1);
        // Inside L1's busy window the server cuts no L2, so the client must not play one.
        host.attack(null);
        host.tick(1);
        assertEquals(TianshuChoreo.Move.L1, TianshuPresentation.performance(host.player().m_19879_()).move);
    }
}
