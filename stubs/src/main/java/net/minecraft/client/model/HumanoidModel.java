// Stand-in for Minecraft's HumanoidModel: its posed parts, and the arm poses (Forge lets mods add one).
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    /** head */ public final ModelPart f_102808_ = new ModelPart();
    /** body */ public final ModelPart f_102810_ = new ModelPart();
    /** rightArm */ public final ModelPart f_102811_ = new ModelPart();
    /** leftArm */ public final ModelPart f_102812_ = new ModelPart();
    /** rightLeg */ public final ModelPart f_102813_ = new ModelPart();
    /** leftLeg */ public final ModelPart f_102814_ = new ModelPart();
    /** rightArmPose, leftArmPose */ public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;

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
