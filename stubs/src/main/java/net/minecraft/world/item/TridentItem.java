// Stand-in for Minecraft's TridentItem: a spear used like a bow (held, then released), hitting for 9 in the main hand.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Releasing it does nothing here, whereas the game's trident is thrown or, with riptide, launches
 * its holder.
 */
public class TridentItem extends Item {
    private final Multimap<Attribute, AttributeModifier> modifiers = ImmutableMultimap.of(
            Attributes.f_22281_, new AttributeModifier(SwordItem.DAMAGE_ID, "Tool modifier", 8.0, AttributeModifier.Operation.ADDITION),
            Attributes.f_22283_, new AttributeModifier(SwordItem.SPEED_ID, "Tool modifier", -2.9, AttributeModifier.Operation.ADDITION));

    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot); }
}
