/*
 * Registers a custom arm pose during client setup and decides, for each living entity, whether to
 * show that pose, the stock BLOCK pose or none. The decision rests on the entity's VictoryCast,
 * fetched from VictoryVisualRenderer. poseFor and the pose callback apply both read the same
 * timeline through state, which turns the current world time into target rotations and a blend
 * weight. apply then pulls both arm parts toward those targets and mirrors the roll for the left
 * arm. Until the setup work has run, pose is null and poseFor returns null.
 */
package com.example.mymod.victory.client;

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

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryArmPoses {
    /**
     * Created once inside the enqueued setup work; null means the pose is not registered yet.
     */
    private static HumanoidModel.ArmPose pose;

    private VictoryArmPoses() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The null check stops a repeated setup event from creating a second pose under the
            // same name.
            if (pose == null) {
                pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_VICTORY", true, VictoryArmPoses::apply);
            }
        });
    }

    public static HumanoidModel.ArmPose poseFor(LivingEntity entity) {
        if (pose == null || entity == null) return null;
        VictoryCast cast = VictoryVisualRenderer.cast(entity.m_19879_());
        // A self-charge with no main charge started shows BLOCK only while selfActive is set.
        if (cast != null && !cast.hasCharge() && cast.selfActive) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        // Without a main charge, the entity's own m_6117_ check also maps to BLOCK; once a charge
        // exists, the timeline pose wins.
        if (entity.m_6117_() && (cast == null || !cast.hasCharge())) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        // The custom pose is offered only when state finds a stage to show, so canceled or
        // uncharged casts fall back to vanilla posing.
        return state(entity) == null ? null : pose;
    }

    // Returns {xRot, right arm yRot, left arm yRot, zRot, blend weight}, or null when no pose applies.
    private static float[] state(LivingEntity entity) {
        VictoryCast cast = VictoryVisualRenderer.cast(entity.m_19879_());
        if (cast == null || !cast.hasCharge() || cast.canceled()) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;
        // Adding the partial tick gives fractional time, which keeps the blends smooth between
        // ticks.
        double now = mc.f_91073_.m_46467_() + mc.m_91296_();
        // Stages are tested newest first (second strike, follow-up, first strike, then charge or
        // hold), so a later stage overrides earlier ones once its timestamp has passed.
        if (cast.hasSecond() && now >= cast.secondAt) {
            double t = now - cast.secondAt;
            float weight = 1F - VictoryBrush.smooth(VictoryBrush.span(t, 8D, 8D));
            if (weight <= 0F) return null;
            float k = VictoryBrush.easeInOut((float) Mth.m_14008_(t / 4D, 0D, 1D));
            float y = Mth.m_14179_(k, -0.95F, 1.0F);
            return new float[]{-1.45F, y, y, 0.1F, weight};
        }
        if (cast.hasFollow() && now >= cast.followAt) {
            return new float[]{-1.45F, -0.95F, -0.95F, 0.1F,
                VictoryBrush.smooth(VictoryBrush.span(now, cast.followAt, 4D))};
        }
        if (cast.hasFirst() && now >= cast.firstAt) {
            double t = now - cast.firstAt;
            // With a follow-up pending, the first strike's pose is held for CHARGE_TICKS (30)
            // instead of 10 before it fades.
            double recovery = cast.followUp ? VictoryCast.CHARGE_TICKS : 10D;
            float weight = 1F - VictoryBrush.smooth(VictoryBrush.span(t, recovery, 8D));
            if (weight <= 0F) return null;
            float down = VictoryBrush.easeIn((float) Mth.m_14008_(t / 3D, 0D, 1D));
            return new float[]{Mth.m_14179_(down, -3.10F, -0.95F), 0F, 0F, Mth.m_14179_(down, 0.32F, 0.12F), weight};
        }

        // The raise is timed from holdAt when a hold was recorded, otherwise from chargeAt; k
        // stays 0 until release.
        double start = Double.isNaN(cast.holdAt) ? cast.chargeAt : cast.holdAt;
        float weight = VictoryBrush.smooth(VictoryBrush.span(now, start, 4D));
        float k = cast.released()
            ? VictoryBrush.easeOut(VictoryBrush.span(now, cast.releaseAt, cast.releaseTicks))
            : 0F;
        return new float[]{
            Mth.m_14179_(k, -1.15F, -3.10F),
            Mth.m_14179_(k, -0.5F, 0F),
            Mth.m_14179_(k, 0.5F, 0F),
            Mth.m_14179_(k, 0F, 0.32F),
            weight
        };
    }

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips the local player when its m_92176_().m_90612_() check holds, and acts only on the
        // call for the m_5737_ side, which then writes both arms so they move together.
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return;
        if (arm != entity.m_5737_()) return;
        float[] s = state(entity);
        if (s == null) return;
        float w = s[4];
        set(model.f_102811_, s[0], s[1], s[3], w);
        set(model.f_102812_, s[0], s[2], -s[3], w);
    }

    /**
     * Each rotation moves toward its target by weight w: a weight of 0 leaves the vanilla pose and
     * 1 replaces it fully.
     */
    private static void set(ModelPart part, float x, float y, float z, float w) {
        part.f_104203_ = Mth.m_14179_(w, part.f_104203_, x);
        part.f_104204_ = Mth.m_14179_(w, part.f_104204_, y);
        part.f_104205_ = Mth.m_14179_(w, part.f_104205_, z);
    }
}
