// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: an item renderer; drawing is a no-op.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer(Object blockEntityRenderDispatcher, Object entityModelSet) {}

    /** renderByItem */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
