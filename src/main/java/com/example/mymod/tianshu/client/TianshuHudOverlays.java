/*
 * Adds two overlays when Forge fires its GUI overlay registration on the mod bus, placing a status
 * layer after the food bar and a focus layer after the crosshair.
 */
package com.example.mymod.tianshu.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registration of the Tianshu HUD layers. Drawing itself lives in {@link TianshuHud}. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TianshuHudOverlays {
    private TianshuHudOverlays() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registering above a vanilla overlay's id draws this layer after that overlay, so it sits
        // on top of it on screen.
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "tianshu_status", TianshuHud::renderStatus);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "tianshu_focus", TianshuHud::renderFocus);
    }
}
