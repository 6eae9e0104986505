package com.example.mymod.LegacyChoice;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.mall.ConscienceLedger;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LegacyPackCheckoutTest {
    private final Minecraft mc = Minecraft.m_91087_();
    private double clock;

    private void frames(double seconds) {
        GuiGraphics graphics = new GuiGraphics(mc);
        for (double end = clock + seconds; clock < end && mc.f_91080_ != null; clock += 0.05) {
            if (mc.f_91080_ instanceof LegacyPremiumScreen store) store.previewClock(clock);
            if (mc.f_91080_ instanceof LegacyChoiceScreen choice) choice.previewClock(clock);
            mc.f_91080_.m_88315_(graphics, -1000, -1000, 0);
        }
    }

    // Clicks a point of the 640×360 design area, centred and scaled to the GUI.
    private void click(float x, float y) {
        float width = mc.f_91080_.f_96543_, height = mc.f_91080_.f_96544_;
        float scale = Math.min(width / 640, height / 360);
        double gx = (x + (width / scale - 640) * 0.5f) * scale, gy = (y + (height / scale - 360) * 0.5f) * scale;
        mc.f_91080_.m_6375_(gx, gy, 0);
        frames(0.6);
    }

    @Test
    void paidPackRedeemsAnyCatalogPieceAsPremium() {
        Host host = Host.boot(line -> {}, true);
        host.tick(1);               // the login offer opens the choice screen
        frames(0.5);
        click(585, 20);             // its premium chip opens the pack store
        click(320, 282);            // store: buy
        click(320, 112 + 150);      // sheet: agree to the terms
        click(320, 112 + 174);      // sheet: pay
        mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        frames(10);                 // swipe, process, print the receipt
        click(515, 302);            // receipt: claim
        click(60, 94);              // picker: first cell
        click(480, 322);            // picker: redeem
        click(253, 227);            // confirm
        frames(4.5);
        host.tick(1);

        ItemStack stack = host.player().m_150109_().m_8020_(0);
        assertTrue(stack.m_41784_().m_128471_(LegacyChoices.PREMIUM_TAG));
        assertTrue(LegacyOffers.hasChosen(host.player()));
        ConscienceLedger ledger = PlayerDataAccess.get(host.player()).resolve().orElseThrow().conscienceLedger();
        assertTrue(ledger.premiumLegacy());
        assertNull(mc.f_91080_);
    }
}
