package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaActionPacket;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "/fwarena", a player's request to enter the Ember Arena, and "/fwarena join", the command behind
 * the clickable invitation the Ember Arena's host sends: an invited player walks in from wherever they are.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberArenaCommands {
    private EmberArenaCommands() {}

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fwarena")
                // A bare "/fwarena" knocks with a REQUEST, as the arena's scripted checks do (no screen
                // sends one): an operator walks in, anyone else meets the password screen.
                .executes(context -> {
                    EmberArena.handle(context.getSource().m_81375_(), EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
                    return 1;
                })
                .then(Commands.m_82127_("join")
                        .executes(context -> {
                            if (EmberArena.join(context.getSource().m_81375_())) return 1;
                            context.getSource().m_81352_(Component.m_237115_("message.fantasyweapons.ember_arena.not_invited"));
                            return 0;
                        })));
    }
}
