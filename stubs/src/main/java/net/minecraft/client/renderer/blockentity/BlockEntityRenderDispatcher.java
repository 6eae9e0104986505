// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderers of block entities (none are drawn).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
