package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LegacyPackCheckoutTest {
    @Test
    void paidPackRedeemsAnyCatalogPieceAsPremium() {
        Host host = Host.boot(line -> {}, true);
        host.tick(5);                    // the login offer opens the choice screen
        // GUI points of the 427×240 window: the 640×360 design area is scaled by 2/3.
        host.act("click 390 13");        // its premium chip opens the pack store
        host.act("tick 10");
        host.act("click 213 188");       // store: buy
        host.act("tick 12");
        host.act("click 200 175");       // sheet: agree to the terms
        host.act("click 213 191");       // sheet: pay
        host.act("tick 5");
        host.act("click 48 73 down");    // grab the card and swipe it through the reader in about 0.8 s
        for (int x = 70; x <= 420; x += 22) {
            host.act("move " + x + " 73");
            host.tick(1);
        }
        host.act("click 420 73 up");
        host.tick(170);                  // process, print the receipt
        host.act("click 343 201");       // receipt: claim
        host.tick(10);
        host.act("click 40 63");         // picker: first cell
        host.act("click 321 215");       // picker: redeem
        host.act("click 175 151");       // confirm
        host.tick(100);

        ItemStack stack = host.player().m_150109_().m_8020_(0);
        assertTrue(stack.m_41784_().m_128471_(LegacyChoices.PREMIUM_TAG));
        assertTrue(LegacyOffers.hasChosen(host.player()));
        ConscienceLedger ledger = PlayerDataAccess.get(host.player()).resolve().orElseThrow().conscienceLedger();
        assertTrue(ledger.premiumLegacy());
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aSlowSwipeIsStillProcessedStepByStepAndPrintedOnce() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, true);
        host.tick(5);
        host.act("click 390 13");        // premium chip
        host.act("tick 10");
        host.act("click 213 188");       // store: buy
        host.act("tick 12");
        host.act("click 200 175");       // sheet: agree to the terms
        host.act("click 213 191");       // sheet: pay
        host.tick(100);                  // five seconds at the reader before swiping
        host.act("key ENTER");           // the card is swiped for the player
        host.tick(200);                  // process, print the receipt

        // Each of the five processing steps ticks once, and the finished print sounds once.
        assertEquals(5, Collections.frequency(out, "[sound] " + SoundEvents.f_12215_.m_203334_()));
        assertEquals(1, Collections.frequency(out, "[sound] " + SoundEvents.f_12493_));
    }
}
