// Stand-in for Minecraft's PlayerModel: the humanoid model with the player's outer layers.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve, rightSleeve, leftPants, rightPants, jacket */
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;
    private final boolean slim;

    public PlayerModel(boolean slim) { this(m_170825_(CubeDeformation.f_171458_, slim).bake(), slim); }

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** createMesh: the humanoid parts and the outer layers */
    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        return new MeshDefinition(() -> {
            ModelPart humanoid = HumanoidModel.bakeHumanoid();
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
                parts.put(name, humanoid.m_171324_(name));
            }
            for (String name : List.of("left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket", "ear", "cloak")) {
                parts.put(name, new ModelPart(List.of(), Map.of()));
            }
            return new ModelPart(List.of(), parts);
        });
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        for (ModelPart p : List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_,
                f_103374_, f_103375_, f_103376_, f_103377_, f_103378_)) p.f_104207_ = visible;
    }
    /** renderCloak: no cape is drawn here */
    public void m_103411_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer out, int light, int overlay) {}

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }
}
