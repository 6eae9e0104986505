// Stand-in for Minecraft's ModelPart: a real tree of named parts with pose and visibility; rendering does nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Quaternionf;

public final class ModelPart {
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    /** x */ public float f_104200_;
    /** y */ public float f_104201_;
    /** z */ public float f_104202_;
    /** xRot */ public float f_104203_;
    /** yRot */ public float f_104204_;
    /** zRot */ public float f_104205_;
    /** xScale */ public float f_233553_ = 1;
    /** yScale */ public float f_233554_ = 1;
    /** zScale */ public float f_233555_ = 1;
    /** visible */ public boolean f_104207_ = true;

    /** A part with no cubes and no children. */
    public ModelPart() { this(0, Map.of()); }

    public ModelPart(int cubes, Map<String, ModelPart> children) {
        this.children = children;
    }

    /** getChild */ public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
    /** hasChild */ public boolean m_233562_(String name) { return children.containsKey(name); }
    /** getAllParts: this part and every part under it */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** loadPose */ public void m_171322_(PartPose pose) {
        f_104200_ = pose.x(); f_104201_ = pose.y(); f_104202_ = pose.z();
        f_104203_ = pose.xRot(); f_104204_ = pose.yRot(); f_104205_ = pose.zRot();
        f_233553_ = 1; f_233554_ = 1; f_233555_ = 1;
    }
    /** copyFrom: takes the other part's pose */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_; f_233554_ = other.f_233554_; f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
    }
    /** setInitialPose */ public void m_233560_(PartPose pose) { initialPose = pose; }
    /** resetPose */ public void m_233569_() { m_171322_(initialPose); }

    /** offsetPos */ public void m_252854_(org.joml.Vector3f v) { f_104200_ += v.x(); f_104201_ += v.y(); f_104202_ += v.z(); }
    /** offsetRotation */ public void m_253123_(org.joml.Vector3f v) { f_104203_ += v.x(); f_104204_ += v.y(); f_104205_ += v.z(); }
    /** offsetScale */ public void m_252899_(org.joml.Vector3f v) { f_233553_ += v.x(); f_233554_ += v.y(); f_233555_ += v.z(); }

    /** translateAndRotate: moves the pose into this part's frame (16 units to a block) */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    /** render */ public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {}
    /** render with colour */ public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {}
}
