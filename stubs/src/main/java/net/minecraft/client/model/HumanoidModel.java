// Stand-in for Minecraft's HumanoidModel: the body and arm parts the mod poses, and arm poses.
package net.minecraft.client.model;

import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    /** body */ public final ModelPart f_102810_ = new ModelPart(0, Map.of());
    /** rightArm */ public final ModelPart f_102811_ = new ModelPart(0, Map.of());
    /** leftArm */ public final ModelPart f_102812_ = new ModelPart(0, Map.of());

    /** How a held item poses the arms; Forge lets mods add their own. */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose(false, null);
        public static final ArmPose BLOCK = new ArmPose(false, null);

        private final boolean twoHanded;
        private final AnimationTransform transform;

        private ArmPose(boolean twoHanded, AnimationTransform transform) {
            this.twoHanded = twoHanded;
            this.transform = transform;
        }

        /** Forge: a custom pose whose transform is applied to the model for the holding arm. */
        public static ArmPose create(String name, boolean twoHanded, AnimationTransform transform) {
            return new ArmPose(twoHanded, transform);
        }

        public boolean isTwoHanded() { return twoHanded; }
        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            if (transform != null) transform.apply(model, entity, arm);
        }
    }

    @FunctionalInterface
    public interface AnimationTransform {
        void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
    }
}
