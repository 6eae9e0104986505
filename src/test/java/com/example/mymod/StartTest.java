package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modLoadsRegistersAndThePlayerLogsIn() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.act("tick 40");
        assertTrue(host.server().m_129921_() >= 40);
        assertTrue(out.contains("[login] Dev joined the game"), out::toString);
        if (out.stream().noneMatch(l -> l.startsWith("[host] mod already loaded"))) {
            assertTrue(out.contains("[registry] item fantasyweapons:thunder_trident"), out::toString);
            assertTrue(out.contains("[registry] mob_effect fantasyweapons:yueshen_ji_si"), out::toString);
        }
    }
}
