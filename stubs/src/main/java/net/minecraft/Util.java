// Stand-in for Minecraft's Util: only what this mod calls.
package net.minecraft;

public final class Util {
    private Util() {}

    private static final java.util.concurrent.ExecutorService BACKGROUND = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });
    /** backgroundExecutor */ public static java.util.concurrent.ExecutorService m_183991_() { return BACKGROUND; }
    /** The game's clock: it moves on 50 ms with each tick the host runs, as the game runs 20 ticks a second. */
    private static long nanos = System.nanoTime();
    /** The host moves the clock on by one tick. */
    public static void tick() { nanos += 50_000_000L; }
    /** getMillis */ public static long m_137550_() { return nanos / 1_000_000L; }
    public static long getMillis() { return m_137550_(); }
    /** getNanos */ public static long m_137569_() { return nanos; }
}
