// Stand-in for Minecraft's AbstractTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
