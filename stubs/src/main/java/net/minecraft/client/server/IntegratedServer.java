// Stand-in for Minecraft's IntegratedServer: the server running in the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(boolean hardcore) { super(hardcore); }
}
