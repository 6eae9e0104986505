package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The King changes weapons with his moves: the axe for the axe moves, the spear for the thrust and
 * the meteor, the relics of the Moon Rite and the Spirit Fox for theirs, and the Blazing Sun for
 * everything else (and at rest).
 */
public final class NewKingWeapons {
    private NewKingWeapons() {}

    public static Item weaponFor(RoyalDuelMove move) {
        return switch (move) {
            case AXE, AXE_PURSUIT, AXE_BREAKER -> Items.f_42386_;
            case SPEAR_DRIVE, METEOR -> Items.f_42713_;
            case MOON -> MyMod.MOON_RITE.get();
            case FOX -> MyMod.SPIRIT_FOX.get();
            default -> MyMod.BLAZING_SUN.get();
        };
    }

    /** Puts the move's weapon in the main hand, unless it is already there; it never drops. */
    public static void equip(LivingEntity king, RoyalDuelMove move) {
        Item weapon = weaponFor(move);
        if (king.m_21205_().m_150930_(weapon)) return;
        ItemStack stack = new ItemStack(weapon);
        stack.m_41784_().m_128379_("Unbreakable", true);
        king.m_8061_(EquipmentSlot.MAINHAND, stack);
    }
}
