/*
 * Dresses the player in the godform set on apotheosis path 4 at 3 health, then checks the local
 * player counts as godified. It then heals to 12 and runs 40 ticks so the heal between frames is
 * drawn without error.
 */
package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class GodformHudTest {
    @Test
    void theRegaliaDrawsOverLowAndHealingHeartsInGodform() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        Gear.wearGodform(player);
        PlayerDataAccess.get(player).ifPresent(data -> data.setApotheosisPath(4));
        player.m_21153_(3F);
        // Two ticks let the godform state reach the local player before the check.
        host.tick(2);
        assertTrue(GodformHandler.isGodified(host.localPlayer()));
        // A heal between frames flashes the healed heart.
        player.m_21153_(12F);
        host.tick(40);
    }
}
