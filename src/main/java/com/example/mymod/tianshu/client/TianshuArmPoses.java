/*
 * Registers one custom humanoid arm pose on the client and supplies it when a player holds the
 * sword in the main hand. clientSetup creates the pose on the main thread, and until that work has
 * run, pose stays null and EXTENSIONS hands out null. When the model is posed, apply reads a frame
 * from TianshuPresentation and TianshuChoreo's solve, twists the body and sets the blade arm's
 * rotations. It then blends the other arm first toward the frame's off-hand pitch and spread,
 * weighted by activity, and after that toward the solved off-hand pose.
 */
package com.example.mymod.tianshu.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The third-person arm pose for the Tianshu sword, driven by {@link TianshuChoreo}'s solve for
 * the blade arm, the body twist and the off arm.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TianshuArmPoses {

    private TianshuArmPoses() {
    }

    // Created once during client setup.
    private static HumanoidModel.ArmPose pose;

    /** When set, {@link #apply} leaves the model untouched. */
    static boolean firstPersonArm;

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers creation to the main thread, and the null check keeps the pose from
        // being created more than once if this work runs again.
        event.enqueueWork(() -> {
            if (pose == null) {
                pose = HumanoidModel.ArmPose.create(
                        "FANTASYWEAPONS_TIANSHU", false, TianshuArmPoses::apply);
            }
        });
    }

    /** Gives a player's main hand the custom pose. */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Off-hand uses, non-player holders and any call made before client setup all get
            // null.
            return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? pose : null;
        }
    };

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (firstPersonArm) {
            return;
        }
        boolean leftHanded = TianshuPresentation.leftHanded(entity);

        // Only the call for the arm holding the blade poses the model.
        if ((arm == HumanoidArm.LEFT) != leftHanded) {
            // For a right-handed holder the RIGHT call goes on, because false != false is false,
            // and the LEFT call returns here; a left-handed holder flips this.
            return;
        }

        float speed = Minecraft.m_91087_().m_91296_();
        double now = TianshuPresentation.now(speed);
        TianshuPresentation.TpFrame frame = TianshuPresentation.tpFrame(entity, now);
        TianshuChoreo.Solve pose = frame.solve();
        ModelPart blade = leftHanded ? model.f_102812_ : model.f_102811_;
        ModelPart hand = leftHanded ? model.f_102811_ : model.f_102812_;

        // Twist the body and move both shoulder pivots around with it.
        float bodyYaw = -pose.twist();
        // Below 1e-4 radians of twist, the pivots keep their own values. Otherwise each shoulder
        // sits on a circle of radius 5, so a twist of π/2 gives one pivot 5 and 0 and the other -5
        // and 0.
        if (Math.abs(bodyYaw) > 1.0e-4F) {
            model.f_102810_.f_104204_ = bodyYaw;
            model.f_102811_.f_104202_ = Mth.m_14031_(bodyYaw) * 5.0F;
            model.f_102811_.f_104200_ = -Mth.m_14089_(bodyYaw) * 5.0F;
            model.f_102812_.f_104202_ = -Mth.m_14031_(bodyYaw) * 5.0F;
            model.f_102812_.f_104200_ = Mth.m_14089_(bodyYaw) * 5.0F;
        }

        blade.f_104203_ = pose.rx();
        blade.f_104204_ = pose.ry();
        blade.f_104205_ = pose.rz();

        float ferry = TianshuPresentation.activity(entity.m_19879_(), now);
        if (ferry > 0.001F) {
            float side = leftHanded ? -1.0F : 1.0F;
            // The off-hand targets come in degrees and are converted to radians, and the roll
            // target is negated by side so that a left-handed holder mirrors it.
            float tx = -frame.pose().offPitch() * 0.017453292F;
            float ty = 0.0F;
            float tz = -side * frame.pose().offSpread() * 0.017453292F;
            hand.f_104203_ = Mth.m_14179_(ferry, hand.f_104203_, tx);
            hand.f_104204_ = Mth.m_14179_(ferry, hand.f_104204_, ty);
            hand.f_104205_ = Mth.m_14179_(ferry, hand.f_104205_, tz);
        }

        // Blend the off arm toward the solved off-hand pose.
        float concern = pose.offWeight();
        // This blend runs after the activity blend, so an off weight of 1 replaces that result
        // outright.
        if (concern > 0.001F) {
            hand.f_104203_ = Mth.m_14179_(concern, hand.f_104203_, pose.lx());
            hand.f_104204_ = Mth.m_14179_(concern, hand.f_104204_, pose.ly());
            hand.f_104205_ = Mth.m_14179_(concern, hand.f_104205_, pose.lz());
        }
    }
}
