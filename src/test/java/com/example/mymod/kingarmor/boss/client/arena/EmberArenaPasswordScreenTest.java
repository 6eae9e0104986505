package com.example.mymod.kingarmor.boss.client.arena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Q2: the password box sends what was typed; with no password in the mod, the guess is refused. */
class EmberArenaPasswordScreenTest {
    @Test
    void theTypedPasswordIsSentAndRefused() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        // What the server sends a player without access who knocks.
        ModMessages.sendToPlayer(EmberArenaStatePacket.password(), host.player());
        host.tick(2);
        Minecraft mc = Minecraft.m_91087_();
        assertInstanceOf(EmberArenaPasswordScreen.class, mc.f_91080_);
        host.type("open sesame");
        host.key("ENTER");
        host.tick(2);
        assertNull(mc.f_91080_);
        assertTrue(seen.contains("[action bar] message.fantasyweapons.ember_arena.wrong"));
        assertFalse(host.player().m_9236_().m_46472_().equals(NewKingArena.DIMENSION));
    }
}
