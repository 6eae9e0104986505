/*
 * Checks the client courtmusic command. With "off" it clears the preference, with no argument it
 * flips it back on, and the chat key for the on state must reach the output.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClientPrefCommandsTest {
    @Test
    void courtMusicIsSetOrToggledAndSaid() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.command("courtmusic off");
        assertFalse(ClientPrefs.hearOthersCourtMusic());
        host.command("courtmusic");
        assertTrue(ClientPrefs.hearOthersCourtMusic());
        assertTrue(out.contains("[chat] hud.fantasyweapons.lance.court_music.on"), out::toString);
    }
}
