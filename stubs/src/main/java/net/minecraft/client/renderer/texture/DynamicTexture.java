// Stand-in for Minecraft's DynamicTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
