package com.example.mymod.Divine.watcherhelmet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GazeCommandTest {
    @Test
    void anOperatorSetsTheLevelAndShowsAnEchoThatTheDirectorRunsToItsEnd() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.command("fwgaze level 30");
        host.tick(1);
        assertEquals(30, GazeDirector.level());
        host.command("fwgaze show echo");
        host.tick(1);
        assertTrue(GazeSounds.echoing, "the forced echo runs");
        // An echo with no step to repeat lasts under 500 ticks.
        host.tick(500);
        assertFalse(GazeSounds.echoing);
    }

    @Test
    void aPlayerWithoutPermissionIsRefused() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.permission(0);
        assertEquals(0, host.command("fwgaze level 50"));
        host.tick(1);
        assertEquals(0, GazeDirector.level());
    }
}
