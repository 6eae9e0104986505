package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

class ClientPrefCommandsTest {
    @Test
    void courtMusicIsSetOrToggledAndSaid() throws java.io.IOException {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.command("courtmusic off");
        assertFalse(ClientPrefs.hearOthersCourtMusic());
        // Saved as Forge saves a client config, and read back at the next start.
        assertTrue(Files.readString(Path.of("run", "config", "fantasyweapons-client.toml")).contains("hearOthersCourtMusic = false"));
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientPrefs.SPEC);
        assertFalse(ClientPrefs.hearOthersCourtMusic());
        host.command("courtmusic");
        assertTrue(ClientPrefs.hearOthersCourtMusic());
        assertTrue(out.contains("[chat] hud.fantasyweapons.lance.court_music.on"), out::toString);
    }
}
