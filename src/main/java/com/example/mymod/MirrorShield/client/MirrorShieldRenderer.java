/*
 * Draws the mirror shield item: a flat textured square in GUI, item-frame and ground contexts, and
 * otherwise a 3D model taken from a rig file. The model is drawn in two passes, first with the
 * base texture at the given light and then with a glow texture at full brightness. One renderer
 * instance is built lazily through EXTENSIONS, and the model part is loaded once on first use and
 * then shared.
 */
package com.example.mymod.MirrorShield.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MirrorShieldRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/mirror.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/mirror_glow.png");
    private static final ResourceLocation ICON =
            new ResourceLocation("fantasyweapons", "textures/item/mirror_shield.png");
    private static final float SIZE = 1.1f;
    /**
     * Loaded on the first 3D render and reused afterwards, so the rig file is read only once per
     * session.
     */
    private static ModelPart model;

    /**
     * Handed to the item so the client uses this renderer; the instance is created on first
     * request, when Minecraft's client is available.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private MirrorShieldRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) {
                renderer = new MirrorShieldRenderer(Minecraft.m_91087_());
            }
            return renderer;
        }
    };

    private MirrorShieldRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    private static ModelPart model() {
        if (model == null) {
            // Only the child part named mirror is taken from the loaded layer.
            model = RigLoader.load("/assets/fantasyweapons/models/entity/mirror_shield.json")
                    .layer().m_171564_().m_171324_("mirror");
        }
        return model;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay) {
        // flat icon in inventories, item frames and on the ground
        if (context == ItemDisplayContext.GUI
                || context == ItemDisplayContext.FIXED
                || context == ItemDisplayContext.GROUND) {
            icon(pose, buffers, light);
            return;
        }
        pose.m_85836_();
        // Flips y and z before the uniform SIZE scale, so the model is drawn 1.1 times larger with
        // those two axes mirrored.
        pose.m_85841_(1.0f, -1.0f, -1.0f);
        pose.m_85841_(SIZE, SIZE, SIZE);
        ModelPart root = model();
        root.m_233569_();
        root.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, overlay);
        // Glow pass uses full-bright light 0xF000F0, no overlay and a dark tint of 0.2, 0.2, 0.22,
        // so the glow texture shows dimly regardless of world light.
        root.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_,
                0.2f, 0.2f, 0.22f, 1.0f);
        // Pops the pose pushed above; without it the flip and scale would leak into whatever
        // renders next.
        pose.m_85849_();
    }

    /**
     * One quad spanning 0 to 1 in x and y at depth 0.5; v runs from 1 at the bottom edge to 0 at
     * the top, so the texture sits upright.
     */
    private static void icon(PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vertex = buffers.m_6299_(RenderType.m_110458_(ICON));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        org.joml.Matrix3f normal = pose.m_85850_().m_252943_();
        float depth = 0.5f;
        vertex(vertex, matrix, normal, 0.0f, 0.0f, depth, 0.0f, 1.0f, light);
        vertex(vertex, matrix, normal, 1.0f, 0.0f, depth, 1.0f, 1.0f, light);
        vertex(vertex, matrix, normal, 1.0f, 1.0f, depth, 1.0f, 0.0f, light);
        vertex(vertex, matrix, normal, 0.0f, 1.0f, depth, 0.0f, 0.0f, light);
    }

    private static void vertex(VertexConsumer vertex, Matrix4f matrix, org.joml.Matrix3f normal,
                               float x, float y, float z, float u, float v, int light) {
        // Each vertex is opaque white with no overlay and a normal facing +z, so only the texture
        // and the light value shade the icon.
        vertex.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, 0.0f, 0.0f, 1.0f).m_5752_();
    }
}
