/*
 * Item whose use on the server passes the player to ArmyStandard.open, which sends the standard's
 * screen; the raise itself comes later, through the command.
 */
package com.example.mymod.kingarmor.standard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The king's army standard: used, it opens its screen, from which the king raises it. */
public class ArmyStandardItem extends Item {

    public ArmyStandardItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer owner) ArmyStandard.open(owner);
        // Both sides return a success holding the used stack; the flag passed is whether this is
        // the client's level.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
