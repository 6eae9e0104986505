// Stand-in for Minecraft's IntegratedServer: the server inside the client; work handed to it runs on its tick.
package net.minecraft.client.server;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public IntegratedServer(boolean hardcore) { super(hardcore); }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the work handed over since the last tick. */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }
}
