// Stand-in for Minecraft's WorldPresets: only what this mod calls.
package net.minecraft.world.level.levelgen.presets;

public final class WorldPresets {
    private WorldPresets() {}
}
