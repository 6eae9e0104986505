package com.example.mymod.tianshu.client;

import com.example.mymod.tianshu.TianshuItemData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * The Tianshu HUD: the intent (意) gauge above the food bar, and a focus mark around the
 * crosshair while a move plays. Both show only while the sword is in the main hand.
 */
public final class TianshuHud {

    private static final int GOLD = 0xF4C84A;

    private TianshuHud() {}

    private static LocalPlayer holder() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_ || !TianshuLayer.holds(player)) return null;
        return player;
    }

    public static void renderStatus(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        LocalPlayer player = holder();
        if (player == null) return;
        ItemStack stack = player.m_21205_();
        int capacity = Math.max(1, TianshuItemData.capacity(stack));
        int intent = Math.min(capacity, TianshuItemData.intent(stack));
        int left = width / 2 + 10;
        int top = height - gui.rightHeight - 4;
        // 81 pixels, the width of the food bar above which it sits.
        int fill = 81 * intent / capacity;
        g.m_280509_(left, top, left + 81, top + 3, 0x80000000);
        g.m_280509_(left, top, left + fill, top + 3, 0xFF000000 | GOLD);
        gui.rightHeight += 5;
    }

    public static void renderFocus(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        LocalPlayer player = holder();
        if (player == null) return;
        double now = TianshuPresentation.now(partialTick);
        float activity = TianshuPresentation.activity(player.m_19879_(), now);
        if (activity <= 0.01F) return;
        int alpha = Math.min(255, (int) (activity * 200)) << 24;
        Component mark = Component.m_237113_("\u2727");
        int w = Minecraft.m_91087_().f_91062_.m_92852_(mark);
        g.m_280614_(Minecraft.m_91087_().f_91062_, mark, width / 2 - w / 2, height / 2 - 14, alpha | GOLD, false);
    }
}
