// Stand-in for Minecraft's CubeMap: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class CubeMap {
    public CubeMap(ResourceLocation base) { }
}
