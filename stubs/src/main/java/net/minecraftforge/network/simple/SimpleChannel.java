// Stand-in for Forge's SimpleChannel: encodes each message, decodes it on the other side and runs its handler.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Messages never cross a connection here. Each send encodes the message and decodes it again in
 * this process, then runs the registered handler at once on the caller's thread. Forge would
 * instead write the bytes to the connection, and the receiver's network thread would handle them
 * later.
 */
public class SimpleChannel {
    /** Where a client-bound message goes: the host's client for its player, nowhere for others. */
    public interface ClientLink {
        boolean hasClient(ServerPlayer player);
        /** The server player whose client sends a server-bound message. */
        ServerPlayer clientPlayer();
    }

    public static ClientLink link;
    /** Sees each message a client receives, as decoded there, before its handler runs; none by default. */
    public static Consumer<Object> clientWatch;
    /** Hears each message sent to a player with no client here. */
    public static BiConsumer<ServerPlayer, Object> elsewhere;

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    private record Registration<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = link == null ? null : link.clientPlayer();
        if (sender != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.toServer()) { sendToServer(message); return; }
        List<ServerPlayer> players = target.players().get();
        for (ServerPlayer p : players) {
            // Each player whose client is here gets its own decode and handler run, with a null
            // sender as on a real client. Other players go to the elsewhere hook, or are dropped
            // if it is unset.
            if (link != null && link.hasClient(p)) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            else if (elsewhere != null) elsewhere.accept(p, message);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Registration<M> reg = (Registration<M>) byType.get(message.getClass());
        if (reg == null) throw new IllegalArgumentException("message not registered on " + name + ": " + message.getClass().getName());
        if (reg.direction != null && reg.direction != direction)
            throw new IllegalStateException(message.getClass().getSimpleName() + " is registered for " + reg.direction + ", sent " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(reg.id);
        reg.encoder.accept(message, buf);
        Registration<M> received = (Registration<M>) byId.get(buf.m_130242_());
        M decoded = received.decoder.apply(buf);
        if (buf.readableBytes() != 0)
            throw new IllegalStateException(message.getClass().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        if (direction == NetworkDirection.PLAY_TO_CLIENT && clientWatch != null) clientWatch.accept(decoded);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler.accept(decoded, () -> context);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel; this.type = type; this.id = id; this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        /** The handler runs as the message arrives; the handlers queue their own work. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { this.handler = handler; return this; }

        public void add() {
            if (channel.byId.containsKey(id)) throw new IllegalStateException("message id " + id + " taken on " + channel.name);
            Registration<M> reg = new Registration<>(id, direction, encoder, decoder, handler);
            channel.byType.put(type, reg);
            channel.byId.put(id, reg);
        }
    }
}
