// Stand-in for Mojang's RenderSystem: render state is kept where the mod reads it back; nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(int source, int destination) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) {}
    public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
    public static float[] getShaderColor() { return SHADER_COLOR.clone(); }
    public static void clear(int mask, boolean onMac) {}
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    private static final com.mojang.blaze3d.vertex.PoseStack MODEL_VIEW_STACK = new com.mojang.blaze3d.vertex.PoseStack();
    private static Matrix4f projection = new Matrix4f();
    private static com.mojang.blaze3d.vertex.VertexSorting vertexSorting = com.mojang.blaze3d.vertex.VertexSorting.f_276633_;
    public static com.mojang.blaze3d.vertex.PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static com.mojang.blaze3d.vertex.VertexSorting getVertexSorting() { return vertexSorting; }
    public static void setProjectionMatrix(Matrix4f matrix, com.mojang.blaze3d.vertex.VertexSorting sorting) { projection = new Matrix4f(matrix); vertexSorting = sorting; }
}
