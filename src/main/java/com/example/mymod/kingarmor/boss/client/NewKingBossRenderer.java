/*
 * Draws the New King boss as a humanoid with an armour layer and one fixed texture. Once the
 * superclass has drawn the body, it hands the same pose, buffers and partial tick to
 * NewKingDuelVfx, which draws the duel's effects around him.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/** The New King: a humanoid in his armour, with his duel drawn around him. */
public final class NewKingBossRenderer
        extends HumanoidMobRenderer<NewKingBossEntity, HumanoidModel<NewKingBossEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/new_king_boss.png");

    public NewKingBossRenderer(EntityRendererProvider.Context context) {
        // The body model and the two models given to the armour layer are each built from their
        // own baked layer of the context.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public ResourceLocation m_5478_(NewKingBossEntity boss) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(NewKingBossEntity boss, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The effects get the same partial tick as the body, so both are interpolated to the same
        // moment of the frame.
        super.m_7392_(boss, yaw, partialTick, pose, buffers, light);
        NewKingDuelVfx.render(boss, pose, buffers, partialTick);
    }
}
