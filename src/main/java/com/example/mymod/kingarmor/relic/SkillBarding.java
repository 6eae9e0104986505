package com.example.mymod.kingarmor.relic;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The barding a skill's war horse wears: golden horse armour marked with the skill tag. */
public final class SkillBarding {
    public static final String TAG = "fantasyweapons:skill_barding";

    private SkillBarding() {}

    public static ItemStack armor() {
        ItemStack barding = new ItemStack(Items.f_42652_);
        barding.m_41784_().m_128379_(TAG, true);
        return barding;
    }
}
