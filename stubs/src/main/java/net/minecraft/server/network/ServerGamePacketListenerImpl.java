// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; the host prints the vanilla packets it carries.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The host hears the vanilla packets sent to a player. */
    public interface Listener { void sent(ServerPlayer player, Packet<?> packet); }
    public static Listener listener = (p, packet) -> {};

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** send */ public void m_9829_(Packet<?> packet) { listener.sent(player, packet); }
}
