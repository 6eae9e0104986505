// Stand-in for Minecraft's WorldDataConfiguration: only what this mod calls.
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    private WorldDataConfiguration() {}
}
