package com.example.mymod.kingarmor.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Where the Ember Throne is fought: one dimension holding a row of arenas, one per slot. Slot -1
 * is practice, -2 the Ember Arena sandbox and the training courts, 0 and up real encounters.
 */
public final class NewKingArena {
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("fantasyweapons", "ember_throne"));
    /** Arenas reach 112 blocks out from their centre, so centres this far apart never overlap. */
    public static final int SLOT_SPACING = 512;
    public static final int FLOOR_Y = 64;

    private NewKingArena() {}

    /** The centre (the throne's foot) of the arena for a slot. */
    public static BlockPos centerForSlot(int slot) {
        return new BlockPos(slot * SLOT_SPACING, FLOOR_Y, 0);
    }
}
