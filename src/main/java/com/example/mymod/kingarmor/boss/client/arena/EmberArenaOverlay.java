/*
 * Registers the arena's four GUI overlay layers when the client's mod-bus overlay event fires. The
 * time-stop tint and gaze effect go below all other overlays, while the arena HUD and broadcast go
 * above them.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the four arena overlay layers with Forge. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EmberArenaOverlay {

    private EmberArenaOverlay() {
        // Registry class.
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Each handler is a static method reference, so these classes need no instance or other
        // setup before the event fires.
        event.registerBelowAll("ember_arena_time_stop", ArenaTimeStopClient::renderTint);
        event.registerBelowAll("ember_arena_gaze", ArenaGazeFx::renderScreen);
        event.registerAboveAll("ember_arena", EmberArenaClient::renderHud);
        event.registerAboveAll("ember_arena_broadcast", ArenaBroadcast::render);
    }
}
