// Stand-in for Minecraft's Util: the clock and the background executor this mod uses.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

    /** getMillis */ public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
    /** getNanos */ public static long m_137569_() { return System.nanoTime(); }
    /** backgroundExecutor */ public static ExecutorService m_183991_() { return BACKGROUND; }
}
