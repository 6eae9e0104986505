// Stand-in for Forge's ServerLifecycleHooks: the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer current;

    public static MinecraftServer getCurrentServer() { return current; }
    /**
     * Forge sets the server itself; here only this setter does.
     */
    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
