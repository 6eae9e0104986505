package com.example.mymod.GoldenRush;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Radiance (光辉) of a Golden Rush stack, as the server last reported it. */
public final class RadianceHelper {

    public static final String ENERGY = "mymod:golden_rush_radiance";
    public static final String CAPACITY = "mymod:golden_rush_radiance_capacity";

    private RadianceHelper() {}

    /** Stores the synced values on the client's copy of the stack; energy is kept within 0..capacity. */
    public static void setSyncedRadiance(ItemStack stack, int energy, int capacity) {
        CompoundTag tag = stack.m_41784_();
        int cap = Math.max(0, capacity);
        tag.m_128405_(CAPACITY, cap);
        tag.m_128405_(ENERGY, Math.max(0, Math.min(cap, energy)));
    }
}
