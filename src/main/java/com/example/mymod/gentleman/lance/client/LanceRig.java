package com.example.mymod.gentleman.lance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The lance model: a shaft along +y from the butt with a pennant at the head. There is no model
 * art, so the shaft and pennant are plain textured strips of the lance's texture.
 */
public final class LanceRig {

    public static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/change_everything.png");
    private static final ResourceLocation TEXTURE = new ResourceLocation("fantasyweapons", "textures/entity/lance.png");
    /** Shaft length and half-width, and the pennant's size, in model units at scale 1. */
    private static final float LENGTH = 3.2F, HALF = 0.04F, PENNANT = 0.6F;

    private LanceRig() {}

    /** Moves the pose to the butt (pixels, body space) and turns it into lance space; scale is pixels per block. */
    public static void place(PoseStack pose, Vector3f butt, Matrix3f basis, float scale) {
        pose.m_252880_(butt.x / scale, butt.y / scale, butt.z / scale);
        pose.m_252781_(new Quaternionf().setFromNormalized(basis));
    }

    /** Draws the lance with its pennant turned by pitch and yaw (degrees), at the given size. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, float pitch, float yaw, float scale) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float len = LENGTH * scale / 0.5F, half = HALF * scale / 0.5F;
        quad(vc, m, n, light, -half, 0, 0, half, 0, 0, half, len, 0, -half, len, 0);
        // The pennant hangs from just below the head, swung by the cloth angles.
        float p = PENNANT * scale / 0.5F;
        float dy = (float) Math.sin(Math.toRadians(pitch)) * p * 0.5F;
        float dx = (float) Math.cos(Math.toRadians(yaw)) * p, dz = (float) Math.sin(Math.toRadians(yaw)) * p;
        float top = len * 0.92F, bottom = top - p * 0.5F;
        quad(vc, m, n, light, 0, top, 0, dx, top + dy, dz, dx, bottom + dy, dz, 0, bottom, 0);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, int light,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        vertex(vc, m, n, light, x0, y0, z0, 0, 1);
        vertex(vc, m, n, light, x1, y1, z1, 1, 1);
        vertex(vc, m, n, light, x2, y2, z2, 1, 0);
        vertex(vc, m, n, light, x3, y3, z3, 0, 0);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, int light, float x, float y, float z, float u, float v) {
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
    }
}
