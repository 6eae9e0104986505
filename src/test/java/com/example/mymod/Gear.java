package com.example.mymod;

import host.Host;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What the tests dress and set before the player. */
public final class Gear {
    private Gear() {
    }

    /** Head, chest, legs and feet, in that order. */
    public static void wear(LivingEntity wearer, Item... pieces) {
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < slots.length; i++) wearer.m_8061_(slots[i], new ItemStack(pieces[i]));
    }

    /** The Watcher helmet, the Azure chestplate, White Ash and the divine boots: the godform set. */
    public static void wearGodform(LivingEntity wearer) {
        wear(wearer, MyMod.WATCHER_HELMET.get(), MyMod.AZURE_COMMAND_CHESTPLATE.get(), MyMod.WHITE_ASH.get(), MyMod.DIVINE_BOOTS.get());
    }

    /** A zombie with 200 health the given distance ahead of the player (south, where he faces), so that it stands through a whole chain. */
    public static Zombie sturdyZombieAhead(Host host, double distance) {
        Zombie target = EntityType.f_20458_.m_20615_(host.level());
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        target.m_21153_(200F);
        target.m_6034_(host.player().m_20185_(), host.player().m_20186_(), host.player().m_20189_() + distance);
        host.level().m_7967_(target);
        return target;
    }
}
