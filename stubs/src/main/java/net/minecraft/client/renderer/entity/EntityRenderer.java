// Stand-in for Minecraft's EntityRenderer: the name tag rule and the hooks renderers override; drawing is a no-op.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */ protected final EntityRenderDispatcher f_114476_;
    /** shadowRadius */ protected float f_114477_;
    /** shadowStrength */ protected float f_114478_ = 1F;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** getTextureLocation */ public abstract ResourceLocation m_5478_(T entity);
    /** getFont */ public Font m_114481_() { return font; }
    /** getBlockLightLevel */ protected int m_6086_(T entity, BlockPos pos) { return entity.m_6060_() ? 15 : 0; }
    /** shouldShowName */ protected boolean m_6512_(T entity) { return entity.m_20151_() && entity.m_8077_(); }

    /** render: the name tag, when shown */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.m_5446_(), pose, buffers, light);
    }

    /** renderNameTag */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {}
}
