// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls. The stand-in's client shares the server's world, so vanilla packets are kept, not sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    /** send */ public void m_9829_(Packet<?> packet) { sent.add(packet); }

    /** The packets sent to this player so far. */
    public List<Packet<?>> sent() { return sent; }
}
