package com.example.mymod.HUD;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flash shown when Mama's dry-food bag feeds its holder: a small bag over
 * the hunger bar that swells and fades. The server says when; the flash lasts
 * two seconds of the player's ticks.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MamasDryFoodBagHUD {
    /** Two seconds. */
    private static final int DURATION = 40;
    private static final int BAG = 0xC89A5A;
    private static final int TIE = 0x7A5230;

    private static int shownUntil = -1;

    private MamasDryFoodBagHUD() {
    }

    public static void trigger(Player player) {
        shownUntil = player.f_19797_ + DURATION;
    }

    /** How much of the flash is left for this player, 1 at the start to 0 when over. */
    public static float strength(Player player) {
        int left = shownUntil - player.f_19797_;
        if (left > DURATION) return 0.0F;
        return Math.max(0.0F, left / (float) DURATION);
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "mamas_dry_food_bag", MamasDryFoodBagHUD::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        float a = strength(player);
        if (a <= 0.0F) return;
        // Right of centre, above the hunger bar; it swells a little as it appears.
        float cx = screenWidth / 2.0F + 82.0F;
        float cy = screenHeight - 52.0F;
        float s = 5.0F * (1.0F + 0.25F * a);
        HudPainter p = HudPainter.begin(graphics, false);
        p.disc(cx, cy + s * 0.3F, s, BAG, a);
        p.tri(cx - s * 0.5F, cy - s * 0.4F, BAG, a, cx + s * 0.5F, cy - s * 0.4F, BAG, a, cx, cy - s * 1.1F, BAG, a);
        p.line(cx - s * 0.45F, cy - s * 0.45F, cx + s * 0.45F, cy - s * 0.45F, 1.0F, TIE, a);
        p.end();
        HudPainter glow = HudPainter.begin(graphics, true);
        glow.glow(cx, cy, s * 2.2F, BAG, 0.35F * a);
        glow.end();
    }
}
