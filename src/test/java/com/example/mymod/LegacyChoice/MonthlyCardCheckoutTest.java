/*
 * Opens the monthly-card premium screen over a stub parent and drives it frame by frame with
 * previewClock and render calls. It jumps to the swipe stage, presses Enter, advances the clock
 * through the read, approval and receipt, then leaves with Escape. The test checks the ledger
 * records one purchase with insurance and that the parent screen is shown again.
 */
package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class MonthlyCardCheckoutTest {
    @Test
    void swipedAndPrintedCardIsBoughtOnTheWayOut() {
        Host host = Host.boot(line -> {}, false);
        Minecraft mc = Minecraft.m_91087_();
        // An anonymous parent screen, so the test can check it is the one restored on exit.
        Screen parent = new Screen(Component.m_237113_("codex")) {};
        LegacyPremiumScreen card = LegacyPremiumScreen.monthlyCard(parent);
        mc.m_91152_(card);
        GuiGraphics graphics = new GuiGraphics(mc);
        double clock = 0;
        card.previewClock(clock);
        // The mouse is placed far off-screen so no element is hovered during rendering.
        card.m_88315_(graphics, -1000, -1000, 0);
        card.previewStage(LegacyPremiumScreen.Stage.SWIPE, 0);
        // Enter swipes the card for the player; the read, the approval and the receipt follow.
        card.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        // 240 frames at 0.05 each advance the clock by 12 in total.
        for (int frame = 0; frame < 240; frame++) {
            clock += 0.05;
            card.previewClock(clock);
            card.m_88315_(graphics, -1000, -1000, 0);
        }
        card.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        // One tick after Escape lets the purchase be recorded before the ledger is read.
        host.tick(1);

        ConscienceLedger ledger = PlayerDataAccess.get(host.player()).resolve().orElseThrow().conscienceLedger();
        assertEquals(1, ledger.cardPurchases());
        // Insurance is ticked by default.
        assertEquals(150 + 99, ledger.spent());
        assertSame(parent, mc.f_91080_);
        // The screen is cleared so nothing stays open after the test.
        mc.m_91152_(null);
    }
}
