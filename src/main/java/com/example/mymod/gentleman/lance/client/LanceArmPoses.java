package com.example.mymod.gentleman.lance.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The third-person arm pose for the lance: the lance arm points along the solved pole, lifted with
 * the pose, and the off arm reaches for the shaft as far as the pose's two-hand weight.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LanceArmPoses {

    private static HumanoidModel.ArmPose pose;

    private LanceArmPoses() {}

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            if (pose == null) pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_LANCE", false, LanceArmPoses::apply);
        });
    }

    /** The lance's pose, or null until client setup has created it. */
    public static HumanoidModel.ArmPose pose() {
        return pose;
    }

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        boolean leftHanded = LancePresentation.leftHanded(entity);
        if ((arm == HumanoidArm.LEFT) != leftHanded) return;
        double now = LancePresentation.now(Minecraft.m_91087_().m_91296_());
        LanceChoreo.Pose choreo = LancePresentation.tpPose(entity, now);
        LanceChoreo.Solve solve = LanceChoreo.solve(choreo, leftHanded);
        ModelPart main = leftHanded ? model.f_102812_ : model.f_102811_;
        ModelPart off = leftHanded ? model.f_102811_ : model.f_102812_;
        // The arm hangs along +y; raise it by the lift and aim it along the lance's swing.
        main.f_104203_ = -Mth.f_13994_ * 0.5F * (0.3F + 0.7F * choreo.lift());
        main.f_104204_ = -solve.twist();
        main.f_104205_ = 0F;
        if (choreo.two() > 0.01F) {
            off.f_104203_ = Mth.m_14179_(choreo.two(), off.f_104203_, main.f_104203_);
            off.f_104204_ = Mth.m_14179_(choreo.two(), off.f_104204_, -main.f_104204_);
        }
    }
}
