/*
 * Builds the registry key of the Gentleman's arena dimension, which GentlemanRun uses to fetch the
 * arena level, test a player's dimension and address packets.
 */
package com.example.mymod.gentleman;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The Gentleman's arena, a dimension of its own. */
public final class GentlemanArena {

    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("fantasyweapons", "gentleman_arena"));

    private GentlemanArena() {}
}
