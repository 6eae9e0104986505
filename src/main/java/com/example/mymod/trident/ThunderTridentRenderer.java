/*
 * Draws a thrown thunder trident entity on the client in one of two forms. Ordinary and enhanced
 * throws draw a spear through JudgmentSpear along the flight direction. Enhanced throws that are
 * moving also get a colored trail and three spiraling arcs. A grand-judgment throw instead draws a
 * large projection: two tinted TridentModel passes plus blade planes, beams and rings, built in a
 * local frame at the entity's visual position. Most line geometry goes through drawBeam, beamQuad
 * and vertex, and drawing may be handed to ShaderCompat to run later.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class ThunderTridentRenderer extends EntityRenderer<ThunderTridentEntity> {
    /**
     * Shared by m_5478_ and the glow render type of the grand model, so both passes sample the
     * same image.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/thunder_trident_entity.png");

    /**
     * Built once per renderer from the context, then reused for both tinted passes in
     * renderGrandTridentModel.
     */
    private final TridentModel model;

    public ThunderTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TridentModel(context.m_174023_(ModelLayers.f_171255_));
    }

    @Override
    public void m_7392_(ThunderTridentEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // When ShaderCompat asks for deferral, only a lambda is queued. It later calls draw with
        // the pose and buffers ShaderCompat supplies, not the ones passed here.
        if (ShaderCompat.deferWorldFx()) {
            ShaderCompat.defer(poseStack,
                    (pose, buffers) -> draw(entity, partialTicks, pose, buffers));
        } else {
            draw(entity, partialTicks, poseStack, bufferSource);
        }
    }

    private void draw(ThunderTridentEntity entity, float partialTicks,
                      PoseStack poseStack, MultiBufferSource bufferSource) {
        // A grand throw is drawn only while it is not stalled and its dissolve count is below 12.
        // The projection is skipped once opacity falls to 0.01 or below.
        if (entity.isGrandJudgment() && !entity.isGrandVisualStalled()
                && entity.getGrandDissolveTicks() < 12) {
            float opacity = entity.getGrandProjectionOpacity(partialTicks);
            if (opacity > 0.01F) {
                renderGrandProjection(entity, partialTicks, poseStack, bufferSource, opacity);
            }
            return;
        }
        // Any other grand-judgment state (stalled, or dissolve count of 12 or more) draws nothing,
        // not even the ordinary spear.
        if (entity.isGrandJudgment()) {
            return;
        }

        boolean enhanced = entity.isEnhanced();
        float yRotDeg = Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_());
        float xRotDeg = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());

        // Converts degrees to radians, because the trig calls below take radians.
        float yaw = yRotDeg * ((float) Math.PI / 180F);
        float pitch = xRotDeg * ((float) Math.PI / 180F);

        Vec3 f = new Vec3(
                Mth.m_14031_(yaw) * Mth.m_14089_(pitch),
                Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        // A near-zero direction falls back to +Z, so the normalize below never divides by zero.
        if (f.m_82556_() < 1.0E-6) {
            f = new Vec3(0, 0, 1);
        }
        f = f.m_82541_(); // 直接沿飞行朝向(起点在后方、终点在前方)
        // u is a side axis at right angles to the flight direction. Crossing with world up fails
        // when the spear flies straight up or down, so the X axis is used instead.
        Vec3 u = f.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (u.m_82556_() < 1.0E-6) {
            u = f.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        u = u.m_82541_();

        // 加强版电矛更长
        float half = enhanced ? 3.0F : 2.2F;
        // Position blended by partialTicks between the previous-tick fields and the current
        // coordinates, so toEye matches where the spear is drawn this frame.
        Vec3 pos = new Vec3(
                Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
        // 矛身起点位于实体位置之后
        Vec3 tail = f.m_82490_(-half * 0.72D);
        {
            // 相机相对实体的位置
            Vec3 toEye = f_114476_.f_114358_.m_90583_().m_82546_(pos);
            // The matrix is read from the current pose, so the spear's vertices share the entity's
            // render transform.
            org.joml.Matrix4f jpose = poseStack.m_85850_().m_252922_();
            JudgmentSpear.draw(bufferSource, jpose, tail, f, u, half, 1.0F, enhanced ? 1.0F : 0.55F, 1.0F, toEye, JudgmentLook.spearOf(entity.look()));
        }
        Vec3 motion = entity.m_20184_();
        // The trail is skipped for slow spears, and ordinary throws never get one.
        if (enhanced && motion.m_82556_() > 0.01D) {
            renderEnhancedTrail(entity, partialTicks, poseStack, bufferSource, motion);
        }
    }

    private void renderGrandProjection(ThunderTridentEntity entity, float partialTicks,
                                       PoseStack poseStack, MultiBufferSource bufferSource,
                                       float opacity) {
        // Same interpolated entity position as in draw. Subtracting it from the visual position
        // gives an offset from the pose origin to where the projection should appear.
        Vec3 basePos = new Vec3(
                Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
        Vec3 visualPos = entity.getGrandVisualPosition(partialTicks);
        Vec3 localVisual = visualPos.m_82546_(basePos);
        // Pushed here and popped at the very end, so the translation to the visual position does
        // not leak into later entity rendering.
        poseStack.m_85836_();
        poseStack.m_85837_(localVisual.f_82479_, localVisual.f_82480_, localVisual.f_82481_);

        Vec3 f = entity.getGrandDirection();
        // right and up form a frame at right angles to f. up is f crossed with right, so all three
        // axes are mutually perpendicular and of unit length.
        Vec3 right = f.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-7D) {
            right = f.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        right = right.m_82541_();
        Vec3 up = f.m_82537_(right).m_82541_();

        float phase = entity.getGrandPhase() + partialTicks;
        // phase/14 is clamped to 0..1 and then eased with 3p² − 2p³. At phase 7, p = 0.5 stays
        // 0.5, so length = 176 × (0.38 + 0.31) = 121.44. The length grows from 66.88 at phase 0 to
        // 176 from phase 14 on.
        float progress = Mth.m_14036_(phase / 14.0F, 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);
        double length = 176.0D * (0.38D + progress * 0.62D);
        // flicker swings between 0.76 and 1.0 as ticks advance, and brightens the core beams and
        // rings.
        float flicker = 0.88F + 0.12F
                * Mth.m_14031_((entity.f_19797_ + partialTicks) * 0.72F);
        renderGrandTridentModel(poseStack, bufferSource, f, progress, opacity, flicker);

        org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        // The geometry is built in local space, with the origin at the front tip. Everything
        // extends backward along -f: prongs at 18, neck at 36, head at the full length.
        Vec3 o = Vec3.f_82478_;
        Vec3 prong = f.m_82490_(-18.0D);
        Vec3 neck = f.m_82490_(-36.0D);
        Vec3 head = f.m_82490_(-length);

        // Two crossed blade planes give the front blade some volume. The right-facing plane is
        // wider and gold, the up-facing one narrower and violet.
        drawBladePlane(consumer, matrix, o, prong, neck, right,
                8.5D, 3.2D, 1.0F, 0.86F, 0.42F, opacity * 0.68F);
        drawBladePlane(consumer, matrix, o, prong, neck, up,
                6.2D, 2.6D, 0.72F, 0.52F, 1.0F, opacity * 0.48F);

        // Side prongs start 5 units back, 23 units to each side. They hook inward to 15 units at
        // depth 29, then both join the neck.
        Vec3 sideAnchorFront = f.m_82490_(-5.0D);
        Vec3 leftTip = sideAnchorFront.m_82549_(right.m_82490_(23.0D));
        Vec3 rightTip = sideAnchorFront.m_82546_(right.m_82490_(23.0D));
        Vec3 leftHook = f.m_82490_(-29.0D).m_82549_(right.m_82490_(15.0D));
        Vec3 rightHook = f.m_82490_(-29.0D).m_82546_(right.m_82490_(15.0D));
        drawBeam(consumer, matrix, leftTip, leftHook, 1.35F,
                1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(consumer, matrix, rightTip, rightHook, 1.35F,
                1.0F, 0.78F, 0.34F, opacity * 0.72F);
        drawBeam(consumer, matrix, leftHook, neck, 1.05F,
                0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(consumer, matrix, rightHook, neck, 1.05F,
                0.68F, 0.46F, 1.0F, opacity * 0.58F);
        drawBeam(consumer, matrix, leftHook, rightHook, 0.86F,
                1.0F, 0.92F, 0.58F, opacity * 0.66F);

        Vec3 frontNeck = o.m_82549_(f.m_82490_(2.0D));
        drawBeam(consumer, matrix, frontNeck, neck, 0.82F,
                1.0F, 1.0F, 0.88F, opacity * flicker);
        // Three coaxial beams from neck to head give a layered shaft: a wide dim violet halo, a
        // gold body, and a thin near-white core that follows flicker.
        drawBeam(consumer, matrix, neck, head, 3.25F,
                0.34F, 0.18F, 0.68F, opacity * 0.24F);
        drawBeam(consumer, matrix, neck, head, 1.42F,
                1.0F, 0.78F, 0.36F, opacity * 0.72F);
        drawBeam(consumer, matrix, neck, head, 0.42F,
                1.0F, 1.0F, 0.92F, opacity * flicker);

        for (int i = 0; i < 10; i++) {
            // Rings are spaced 13.5 apart from depth 38, reaching 159.5 at i = 9. Each is clamped
            // to 2 units before the head, so on a short shaft (length 66.88) the later rings stack
            // at depth 64.88.
            double distance = 38.0D + i * 13.5D;
            double radius = 5.2D + (i % 2) * 1.25D;
            Vec3 center = f.m_82490_(-Math.min(distance, length - 2.0D));
            // Rings 0, 3, 6 and 9 are gold and the rest violet. Even rings spin one way and odd
            // rings spin the other, more slowly.
            float[] color = i % 3 == 0
                    ? new float[]{1.0F, 0.84F, 0.42F}
                    : new float[]{0.66F, 0.48F, 1.0F};
            drawOrientedRing(consumer, matrix, center, f, right, up, radius, 0.24F,
                    phase * (i % 2 == 0 ? 0.022F : -0.017F), color,
                    opacity * (0.46F + 0.10F * flicker));
        }

        // The pommel extends 10 units further back than the head, drawn as a wide dim beam under a
        // bright narrow one.
        Vec3 pommel = head.m_82546_(f.m_82490_(10.0D));
        drawBeam(consumer, matrix, head, pommel, 4.2F,
                0.48F, 0.28F, 0.82F, opacity * 0.36F);
        drawBeam(consumer, matrix, head, pommel, 1.05F,
                1.0F, 0.91F, 0.54F, opacity * 0.88F);

        // The wake appears only from grand phase 20. Its ten strands run from 120 units behind the
        // head, spread out 1.8× in radius, to just around the neck.
        if (entity.getGrandPhase() >= 20) {
            double wakeStart = 120.0D;
            for (int i = 0; i < 10; i++) {
                // Strand angles are spaced evenly by 2π/10 and rotate together with phase. Their
                // radii grow from 8.0 to 11.78 across the ten strands.
                double offset = phase * 0.13D + i * 6.2831855F / 10.0D;
                Vec3 radial = right.m_82490_(Math.cos(offset) * (8.0D + i * 0.42D))
                        .m_82549_(up.m_82490_(Math.sin(offset)
                                * (8.0D + i * 0.42D)));
                Vec3 wakeFront = head.m_82546_(
                        f.m_82490_(wakeStart)).m_82549_(radial.m_82490_(1.8D));
                Vec3 bladeFront = neck.m_82549_(radial.m_82490_(0.22D));
                float[] color = i % 2 == 0
                        ? new float[]{1.0F, 0.82F, 1.0F}
                        : new float[]{0.62F, 0.46F, 1.0F};
                drawBeam(consumer, matrix, wakeFront, bladeFront, 0.25F,
                        color[0], color[1], color[2], opacity * 0.42F);
            }
        }
        poseStack.m_85849_();
    }

    private void renderGrandTridentModel(PoseStack poseStack, MultiBufferSource bufferSource,
                                         Vec3 f, float progress, float opacity, float flicker) {
        // Yaw and pitch are recovered from the direction vector with atan2 and converted to
        // degrees, so the model can be rotated to face f.
        float horizontal = Mth.m_14116_((float) (f.f_82479_ * f.f_82479_
                + f.f_82481_ * f.f_82481_));
        float yaw = (float) (Mth.m_14136_(f.f_82479_, f.f_82481_)
                * 57.2957763671875D);
        float pitch = (float) (Mth.m_14136_(f.f_82480_, horizontal)
                * 57.2957763671875D);
        // The model size runs from 41.4 at progress 0 to 92 at progress 1.
        float size = 46.0F * (0.45F + progress * 0.55F) * 2.0F;

        VertexConsumer glow = bufferSource.m_6299_(
                RenderType.m_234338_(TEXTURE));
        // First pass: a larger (1.07×), faint violet shell at 20% of opacity. The second pass
        // below draws the gold body at normal size inside it.
        poseStack.m_85836_();
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_
                .m_252977_(yaw - 90.0F));
        poseStack.m_252781_(com.mojang.math.Axis.f_252403_
                .m_252977_(pitch + 90.0F));
        poseStack.m_85841_(size * 1.07F, size * 1.07F, size * 1.07F);
        poseStack.m_85837_(0.0D, 0.25D, 0.0D);
        // Both passes use the same rotations and the 0.25 offset, so only the scale and tint
        // differ between them.
        model.m_7695_(poseStack, glow, 15728880, OverlayTexture.f_118083_,
                0.46F, 0.24F, 0.92F, opacity * 0.20F);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_
                .m_252977_(yaw - 90.0F));
        poseStack.m_252781_(com.mojang.math.Axis.f_252403_
                .m_252977_(pitch + 90.0F));
        poseStack.m_85841_(size, size, size);
        poseStack.m_85837_(0.0D, 0.25D, 0.0D);
        model.m_7695_(poseStack, glow, 15728880, OverlayTexture.f_118083_,
                1.0F, 0.86F, 0.48F, opacity * (0.68F + flicker * 0.16F));
        poseStack.m_85849_();
    }

    private static void drawBladePlane(VertexConsumer consumer, org.joml.Matrix4f matrix,
                                       Vec3 tip, Vec3 shoulder, Vec3 neck, Vec3 wide,
                                       double shoulderWidth, double neckWidth,
                                       float red, float green, float blue, float opacity) {
        // The blade outline is tip → shoulder (widest) → neck. It is emitted as two four-vertex
        // groups sharing the tip and neck: left half, then right half with reversed winding.
        Vec3 leftShoulder = shoulder.m_82549_(wide.m_82490_(shoulderWidth));
        Vec3 rightShoulder = shoulder.m_82546_(wide.m_82490_(shoulderWidth));
        Vec3 leftNeck = neck.m_82549_(wide.m_82490_(neckWidth));
        Vec3 rightNeck = neck.m_82546_(wide.m_82490_(neckWidth));
        vertex(consumer, matrix, tip, red, green, blue, opacity * 0.86F);
        vertex(consumer, matrix, leftShoulder, red, green, blue, opacity);
        vertex(consumer, matrix, leftNeck, red, green, blue, opacity * 0.72F);
        // The centre of the neck is the dimmest point (52%), so the blade fades toward the shaft.
        vertex(consumer, matrix, neck, red, green, blue, opacity * 0.52F);
        vertex(consumer, matrix, tip, red, green, blue, opacity * 0.86F);
        vertex(consumer, matrix, neck, red, green, blue, opacity * 0.52F);
        vertex(consumer, matrix, rightNeck, red, green, blue, opacity * 0.72F);
        vertex(consumer, matrix, rightShoulder, red, green, blue, opacity);
        // Thin edge beams trace the blade outline so it stays visible when the plane is seen
        // edge-on.
        drawBeam(consumer, matrix, tip, leftShoulder, 0.16F,
                red, green, blue, opacity);
        drawBeam(consumer, matrix, tip, rightShoulder, 0.16F,
                red, green, blue, opacity);
        drawBeam(consumer, matrix, leftShoulder, leftNeck, 0.13F,
                red, green, blue, opacity * 0.82F);
        drawBeam(consumer, matrix, rightShoulder, rightNeck, 0.13F,
                red, green, blue, opacity * 0.82F);
    }

    private static void drawOrientedRing(VertexConsumer consumer, org.joml.Matrix4f matrix,
                                         Vec3 center, Vec3 normal, Vec3 right, Vec3 up,
                                         double radius, float thickness, float phase,
                                         float[] color, float opacity) {
        // The circle is drawn as 40 straight beam segments. The phase shifts the start angle so
        // the ring visibly spins.
        int segments = 40;
        for (int i = 0; i < segments; i++) {
            double first = i * 6.2831855F / segments + phase;
            double second = (i + 1) * 6.2831855F / segments + phase;
            Vec3 start = center.m_82549_(right.m_82490_(Math.cos(first) * radius))
                    .m_82549_(up.m_82490_(Math.sin(first) * radius));
            Vec3 end = center.m_82549_(right.m_82490_(Math.cos(second) * radius))
                    .m_82549_(up.m_82490_(Math.sin(second) * radius));
            drawBeam(consumer, matrix, start, end, thickness,
                    color[0], color[1], color[2], opacity);
        }
    }

    private static void renderEnhancedTrail(ThunderTridentEntity entity, float partialTicks,
                                            PoseStack poseStack, MultiBufferSource bufferSource,
                                            Vec3 motion) {
        Vec3 f = motion.m_82541_();
        // The trail length scales with speed and is clamped to 6..18. A speed of 3 gives 8.4, and
        // a speed of 1 gives 2.8, which is raised to 6.
        double length = Mth.m_14008_(motion.m_82553_() * 2.8D, 6.0D, 18.0D);
        Vec3 tipBack = f.m_82490_(-length);
        org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());

        // 核心尾迹：主色拖尾 + 白热芯，配色随形态对应
        Vec3 bladeBack = f.m_82490_(-2.2D);
        // judgmentOf must return an index from 0 to 3, since TRAILS has exactly four colour sets.
        float[][] c = TRAILS[JudgmentLook.judgmentOf(entity.look())];
        drawBeam(consumer, matrix, tipBack.m_82549_(bladeBack), bladeBack, 0.30F,
                c[0][0], c[0][1], c[0][2], 0.3F);
        // The core beam reaches only 78% of the trail length and is much brighter, so it reads as
        // a hot centre inside the dimmer outer beam.
        drawBeam(consumer, matrix, tipBack.m_82490_(0.78D).m_82549_(bladeBack), bladeBack,
                0.10F, c[1][0], c[1][1], c[1][2], 0.8F);

        // 旋转电弧：围绕飞行轴公转的螺旋电丝
        Vec3 right = f.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-7D) {
            right = f.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        right = right.m_82541_();
        Vec3 up = f.m_82537_(right).m_82541_();
        // Three arcs are spaced 120° apart and orbit over time. Each one is slightly wider,
        // shorter and greener than the last.
        double time = (entity.f_19797_ + partialTicks) * 0.85D;
        for (int i = 0; i < 3; i++) {
            double angle = time + i * 6.2831855F / 3.0D;
            double radius = 0.48D + i * 0.10D;
            Vec3 offset = right.m_82490_(Math.cos(angle) * radius)
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            // Each arc starts close to the trail axis (offset scaled by 0.22) and ends at its full
            // radius just ahead of the origin, which makes it spiral outward.
            Vec3 start = tipBack.m_82490_(0.72D - i * 0.10D).m_82549_(offset.m_82490_(0.22D));
            Vec3 end = f.m_82490_(0.18D).m_82549_(offset);
            drawBeam(consumer, matrix, start, end, 0.045F,
                    c[2][0], c[2][1] + i * 0.07F, c[2][2], 0.62F);
        }
    }

    // 电矛尾迹配色 [主色r,g,b][芯 r g b][弧 r g b]，按判决形态索引
    private static final float[][][] TRAILS = {
            {{1.0F, 0.62F, 0.18F}, {1.0F, 0.95F, 0.82F}, {1.0F, 0.78F, 0.42F}},
            {{0.85F, 0.06F, 0.08F}, {1.0F, 0.86F, 0.82F}, {0.9F, 0.12F, 0.1F}},
            {{1.0F, 0.42F, 0.1F}, {1.0F, 0.9F, 0.7F}, {1.0F, 0.55F, 0.2F}},
            {{0.2F, 0.6F, 1.0F}, {0.9F, 1.0F, 1.0F}, {0.4F, 0.85F, 1.0F}},
    };

    private static void drawBeam(VertexConsumer consumer, org.joml.Matrix4f matrix,
                                 Vec3 start, Vec3 end, float radius,
                                 float red, float green, float blue, float opacity) {
        Vec3 axis = end.m_82546_(start);
        // Segments with zero or near-zero length are skipped, since their side vector could not be
        // normalized.
        if (axis.m_82556_() < 1.0E-8D) {
            return;
        }
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 1.0E-7D) {
            side = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        // side and up are perpendicular to the beam and scaled to its radius. Two crossed quads
        // keep the beam visible from any angle, and the second quad is drawn at 72% opacity.
        side = side.m_82541_().m_82490_(radius);
        Vec3 up = axis.m_82541_().m_82537_(side.m_82541_()).m_82490_(radius);
        beamQuad(consumer, matrix, start, end, side, red, green, blue, opacity);
        beamQuad(consumer, matrix, start, end, up, red, green, blue, opacity * 0.72F);
    }

    private static void beamQuad(VertexConsumer consumer, org.joml.Matrix4f matrix,
                                 Vec3 start, Vec3 end, Vec3 side,
                                 float red, float green, float blue, float opacity) {
        // The start vertices get 18% of the opacity, so every beam fades toward its start and is
        // brightest at its end.
        vertex(consumer, matrix, start.m_82549_(side), red, green, blue, opacity * 0.18F);
        vertex(consumer, matrix, end.m_82549_(side), red, green, blue, opacity);
        vertex(consumer, matrix, end.m_82546_(side), red, green, blue, opacity);
        vertex(consumer, matrix, start.m_82546_(side), red, green, blue, opacity * 0.18F);
    }

    private static void vertex(VertexConsumer consumer, org.joml.Matrix4f matrix,
                               Vec3 point, float red, float green, float blue, float opacity) {
        // Positions are narrowed to float and passed through the current pose matrix. Each vertex
        // carries only a position and a colour.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_85950_(red, green, blue, opacity)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ThunderTridentEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(ThunderTridentEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                           double x, double y, double z) {
        // 天罚投影始终渲染，不做视锥剔除
        return entity.isGrandJudgment() || super.m_5523_(entity, frustum, x, y, z);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModClientSetup {
        private ModClientSetup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registration is queued with enqueueWork, not done directly in the event handler.
            event.enqueueWork(() -> EntityRenderers.m_174036_(
                    ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(),
                    ThunderTridentRenderer::new));
        }
    }
}
