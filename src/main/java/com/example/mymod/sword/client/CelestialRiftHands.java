package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

// First-person presentation of Celestial Rift: the vanilla hand render is replaced by the
// sword rig and the cast effects; the off hand draws nothing.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftHands {
    private CelestialRiftHands() {}

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !CelestialRiftPresentation.holds(mc.f_91074_)) return;
        if (e.getHand() != InteractionHand.MAIN_HAND) { e.setCanceled(true); return; }
        // Cancelled before the camera check, so the vanilla main hand stays hidden even on frames
        // where the rig is not drawn.
        e.setCanceled(true);
        if (mc.m_91288_() != mc.f_91074_) return;
        double now = CelestialRiftPresentation.now(e.getPartialTick());
        // Mirror the pose for a left-handed main arm.
        float side = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        CelestialRiftPresentation.FpFrame f = CelestialRiftPresentation.fpFrame(mc.f_91074_, now, side);
        PoseStack pose = e.getPoseStack();
        Vector3f pivot = cam(f.grip());
        Vector3f tip = cam(f.blade());
        Vector3f lead = cam(f.flat());
        // The equip animation lowers the sword.
        pivot.y -= 9.6f * e.getEquipProgress();
        // The push/pop confines the rig's placement transform, so the effects below draw in the
        // untouched pose.
        pose.m_85836_();
        CelestialRiftSwordRig.place(pose, pivot, tip, lead, 1.3f);
        CelestialRiftSwordRig.draw(pose, e.getMultiBufferSource(), e.getPackedLight(),
                mc.f_91074_.m_21205_(), mc.f_91074_);
        pose.m_85849_();
        // The same equip drop is passed on so the effects follow the lowered sword.
        CelestialRiftIaiFx.firstPerson(pose, e.getMultiBufferSource(), mc.f_91074_, f, now, side,
                9.6f * e.getEquipProgress());
    }

    // Maps a frame point to camera space: x and y kept, z reversed.
    static Vector3f cam(Vector3f world) {
        // Example: (1, 2, 3) becomes (1, 2, -3). A new vector is returned, so later edits such as
        // the pivot drop never touch the frame's vectors.
        return new Vector3f(world.x, world.y, -world.z);
    }
}
