/*
 * Sends one player's title catalog to the client: whether to open the screen, whether auto mode is
 * on, the selected and effective title ids, and the list of visible titles.
 * ClientPacketHandler.openTitleCatalog receives the whole packet on the main thread. Each Entry
 * serialises itself through read and write. Both the packet and Entry must read their fields in
 * exactly the order they were written.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/**
 * The title catalog as one player sees it: the mode, the selected and the worn
 * title, and every title visible to that player.
 */
public record TitleCatalogPacket(boolean openScreen, boolean autoMode, String selectedTitleId,
                                 String effectiveTitleId, List<Entry> entries) {
    public TitleCatalogPacket(FriendlyByteBuf buffer) {
        // The four scalar fields come first and the entry list last, matching toBytes.
        this(buffer.readBoolean(), buffer.readBoolean(), buffer.m_130277_(), buffer.m_130277_(),
                buffer.m_236845_(Entry::read));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.writeBoolean(autoMode);
        buffer.m_130070_(selectedTitleId);
        buffer.m_130070_(effectiveTitleId);
        // Each entry is written by Entry.write and read back by Entry.read, so the two must agree
        // field for field.
        buffer.m_236828_(entries, (b, entry) -> entry.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openTitleCatalog(this));
        context.setPacketHandled(true);
    }

    /**
     * One title: unlocked means earned once, active means its condition holds now.
     */
    public record Entry(String id, Component name, Component description, Component unlockHint,
                        int color, boolean bold, boolean countsTowardCollection,
                        boolean unlocked, boolean active) {
        static Entry read(FriendlyByteBuf buffer) {
            // Three components follow the id, in the order name, description, unlock hint. Then
            // comes the color as a full int, followed by the four flags in declaration order.
            return new Entry(buffer.m_130277_(), buffer.m_130238_(), buffer.m_130238_(),
                    buffer.m_130238_(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean());
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130070_(id);
            buffer.m_130083_(name);
            buffer.m_130083_(description);
            buffer.m_130083_(unlockHint);
            buffer.writeInt(color);
            buffer.writeBoolean(bold);
            buffer.writeBoolean(countsTowardCollection);
            buffer.writeBoolean(unlocked);
            buffer.writeBoolean(active);
        }
    }
}
