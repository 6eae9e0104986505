package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the appearance screen's state. Mode 0 lists the player's
 * weapons ({@code candidates}); mode 1 shows one weapon ({@code instanceId},
 * {@code stack}) with the player's experience levels, the reforge cost, which
 * slots the last reforge changed, the slot it opened (-1 for none) and a
 * message key ("" for none).
 */
public record WeaponAppearanceSnapshotPacket(byte mode, boolean openScreen, String entryId,
                                             List<Candidate> candidates, UUID instanceId, ItemStack stack,
                                             int experienceLevels, int reforgeCost, boolean critical,
                                             boolean confirmRequired, int changedMask, int unlockedSlot,
                                             String messageKey) {
    public WeaponAppearanceSnapshotPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readBoolean(), buffer.m_130277_(), buffer.m_236845_(Candidate::read),
                buffer.m_130259_(), buffer.m_130267_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.readInt(), buffer.m_130277_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(mode);
        buffer.writeBoolean(openScreen);
        buffer.m_130070_(entryId);
        buffer.m_236828_(candidates, (b, candidate) -> candidate.write(b));
        buffer.m_130077_(instanceId);
        buffer.m_130055_(stack);
        buffer.m_130130_(experienceLevels);
        buffer.m_130130_(reforgeCost);
        buffer.writeBoolean(critical);
        buffer.writeBoolean(confirmRequired);
        buffer.m_130130_(changedMask);
        buffer.writeInt(unlockedSlot);
        buffer.m_130070_(messageKey);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateWeaponAppearance(this));
        context.setPacketHandled(true);
    }

    /** One weapon the player carries: its entry, its instance, its inventory slot and the stack. */
    public record Candidate(String entryId, UUID instanceId, int inventorySlot, ItemStack stack) {
        static Candidate read(FriendlyByteBuf buffer) {
            return new Candidate(buffer.m_130277_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130267_());
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130070_(entryId);
            buffer.m_130077_(instanceId);
            buffer.m_130130_(inventorySlot);
            buffer.m_130055_(stack);
        }
    }
}
