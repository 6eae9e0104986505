/*
 * Checks that player data survives a respawn. An edit through PlayerDataAccess.update with the
 * sync flag queues the player's UUID for sync. A Forge PlayerEvent.Clone then copies titles and
 * rebirth pact progress onto the new player, and the old player no longer has data.
 */
package com.example.mymod.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class PlayerDataTest {
    @Test
    void everyPlayerCarriesDataThatOutlivesDeathAndAsksForASync() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        // Drains syncs queued during boot, so the set compared below holds only this update.
        PlayerDataAccess.takePendingSync();
        PlayerDataAccess.update(player, data -> {
            assertTrue(data.unlockTitle("king_slayer"));
            // Unlocking a title already held returns false.
            assertFalse(data.unlockTitle("king_slayer"));
            data.setRebirthPactKills("minecraft:zombie", PlayerData.REBIRTH_PACT_COMPLETE);
            // 40 kills falls short of REBIRTH_PACT_COMPLETE, so only the zombie pact counts as
            // done and the copy reports one.
            data.setRebirthPactKills("minecraft:skeleton", 40);
        }, true);
        assertEquals(Set.of(player.m_20148_()), PlayerDataAccess.takePendingSync());

        ServerPlayer respawned = new ServerPlayer(host.server(), host.level(), new GameProfile(player.m_20148_(), "Dev"));
        // The true flag marks this clone as a respawn after death.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
        PlayerData copy = PlayerDataAccess.get(respawned).resolve().orElseThrow();
        assertTrue(copy.hasUnlockedTitle("king_slayer"));
        assertEquals(1, copy.getCompletedRebirthPactCount());
        assertTrue(copy.hasRebirthPact("minecraft:zombie"));
        assertFalse(copy.hasRebirthPact("minecraft:skeleton"));
        assertFalse(PlayerDataAccess.get(player).isPresent());
    }
}
