// Stand-in for Mojang's RenderSystem: GL state calls are no-ops; the matrices and shader colour are kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private RenderSystem() {}

    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static final float[] SHADER_COLOR = {1F, 1F, 1F, 1F};

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void clear(int mask, boolean onMac) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, int texture) {}
    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    public static float[] getShaderColor() { return SHADER_COLOR; }
    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void applyModelViewMatrix() { modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }
    public static VertexSorting getVertexSorting() { return vertexSorting; }
    public static void runAsFancy(Runnable task) { task.run(); }
}
