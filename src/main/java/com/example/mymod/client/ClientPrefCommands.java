/*
 * Registers the client-side courtmusic command, which sets the HEAR_OTHERS_COURT_MUSIC preference
 * or flips it, saves it, and reports the new state to the player.
 */
package com.example.mymod.client;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only personal preference commands.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientPrefCommands {
    private ClientPrefCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // A bare courtmusic toggles the current value of ClientPrefs.hearOthersCourtMusic(); the
        // on and off literals set it explicitly.
        event.getDispatcher().register(Commands.m_82127_("courtmusic")
                .executes(c -> courtMusic(c, !ClientPrefs.hearOthersCourtMusic()))
                .then(Commands.m_82127_("on")
                        .executes(c -> courtMusic(c, true)))
                .then(Commands.m_82127_("off")
                        .executes(c -> courtMusic(c, false))));
    }

    private static int courtMusic(
            CommandContext<CommandSourceStack> context, boolean enabled) {
        // The value is saved right after it is set. The on or off translation key is then sent
        // back through m_288197_, and returning 1 reports one successful execution.
        ClientPrefs.HEAR_OTHERS_COURT_MUSIC.set(enabled);
        ClientPrefs.HEAR_OTHERS_COURT_MUSIC.save();
        context.getSource().m_288197_(() -> Component.m_237115_(enabled
                ? "hud.fantasyweapons.lance.court_music.on"
                : "hud.fantasyweapons.lance.court_music.off"), false);
        return 1;
    }
}
