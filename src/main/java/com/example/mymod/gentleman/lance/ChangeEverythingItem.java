/*
 * Defines the lance item. On the client it installs LanceItemRenderer's extensions for drawing.
 * When used in the main hand on the server, it asks CourtOfHonor to open a court, and a refusal
 * yields its own result. Off-hand use and client-side use never reach the court at all.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.lance.client.LanceItemRenderer;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** The lance "Change Everything": used in the main hand it holds a Court of Honor. */
public class ChangeEverythingItem extends Item {

    public ChangeEverythingItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer's shared extensions object is handed to Forge so the lance draws through
        // LanceItemRenderer rather than as a plain item.
        consumer.accept(LanceItemRenderer.EXTENSIONS);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use is turned away before any court logic runs.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
        // Only the server side opens a court; a false from begin (a court already held, or the
        // dais not made or not added) returns a different result from the accepted case.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && !CourtOfHonor.begin(serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }
}
