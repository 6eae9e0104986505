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
    /** getMillis */ public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
    public static long getMillis() { return m_137550_(); }
    /** getNanos */ public static long m_137569_() { return System.nanoTime(); }
}
