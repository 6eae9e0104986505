// Stand-in for Minecraft's WorldPreset: a named kind of world.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(String name) {
    /** createWorldDimensions */ public WorldDimensions m_247748_() { return new WorldDimensions(name); }
}
