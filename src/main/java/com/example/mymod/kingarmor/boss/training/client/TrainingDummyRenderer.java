/*
 * Draws the training dummy from a loaded rig, posing its body, head, cross-bar, bag and tabard
 * from TrainingDummyMotion each frame and whitening the model by the hit flash. Constructing it
 * points the entity's STRUCK callback at TrainingDummyMotion.hit, which starts the motion. A Glow
 * layer adds a pulsing full-bright overlay while training is active. The name tag splits into a
 * title line and a status line, and is hidden while TrainingDummyHud shows the same dummy.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class TrainingDummyRenderer extends MobRenderer<TrainingDummyEntity, TrainingDummyRenderer.Model> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/training_dummy.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/training_dummy_glow.png");

    /** When set, the dummy's name tag is not drawn. */
    static boolean hideNameTag;

    public TrainingDummyRenderer(EntityRendererProvider.Context context) {
        // 0.6 is the shadow radius passed to MobRenderer.
        super(context, new Model(RigLoader.load("/assets/fantasyweapons/models/entity/training_dummy.json")), 0.6F);
        m_115326_(new Glow(this));
        // The static callback is overwritten each time a renderer is built.
        TrainingDummyEntity.STRUCK = TrainingDummyMotion::hit;
    }

    @Override
    public ResourceLocation m_5478_(TrainingDummyEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean m_6512_(TrainingDummyEntity entity) {
        // The tag is suppressed while hideNameTag is set or while TrainingDummyHud reports it is
        // showing this entity's id; otherwise the normal visibility rules decide.
        return !hideNameTag && !TrainingDummyHud.showing(entity.m_19879_()) && super.m_6512_(entity);
    }

    @Override
    protected float m_6931_(TrainingDummyEntity entity, float partialTick) {
        // A fresh hit whitens the model at most 0.55 of the way, fading with the flash.
        return TrainingDummyMotion.pose(entity, partialTick).flash() * 0.55F;
    }

    /** Two lines: the name above, then the live status, unless both read the same. */
    @Override
    protected void m_7649_(TrainingDummyEntity entity, Component status, PoseStack pose, MultiBufferSource buffers, int light) {
        Component title = Component.m_237115_("entity.fantasyweapons.training_dummy");
        // Compared by text so that a status equal to the title isn't drawn twice.
        if (!title.getString().equals(status.getString())) {
            pose.m_85836_();
            // The title is lifted 0.3 above the status line; popping the pose keeps that offset
            // off the status drawn next.
            pose.m_85837_(0, 0.3D, 0);
            super.m_7649_(entity, title, pose, buffers, light);
            pose.m_85849_();
        }
        super.m_7649_(entity, status, pose, buffers, light);
    }

    public static final class Model extends HierarchicalModel<TrainingDummyEntity> {

        private final ModelPart root;
        private final ModelPart body;
        private final ModelPart head;
        private final ModelPart crossbar;
        private final ModelPart bag;
        private final ModelPart tabard;

        /**
         * Parts are found by name along base, body and torso, with head, crossbar and tabard under
         * torso and bag under crossbar, so tilting body carries everything above it and the bag
         * rides the cross-bar's spin.
         */
        Model(RigLoader.Rig rig) {
            super(RenderType::m_110458_);
            root = rig.layer().m_171564_();
            ModelPart base = root.m_171324_("base");
            body = base.m_171324_("body");
            ModelPart torso = body.m_171324_("torso");
            head = torso.m_171324_("head");
            crossbar = torso.m_171324_("crossbar");
            bag = crossbar.m_171324_("bag");
            tabard = torso.m_171324_("tabard");
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(TrainingDummyEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            // Each part's initial pose is restored first, so axes not set below don't keep last
            // frame's values.
            root.m_171331_().forEach(ModelPart::m_233569_);
            // ageInTicks minus the tick count is the partial tick. Both this and the flash overlay
            // sample pose each frame; whichever runs second finds no elapsed time, so the motion
            // advances once.
            TrainingDummyMotion.Pose pose = TrainingDummyMotion.pose(entity, ageInTicks - entity.f_19797_);
            body.f_104203_ = pose.pitch();
            body.f_104205_ = pose.roll();
            crossbar.f_104204_ = pose.spin();
            // The bag's swing is applied with the opposite sign on its roll axis.
            bag.f_104205_ = -pose.bag();
            head.f_104203_ = pose.headPitch();
            head.f_104205_ = pose.headRoll();
            // The tabard is capped at 0.12 in the positive direction, while negative values pass
            // through down to the motion's -0.9 limit.
            tabard.f_104203_ = Math.min(0.12F, pose.tabard());
        }
    }

    /** Pulsing emissive overlay drawn over the model while training is active. */
    private static final class Glow extends RenderLayer<TrainingDummyEntity, Model> {

        Glow(RenderLayerParent<TrainingDummyEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, TrainingDummyEntity entity,
                            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
            // No glow unless training is active, and none while m_20145_ is true.
            if (!entity.trainingActive() || entity.m_20145_()) {
                return;
            }
            // Two sines at different rates give an irregular pulse between 0.24 and 1.0, used as
            // the colour multiplier for the glow texture.
            float strength = 0.62F + 0.28F * Mth.m_14031_(age * 0.18F) + 0.1F * Mth.m_14031_(age * 0.53F + 1.0F);
            m_117386_().m_7695_(poseStack, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_, strength, strength, strength, 1.0F);
        }
    }
}
