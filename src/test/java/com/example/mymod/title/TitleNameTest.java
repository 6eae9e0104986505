package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.networking.ModMessages;
import host.Host;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class TitleNameTest {
    @Test
    void titleGoesBeforeTheNameOnTheClientAndIsCleared() {
        Host host = Host.boot(line -> {}, false);
        var seen = host.localPlayer();
        ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), Component.m_237113_("[Beast God]")), host.player());
        host.tick(1);
        assertEquals("[Beast God] Dev", seen.m_5446_().getString());

        ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), null), host.player());
        host.tick(1);
        assertEquals("Dev", seen.m_5446_().getString());
    }
}
