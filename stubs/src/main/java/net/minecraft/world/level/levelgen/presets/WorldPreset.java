// Stand-in for Minecraft's WorldPreset: the dimensions a new world gets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final String name;

    public WorldPreset(String name) { this.name = name; }

    /** createWorldDimensions */ public WorldDimensions m_247748_() { return new WorldDimensions(name); }
    public WorldDimensions createWorldDimensions() { return m_247748_(); }
}
