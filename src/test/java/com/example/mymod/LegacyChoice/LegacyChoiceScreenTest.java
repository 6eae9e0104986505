/*
 * Drives the legacy choice screen with key input. After two RIGHT presses, a 10-tick Enter hold
 * drains without sealing, while a 30-tick hold seals the selection. The test then checks the
 * sealed piece in inventory slot 0 matches the offer's second entry and that the screen has
 * closed.
 */
package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class LegacyChoiceScreenTest {
    @Test
    void holdingEnterLongEnoughSealsTheSelectedPiece() {
        Host host = Host.boot(line -> {}, true);
        // The offered list is kept to compare against the sealed item at the end.
        List<ResourceLocation> offer = LegacyOffers.offer(host.player());
        host.tick(2);
        host.act("key RIGHT");
        host.act("key RIGHT");

        // A short press drains away without sealing.
        host.act("key ENTER down");
        host.tick(10);
        host.act("key ENTER up");
        // Sixty ticks let the short press drain fully before the check.
        host.tick(60);
        assertFalse(LegacyOffers.hasChosen(host.player()));

        host.act("key ENTER down");
        // A 30-tick hold is long enough to seal, where 10 was not.
        host.tick(30);
        host.act("key ENTER up");
        host.tick(60);
        assertTrue(LegacyOffers.hasChosen(host.player()));
        // The sealed piece is expected in the first inventory slot.
        var stack = host.player().m_150109_().m_8020_(0);
        assertTrue(LegacyChoices.isLegacy(stack));
        assertEquals(offer.get(1), ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        // Once sealed, no screen remains open.
        assertNull(Minecraft.m_91087_().f_91080_);
    }
}
