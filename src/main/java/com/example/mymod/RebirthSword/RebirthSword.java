/*
 * Defines the Rebirth sword item, which keeps its combat state in the stack's tag: grief (0 to 9),
 * overflow (0 to 3) and a pact bonus kept in sync through RebirthHandler. While the stack sits in
 * an inventory it tags itself as unique and, on the server, periodically asks RebirthHandler to
 * resync the pact bonus. The tooltip then reads that bonus and any progress string back. The
 * client arm pose is delegated to RebirthLayer, and attunement checks go through
 * ConceptDeconstructionService under CONCEPT_ENTRY_ID.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.RebirthSword.client.RebirthLayer;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class RebirthSword extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:rebirth_sword";

    private static final String GRIEF_KEY = "RebirthGrief";
    private static final String OVERFLOW_KEY = "RebirthOverflow";
    static final String PACT_BONUS_KEY = "RebirthPactBonus";

    public RebirthSword(Tier tier, int attackDamage, float attackSpeedModifier, Item.Properties props) {
        super(tier, attackDamage, attackSpeedModifier, props);
    }

    // Every damage write is pinned to zero, so the blade never wears.
    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Adds the Unique marker when there is no tag or the tag lacks the key; an existing Unique
        // value is left as it is.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "rebirth_sword");
        }

        // Runs on the server side only and is staggered by slot: a stack in slot 3 syncs when game
        // time mod 20 is 3, so each slot resyncs once every 20 ticks rather than every tick.
        if (!level.f_46443_ && entity instanceof Player player && level.m_46467_() % 20L == slotId % 20) {
            RebirthHandler.syncPactBonus(stack, player);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.rebirth_sword");
        // The bonus value is passed twice because the translation takes it as two arguments;
        // nothing is shown when the key is absent.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(PACT_BONUS_KEY)) {
            int bonus = stack.m_41783_().m_128451_(PACT_BONUS_KEY);
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.rebirth_sword.pact_bonus",
                    bonus, bonus));
        }
        // Any progress string on the tag is shown verbatim, without translation.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("progress")) {
            tooltip.add(Component.m_237113_(stack.m_41783_().m_128461_("progress")));
        }
    }

    // Grief stored on the stack, clamped to 0..9.
    public static int getGrief(ItemStack stack) {
        // A stack without a tag reads as zero grief.
        if (!stack.m_41782_()) {
            return 0;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(GRIEF_KEY), 0, 9);
    }

    /**
     * Clamps on write as well, so setGrief(12) stores 9 and setGrief(-1) stores 0.
     */
    public static void setGrief(ItemStack stack, int grief) {
        stack.m_41784_().m_128405_(GRIEF_KEY, Mth.m_14045_(grief, 0, 9));
    }

    // Overflow stored on the stack, clamped to 0..3.
    public static int getOverflow(ItemStack stack) {
        if (!stack.m_41782_()) {
            return 0;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(OVERFLOW_KEY), 0, 3);
    }

    /**
     * Like setGrief, this clamps before storing, so setOverflow(5) stores 3.
     */
    public static void setOverflow(ItemStack stack, int overflow) {
        stack.m_41784_().m_128405_(OVERFLOW_KEY, Mth.m_14045_(overflow, 0, 3));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Replays the re-equip animation only when the slot changed or the static ItemStack
        // comparison finds the two stacks different.
        return slotChanged || !ItemStack.m_41656_(oldStack, newStack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                return RebirthLayer.armPose(entity, hand);
            }
        });
    }

    /**
     * True when the player has this sword's concept entry active at the given level in
     * ConceptDeconstructionService.
     */
    public static boolean hasAttunement(Player player, int level) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, level);
    }
}
