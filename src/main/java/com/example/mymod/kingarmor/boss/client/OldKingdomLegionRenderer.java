/*
 * Draws the old kingdom's soldiers and champions as armoured humanoids with one shared texture.
 * CavalryRiders sets two things: a uniform scale per entity before the model is drawn, and the
 * final limb pose once the standard humanoid animation has run. Both calls read the entity alone,
 * so champions and soldiers differ only through what CavalryRiders returns for them.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The old kingdom's soldiers and champions: armoured humanoids whose arts, rides and rites pose
 * them through {@link CavalryRiders}; champions stand larger.
 */
public final class OldKingdomLegionRenderer
        extends HumanoidMobRenderer<OldKingdomLegionEntity, OldKingdomLegionRenderer.Model> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/old_kingdom_legion.png");

    public OldKingdomLegionRenderer(EntityRendererProvider.Context context) {
        // The body uses the Model subclass below so that the choreography hook runs; the armour
        // layer keeps plain humanoid models.
        super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(OldKingdomLegionEntity legion) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(OldKingdomLegionEntity legion, PoseStack pose, float partialTick) {
        // The same factor goes on all three axes, so proportions hold: 1 leaves the entity at
        // normal size, and 1.5 makes it half again as tall, wide and deep.
        float scale = CavalryRiders.scale(legion);
        pose.m_85841_(scale, scale, scale);
    }

    /** The humanoid model, posed by the choreography after the vanilla animation. */
    public static final class Model extends HumanoidModel<OldKingdomLegionEntity> {

        /**
         * Package-private, so only this renderer builds the model, from the baked root part.
         */
        Model(ModelPart root) {
            super(root);
        }

        @Override
        public void m_6973_(OldKingdomLegionEntity legion, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // The superclass runs first and sets the standard limb swing and head turn;
            // CavalryRiders then has the last word. Swapping the two calls would let the standard
            // animation overwrite the choreography.
            super.m_6973_(legion, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            CavalryRiders.pose(this, legion, ageInTicks);
        }
    }
}
