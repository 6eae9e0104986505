/*
 * Draws the legion as a vanilla humanoid mob with one fixed texture and an armour layer for worn
 * equipment. Its model runs the vanilla humanoid animation first and then hands the pose to
 * CavalryRiders with the entity and its age.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/** The crownless expedition's soldiers: armoured humanoids, posed when they ride. */
public final class ExpeditionLegionRenderer
        extends HumanoidMobRenderer<ExpeditionLegionEntity, ExpeditionLegionRenderer.Model> {

    /**
     * The same texture for every soldier, whatever its state.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/expedition_legion.png");

    public ExpeditionLegionRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
        // The armour layer gets its own two humanoid models, one per armour layer, built from
        // their model layers.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(ExpeditionLegionEntity legion) {
        return TEXTURE;
    }

    public static final class Model extends HumanoidModel<ExpeditionLegionEntity> {

        Model(ModelPart root) {
            super(root);
        }

        @Override
        public void m_6973_(ExpeditionLegionEntity legion, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            super.m_6973_(legion, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Runs after the vanilla setup, so CavalryRiders' changes override the default limb
            // angles instead of being overwritten.
            CavalryRiders.pose(this, legion, ageInTicks);
        }
    }
}
