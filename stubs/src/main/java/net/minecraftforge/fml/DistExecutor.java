// Stand-in for Forge's DistExecutor: the host is a client with an integrated server, so client code runs.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == Dist.CLIENT) toRun.get().run();
    }


    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<java.util.concurrent.Callable<T>> toRun) {
        if (dist != Dist.CLIENT) return null;
        try {
            return toRun.get().call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
