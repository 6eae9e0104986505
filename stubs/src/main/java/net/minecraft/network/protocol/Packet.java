// Stand-in for Minecraft's Packet: a vanilla network packet (the stand-in's client shares the server's entities, so none is sent).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
