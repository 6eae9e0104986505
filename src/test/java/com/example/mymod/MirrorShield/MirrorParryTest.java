/*
 * Plays a full bow duel to check the mirror shield's perfect parry. Bob draws for 14 ticks, the
 * player raises the shield, and Bob releases six ticks later. After ten more ticks, the player's
 * m_21223_ must still equal m_21233_, and Bob's must have dropped below his own.
 */
package com.example.mymod.MirrorShield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MirrorParryTest {
    @Test
    void aPerfectParryWithTheShieldInTheOffHandSendsBobsArrowBackAtHim() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        // The shield is given and then key F is pressed, which leaves the main hand empty as the
        // later comment expects.
        host.give(new ResourceLocation("fantasyweapons", "mirror_shield"), 1);
        host.key("F");
        ServerPlayer bob = host.join("Bob");
        for (String action : List.of("tp 0.5 64 8.5", "give minecraft:bow", "look 0.5 65.5 0.5", "use", "tick 14")) host.as("Bob", action);
        // Dev faces Bob and raises the shield (the main hand is empty) six ticks before the arrow flies.
        host.act("look 0.5 65.5 8.5");
        host.use();
        host.tick(6);
        host.as("Bob", "release");
        host.tick(10);
        assertEquals(player.m_21233_(), player.m_21223_());
        assertTrue(bob.m_21223_() < bob.m_21233_(), "the arrow comes back at its shooter");
    }
}
