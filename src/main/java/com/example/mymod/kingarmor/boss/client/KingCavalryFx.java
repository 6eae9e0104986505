package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.relic.SkillBarding;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;

/** Tells the king's cavalry mounts from other horses: they wear the barding marked with the skill tag. */
public final class KingCavalryFx {

    private KingCavalryFx() {}

    public static boolean cavalryMount(AbstractHorse horse) {
        ItemStack barding = horse.m_6844_(EquipmentSlot.CHEST);
        return barding.m_41782_() && barding.m_41783_().m_128471_(SkillBarding.TAG);
    }
}
