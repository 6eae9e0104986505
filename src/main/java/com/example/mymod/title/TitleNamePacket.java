/*
 * Carries one player's worn title, or none, from the server to clients. The buffer constructor
 * reads in the order toBytes writes: the UUID, a presence flag, then the component only when the
 * flag is true. handle passes the pair to ClientTitleNames on the work queue.
 */
package com.example.mymod.title;

import com.example.mymod.title.client.ClientTitleNames;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TitleNamePacket(UUID player, Component title) {
	public TitleNamePacket(FriendlyByteBuf buffer) {
		this(buffer.m_130259_(), buffer.readBoolean() ? buffer.m_130238_() : null);
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130077_(player);
		buffer.writeBoolean(title != null);
		if (title != null) {
			buffer.m_130083_(title);
		}
	}

	public boolean handle(Supplier<NetworkEvent.Context> context) {
		NetworkEvent.Context networkContext = context.get();
		// DistExecutor runs the update only on the client side, so the enqueued work does nothing
		// elsewhere.
		networkContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTitleNames.accept(player, title)));
		networkContext.setPacketHandled(true);
		return true;
	}
}
