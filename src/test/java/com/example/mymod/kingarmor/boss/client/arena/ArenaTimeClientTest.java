/*
 * Checks ArenaTimeClient's slow-motion factor over the client level's ticks. With FALL started,
 * the factor is exactly 0.25 after 5 ticks and back to exactly 1.0 after 20 more. A FINAL slow
 * motion started in one booted level no longer applies once a new level is booted.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.kingarmor.boss.EmberArenaTime;
import host.Host;
import org.junit.jupiter.api.Test;

/** The client's slow motion follows its profile over the client level's ticks. */
class ArenaTimeClientTest {
    @Test
    void aFallSlowsToAQuarterThenRunsOut() {
        Host host = Host.boot(line -> {}, false);
        // After 5 ticks of the FALL profile, the factor must be at its quarter-speed depth.
        ArenaTimeClient.start(EmberArenaTime.FALL);
        host.tick(5);
        assertEquals(0.25, ArenaTimeClient.factor(), 1.0E-9);
        // Twenty more ticks must carry the profile to its end, back to normal speed.
        host.tick(20);
        assertEquals(1.0, ArenaTimeClient.factor(), 1.0E-9);
    }

    @Test
    void anotherLevelEndsTheSlowMotion() {
        // The first boot only provides a level in which the slow motion starts.
        Host.boot(line -> {}, false);
        ArenaTimeClient.start(EmberArenaTime.FINAL);
        // Booting again brings a new level, in which the factor must be back to 1.0 within 5
        // ticks.
        Host host = Host.boot(line -> {}, false);
        host.tick(5);
        assertEquals(1.0, ArenaTimeClient.factor(), 1.0E-9);
    }
}
