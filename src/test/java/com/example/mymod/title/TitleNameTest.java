package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.networking.ModMessages;
import com.mojang.authlib.GameProfile;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class TitleNameTest {
    @Test
    void titleGoesBeforeTheNameOnTheClientAndIsCleared() {
        Host host = Host.boot(line -> {}, false);
        ClientLevel level = new ClientLevel(Level.f_46428_, new LevelData(false), new RegistryAccess());
        LocalPlayer seen = new LocalPlayer(level, new GameProfile(host.player().m_20148_(), "Dev"));
        level.m_7967_(seen);
        Minecraft.m_91087_().f_91073_ = level;
        try {
            ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), Component.m_237113_("[Beast God]")), host.player());
            host.tick(1);
            assertEquals("[Beast God] Dev", seen.m_5446_().getString());

            ModMessages.sendToPlayer(new TitleNamePacket(seen.m_20148_(), null), host.player());
            host.tick(1);
            assertEquals("Dev", seen.m_5446_().getString());
        } finally {
            Minecraft.m_91087_().f_91073_ = null;
        }
    }
}
