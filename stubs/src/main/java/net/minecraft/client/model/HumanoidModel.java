// Stand-in for Minecraft's HumanoidModel: its posed parts, and the arm poses (Forge lets mods add one).
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** head */ public final ModelPart f_102808_;
    /** hat */ public final ModelPart f_102809_;
    /** body */ public final ModelPart f_102810_;
    /** rightArm */ public final ModelPart f_102811_;
    /** leftArm */ public final ModelPart f_102812_;
    /** rightLeg */ public final ModelPart f_102813_;
    /** leftLeg */ public final ModelPart f_102814_;
    /** crouching */ public boolean f_102817_;

    /** A model of blank parts. */
    public HumanoidModel() { this(blank()); }

    /** The model over a baked part tree holding the humanoid parts by their vanilla names. */
    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    private static ModelPart blank() {
        java.util.Map<String, ModelPart> parts = new java.util.LinkedHashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) parts.put(name, new ModelPart());
        return new ModelPart(0, parts);
    }

    /** createMesh: the humanoid parts at their vanilla pivots */
    public static net.minecraft.client.model.geom.builders.MeshDefinition m_170681_(
            net.minecraft.client.model.geom.builders.CubeDeformation deformation, float yOffset) {
        var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        var root = mesh.m_171576_();
        var cube = net.minecraft.client.model.geom.builders.CubeListBuilder.m_171558_();
        root.m_171599_("head", cube, net.minecraft.client.model.geom.PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("hat", cube, net.minecraft.client.model.geom.PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("body", cube, net.minecraft.client.model.geom.PartPose.m_171419_(0F, yOffset, 0F));
        root.m_171599_("right_arm", cube, net.minecraft.client.model.geom.PartPose.m_171419_(-5F, 2F + yOffset, 0F));
        root.m_171599_("left_arm", cube, net.minecraft.client.model.geom.PartPose.m_171419_(5F, 2F + yOffset, 0F));
        root.m_171599_("right_leg", cube, net.minecraft.client.model.geom.PartPose.m_171419_(-1.9F, 12F + yOffset, 0F));
        root.m_171599_("left_leg", cube, net.minecraft.client.model.geom.PartPose.m_171419_(1.9F, 12F + yOffset, 0F));
        return mesh;
    }

    /** setupAnim: the head follows the look, the arms and legs swing with the walk, the legs fold when riding */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        f_102810_.f_104204_ = 0F;
        f_102811_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * limbSwingAmount;
        f_102812_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        f_102813_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0F;
        f_102814_.f_104204_ = 0F;
        if (f_102609_) {
            f_102813_.f_104203_ = -1.4137167F; f_102813_.f_104204_ = 0.31415927F;
            f_102814_.f_104203_ = -1.4137167F; f_102814_.f_104204_ = -0.31415927F;
        }
        f_102809_.m_104315_(f_102808_);
    }

    /** renderToBuffer: drawing is a no-op */
    @Override
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer out, int light, int overlay,
                        float r, float g, float b, float a) {}
    /** rightArmPose, leftArmPose */ public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;

    /** Forge's IArmPoseTransformer: poses the model's arm on one side. */
    @FunctionalInterface
    public interface ArmPoseTransformer {
        void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
    }

    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        public static final ArmPose BLOCK = new ArmPose("BLOCK", false, null);

        private ArmPose(String name, boolean twoHanded, ArmPoseTransformer transformer) {
        }

        /** Forge's extension: a new arm pose whose transformer poses the arm. */
        public static ArmPose create(String name, boolean twoHanded, ArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }
    }
}
