/*
 * Decides whether an entity counts as a king: each of the four armour slots must hold its matching
 * regalia item.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** The King's regalia: crown, chestplate, leggings and boots all worn make a king. */
public final class KingsFullSetBonusHandler {
    private KingsFullSetBonusHandler() {}

    public static boolean isWearingFullKingsSet(LivingEntity entity) {
        // Stops at the first slot that does not match, so one missing piece fails the set.
        return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get())
                && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && entity.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && entity.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }
}
