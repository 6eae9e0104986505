// Stand-in for Minecraft's ClientboundSetTitleTextPacket: the title shown in the middle of the screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {}
