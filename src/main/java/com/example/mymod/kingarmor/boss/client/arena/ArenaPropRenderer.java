/*
 * Renders arena prop entities through a model built from a loaded rig. The renderer skips dais
 * props, grows each prop in over its first ten ticks, pins block light at 15, disables the death
 * flip and the name tag, and passes 0 as the shadow radius. Each frame the model resets every
 * bone, shows only the emblem whose look matches the prop kind's lowercase name, then applies the
 * rig's idle keyframes. A glow layer redraws that same posed model with the glow texture at
 * full-bright light, its colour pulsing between 0.5 and 1.0.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** Draws arena props with the gentleman_statue rig: a grow-in on spawn, the rig's idle
 * animation and a pulsing glow layer. The dais is not drawn as a model. */
public final class ArenaPropRenderer extends MobRenderer<ArenaPropEntity, ArenaPropRenderer.Model> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");
    private static final float SCALE = 0.95f;

    public ArenaPropRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(RigLoader.load(
                "/assets/fantasyweapons/models/entity/gentleman_statue.json")), 0);
        m_115326_(new Glow(this));
    }

    @Override
    public void m_7392_(ArenaPropEntity prop, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // The dais has no model to draw.
        if (prop.kind() == ArenaPropEntity.Kind.DAIS) return;
        super.m_7392_(prop, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ArenaPropEntity prop) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(ArenaPropEntity prop, PoseStack poseStack, float partialTick) {
        // Grows in from 40% size with a smoothstep over the first ten ticks.
        float elapsed = prop.f_19797_ + partialTick;
        // Example: at 5 ticks birth is 0.5, and smoothstep leaves 0.5. Scale is then 0.95 × (0.4 +
        // 0.3) = 0.665. It starts at 0.38 at tick 0 and stays at 0.95 from tick 10 on.
        float birth = Math.min(1f, elapsed / 10f);
        birth = birth * birth * (3f - 2f * birth);
        float scale = SCALE * (0.4f + 0.6f * birth);
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    protected int m_6086_(ArenaPropEntity prop, BlockPos pos) {
        // Block light is fixed at full, so the statue reads lit even in dark spots.
        return 15;
    }

    @Override
    protected float m_6441_(ArenaPropEntity prop) {
        // No flip angle, so the prop never tips over as a dying mob would.
        return 0f;
    }

    @Override
    protected boolean m_6512_(ArenaPropEntity prop) {
        return false;
    }

    /** The statue's bone tree, reset each frame and posed by vanilla's keyframe player. */
    public static final class Model extends HierarchicalModel<ArenaPropEntity> {
        private final ModelPart root;
        private final AnimationDefinition idle;
        /** Emblem parts and the look each belongs to; only the one matching the prop's kind
         * is shown. */
        private final List<ModelPart> emblems = new ArrayList<>();
        /**
         * Kept index-aligned with emblems: both lists are appended together, and only when the
         * named part is found.
         */
        private final List<String> emblemNames = new ArrayList<>();

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            Map<String, AnimationDefinition> anims = rig.animations();
            this.idle = anims.get("idle");
            // Each rig look pairs a part name with a look string. Names with no matching part are
            // skipped silently, so a rig without some emblem still loads.
            rig.looks().forEach((virtue, look) -> child(virtue).ifPresent(part -> {
                emblems.add(part);
                emblemNames.add(look);
            }));
        }

        /**
         * Searches every part in the tree for one with a direct child of this name, and returns
         * the first such child.
         */
        private Optional<ModelPart> child(String name) {
            return root.m_171331_().filter(part -> part.m_233562_(name)).findFirst()
                    .map(part -> part.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(ArenaPropEntity prop, float limbSwing, float limbSwingAmount, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            // Bones are reset first so keyframe offsets from the previous frame do not pile up on
            // top of this frame's pose.
            for (ModelPart part : root.m_171331_().toList()) {
                part.m_233569_();
            }
            // Only the emblem for this prop's kind draws.
            String virtue = prop.kind().name().toLowerCase(Locale.ROOT);
            for (int i = 0; i < emblems.size(); i++) {
                // Hides every emblem except the one whose look equals the kind name. If none
                // match, no emblem is drawn.
                emblems.get(i).f_104207_ = emblemNames.get(i).equals(virtue);
            }
            // A rig without an "idle" animation still draws, just in its rest pose.
            if (idle != null) {
                // Ticks are multiplied by 50 to give the milliseconds the keyframe player expects,
                // since one tick is 50 ms.
                KeyframeAnimations.m_232319_(this, idle, (long) (ageInTicks * 50f), 1f, CACHE);
            }
        }

        /**
         * A single scratch vector shared by all models and frames. It relies on rendering running
         * on one thread.
         */
        private static final Vector3f CACHE = new Vector3f();
    }

    /** The glow texture drawn full-bright over the same model, with a slow pulse. */
    private static final class Glow extends RenderLayer<ArenaPropEntity, Model> {
        Glow(RenderLayerParent<ArenaPropEntity, Model> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, ArenaPropEntity prop,
                            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            // The sine keeps the pulse between 0.5 and 1.0. At 0.12 rad per tick, one full cycle
            // takes about 52 ticks.
            float pulse = 0.75f + 0.25f * (float) Math.sin(ageInTicks * 0.12f);
            Model model = m_117386_();
            // 0xF000F0 is maximum packed light, which keeps the glow full-bright regardless of the
            // light value passed in.
            model.m_7695_(poseStack, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    0xF000F0, OverlayTexture.f_118083_,
                    pulse, pulse, pulse, 1f);
        }
    }
}
