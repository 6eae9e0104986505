// Stand-in for Minecraft's EntityRenderer: culling and the per-frame render hook; drawing is a no-op.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */ protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) { this.f_114476_ = context.m_174022_(); }

    /** shouldRender */
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) {
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5));
    }
    /** render */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {}
    /** getTextureLocation */ public abstract ResourceLocation m_5478_(T entity);
}
