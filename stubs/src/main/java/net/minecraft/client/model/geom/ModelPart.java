// Stand-in for Minecraft's ModelPart: a pose (offset and rotation); drawing is a no-op.
package net.minecraft.client.model.geom;

public final class ModelPart {
    /** x, y, z */ public float f_104200_, f_104201_, f_104202_;
    /** xRot, yRot, zRot */ public float f_104203_, f_104204_, f_104205_;
    /** visible */ public boolean f_104207_ = true;
    private final java.util.Map<String, ModelPart> children;
    private final float[] initialPose = new float[6];

    public ModelPart(java.util.Map<String, ModelPart> children) { this.children = children; }
    public ModelPart() { this(java.util.Map.of()); }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }
    /** resetPose */
    public void m_233569_() {
        f_104200_ = initialPose[0]; f_104201_ = initialPose[1]; f_104202_ = initialPose[2];
        f_104203_ = initialPose[3]; f_104204_ = initialPose[4]; f_104205_ = initialPose[5];
    }
    /** render(tinted): drawing is a no-op */ public void m_104306_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {}
    /** render: drawing is a no-op */ public void m_104301_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay) {}
}
