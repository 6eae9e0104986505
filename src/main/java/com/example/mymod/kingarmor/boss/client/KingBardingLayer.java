/*
 * Adds a render layer to the renderer of one vanilla entity type through addTo, which is given the
 * AddLayers event. For each horse KingCavalryFx accepts as a cavalry mount, the layer draws a
 * cloth quad and a thin hem quad on each flank, in the model's current pose matrix. Cloth swing
 * and hem brightness come from the limb-swing values the renderer passes every frame.
 */
package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/**
 * The royal caparison of the king's cavalry: a cloth hanging down each flank of the mount under
 * the saddle, with an ember hem that glows brighter at the gallop.
 */
final class KingBardingLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {

    /**
     * RGB parts from 0 to 1; each panel supplies its own alpha.
     */
    private static final float[] CLOTH = {0.55f, 0.08f, 0.06f};
    private static final float[] HEM = {1.0f, 0.62f, 0.22f};

    private KingBardingLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    static void addTo(EntityRenderersEvent.AddLayers event) {
        LivingEntityRenderer renderer = event.getRenderer(EntityType.f_20457_);
        // If the event has no renderer for the type, the type gets no layer.
        if (renderer != null) renderer.m_115326_(new KingBardingLayer<>(renderer));
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Skips non-horses, horses without the tagged barding, and invisible entities.
        if (!(entity instanceof AbstractHorse horse) || !KingCavalryFx.cavalryMount(horse)
                || entity.m_20145_()) return;
        // Every quad goes into this one buffer, with only a position and a colour per vertex.
        VertexConsumer out = buffers.m_6299_(RenderType.m_173239_());
        Matrix4f m = pose.m_85850_().m_252922_();
        // The cloth swings with the legs; the hem brightens with the gait.
        float swing = Mth.m_14089_(limbSwing * 0.6662f) * 0.12f * limbSwingAmount;
        // Hem alpha runs from 0.35 standing to 1.0 at full gait; for example, an amount of 0.5
        // gives 0.675.
        float hem = 0.35f + 0.65f * Mth.m_14036_(limbSwingAmount, 0f, 1f);
        // side takes −1 and then +1, mirroring the panels onto both flanks.
        for (int side = -1; side <= 1; side += 2) {
            float x = side * 0.36f;
            // Model units: the barrel spans z -0.55..0.55 at y 0.75 (top) to 1.15 (hem).
            panel(out, m, x, x + side * swing, 0.72f, 1.12f, -0.55f, 0.55f, CLOTH, 0.85f);
            // The hem continues from the cloth's swung lower edge, 0.06 units taller, and flares a
            // further 0.005 outward.
            panel(out, m, x + side * swing, x + side * (swing + 0.005f), 1.12f, 1.18f,
                    -0.55f, 0.55f, HEM, hem);
        }
    }

    private static void panel(VertexConsumer out, Matrix4f m, float xTop, float xLow,
                              float yTop, float yLow, float z0, float z1, float[] c, float a) {
        // Corners go top-z0, low-z0, low-z1, top-z1 around the quad; this vertex order sets its
        // winding.
        out.m_252986_(m, xTop, yTop, z0).m_85950_(c[0], c[1], c[2], a).m_5752_();
        out.m_252986_(m, xLow, yLow, z0).m_85950_(c[0], c[1], c[2], a).m_5752_();
        out.m_252986_(m, xLow, yLow, z1).m_85950_(c[0], c[1], c[2], a).m_5752_();
        out.m_252986_(m, xTop, yTop, z1).m_85950_(c[0], c[1], c[2], a).m_5752_();
    }
}
