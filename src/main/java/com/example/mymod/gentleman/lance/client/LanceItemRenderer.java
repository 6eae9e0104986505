/*
 * Renders the lance item in two forms: a single textured quad for inventory, frames and the
 * ground, and the full LanceRig model in hand. The Forge item extensions supply one lazily built
 * renderer and the main-hand arm pose for players. In third person the item is skipped while
 * LanceLayer.drawing is set, because LanceLayer's pre-render hook raises that flag for a lance
 * holder and its layer draws the rig itself with motion-driven cloth.
 */
package com.example.mymod.gentleman.lance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The lance as an item: a flat icon in the inventory, on the ground and in
 * frames, and the full rig when held.
 */
public final class LanceItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * One renderer is built on the first getCustomRenderer call and reused after that.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private LanceItemRenderer renderer;

        @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) {
                Minecraft mc = Minecraft.m_91087_();
                renderer = new LanceItemRenderer(mc);
            }
            return renderer;
        }

        @Override public HumanoidModel.ArmPose getArmPose(LivingEntity entity,
                InteractionHand hand, ItemStack stack) {
            // Only a player's main hand gets the lance pose; any other hand or entity gets null.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player
                    ? LanceArmPoses.pose() : null;
        }
    };

    private LanceItemRenderer(Minecraft mc) {
        super(mc.m_167982_(), mc.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        switch (context) {
            case GUI, FIXED, GROUND -> icon(pose, buffers, light,
                    context == ItemDisplayContext.GROUND);
            // LanceLayer.Frame.pre sets the flag before a lance holder is rendered and post clears
            // it, so in between this draw would repeat the layer's.
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                // The player layer already draws it in third person.
                if (LanceLayer.drawing) return;
                held(pose, buffers, light);
            }
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND ->
                    held(pose, buffers, light);
            default -> held(pose, buffers, light);
        }
    }

    /** A flat textured quad rather than the whole rig. */
    private static void icon(PoseStack pose, MultiBufferSource buffers, int light, boolean ground) {
        // The quad spans the unit square at depth 0.5, the middle of the item box, and its texture
        // v runs from 1 at the bottom to 0 at the top so the icon is upright.
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_110458_(LanceRig.ICON));
        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float z = 0.5F;
        vertex(consumer, matrix, normal, 0, 0, z, 0, 1, light);
        vertex(consumer, matrix, normal, 1, 0, z, 1, 1, light);
        vertex(consumer, matrix, normal, 1, 1, z, 1, 0, light);
        vertex(consumer, matrix, normal, 0, 1, z, 0, 0, light);
        pose.m_85849_();
    }

    /**
     * Each vertex is opaque white with no overlay tint, and its normal faces +z in the current
     * pose.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float z, float u, float w, int light) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, w)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0, 0, 1)
                .m_5752_();
    }

    /**
     * Held views use fixed cloth angles of 20 and 10 degrees, unlike LanceLayer, which works them
     * out from the player's motion each frame.
     */
    private static void held(PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // To the centre of the item's unit box.
        pose.m_85837_(0.5, 0.5, 0.5);
        // Lay the rig on its side so it points away from the hand.
        pose.m_252781_(Axis.f_252529_.m_252977_(90F));
        // Then move it to the grip.
        pose.m_85837_(0, 0.71875D, 0.06D);
        pose.m_85841_(1F, 1F, 1F);
        LanceRig.draw(pose, buffers, light, 20F, 10F, 0.5F);
        pose.m_85849_();
    }
}
