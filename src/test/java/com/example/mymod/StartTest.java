/*
 * Smoke test of a whole boot. The server's m_129921_ count must reach 40, the login line for Dev
 * must reach the output, and one item and one mob effect must be registered under the
 * fantasyweapons namespace.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void modLoadsRegistersAndThePlayerLogsIn() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.act("tick 40");
        assertTrue(host.server().m_129921_() >= 40);
        assertTrue(out.contains("[login] Dev joined the game"), out::toString);
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("fantasyweapons", "thunder_trident")));
        assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation("fantasyweapons", "yueshen_ji_si")));
    }
}
