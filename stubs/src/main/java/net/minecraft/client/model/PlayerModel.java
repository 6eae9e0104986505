// Stand-in for Minecraft's PlayerModel: only what this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve, rightSleeve, leftPants, rightPants, jacket */
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;

    public PlayerModel(boolean slim) { this(m_170825_(CubeDeformation.f_171458_, slim).m_171576_().m_171583_(64, 64), slim); }

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** createMesh: the humanoid parts and the player's outer layers */
    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(deformation, 0F);
        // The outer parts here are empty, at the zero pose, and slim is ignored, unlike Minecraft,
        // which gives them cubes, pivots and narrower arms for slim.
        for (String name : new String[] {"left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket", "ear", "cloak"}) {
            mesh.m_171576_().m_171599_(name, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
        return mesh;
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        for (ModelPart p : new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_,
                f_103374_, f_103375_, f_103376_, f_103377_, f_103378_}) p.f_104207_ = visible;
    }

    /** renderCloak: no cape is drawn here */
    public void m_103411_(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer out, int light, int overlay) {}
}
