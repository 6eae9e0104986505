/*
 * Sends the player an EmberThroneLobbySnapshotPacket with an empty list of rooms and the player's
 * own plate, then ticks. The test expects the client to open EmberThroneLobbyScreen and play the
 * lobby music event. It then presses Escape and expects no screen left open.
 */
package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberThroneSounds;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlates;
import host.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** P1/P5: a lobby snapshot that asks for it opens the lobby screen, whose track plays wherever it is open. */
class EmberThroneLobbyScreenTest {
    @Test
    void theSnapshotOpensTheLobbyWithItsTrack() {
        Host host = Host.boot(line -> {}, false);
        ModMessages.sendToPlayer(new EmberThroneLobbySnapshotPacket(true, true, false, false, host.level().m_46467_(),
                List.of(), null, List.of(), PartyPlates.of(host.player())), host.player());
        // Five ticks let the packet reach the client and the screen open.
        host.tick(5);
        Minecraft mc = Minecraft.m_91087_();
        assertInstanceOf(EmberThroneLobbyScreen.class, mc.f_91080_);
        // Compares each playing sound's location with the location of the MUSIC_LOBBY event, so
        // any instance of that track counts.
        assertTrue(mc.m_91106_().playing().stream()
                .anyMatch(sound -> sound.m_7904_().equals(EmberThroneSounds.MUSIC_LOBBY.get().m_11660_())));
        // Escape must close the lobby, leaving no current screen.
        host.key("ESCAPE");
        host.tick(1);
        assertNull(mc.f_91080_);
    }
}
