/*
 * Holds one reward-shop snapshot and draws the screen background with the title centred over it.
 * applySnapshot swaps the held packet while the screen stays open, and the next frame reads
 * whatever is held by then.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.EmberRewardShopSnapshotPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Ember Throne reward shop, showing the server's latest snapshot; each one replaces the last. */
public final class EmberRewardShopScreen extends Screen {

    /**
     * Not final, because applySnapshot replaces it with each snapshot the server sends.
     */
    private EmberRewardShopSnapshotPacket snapshot;

    public EmberRewardShopScreen(EmberRewardShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.reward_shop.title"));
        this.snapshot = snapshot;
    }

    public void applySnapshot(EmberRewardShopSnapshotPacket snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Centred on half the screen width, 12 pixels down, in opaque gold.
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFE3B65E);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the shop is open.
        return false;
    }
}
