/*
 * Sends one story line from server to client: whether it is narration or dialogue, who speaks, the
 * text as a chat Component and three title timings. The client-only
 * ClientPacketHandler.showExpeditionDialogue gets the packet on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A line of the expedition's story: a narration or a speaker's dialogue, with title timings. */
public record ExpeditionDialoguePacket(Channel channel, Speaker speaker, Component message,
                                       int fadeIn, int stay, int fadeOut) {
    public enum Channel { NARRATION, DIALOGUE }

    public enum Speaker { NONE, NEW_KING, WHITE_BANNER_CAPTAIN, CROWNLESS_EXPEDITION }

    public ExpeditionDialoguePacket(FriendlyByteBuf buf) {
        // The text comes back through m_130238_, the counterpart of the m_130083_ write in
        // toBytes. fadeIn, stay and fadeOut then follow in that order, and swapping them would
        // garble the title timing.
        this(buf.m_130066_(Channel.class), buf.m_130066_(Speaker.class), buf.m_130238_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(channel);
        buf.m_130068_(speaker);
        buf.m_130083_(message);
        buf.m_130130_(fadeIn);
        buf.m_130130_(stay);
        buf.m_130130_(fadeOut);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.showExpeditionDialogue(this)));
        context.setPacketHandled(true);
    }
}
