/*
 * Sends TitleScreenActionPacket messages from the client for a player wearing the king set and
 * checks the server's title state after each one. act sends one action with its id and ticks twice
 * before the next check. OPEN must show the codex screen, and equipping a locked title must change
 * nothing. Equipping an unlocked title must leave auto mode, HIDE must clear the title and
 * ENABLE_AUTO must bring it back.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleScreenActionPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class TitleActionTest {
    private static void act(Host host, TitleScreenAction action, String id) {
        ModMessages.sendToServer(new TitleScreenActionPacket(action, id));
        host.tick(2);
    }

    @Test
    void catalogueOpensAndEquipsOnlyUnlockedTitlesThenHidesAndReturnsToAuto() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        Gear.wear(player, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get());
        act(host, TitleScreenAction.OPEN, "");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof CodexScreen);
        // Wearing the last piece unlocked the title and said so.
        assertTrue(out.contains("[chat] message.fantasyweapons.title.unlocked[\u3010title.fantasyweapons.ember_monarch.name\u3011]"));
        // The same data object is read after every action, so the asserts expect the server to
        // change it in place.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElseThrow();
        assertTrue(data.hasUnlockedTitle("ember_monarch"));

        // beast_god is not unlocked for this player, so the request leaves auto mode on.
        act(host, TitleScreenAction.EQUIP, "beast_god");
        assertTrue(data.isTitleAutoMode());
        act(host, TitleScreenAction.EQUIP, "ember_monarch");
        assertEquals("ember_monarch", data.getSelectedTitle());
        assertFalse(data.isTitleAutoMode());

        act(host, TitleScreenAction.HIDE, "");
        assertTrue(PlayerTitleService.decoratedTitle(player).isEmpty());
        act(host, TitleScreenAction.ENABLE_AUTO, "");
        assertEquals("ember_monarch", PlayerTitleService.effectiveTitle(player).orElseThrow().id());
        Minecraft.m_91087_().m_91152_(null);
    }
}
