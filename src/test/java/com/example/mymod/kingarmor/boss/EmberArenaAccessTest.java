package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class EmberArenaAccessTest {
    @Test
    void anOperatorWhoIsNotTheOwnerIsLetInWithoutAPassword() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer guest = new ServerPlayer(host.server(), host.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        assertFalse(EmberArenaAccess.allowed(guest));
        host.server().op(guest.m_36316_(), 2);
        assertTrue(EmberArenaAccess.allowed(guest));
    }
}
