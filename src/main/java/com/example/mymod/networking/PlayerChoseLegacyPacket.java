/*
 * Handles a player's pick of a legacy item on the server. The request can ask for a normal or
 * premium pick and can set an insured flag. The handler drops the request if there is no sending
 * player, if a world-level check fails or if this player has already chosen. A normal pick must be
 * in the player's offer, while a premium pick must pass LegacyChoices.premiumAllowed. It then
 * builds and grants the stack, marks the choice and tells the player in chat.
 */
package com.example.mymod.networking;

import com.example.mymod.LegacyChoice.LegacyChoices;
import com.example.mymod.LegacyChoice.LegacyOffers;
import com.example.mymod.codex.CodexDiscoveries;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.mall.ConscienceMall;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerChoseLegacyPacket {
    private final ResourceLocation chosenItemRL;
    /**
     * Changes both the validation path and the stack that is built, and leads to ConscienceMall
     * billing.
     */
    private final boolean premium;
    /**
     * Only read on the premium path, where it is passed to ConscienceMall.premiumLegacy.
     */
    private final boolean insured;

    public PlayerChoseLegacyPacket(ResourceLocation chosenItemRL, boolean premium, boolean insured) {
        this.chosenItemRL = chosenItemRL;
        this.premium = premium;
        this.insured = insured;
    }

    public PlayerChoseLegacyPacket(FriendlyByteBuf buf) {
        this.chosenItemRL = buf.m_130281_();
        this.premium = buf.readBoolean();
        this.insured = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(this.chosenItemRL);
        buf.writeBoolean(this.premium);
        buf.writeBoolean(this.insured);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The early hasChosen return limits each player to one grant, because markChosen below
            // sets that state.
            if (player == null || !player.m_9236_().m_6106_().m_5466_() || LegacyOffers.hasChosen(player)) return;
            boolean valid = this.premium ? LegacyChoices.premiumAllowed(this.chosenItemRL)
                    : LegacyOffers.offered(player, this.chosenItemRL);
            if (!valid) return;
            Item chosenItem = ForgeRegistries.ITEMS.getValue(this.chosenItemRL);
            // An id that passed validation but is not in the item registry still grants nothing.
            if (chosenItem == null) return;
            ItemStack legacyStack = LegacyChoices.legacyStack(chosenItem, this.premium);
            // Recorded before the stack is handed over, which may empty it.
            CodexDiscoveries.record(player, legacyStack, CodexDiscoverySource.GRANTED);
            // When the inventory call reports false, the stack is passed to m_36176_ so the player
            // still receives the item.
            if (!player.m_150109_().m_36054_(legacyStack)) {
                player.m_36176_(legacyStack, false);
            }
            // Marked only after the grant succeeds, so any rejection above leaves the player free
            // to choose again.
            LegacyOffers.markChosen(player, this.premium);
            if (this.premium) {
                ConscienceMall.premiumLegacy(player, this.insured);
            }
            // The chat key differs for premium picks, and the item's description id is the single
            // argument.
            player.m_213846_(Component.m_237110_(this.premium ? "chat.fantasyweapons.legacy_chosen_premium" : "chat.fantasyweapons.legacy_chosen", new Object[]{chosenItem.m_41466_()}));
        });
        context.setPacketHandled(true);
        return true;
    }
}
