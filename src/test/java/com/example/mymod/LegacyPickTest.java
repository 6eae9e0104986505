/*
 * Checks the server side of PlayerChoseLegacyPacket. A pick outside the player's six-entry offer
 * gives nothing, the first valid pick gives exactly one legacy stack and sets hasChosen, and later
 * picks add nothing. Repeated calls return the same offer, and nothing is granted when Host.boot
 * gets false. A premium pick (both flags true) is refused for kings_crown but accepted for the
 * first POOL entry, and it carries PREMIUM_TAG. Every packet is followed by tick(1) so its
 * handling runs before the inventory is counted.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LegacyChoice.LegacyChoices;
import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.Test;

class LegacyPickTest {
    /**
     * Counts slots, not items, that isLegacy accepts, so a stack of several still counts once.
     */
    private static int legacyStacks(Inventory inv) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (LegacyChoices.isLegacy(inv.m_8020_(i))) n++;
        return n;
    }

    @Test
    void pickFromTheOfferLandsTaggedAndOnlyOnce() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, true);
        List<ResourceLocation> offer = LegacyOffers.offer(host.player());
        assertEquals(6, offer.size());
        // Takes the first POOL id missing from this player's offer; orElseThrow fails the test
        // outright if every pool id is in the offer.
        ResourceLocation outside = LegacyChoices.POOL.stream().map(c -> c.item().getId())
                .filter(id -> !offer.contains(id)).findFirst().orElseThrow();

        ModMessages.sendToServer(new PlayerChoseLegacyPacket(outside, false, false));
        host.tick(1);
        assertEquals(0, legacyStacks(host.player().m_150109_()));

        ModMessages.sendToServer(new PlayerChoseLegacyPacket(offer.get(0), false, false));
        host.tick(1);
        assertEquals(1, legacyStacks(host.player().m_150109_()));
        assertTrue(LegacyOffers.hasChosen(host.player()));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] chat.fantasyweapons.legacy_chosen[")), out::toString);

        // A second pick after hasChosen is already true must leave the count at one.
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(offer.get(1), false, false));
        host.tick(1);
        assertEquals(1, legacyStacks(host.player().m_150109_()));
    }

    @Test
    void offerStaysTheSameUntilChosenAndNothingOutsideHardcore() {
        Host host = Host.boot(line -> {}, true);
        assertEquals(LegacyOffers.offer(host.player()), LegacyOffers.offer(host.player()));

        Host plain = Host.boot(line -> {}, false);
        // The offer is still built outside hardcore, so the test can send a pick that would be
        // valid there and check that it is ignored.
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(LegacyOffers.offer(plain.player()).get(0), false, false));
        plain.tick(1);
        assertEquals(0, legacyStacks(plain.player().m_150109_()));
        assertFalse(LegacyOffers.hasChosen(plain.player()));
    }

    @Test
    void premiumPickIsCheckedAgainstTheCatalogueAndTagged() {
        Host host = Host.boot(line -> {}, true);
        ResourceLocation notForSale = new ResourceLocation("fantasyweapons", "kings_crown");
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(notForSale, true, true));
        host.tick(1);
        assertFalse(LegacyOffers.hasChosen(host.player()));

        ResourceLocation pooled = LegacyChoices.POOL.get(0).item().getId();
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(pooled, true, true));
        host.tick(1);
        var stack = host.player().m_150109_().m_8020_(0);
        assertTrue(LegacyChoices.isLegacy(stack));
        assertTrue(stack.m_41783_().m_128471_(LegacyChoices.PREMIUM_TAG));
    }
}
