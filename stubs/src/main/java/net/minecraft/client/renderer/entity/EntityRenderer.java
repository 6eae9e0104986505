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

    /** shadowRadius */ protected float f_114477_;
    /** shouldShowName */ protected boolean m_6512_(T entity) { return entity.m_20151_() && entity.m_8077_(); }
    /** renderNameTag: drawing is a no-op */
    protected void m_7649_(T entity, net.minecraft.network.chat.Component name, PoseStack pose, MultiBufferSource buffers, int light) {}
    /** shouldRender */
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) {
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5));
    }
    /** render */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {}
    /** getTextureLocation */ public abstract ResourceLocation m_5478_(T entity);

    /** getBlockLightLevel: burning things light themselves */
    protected int m_6086_(T entity, net.minecraft.core.BlockPos pos) { return entity.m_6060_() ? 15 : 0; }
}
