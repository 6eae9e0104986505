/*
 * Drives FlightSourceManager with one anonymous FlightSource whose validity is the static holds
 * flag, so the test can revoke it by flipping the flag. Flight granted by reconcile must drop
 * after a single tick once the source stops holding, but removing the source from a creative
 * player leaves flight on.
 */
package com.example.mymod.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class FlightSourceManagerTest {
    /**
     * Static, so it outlives a test run; the second half sets it back to true because the first
     * half leaves it false.
     */
    private static boolean holds = true;

    private static final FlightSource SOURCE = new FlightSource() {
        @Override public String id() { return "test:wings"; }
        @Override public boolean grantsMayfly() { return true; }
        @Override public boolean isStillValid(ServerPlayer player) { return holds; }
    };

    @Test
    void flightLastsWhileItsSourceHoldsAndCreativeFlightIsNotTakenAway() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        FlightSourceManager.register(player, SOURCE);
        FlightSourceManager.reconcile(player);
        assertTrue(player.m_150110_().f_35936_);
        // No reconcile call here: the tick alone must notice the source no longer holds.
        holds = false;
        host.tick(1);
        assertFalse(player.m_150110_().f_35936_);

        holds = true;
        FlightSourceManager.register(player, SOURCE);
        FlightSourceManager.reconcile(player);
        player.m_143403_(GameType.CREATIVE);
        FlightSourceManager.remove(player, SOURCE.id());
        FlightSourceManager.reconcile(player);
        assertTrue(player.m_150110_().f_35936_);
    }
}
