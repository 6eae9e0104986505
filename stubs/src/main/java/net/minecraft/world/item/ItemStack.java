// Stand-in for Minecraft's ItemStack: an item, a count and an NBT tag.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY */ public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */ public boolean m_41619_() { return this == f_41583_ || item == null || count <= 0; }
    /**
     * Unlike the game, a stack of air with a positive count is not empty here.
     */
    public boolean isEmpty() { return m_41619_(); }
    /** getItem */ public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    /** is(item) */ public boolean m_150930_(Item i) { return m_41720_() == i; }
    /** is(tag) */ public boolean m_204117_(TagKey<Item> tag) { return !m_41619_() && tag.contains(ForgeRegistries.ITEMS.getKey(item)); }
    /** getCount */ public int m_41613_() { return m_41619_() ? 0 : count; }
    /** setCount */ public void m_41764_(int n) { if (this != f_41583_) count = n; }
    /** grow */ public void m_41769_(int n) { m_41764_(count + n); }
    /** shrink */ public void m_41774_(int n) { m_41764_(count - n); }
    /** getMaxStackSize */ public int m_41741_() { return m_41720_().m_41459_(); }
    /** hasTag */ public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    /** getTag */ public CompoundTag m_41783_() { return tag; }
    /** getOrCreateTag */ public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    /** getTagElement: a compound under the stack's tag, or null */
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128423_(key) instanceof CompoundTag c ? c : null; }
    /** getOrCreateTagElement */ public CompoundTag m_41698_(String key) { CompoundTag t = m_41784_(); if (!t.m_128441_(key)) t.m_128365_(key, new CompoundTag()); return t.m_128469_(key); }
    /** setTag */ public void m_41751_(CompoundTag t) { tag = t; }
    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }
    /** getTooltipLines: the name, then what the item adds */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // The game's tooltip also lists enchantments, attribute modifiers and, if advanced, the
        // item id; here only the name and hover text.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // The name here ignores a custom display name and any m_7626_ override, unlike the game's
        // hover name.
        lines.add(m_41786_());
        if (!m_41619_()) m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }
    /** getUseDuration */ public int m_41779_() { return m_41720_().m_8105_(this); }
    /** getHoverName */ public Component m_41786_() { return m_41720_().m_41466_(); }
    /** isSame: same item, tags aside */ public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }
    /** getDamageValue */ public int m_41773_() { return m_41782_() ? tag.m_128451_("Damage") : 0; }
    /** setDamageValue */ public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }
    /** matches: same item, count and tags */ public static boolean m_41728_(ItemStack a, ItemStack b) { return a.m_41613_() == b.m_41613_() && m_150942_(a, b); }
    /** isSameItemSameTags */ public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
    /** isDamageableItem */ public boolean m_41763_() { return !m_41619_() && m_41720_().m_41462_() > 0; }
    /** getAttributeModifiers: the item's, for the slot */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(net.minecraft.world.entity.EquipmentSlot slot) {
        // Modifiers in the stack's AttributeModifiers tag are ignored here, unlike the game, which
        // prefers them.
        return m_41619_() ? com.google.common.collect.ImmutableMultimap.of() : m_41720_().m_7167_(slot);
    }
}
