// Stand-in for Minecraft's LivingEntityRenderer: poses the model from the entity, then runs its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    /** model */ protected M f_115290_;
    /** layers */ protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */ public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }
    /** getModel */ @Override public M m_7200_() { return f_115290_; }
    /** scale */ protected void m_7546_(T entity, PoseStack pose, float partialTick) {}
    /** getFlipDegrees */ protected float m_6441_(T entity) { return 90F; }
    /** getWhiteOverlayProgress */ protected float m_6931_(T entity, float partialTick) { return 0F; }
    /** setupRotations: turns the model to the body's yaw */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        // Only yaw is applied; the game's version also tips dying entities and turns sleeping
        // ones.
        pose.m_252781_(new Quaternionf().rotationY((180F - bodyYaw) * ((float) Math.PI / 180F)));
    }
    /** getOverlayCoords: the white flash, and red while hurt or dying */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F) | (entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10) << 16;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        // Attack swing stays zero, where the game reads the entity's attack animation.
        f_115290_.f_102608_ = 0F;
        f_115290_.f_102609_ = entity.m_20159_();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, ageInTicks, bodyYaw, partialTick);
        pose.m_85841_(-1F, -1F, 1F);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0F, -1.501F, 0F);
        // Limbs stay still, where the game reads the entity's walk animation.
        float limbSwingAmount = 0F;
        float limbSwing = 0F;
        f_115290_.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw - bodyYaw,
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()));
        // A fixed overlay is used, where the game passes the hurt and flash overlay from
        // getOverlayCoords and picks the render type by invisibility.
        f_115290_.m_7695_(pose, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light,
                OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks,
                        headYaw - bodyYaw, entity.m_146909_());
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }
}
