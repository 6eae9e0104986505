/*
 * A sword that keeps rift energy and its capacity in the stack's tag and spends it through a
 * held-use stance. The inventory tick keeps the stored capacity in line with the holder's current
 * maximum and trims energy above it. Use starts only in the main hand with energy above zero; held
 * ticks are 72000 minus timeLeft, use stops on its own at AUTO_RELEASE, and on release the server
 * passes the held count to CelestialRiftComboHandler while the client only runs CelestialRiftIai's
 * prediction. The item bar, its colour and the tooltip read the energy against the stored
 * capacity.
 */
package com.example.mymod.sword;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.sword.client.CelestialRiftIai;
import com.example.mymod.sword.client.CelestialRiftLayer;
import com.example.mymod.sword.client.CelestialRiftPresentation;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

public class CustomSword extends SwordItem {
    /** Concept entry id of this sword. */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:custom_sword";
    public static final String RIFT_ENERGY_KEY = "RiftEnergy";
    private static final String RIFT_CAPACITY_KEY = "RiftEnergyCapacity";
    public static final int BASE_MAX_RIFT_ENERGY = 3;
    public static final int ATTUNED_MAX_RIFT_ENERGY = 5;

    public CustomSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    /**
     * Called every tick the item is in a player's inventory
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        
        // The "Unique" string is written only when missing, so every stack that passes through
        // here ends up tagged "c_sword".
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "c_sword");
        }

        // Runs only when f_46443_ is false and the holder is a Player; capacity is copied into the
        // tag so that the bar and tooltip, which get no player, can read it.
        if (!level.f_46443_ && entity instanceof Player player) {
            int capacity = getMaxRiftEnergy(player);
            boolean changed = false;
            if (getStoredCapacity(stack) != capacity) {
                stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, capacity);
                changed = true;
            }
            // When the capacity drops from 5 to 3, stored energy of 5 is cut to 3 here.
            if (getRiftEnergy(stack) > capacity) {
                setRiftEnergy(stack, capacity);
                changed = true;
            }
            // m_6596_ is called on the inventory only when a tag value actually changed, not every
            // tick.
            if (changed) {
                player.m_150109_().m_6596_();
            }
        }
    }

    // Prevent durability loss
    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Whatever damage value is passed in is replaced by 0.
        super.setDamage(stack, 0);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (hand == InteractionHand.MAIN_HAND && getRiftEnergy(stack) > 0) {
            // On the f_46443_ side, a TRUE from CelestialRiftPresentation.drawing for this entity
            // id returns early without starting use; the comparison with Boolean.TRUE counts null
            // as false.
            if (level.f_46443_
                    && DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                            () -> () -> CelestialRiftPresentation.drawing(player.m_19879_())) == Boolean.TRUE) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // The server refuses the stance when the combo handler does not allow it.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && !CelestialRiftComboHandler.canTakeStance(serverPlayer, stack)) {
                CelestialRiftComboHandler.refuse(serverPlayer);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Reached on the server only after canTakeStance passed, so stanceTaken is called only
            // once m_6672_ has started use.
            player.m_6672_(hand);
            // Tell the combo handler the stance has begun.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                CelestialRiftComboHandler.stanceTaken(serverPlayer);
            }
            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Held ticks are derived from this: timeLeft 71983 gives 72000 - 71983 = 17, which is
        // PERFECT_AT.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    /**
     * Called each tick while the sword is in use; stops using it once the auto-release hold is reached.
     */
    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int timeLeft) {
        // Same held count as in m_5551_; timeLeft 71940 gives 60 and triggers m_21253_.
        if (m_8105_(stack) - timeLeft >= CelestialRiftIaiTimeline.AUTO_RELEASE) {
            entity.m_21253_();
        }
    }

    /**
     * Fires when use is released. The server resolves the Iai from the held ticks; the client
     * only predicts the release.
     */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        int held = m_8105_(stack) - timeLeft;

        // The server side resolves through the combo handler; the other side only predicts, and
        // nothing runs for a server-side entity that is not a ServerPlayer.
        if (!level.f_46443_ && entity instanceof ServerPlayer serverPlayer) {
            // Server is authoritative.
            CelestialRiftComboHandler.releaseIai(serverPlayer, stack, held);
        } else if (level.f_46443_) {
            // Client-side prediction of the release.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftIai.predictRelease(entity, held));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack itemStack) {
                return CelestialRiftLayer.EXTENSIONS.getArmPose(entity, hand, itemStack);
            }
        });
    }

    /** Rift energy stored on this blade, clamped to 0..ATTUNED_MAX_RIFT_ENERGY. */
    public static int getRiftEnergy(ItemStack stack) {
        // Energy is clamped to the attuned maximum of 5 rather than the holder's capacity; only
        // the inventory tick trims it down to 3.
        if (!(stack.m_41720_() instanceof CustomSword) || !stack.m_41782_()) {
            return 0;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(RIFT_ENERGY_KEY),
                0, ATTUNED_MAX_RIFT_ENERGY);
    }

    public static void setRiftEnergy(ItemStack stack, int energy) {
        // Clamps only to 0..5; addRiftEnergy is the path that respects the player's capacity.
        stack.m_41784_().m_128405_(RIFT_ENERGY_KEY,
                Mth.m_14045_(energy, 0, ATTUNED_MAX_RIFT_ENERGY));
    }

    public static int getMaxRiftEnergy(Player player) {
        // The id literal equals CONCEPT_ENTRY_ID; when the service reports true for it and 4,
        // capacity is 5, otherwise 3.
        return ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", 4)
                ? ATTUNED_MAX_RIFT_ENERGY : BASE_MAX_RIFT_ENERGY;
    }

    public static void addRiftEnergy(ItemStack stack, Player player, int amount) {
        // Energy 2, amount 5 and capacity 3 give min(3, 7) = 3; a negative result is clamped to 0.
        // Capacity is written at once so the bar is right before the next tick.
        setRiftEnergy(stack, Math.min(getMaxRiftEnergy(player), getRiftEnergy(stack) + amount));
        stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, getMaxRiftEnergy(player));
    }

    private static int getStoredCapacity(ItemStack stack) {
        // A missing tag counts as 3, and the stored value is clamped to 3..5, so the division at
        // the item bar never divides by zero.
        if (!stack.m_41782_()) {
            return BASE_MAX_RIFT_ENERGY;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(RIFT_CAPACITY_KEY),
                BASE_MAX_RIFT_ENERGY, ATTUNED_MAX_RIFT_ENERGY);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return getRiftEnergy(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // The bar has 13 steps: 2 of 3 gives round(8.67) = 9, and 2 of 5 gives round(5.2) = 5.
        return Math.round(13.0f * getRiftEnergy(stack) / getStoredCapacity(stack));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Energy 0 also falls to the default colour, but m_142522_ returns false then.
        return switch (getRiftEnergy(stack)) {
            case 1 -> 0x244BCB;
            case 2 -> 0x587CFF;
            default -> 0xDCE8FF;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The translation gets energy and stored capacity as its two arguments.
        tooltip.add(Component.m_237110_(
                "tooltip.fantasyweapons.custom_sword.energy",
                getRiftEnergy(stack), getStoredCapacity(stack)));
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.custom_sword");
    }

}
