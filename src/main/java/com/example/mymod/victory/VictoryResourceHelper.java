package com.example.mymod.victory;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The Victory greatsword's energy, kept on the stack in half-points: FULL (200) is a full bar, shown as 100. */
public final class VictoryResourceHelper {

    public static final String ENERGY = "fantasyweapons:victory_energy_half_points";
    public static final int FULL = 200;

    private VictoryResourceHelper() {}

    public static int getHalfPoints(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, Math.min(FULL, tag.m_128451_(ENERGY)));
    }

    public static void setHalfPoints(ItemStack stack, int halfPoints) {
        stack.m_41784_().m_128405_(ENERGY, Math.max(0, Math.min(FULL, halfPoints)));
    }

    public static boolean isFull(ItemStack stack) {
        return getHalfPoints(stack) >= FULL;
    }

    /** The value the tooltip shows out of 100; an odd half-point rounds down. */
    public static int getDisplayValue(ItemStack stack) {
        return getHalfPoints(stack) / 2;
    }

    /** Writes the energy key (clamped) so the bar shows from the first tick the blade is carried. */
    public static void refresh(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        int value = getHalfPoints(stack);
        if (tag == null || !tag.m_128441_(ENERGY) || tag.m_128451_(ENERGY) != value) setHalfPoints(stack, value);
    }

    public static boolean hasAttunement(Player player, int attunement) {
        return player != null && ConceptDeconstructionService.active(player, VictoryItem.CONCEPT_ENTRY_ID, attunement);
    }
}
