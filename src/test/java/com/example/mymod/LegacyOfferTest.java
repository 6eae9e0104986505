/*
 * Checks when the legacy choice screen appears at login. In hardcore it shows after the first tick
 * and again after a relog, until a choice packet has been handled. It never shows when Host.boot
 * gets false. Each offer from LegacyOffers.offer holds six entries.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LegacyChoice.LegacyChoiceScreen;
import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import host.Host;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class LegacyOfferTest {
    private static boolean offerShown() {
        return Minecraft.m_91087_().f_91080_ instanceof LegacyChoiceScreen;
    }

    /**
     * Ticks once after the relog so the login handling has run before offerShown reads the current
     * client screen.
     */
    private static void logInAgain(Host host) {
        host.act("relog");
        host.tick(1);
    }

    @Test
    void hardcoreLoginOffersSixUntilOneIsChosen() {
        Host host = Host.boot(line -> {}, true);
        host.tick(1);
        assertTrue(offerShown());
        assertEquals(6, LegacyOffers.offer(host.player()).size());

        logInAgain(host);
        assertTrue(offerShown());

        // The pick is followed by a tick so the server handles it before the next relog checks the
        // screen.
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(LegacyOffers.offer(host.player()).get(0), false, false));
        host.tick(1);
        logInAgain(host);
        assertFalse(offerShown());
    }

    @Test
    void noOfferOutsideHardcore() {
        Host host = Host.boot(line -> {}, false);
        host.tick(1);
        assertFalse(offerShown());
    }
}
