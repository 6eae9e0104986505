/*
 * Renders the knight from a JSON rig and applies one uniform scale: a constant times the entity's
 * body scale times an arena vanish factor. Once that vanish factor falls to about zero, nothing is
 * drawn at all. Four layers are added in construction order: inner plates, outer plates, glow,
 * then the target mark. The plates and the glow draw only in the blessed look and not while the
 * knight is invisible. The rotation step picks the body yaw in priority order: an arena wave yaw
 * first, then, while the court runs, the current sweep angle or an eased windup turn. The plate
 * overlays hold no animation of their own and copy the base model's pose before each draw.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.CourtSweep;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.kingarmor.boss.client.arena.ArenaKnightFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Renders {@link GentlemanKnightEntity}: the rigged body, starlight plates and glow in the
 *  blessed look, and a target mark during a charge. */
public final class GentlemanKnightRenderer extends MobRenderer<GentlemanKnightEntity, GentlemanKnightModel> {

    private static final String RIG = "/assets/fantasyweapons/models/entity/gentleman_knight.json";
    /**
     * Loaded twice in the constructor with different bone-name filters, so one file yields two
     * separate plate models, one with "inner" bones and one with "outer" bones.
     */
    private static final String ARMOR_RIG = "/assets/fantasyweapons/models/entity/gentleman_knight_armor.json";

    private static final ResourceLocation WANDERER = texture("knight_wanderer");
    private static final ResourceLocation BLESSED = texture("knight_blessed");
    private static final ResourceLocation GLOW = texture("knight_blessed_glow");
    private static final ResourceLocation STARLIGHT_OUTER = new ResourceLocation(
            "fantasyweapons", "textures/models/armor/starlight_layer_1.png");
    private static final ResourceLocation STARLIGHT_INNER = new ResourceLocation(
            "fantasyweapons", "textures/models/armor/starlight_layer_2.png");

    /**
     * Multiplied with bodyScale and the vanish factor in m_7546_; for example, a body scale of 1
     * and a vanish factor of 0.5 give a final scale of 0.55.
     */
    private static final float SCALE = 1.1F;

    public GentlemanKnightRenderer(EntityRendererProvider.Context context) {
        // The 0.6 here matches the factor used for the shadow field in m_7392_, which overwrites
        // it with 0.6 times the body scale before every draw.
        super(context, new GentlemanKnightModel(RigLoader.load(RIG)), 0.6F);
        // The inner plates are registered first, so they draw before the outer plates in the layer
        // pass; both overlays keep only the bones that pass their name filter.
        this.m_115326_(new PlateLayer(this, new Overlay(
                RigLoader.load(ARMOR_RIG, name -> name.startsWith("inner")).layer().m_171564_()),
                STARLIGHT_INNER));
        this.m_115326_(new PlateLayer(this, new Overlay(
                RigLoader.load(ARMOR_RIG, name -> name.startsWith("outer")).layer().m_171564_()),
                STARLIGHT_OUTER));
        this.m_115326_(new GlowLayer(this));
        this.m_115326_(new MarkLayer(this));
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons",
                "textures/entity/gentleman/" + name + ".png");
    }

    @Override
    public ResourceLocation m_5478_(GentlemanKnightEntity entity) {
        // Every look other than BLESSED falls back to the wanderer texture.
        return entity.look() == GentlemanKnightEntity.Look.BLESSED ? BLESSED : WANDERER;
    }

    @Override
    protected void m_7546_(GentlemanKnightEntity entity, PoseStack pose, float partialTick) {
        // The same vanish factor that gates m_7392_ shrinks the body here, so a knight fading out
        // also shrinks toward nothing before it stops drawing.
        float scale = SCALE * entity.bodyScale(partialTick) * ArenaKnightFx.vanishing(entity, partialTick);
        pose.m_85841_(scale, scale, scale);
    }

    @Override
    public void m_7392_(GentlemanKnightEntity entity, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Shadow follows the body scale.
        this.f_114477_ = 0.6F * entity.bodyScale(partialTick);
        // Fully vanished: draw nothing.
        if (ArenaKnightFx.vanishing(entity, partialTick) <= 0.001F) return;
        // This is reached only while the vanish factor is above 0.001; at or below that value,
        // neither the body nor any of the four layers is drawn.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected void m_7523_(GentlemanKnightEntity entity, PoseStack pose, float bob,
                           float bodyYaw, float partialTick) {
        // Arena wave overrides the body yaw when it provides one.
        float waveYaw = ArenaKnightFx.waveYaw(entity, partialTick);
        // A NaN wave yaw means the arena supplies none, and the entity's own body yaw is kept.
        if (!Float.isNaN(waveYaw)) bodyYaw = waveYaw;
        // During the court sweeps the body faces along the current sweep or winds up toward the next.
        if (entity.courtRunning()) {
            float courtTicks = entity.courtTicks(partialTick);
            // A negative result means the court time is not inside any sweep, which sends control
            // to the windup check instead.
            int sweep = CourtSweep.sweepAt(courtTicks, entity.courtCount());
            if (sweep >= 0) {
                // The sweep angle is taken from the court's base angle, the sweep index and the
                // ticks elapsed since that sweep began.
                double angle = CourtSweep.angle(entity.courtAngle(), sweep,
                        courtTicks - CourtSweep.sweepStart(sweep));
                // The windup branch applies the same 90-degree offset to its start angle.
                bodyYaw = (float) angle - 90.0F;
            } else {
                int windup = CourtSweep.windupAt(courtTicks, entity.courtCount());
                if (windup >= 0) {
                    // Turn back against the sweep direction over the 16-tick windup.
                    float into = courtTicks - (CourtSweep.sweepStart(windup) - 16);
                    // k is clamped at 1, so from 16 ticks on the turn holds at its full 50
                    // degrees.
                    float k = Math.min(1.0F, into / 16.0F);
                    float ease = k * k * (3.0F - 2.0F * k); // smoothstep
                    // The turn is subtracted times the sweep direction, so the body swings the
                    // opposite way to the coming sweep, reaching 50 degrees at full ease.
                    bodyYaw = (float) CourtSweep.startAngle(entity.courtAngle(), windup) - 90.0F
                            - CourtSweep.direction(entity.courtAngle(), windup) * 50.0F * ease;
                }
            }
        }
        // Whichever yaw was chosen above, or the original one, is what the parent rotation
        // receives.
        super.m_7523_(entity, pose, bob, bodyYaw, partialTick);
    }

    @Override
    protected float m_6441_(GentlemanKnightEntity entity) {
        return 0.0F;
    }

    /** Standalone plate model posed from the base model. */
    private static final class Overlay extends HierarchicalModel<GentlemanKnightEntity> {

        private final ModelPart root;

        Overlay(ModelPart root) {
            // This is the same render-type factory that PlateLayer uses when it draws this model
            // with its starlight texture.
            super(RenderType::m_110431_);
            this.root = root;
        }

        @Override
        public ModelPart m_142109_() { return root; }

        @Override
        public void m_6973_(GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            // Deliberately empty — driven from the base rig via copyPoseTo().
        }
    }

    /** Starlight armor plates, drawn only in the blessed look. */
    private static final class PlateLayer extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        private final Overlay model;
        private final ResourceLocation texture;

        PlateLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent,
                   Overlay model, ResourceLocation texture) {
            super(parent);
            this.model = model;
            this.texture = texture;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, GentlemanKnightEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Skipped when not blessed or when invisible.
            if (entity.look() != GentlemanKnightEntity.Look.BLESSED || entity.m_20145_()) return;
            // The pose must be copied before the draw call; without it the plates would render in
            // the overlay rig's rest pose instead of following the body.
            this.m_117386_().copyPoseTo(model);
            // The world light passes through unchanged, the overlay comes from the entity with a 0
            // argument, and the colour is white at full alpha.
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110431_(texture)), light,
                    LivingEntityRenderer.m_115338_(entity, 0F),
                    1F, 1F, 1F, 1F);
        }
    }

    /** Red mark at the lance tip, shown to the targeted player during a charge. */
    private static final class MarkLayer extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {
        MarkLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                            GentlemanKnightEntity entity, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            LocalPlayer me = Minecraft.m_91087_().f_91074_;
            KnightMove move = entity.move();
            // Only the client whose player's entity id equals the knight's skill target sees the
            // mark; every other client skips this layer.
            if (me == null || entity.skillTarget() != me.m_19879_()) return;
            // The mark shows only during the two charge moves, the windup and the run.
            if (move != KnightMove.CHARGE_WINDUP && move != KnightMove.CHARGE_RUN) return;
            // This push is paired with the pop at the end, so the lance-tip transform does not
            // leak into the layers drawn after this one.
            pose.m_85836_();
            this.m_117386_().lanceTip(pose);
            // The matrix is read after lanceTip so that every vertex of the mark is placed
            // relative to the lance tip.
            Matrix4f m = pose.m_85850_().m_252922_();
            VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
            // A pulsing faint outer mark and a small bright inner one.
            float pulse = 0.75F + 0.25F * (float) Math.sin(ageInTicks * 0.9F);
            // pulse swings between 0.5 and 1.0, so the first size ranges from 0.275 to 0.55, while
            // the second stays fixed at 0.25.
            for (float s : new float[]{0.55F * pulse, 0.25F}) {
                // Alpha is chosen by size: sizes above 0.3 get the faint 0.35 and smaller ones the
                // bright 0.95. For example, pulse 1 gives 0.55 → 0.35, and the 0.25 inner mark
                // gets 0.95.
                float a = s > 0.3F ? 0.35F : 0.95F;
                // The colour is a strong red (1, 0.12, 0.10), with the alpha chosen above.
                cross(out, m, s, 1.0F, 0.12F, 0.10F, a);
            }
            pose.m_85849_();
        }

        /** Three axis-aligned squares, each fanned from the center and fading to transparent edges. */
        private static void cross(VertexConsumer out, Matrix4f m, float s,
                                  float r, float g, float b, float a) {
            // Each plane holds the four corners of a square of side 2s centred on the origin,
            // lying in one axis plane.
            float[][][] planes = {
                    {{-s, -s, 0}, {s, -s, 0}, {s, s, 0}, {-s, s, 0}},  // XY
                    {{0, -s, -s}, {0, -s, s}, {0, s, s}, {0, s, -s}},  // YZ
                    {{-s, 0, -s}, {s, 0, -s}, {s, 0, s}, {-s, 0, s}},  // XZ
            };
            // Three planes with four edges each emit twelve groups of four vertices.
            for (float[][] q : planes) for (int i = 0; i < 4; i++) {
                float[] p0 = q[i];
                float[] p1 = q[(i + 1) % 4];
                // Opaque center fading to a transparent edge.
                out.m_252986_(m, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
                // The centre is emitted twice, so each group of four vertices spans only the
                // centre, an edge midpoint and a corner. For example, with s = 0.25, XY and i = 0,
                // the midpoint is (0, -0.25, 0) and the corner is (-0.25, -0.25, 0).
                out.m_252986_(m, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
                out.m_252986_(m, (p0[0] + p1[0]) * 0.5F, (p0[1] + p1[1]) * 0.5F,
                        (p0[2] + p1[2]) * 0.5F).m_85950_(r, g, b, 0.0F).m_5752_();
                out.m_252986_(m, p0[0], p0[1], p0[2]).m_85950_(r, g, b, 0.0F).m_5752_();
            }
        }
    }

    /** Fullbright breathing glow in the blessed look. */
    private static final class GlowLayer extends RenderLayer<GentlemanKnightEntity, GentlemanKnightModel> {

        GlowLayer(RenderLayerParent<GentlemanKnightEntity, GentlemanKnightModel> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, GentlemanKnightEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // The glow follows the same gate as the plates: blessed look only, and never while
            // invisible.
            if (entity.look() != GentlemanKnightEntity.Look.BLESSED || entity.m_20145_()) return;
            // breath varies between 0.5 and 1.0, completing one cycle about every 78.5 ticks (2π /
            // 0.08).
            float breath = 0.75F + 0.25F * (float) Math.sin(ageInTicks * 0.08F);
            // The full-bright light value replaces the world light, and breath dims the colour
            // channels while alpha stays at 1.
            this.m_117386_().m_7695_(pose,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_,
                    breath, breath, breath, 1F);
        }
    }
}
