// Stand-in for Minecraft's ArmorItem: an item worn in one armour slot.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;
        Type(EquipmentSlot slot) { this.slot = slot; }

    }

    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties.m_41487_(1));
        this.type = type;
    }

    /** use: the piece is worn, and what was worn there before goes to the hand */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack worn = player.m_6844_(type.slot);
        player.m_8061_(type.slot, player.m_21120_(hand).m_41777_());
        return net.minecraft.world.InteractionResultHolder.m_19092_(worn.m_41777_(), level.m_5776_());
    }
}
