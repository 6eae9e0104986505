// Stand-in for Forge's NetworkRegistry: makes channels and keeps each side's queue of packet work.
package net.minecraftforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Queue<Runnable> SERVER_WORK = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get()))
            throw new IllegalStateException("channel " + name + " refuses its own version");
        return new SimpleChannel(name);
    }

    public static Queue<Runnable> queue(boolean server) { return server ? SERVER_WORK : CLIENT_WORK; }

    /** Runs the work queued for one side; the host calls it on that side's tick. */
    public static void runQueued(boolean server) {
        Queue<Runnable> q = queue(server);
        for (int n = q.size(); n > 0; n--) {
            Runnable r = q.poll();
            if (r == null) break;
            r.run();
        }
    }
}
