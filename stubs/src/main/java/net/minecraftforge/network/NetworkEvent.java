// Stand-in for Forge's NetworkEvent: the context a packet handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }
        /** The player who sent a server-bound packet; null on the client. */
        public ServerPlayer getSender() { return sender; }
        /** Runs the work on the receiving side's next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            NetworkRegistry.queue(direction == NetworkDirection.PLAY_TO_SERVER).add(() -> {
                work.run();
                done.complete(null);
            });
            return done;
        }
        public void setPacketHandled(boolean value) { }
    }
}
