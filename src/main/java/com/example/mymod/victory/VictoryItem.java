/*
 * Defines a sword that adds 2.0 block reach and 2.0 entity reach in the main hand, stores 0 as its
 * damage whenever damage is set, and shows an energy bar and tooltip read from
 * VictoryResourceHelper. Right-clicking with the main hand starts a held use, and on the server
 * either launches an ultimate when the energy is full or begins a self-charge through
 * VictoryCombatHandler. Releasing the use ends the charge, and each server inventory tick
 * refreshes the stored energy. Client hooks supply the arm pose while held.
 */
package com.example.mymod.victory;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.victory.client.VictoryArmPoses;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

public class VictoryItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:victory";

    /**
     * Fixed ids keep each reach modifier the same one on every query rather than a new copy each
     * time.
     */
    private static final UUID BLOCK_REACH_ID = UUID.fromString("0bdf3521-3bd1-4f6e-9f75-3a5bf0c5efc1");
    private static final UUID ENTITY_REACH_ID = UUID.fromString("4d10d4f6-6f64-4cfb-9a5b-52f391b1b5b7");

    /**
     * Built on the first main-hand query rather than in the constructor, so the ForgeMod reach
     * attributes are only fetched then; other slots are never cached.
     */
    private Multimap<Attribute, AttributeModifier> defaultModifiers;

    public VictoryItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }

    /**
     * Copies the sword's own main-hand modifiers and adds both reach bonuses as flat +2.0
     * additions to whatever base reach the player has.
     */
    private Multimap<Attribute, AttributeModifier> buildDefaultModifiers() {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.putAll(super.m_7167_(EquipmentSlot.MAINHAND));
        builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(BLOCK_REACH_ID, "Victory block reach",
                2.0, AttributeModifier.Operation.ADDITION));
        builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_ID, "Victory entity reach",
                2.0, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND && defaultModifiers == null) {
            defaultModifiers = buildDefaultModifiers();
        }
        return slot == EquipmentSlot.MAINHAND ? defaultModifiers : super.m_7167_(slot);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(this.m_5671_(stack)).m_130940_(ChatFormatting.DARK_RED);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Whatever damage is requested, 0 is stored, so setDamage(stack, 50) leaves the stack
        // undamaged.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Refreshes the energy only on the logical server (f_46443_ false) and only when a player
        // carries the stack.
        if (!level.f_46443_ && entity instanceof Player) {
            VictoryResourceHelper.refresh(stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The off hand returns at once without starting a use.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (VictoryResourceHelper.isFull(stack)) {
            // The use starts on both sides; only the server asks the handler, and if it refuses,
            // the use is stopped again with m_5810_ and m_19100_ is returned instead of m_19096_.
            player.m_6672_(hand);
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && !VictoryCombatHandler.startUltimate(serverPlayer, stack)) {
                player.m_5810_();
                return InteractionResultHolder.m_19100_(stack);
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        // Below full energy the same pattern applies to beginning a self-charge.
        player.m_6672_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && !VictoryCombatHandler.beginSelfCharge(serverPlayer, stack)) {
            player.m_5810_();
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // Only the main hand gets a pose from VictoryArmPoses; the off hand returns null.
                return hand == InteractionHand.MAIN_HAND ? VictoryArmPoses.poseFor(entity) : null;
            }
        });
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            VictoryCombatHandler.releaseSelfCharge(player, stack);
        }
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xE7AA2F;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales half points onto a 13-wide bar: 100 half points give round(6.5) = 7 and 200 give
        // 13. Nothing caps values above 200.
        return Math.round(13.0F * VictoryResourceHelper.getHalfPoints(stack) / 200.0F);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only once the stack's tag holds the energy key, so a stack with no tag has
        // no bar.
        return stack.m_41782_() && stack.m_41783_().m_128441_("fantasyweapons:victory_energy_half_points");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The energy line always shows current value out of 100; holding shift swaps the hint line
        // for the details and ultimate lines.
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.victory.energy",
                        VictoryResourceHelper.getDisplayValue(stack), 100)
                .m_130940_(ChatFormatting.GOLD));
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.details")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.ultimate")
                    .m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static boolean hasAttunement(Player player, int attunement) {
        return VictoryResourceHelper.hasAttunement(player, attunement);
    }

    /**
     * Only calls m_38946_ on the player's f_36095_ menu; no attunement data is read or changed
     * here.
     */
    public static void refreshAttunement(ServerPlayer player) {
        player.f_36095_.m_38946_();
    }
}
