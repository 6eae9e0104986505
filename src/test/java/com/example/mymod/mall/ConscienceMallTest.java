/*
 * Tests the mall ledger kept in each player's data. ConscienceMallPacket actions are sent as from
 * the client, handled after one tick, and read back through PlayerDataAccess. The checks cover the
 * monthly-card cap and daily claim, the premium legacy pack with its VIP level and title, refund
 * filing, and the VIP thresholds.
 */
package com.example.mymod.mall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LegacyChoice.LegacyChoices;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ConscienceMallTest {
    /**
     * Throws if the player has no data, so each test needs a booted player.
     */
    private static ConscienceLedger ledger(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow().conscienceLedger();
    }

    private static void send(Host host, ConscienceMallPacket.Action action, boolean insured) {
        ModMessages.sendToServer(new ConscienceMallPacket(action, insured));
        // One tick lets the server handle the packet before the ledger is read.
        host.tick(1);
    }

    @Test
    void monthlyCardAddsThirtyDaysUpToTheCap() {
        Host host = Host.boot(line -> {}, false);
        ConscienceLedger ledger = ledger(host.player());
        // Only the first purchase asks for insurance, which is charged once.
        for (int i = 0; i < 7; i++) send(host, ConscienceMallPacket.Action.BUY_MONTHLY_CARD, i == 0);
        // Six cards reach 180 days; the seventh would pass the cap.
        assertEquals(6, ledger.cardPurchases());
        // 6 × 150 = 900 for the cards, plus 99 once for the insurance, is 999.
        assertEquals(6 * 150 + 99, ledger.spent());
        assertTrue(ledger.insured());
        assertEquals(180, ledger.cardDays());
    }

    @Test
    void cardIsClaimedOncePerDay() {
        Host host = Host.boot(line -> {}, false);
        send(host, ConscienceMallPacket.Action.BUY_MONTHLY_CARD, false);
        host.tick(40);
        // 30 days less one daily claim leaves 29 after 40 ticks, and a claim count of 1 shows that
        // no second claim was made.
        assertEquals(29, ledger(host.player()).cardDays());
        assertEquals(1, ledger(host.player()).cardClaimed());
    }

    @Test
    void premiumPackIsBookedRaisesVipAndEarnsItsTitle() {
        Host host = Host.boot(line -> {}, true);
        // Choosing the first pooled legacy with both flags set books the premium pack as a mall
        // spend.
        ModMessages.sendToServer(new PlayerChoseLegacyPacket(LegacyChoices.POOL.get(0).item().getId(), true, true));
        host.tick(1);
        ConscienceLedger ledger = ledger(host.player());
        assertTrue(ledger.premiumLegacy());
        // 3290 for the pack plus 99 comes to 3389, the spend the VIP level is taken from.
        assertEquals(3290 + 99, ledger.spent());
        assertEquals(ConscienceMall.vipLevel(3389), ledger.vip());
        assertTrue(ledger.vip() > 0);
        assertTrue(AdvancementHelper.hasAdvancement(host.player(), "pay_to_win"));
        assertTrue(PlayerDataAccess.get(host.player()).resolve().orElseThrow().hasUnlockedTitle("pay_to_win"));
    }

    @Test
    void refundNeedsSpendingThenFilesOnceAndIsOnlyNudged() {
        Host host = Host.boot(line -> {}, false);
        ConscienceLedger ledger = ledger(host.player());
        send(host, ConscienceMallPacket.Action.REFUND, false);
        // With nothing spent, no refund is filed and the case stays 0.
        assertEquals(0, ledger.refundCase());

        send(host, ConscienceMallPacket.Action.BUY_MONTHLY_CARD, false);
        send(host, ConscienceMallPacket.Action.REFUND, false);
        int filed = ledger.refundCase();
        assertTrue(filed > 0);
        assertEquals(0, ledger.refundNudges());
        send(host, ConscienceMallPacket.Action.REFUND, false);
        // A second request keeps the same case and only counts a nudge.
        assertEquals(filed, ledger.refundCase());
        assertEquals(1, ledger.refundNudges());
        // Filing returns nothing: the 150 for the card stays spent.
        assertEquals(150, ledger.spent());
    }

    @Test
    void vipLevelsAndTheSpendToTheNext() {
        assertEquals(0, ConscienceMall.vipLevel(0));
        assertEquals(1, ConscienceMall.vipLevel(150));
        // 150 reaches level 1 and needs 350 more, so the next threshold is 500.
        assertEquals(350, ConscienceMall.toNextVip(150));
        // A spend past the top level has nothing left to reach, so the result is 0.
        assertEquals(0, ConscienceMall.toNextVip(1_000_000));
    }
}
