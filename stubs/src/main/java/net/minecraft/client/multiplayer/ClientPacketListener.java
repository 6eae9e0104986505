// Stand-in for Minecraft's ClientPacketListener: the client's connection to the world it joined.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
