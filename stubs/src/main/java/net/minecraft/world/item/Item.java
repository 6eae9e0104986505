// Stand-in for Minecraft's Item: properties and the hooks items override.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike the game's Item, the durability bar is never shown here, and it has a fixed full width
 * and a green colour whatever the damage.
 */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override public Item m_5456_() { return this; }
    /** getMaxStackSize */ public int m_41459_() { return maxStackSize; }
    /** getMaxDamage */ public int m_41462_() { return maxDamage; }
    /** getDescriptionId */
    public String m_5524_() {
        var id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
    /** getDescriptionId(stack) */ public String m_5671_(ItemStack stack) { return m_5524_(); }
    /** getName(stack) */ public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }
    /** appendHoverText */ public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, java.util.List<Component> tooltip, TooltipFlag flag) {}
    /** Forge's initializeClient: client extensions for this item */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}
    /** getDescription */ public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    /** use: starts using the item when it has a use duration */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Any item with a use duration starts being used here; the game's plain Item does so only
        // for food and passes otherwise.
        if (m_8105_(stack) > 0) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }
    /** getUseDuration */ public int m_8105_(ItemStack stack) { return 0; }
    /** getUseAnimation */ public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    /** finishUsingItem */ public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { return stack; }
    /** onUseTick */ public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int timeLeft) {}
    /** releaseUsing */ public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    /** canBeDepleted: only items that can take damage wear out */ public boolean m_41465_() { return maxDamage > 0; }
    /** Forge's setDamage: the stack's damage value */ public void setDamage(ItemStack stack, int damage) { stack.m_41784_().m_128405_("Damage", Math.max(0, damage)); }
    /** getDefaultAttributeModifiers: a plain item has none */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) {
        return com.google.common.collect.ImmutableMultimap.of();
    }
    /** isBarVisible */ public boolean m_142522_(ItemStack stack) { return false; }
    /** getBarWidth */ public int m_142158_(ItemStack stack) { return 13; }
    /** Forge: shouldCauseReequipAnimation */ public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return slotChanged || !ItemStack.m_41656_(oldStack, newStack); }
    /** getBarColor */ public int m_142159_(ItemStack stack) { return 0x00FF00; }
    /** inventoryTick */ public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    /**
     * The game's toString gives only the id's path; here it is the full id, or the class name when
     * the item is unregistered.
     */
    @Override public String toString() {
        var id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        /** stacksTo */ public Properties m_41487_(int n) { maxStackSize = n; return this; }
        /** defaultDurability: unless it has its own, the item takes these uses and stacks to one */
        public Properties m_41499_(int uses) { if (maxDamage == 0) { maxDamage = uses; maxStackSize = 1; } return this; }
    }
}
