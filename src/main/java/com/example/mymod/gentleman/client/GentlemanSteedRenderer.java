/*
 * Renders the steed from a JSON rig, scaling the pose by the entity's rider scale whenever that
 * scale is not exactly 1. The inner Model records, once at construction, which bones belong to
 * which look. On each setup call it shows only the current look's bones and applies keyframe clips
 * chosen by the entity's integer action id. Looping clips are timed from the entity's age, while
 * action clips are timed from actionSeconds, so the action clips follow the entity's own action
 * timer rather than its age. A separate layer adds a full-bright glow, only in the blessed look
 * and only while the steed is visible.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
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
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** Renders {@link GentlemanSteedEntity}: its rig with clips chosen by the entity's action,
 *  plus a glow layer in the blessed look. */
public final class GentlemanSteedRenderer extends MobRenderer<GentlemanSteedEntity, GentlemanSteedRenderer.Model> {

    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_steed.json";

    private static final ResourceLocation WANDERER = texture("steed_wanderer");
    private static final ResourceLocation BLESSED = texture("steed_blessed");
    private static final ResourceLocation GLOW = texture("steed_blessed_glow");

    /** Speed and scale factors for the limb-driven walk clip. */
    private static final float WALK_SPEED_FACTOR = 1.6F;
    /**
     * Passed together with WALK_SPEED_FACTOR when the walk clip is driven from limb swing.
     */
    private static final float WALK_SCALE_FACTOR = 1.7F;

    public GentlemanSteedRenderer(EntityRendererProvider.Context context) {
        // 0.95 is the shadow radius given to the parent renderer.
        super(context, new Model(RigLoader.load(RIG)), 0.95F);
        this.m_115326_(new GlowLayer(this));
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons",
                "textures/entity/gentleman/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GentlemanSteedEntity entity) {
        // Every look other than BLESSED falls back to the wanderer texture.
        return entity.look() == GentlemanSteedEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    @Override
    protected float m_6441_(GentlemanSteedEntity entity) { return 0F; }

    @Override
    protected void m_7546_(GentlemanSteedEntity entity, PoseStack pose, float partialTick) {
        float scale = entity.riderScale(partialTick);
        // Scaling is skipped only when the rider scale is exactly 1.
        if (scale != 1F) pose.m_85841_(scale, scale, scale);
    }

    /** Model built from the rig's part tree; clips are driven by the entity's action id. */
    public static final class Model extends net.minecraft.client.model.HierarchicalModel<GentlemanSteedEntity> {

        /**
         * One scratch vector is shared by every keyframe application across all steed models.
         */
        private static final Vector3f CACHE = new Vector3f();

        private final ModelPart root;
        private final Map<String, AnimationDefinition> animations;
        /**
         * lookParts is filled once in the constructor and then read on every setup call.
         */
        private final List<LookPart> lookParts = new ArrayList<>();

        private record LookPart(ModelPart part, GentlemanSteedEntity.Look look) {}

        Model(RigLoader.Rig rig) {
            super(RenderType::m_110452_);
            this.root = rig.layer().m_171564_();
            this.animations = rig.animations();
            // Bones named in the rig's looks but not found are skipped. Each look string is
            // upper-cased for Enum.valueOf, which throws IllegalArgumentException for a name with
            // no matching constant.
            rig.looks().forEach((bone, look) -> child(bone).ifPresent(part ->
                    lookParts.add(new LookPart(part,
                            GentlemanSteedEntity.Look.valueOf(look.toUpperCase(Locale.ROOT))))));
        }

        private Optional<ModelPart> child(String name) {
            // Searches every part in the tree for one that has a direct child with this name and
            // returns that child; the first such part wins.
            return root.m_171331_().filter(part -> part.m_233562_(name)).findFirst()
                    .map(part -> part.m_171324_(name));
        }

        @Override
        public ModelPart m_142109_() { return root; }

        @Override
        public void m_6973_(GentlemanSteedEntity entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // The reset runs on every part before any clip below is applied.
            root.m_171331_().forEach(ModelPart::m_233569_);

            // Only the parts belonging to the current look are visible.
            GentlemanSteedEntity.Look look = entity.look();
            // Visibility is reassigned on every call; parts not listed in lookParts are left as
            // they are.
            for (LookPart lookPart : lookParts) lookPart.part().f_104207_ = lookPart.look() == look;

            // For example, BLESSED becomes "blessed", which selects clips such as "idle_blessed"
            // and "carriage_blessed".
            String suffix = look.name().toLowerCase(Locale.ROOT);
            // This is the fraction of a tick by which ageInTicks runs ahead of the entity's tick
            // counter, passed to actionSeconds.
            float partial = ageInTicks - entity.f_19797_;
            // For example, an action time of 1.25 seconds becomes 1250 ms.
            long actionMillis = (long) (entity.actionSeconds(partial) * 1000F);

            // Actions 1 and 2 layer a movement clip over the look's carriage clip, 3 and 4 play a
            // single action clip, and any other id plays the look's idle clip.
            switch (entity.action()) {
                case 1 -> {
                    // ageInTicks * 50 converts ticks to milliseconds at 20 ticks per second; for
                    // example, 40 ticks becomes 2000 ms.
                    play("carriage_" + suffix, (long) (ageInTicks * 50F));
                    AnimationDefinition walk = animations.get("walk");
                    // The walk clip is applied after the carriage clip, so it is layered on top
                    // and scaled by limb movement.
                    if (walk != null) this.m_267799_(walk, limbSwing, limbSwingAmount,
                            WALK_SPEED_FACTOR, WALK_SCALE_FACTOR);
                }
                case 2 -> {
                    play("carriage_" + suffix, (long) (ageInTicks * 50F));
                    // The gallop clip is applied after the carriage clip and timed from the
                    // action, so it restarts whenever the action time resets.
                    play("gallop", actionMillis);
                }
                case 3 -> play("rear", actionMillis);
                case 4 -> play("leap", actionMillis);
                default -> play("idle_" + suffix, (long) (ageInTicks * 50F));
            }
        }

        /** Applies the named clip at the given time, if the rig has it. */
        private void play(String name, long millis) {
            AnimationDefinition definition = animations.get(name);
            // A clip name the rig lacks is silently skipped, so missing clips leave the reset pose
            // in place.
            if (definition != null) KeyframeAnimations.m_232319_(this, definition, millis, 1F, CACHE);
        }
    }

    /** Fullbright breathing glow in the blessed look. */
    private static final class GlowLayer extends RenderLayer<GentlemanSteedEntity, Model> {

        GlowLayer(RenderLayerParent<GentlemanSteedEntity, Model> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, GentlemanSteedEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // The glow is skipped outside the blessed look and while the steed is invisible.
            if (entity.look() != GentlemanSteedEntity.Look.BLESSED || entity.m_20145_()) return;
            // breath swings between 0.4 and 1.0, a wider range than the knight's glow, and
            // completes one cycle about every 78.5 ticks.
            float breath = 0.7F + 0.3F * (float) Math.sin(ageInTicks * 0.08F);
            // The full-bright light value replaces the world light, and breath dims only the
            // colour channels, leaving alpha at 1.
            this.m_117386_().m_7695_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_, breath, breath, breath, 1F);
        }
    }
}
