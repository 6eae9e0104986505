// Stand-in for Minecraft's ModelPart: a named tree of parts with offsets, rotations and an initial pose; drawing is a no-op.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;

public final class ModelPart {
    /** x, y, z */ public float f_104200_, f_104201_, f_104202_;
    /** xRot, yRot, zRot */ public float f_104203_, f_104204_, f_104205_;
    /** xScale, yScale, zScale */ public float f_233553_ = 1F, f_233554_ = 1F, f_233555_ = 1F;
    /** visible */ public boolean f_104207_ = true;
    /** skipDraw */ public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart() { this(List.of(), Map.of()); }

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** A box of the part, in pixels. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
    /** hasChild */ public boolean m_233562_(String name) { return children.containsKey(name); }
    /** getAllParts */ public Stream<ModelPart> m_171331_() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_)); }
    /** storePose */ public PartPose m_171308_() { return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }
    /** setInitialPose */ public void m_233560_(PartPose pose) { initialPose = pose; }
    /** getInitialPose */ public PartPose m_233566_() { return initialPose; }
    /** resetPose */ public void m_233569_() { m_171322_(initialPose); }
    /** loadPose */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_;
        f_233553_ = 1F; f_233554_ = 1F; f_233555_ = 1F;
    }
    /** copyFrom */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_; f_233554_ = other.f_233554_; f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
    }
    /** translateAndRotate */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1F || f_233554_ != 1F || f_233555_ != 1F) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }
    /** render */ public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) { m_104306_(pose, out, light, overlay, 1F, 1F, 1F, 1F); }
    /** render(tinted): the part's transform is applied to its children; no vertices are drawn */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) child.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }
}
