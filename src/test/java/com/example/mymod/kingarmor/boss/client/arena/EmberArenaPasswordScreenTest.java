package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.NewKingArena;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * In a world with commands off, the owner's "/fwarena" meets the password box, which sends what was typed; with no
 * password in the mod, each guess is refused, and enough refusals lock the player out.
 */
class EmberArenaPasswordScreenTest {
    @Test
    void theOwnerOfAWorldWithCommandsOffIsAskedForAPasswordRefusedAndLockedOut() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false, false);
        int tries = 5;
        for (int attempt = 0; attempt < tries; attempt++) {
            host.act("/fwarena");
            host.tick(2);
            host.type("open sesame");
            host.key("ENTER");
            host.tick(2);
            assertNull(Minecraft.m_91087_().f_91080_);
        }
        host.act("/fwarena");
        host.tick(2);
        // The password box opened for each try, and not once the player was locked out.
        assertEquals(tries, seen.stream().filter(line -> line.startsWith("[screen] EmberArenaPasswordScreen")).count(), seen::toString);
        List<String> told = seen.stream().filter(line -> line.startsWith("[action bar] message.fantasyweapons.ember_arena.")).toList();
        assertEquals(tries + 1, told.size(), seen::toString);
        for (int i = 0; i < tries - 1; i++) assertTrue(told.get(i).endsWith(".wrong"), told.get(i));
        assertTrue(told.get(tries - 1).endsWith(".locked"));
        assertTrue(told.get(tries).endsWith(".locked"));
        assertFalse(host.player().m_9236_().m_46472_().equals(NewKingArena.DIMENSION));
    }

    @Test
    void aHardcoreWorldHasCommandsOffSoItsOwnerIsAskedToo() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, true);
        host.act("/fwarena");
        host.tick(2);
        // Not let in: the password box, or the lock-out the test above leaves on the same player.
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof EmberArenaPasswordScreen
                || seen.contains("[action bar] message.fantasyweapons.ember_arena.locked"), seen::toString);
        Minecraft.m_91087_().m_91152_(null);
    }
}
