/*
 * Checks how a title reaches player names. The first test sends TitleNamePacket for the local
 * player's UUID, once with a component and once with null, and reads the name the client shows.
 * The second has a second player, Alex, put on the king set by hand through host commands. It then
 * looks for the titled name in both players' chat, in the tab list and in Dev's client copy of
 * Alex.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.ModMessages;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class TitleNameTest {
    @Test
    void titleGoesBeforeTheNameOnTheClientAndIsCleared() {
        Host host = Host.boot(line -> {}, false);
        var seen = host.localPlayer();
        ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), Component.m_237113_("[Beast God]")), host.player());
        host.tick(1);
        assertEquals("[Beast God] Dev", seen.m_5446_().getString());

        // A null title returns the name to plain Dev.
        ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), null), host.player());
        host.tick(1);
        assertEquals("Dev", seen.m_5446_().getString());
    }

    @Test
    void theKingsSetPutOnByHandTitlesTheNameInChatTheTabListAndOnOtherClients() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer alex = host.join("Alex");
        for (String piece : List.of("kings_crown", "kings_chestplate", "kings_leggings", "kings_boots")) {
            // Each piece is given and then used, so it is worn through the use action.
            host.act("as Alex give fantasyweapons:" + piece);
            host.act("as Alex use");
        }
        host.tick(1);
        host.act("as Alex say hello");
        host.act("tab");
        String named = "【title.fantasyweapons.ember_monarch.name】 Alex";
        assertTrue(out.contains("[chat] chat.type.text[" + named + ", hello]"), out::toString);
        assertTrue(out.contains("[Alex] [chat] chat.type.text[" + named + ", hello]"), out::toString);
        assertTrue(out.contains("[tab] " + named) && out.contains("[tab] Dev"), out::toString);
        assertEquals(named, host.clientLevel().m_46003_(alex.m_20148_()).m_5446_().getString(), "Dev's client shows the title too");
    }
}
