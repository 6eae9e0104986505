/*
 * Checks that a RoyalSpearPin is keyed by the cast that applied it. After apply, the player
 * carries the ROYAL_SPEAR_PIN effect, and a teleport is undone on the next tick. A release with
 * another cast's id leaves the hold in place. Only a release with the pinning cast's id removes
 * the effect and lets a teleport stand.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class RoyalSpearPinTest {
    @Test
    void aPinnedPlayerIsHeldUntilThePinningCastLetsGo() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        UUID cast = UUID.randomUUID();
        double x = player.m_20185_();
        // The expiry is 100 ticks ahead, far past the three ticks the test runs, so only a release
        // can end the pin here.
        RoyalSpearPin.apply(player, cast, host.level().m_46467_() + 100L);
        assertTrue(player.m_21023_(MyMod.ROYAL_SPEAR_PIN.get()));
        // A 5-block teleport along x; one tick later x must be back at its start, within 1e-6.
        player.m_6021_(x + 5.0, player.m_20186_(), player.m_20189_());
        host.tick(1);
        assertEquals(x, player.m_20185_(), 1.0e-6);
        // A fresh random id matches no cast, so this release must leave the pin in place.
        RoyalSpearPin.release(player, UUID.randomUUID());
        player.m_6021_(x + 5.0, player.m_20186_(), player.m_20189_());
        host.tick(1);
        assertEquals(x, player.m_20185_(), 1.0e-6);
        // The pinning cast's own id removes the effect at once, before any tick.
        RoyalSpearPin.release(player, cast);
        assertFalse(player.m_21023_(MyMod.ROYAL_SPEAR_PIN.get()));
        player.m_6021_(x + 5.0, player.m_20186_(), player.m_20189_());
        host.tick(1);
        assertEquals(x + 5.0, player.m_20185_(), 1.0e-6);
    }
}
