// Stand-in for Minecraft's HumanoidModel: head, hat, body, arms and legs, swung as vanilla walks them.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** head, hat, body, rightArm, leftArm, rightLeg, leftLeg */
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    /** crouching */ public boolean f_102817_;
    /** rightArmPose, leftArmPose */ public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        super(RenderType::m_110458_);
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** The parts' places in the vanilla layer, in pixels from the neck. */
    public static ModelPart bakeHumanoid() {
        java.util.Map<String, ModelPart> parts = new java.util.LinkedHashMap<>();
        parts.put("head", part(0F, 0F, 0F));
        parts.put("hat", part(0F, 0F, 0F));
        parts.put("body", part(0F, 0F, 0F));
        parts.put("right_arm", part(-5F, 2F, 0F));
        parts.put("left_arm", part(5F, 2F, 0F));
        parts.put("right_leg", part(-1.9F, 12F, 0F));
        parts.put("left_leg", part(1.9F, 12F, 0F));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z) {
        ModelPart p = new ModelPart(List.of(new ModelPart.Cube(-2F, -2F, -2F, 2F, 10F, 2F)), java.util.Map.of());
        p.m_233560_(net.minecraft.client.model.geom.PartPose.m_171419_(x, y, z));
        p.m_233569_();
        return p;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        f_102810_.f_104204_ = 0F;
        f_102810_.f_104203_ = 0F;
        f_102811_.f_104202_ = 0F; f_102811_.f_104200_ = -5F;
        f_102812_.f_104202_ = 0F; f_102812_.f_104200_ = 5F;
        f_102811_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 2F * limbSwingAmount * 0.5F;
        f_102812_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 2F * limbSwingAmount * 0.5F;
        f_102811_.f_104204_ = 0F; f_102811_.f_104205_ = 0F;
        f_102812_.f_104204_ = 0F; f_102812_.f_104205_ = 0F;
        f_102813_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0F; f_102813_.f_104205_ = 0F;
        f_102814_.f_104204_ = 0F; f_102814_.f_104205_ = 0F;
        if (f_102609_) {
            f_102813_.f_104203_ = -1.4137167F; f_102813_.f_104204_ = 0.31415927F; f_102813_.f_104205_ = 0.07853982F;
            f_102814_.f_104203_ = -1.4137167F; f_102814_.f_104204_ = -0.31415927F; f_102814_.f_104205_ = -0.07853982F;
        }
        f_102809_.m_104315_(f_102808_);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : List.of(f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_)) {
            p.m_104306_(pose, out, light, overlay, r, g, b, a);
        }
    }


    /** Forge's IArmPoseTransformer: poses the model's arm on one side. */
    @FunctionalInterface
    public interface ArmPoseTransformer {
        void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
    }

    public static final class ArmPose {
        private static final List<ArmPose> VALUES = new ArrayList<>();
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        public static final ArmPose ITEM = new ArmPose("ITEM", false, null);
        public static final ArmPose BLOCK = new ArmPose("BLOCK", false, null);
        public static final ArmPose BOW_AND_ARROW = new ArmPose("BOW_AND_ARROW", true, null);
        public static final ArmPose THROW_SPEAR = new ArmPose("THROW_SPEAR", false, null);

        private final String name;
        private final boolean twoHanded;
        private final ArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, ArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
            VALUES.add(this);
        }

        /** Forge's extension: a new arm pose whose transformer poses the arm. */
        public static ArmPose create(String name, boolean twoHanded, ArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }
    }
}
