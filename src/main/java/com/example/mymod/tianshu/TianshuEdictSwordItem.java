/*
 * Defines a sword item whose stacks never keep damage and whose item bar follows the Intent value
 * stored through TianshuItemData. m_6883_ initializes that data for a Player holder when the
 * level's f_46443_ flag is false. The bar width, the bar check and the tooltip all read intent and
 * capacity back from that data. On the client, initializeClient hands Forge the arm-pose
 * extensions from TianshuArmPoses.
 */
package com.example.mymod.tianshu;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.tianshu.client.TianshuArmPoses;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The Tianshu Edict sword: it takes no durability damage, shows its Intent on the item bar and
 * uses its own arm pose.
 */
public final class TianshuEdictSwordItem extends SwordItem {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:tianshu_edict_sword";

    public TianshuEdictSwordItem(Tier tier, int attackDamageModifier, float attackSpeedModifier,
                                 Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }

    /**
     * Registers TianshuArmPoses.EXTENSIONS, whose getArmPose supplies the custom pose for a
     * player's main hand.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(TianshuArmPoses.EXTENSIONS);
    }

    // The blade never wears down: it cannot be depleted, and any damage written to it is reset to 0.
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0);
    }

    /**
     * Items are compared by reference, so a change to the stack's data alone, such as an Intent
     * update, does not replay the animation.
     */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        // Only a slot change or a different item replays the re-equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    /**
     * Runs super first, then initializes the data only when the f_46443_ flag is false and the
     * holder is a Player; other entities carrying the stack get no data.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.f_46443_ && entity instanceof Player player) {
            TianshuItemData.ensureInitialized(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes.
        ItemStack stack = player.m_21120_(hand);
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Main-hand use hands the unchanged stack to m_19092_ along with the level's m_5776_ flag.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    public int m_142159_(ItemStack stack) {
        return 0xF4C84A;
    }

    /**
     * Bar width out of 13, in proportion to Intent over capacity: intent 50 and capacity 100 give
     * 13 × 50 / 100 = 6.5, which rounds to 7. A capacity of 0 or less becomes 1 in the divisor, so
     * the division never fails.
     */
    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F * TianshuItemData.intent(stack)
                / Math.max(1, TianshuItemData.capacity(stack)));
    }

    /**
     * True while Intent is below capacity, so a full blade reports false.
     */
    public boolean m_142522_(ItemStack stack) {
        return TianshuItemData.intent(stack) < TianshuItemData.capacity(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                TooltipFlag flag) {
        // The Intent line is always added, with intent and capacity passed as translation
        // arguments; Shift then picks either the two detail lines or the shift hint.
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.tianshu.intent",
                        TianshuItemData.intent(stack), TianshuItemData.capacity(stack))
                .m_130940_(ChatFormatting.GOLD));
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.details")
                            .m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.formation")
                            .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info")
                            .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

}
