// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission; feedback goes to chat.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final int permission;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permission) {
        this.entity = entity; this.permission = permission;
    }

    /** hasPermission */ public boolean m_6761_(int level) { return permission >= level; }
    /** getPlayerOrException */ public ServerPlayer m_81375_() {
        if (entity instanceof ServerPlayer p) return p;
        // Throws IllegalStateException here, unlike Minecraft, which throws a
        // CommandSyntaxException that the command dispatcher reports to the source.
        throw new IllegalStateException("A player is required to run this command here");
    }
    /** sendSuccess */ public void m_288197_(Supplier<Component> message, boolean broadcast) { if (entity != null) entity.m_213846_(message.get()); }
    /** sendFailure */ public void m_81352_(Component message) { if (entity != null) entity.m_213846_(message); }
}
