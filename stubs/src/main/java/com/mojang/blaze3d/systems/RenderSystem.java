// Stand-in for Mojang's RenderSystem: GL state changes are no-ops; the matrices are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.f_276450_;

    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(int source, int destination) {}
    public static void clear(int mask, boolean onMac) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void depthMask(boolean flag) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void applyModelViewMatrix() {}
    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    /**
     * Reads the stack's top pose live, so changes show without applyModelViewMatrix, unlike
     * Mojang's RenderSystem, which returns the matrix copied at the last apply.
     */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_STACK.m_85850_().m_252922_(); }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static VertexSorting getVertexSorting() { return sorting; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting order) { projection = new Matrix4f(matrix); sorting = order; }

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcColor, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstColor,
                                         com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {}
    public static void runAsFancy(Runnable task) { task.run(); }

    public static void setShaderTexture(int unit, int texture) {}
}
