/*
 * Checks CombatTargetingService and ControlEscapeRules against a second ServerPlayer added to the
 * level. Harming another player follows the server setting switched by m_129997_, harming oneself
 * is refused, and a spectator can neither be harmed nor pinned.
 */
package com.example.mymod.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class TargetingTest {
    @Test
    void otherPlayersAreFairGameOnlyWithPvpAndNeverAsSpectators() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        ServerPlayer other = new ServerPlayer(host.server(), host.level(), new GameProfile(UUID.randomUUID(), "Other"));
        host.level().m_7967_(other);
        assertTrue(CombatTargetingService.canHarm(player, other));
        assertFalse(CombatTargetingService.canHarm(player, player));
        host.server().m_129997_(false);
        assertFalse(CombatTargetingService.canHarm(player, other));
        // Turned back on so the spectator check below is refused only because of the game mode.
        host.server().m_129997_(true);
        other.m_143403_(GameType.SPECTATOR);
        assertFalse(CombatTargetingService.canHarmPlayer(player, other));
        // The spectator resists pins while the host's own player does not.
        assertTrue(ControlEscapeRules.resistsPin(other));
        assertFalse(ControlEscapeRules.resistsPin(player));
    }
}
