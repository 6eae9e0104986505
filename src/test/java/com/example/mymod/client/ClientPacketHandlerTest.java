/*
 * Checks how ClientPacketHandler.syncPlayerData treats data that arrives while the client level is
 * null. Such data is held and applied on the next tick, and it is dropped if a LoggingOut event is
 * posted first. A newer sync applied at once is not overwritten by an older one still queued.
 * syncWithoutLevel clears the level field only around the call and then puts it back.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class ClientPacketHandlerTest {
    @Test
    void playerDataThatArrivesBeforeTheLevelIsAppliedOnTheNextTickUnlessLoggedOut() {
        Host host = Host.boot(line -> {}, false);
        host.tick(1);
        LocalPlayer me = host.localPlayer();
        assertSame(me, host.clientLevel().m_6815_(me.m_19879_()));

        syncWithoutLevel(me, 3);
        // Still 0 right after the call, because nothing is applied while the level is null.
        assertEquals(0, apotheosisPath(me));
        host.tick(1);
        assertEquals(3, apotheosisPath(me));

        syncWithoutLevel(me, 4);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        host.tick(1);
        // The queued 4 is dropped by the logout, so the earlier 3 stays.
        assertEquals(3, apotheosisPath(me));
    }

    @Test
    void aNewerSyncAppliedAtOnceIsNotUndoneByAnOlderOneStillQueued() {
        Host host = Host.boot(line -> {}, false);
        host.tick(1);
        LocalPlayer me = host.localPlayer();

        syncWithoutLevel(me, 3);
        PlayerData newer = new PlayerData();
        newer.setApotheosisPath(4);
        // This sync runs with the level present, so 4 applies at once, and the next tick must not
        // replay the queued 3 over it.
        ClientPacketHandler.syncPlayerData(me.m_19879_(), me.m_20148_(), newer.serializeSyncNBT());
        host.tick(1);
        assertEquals(4, apotheosisPath(me));
    }

    /** As during login: the data reaches the client before its level does. */
    private static void syncWithoutLevel(LocalPlayer me, int path) {
        PlayerData sent = new PlayerData();
        sent.setApotheosisPath(path);
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        minecraft.f_91073_ = null;
        ClientPacketHandler.syncPlayerData(me.m_19879_(), me.m_20148_(), sent.serializeSyncNBT());
        minecraft.f_91073_ = level;
    }

    private static int apotheosisPath(LocalPlayer me) {
        return PlayerDataAccess.get(me).resolve().orElseThrow().getApotheosisPath();
    }
}
