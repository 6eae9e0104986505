/*
 * Draws the first-person sheath, sword and effects in place of the vanilla main hand whenever
 * RebirthPresentation.holds accepts the player. RebirthPresentation.fpFrame supplies one frame per
 * call, with mouth, grip, axis, blade and flat vectors plus a glow value. Each vector goes through
 * cam and, for positions, the equip drop, before RebirthRig.place and the draw calls use it.
 * RebirthFx.firstPerson then draws effects from the same frame, time, side and drop.
 */
package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Replaces only the main-hand rendering while the sword is held. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthHands {
    private RebirthHands() {}

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !RebirthPresentation.holds(mc.f_91074_)
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        e.setCanceled(true); // without this we draw in addition to vanilla -> double sword
        // The event is already cancelled when this returns, so in that case nothing at all is
        // drawn for the main hand.
        if (mc.m_91288_() != mc.f_91074_) return; // never leak first-person into third person

        double now = RebirthPresentation.now(e.getPartialTick());
        // side is +1 for a right main arm and -1 otherwise; it mirrors the sheath's resting flat
        // (180 or -180 degrees) and is passed on to fpFrame and the effects.
        float side = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        RebirthPresentation.FpFrame fp = RebirthPresentation.fpFrame(mc.f_91074_, now, side);

        PoseStack pose = e.getPoseStack();
        // Equip progress times 9.6 lowers the mouth and grip together, e.g. 0.5 drops both by 4.8
        // units, so sheath and sword stay aligned while equipping.
        float equipDrop = e.getEquipProgress() * 9.6F;
        Vector3f mouth = cam(fp.mouth()).add(0.0F, -equipDrop, 0.0F);
        Vector3f axis = cam(fp.axis());

        // sheath
        pose.m_85836_();
        RebirthRig.place(pose, mouth, axis, cam(RebirthChoreo.restingFlat(fp.axis(), 180.0F * side)), 0.9F);
        RebirthRig.drawSheath(pose, e.getMultiBufferSource(), e.getPackedLight());
        pose.m_85849_();

        // sword
        Vector3f grip = cam(fp.grip()).add(0.0F, -equipDrop, 0.0F);
        pose.m_85836_();
        RebirthRig.place(pose, grip, cam(fp.blade()), cam(fp.flat()), 0.9F);
        RebirthRig.drawSword(pose, e.getMultiBufferSource(), e.getPackedLight(), fp.glow());
        pose.m_85849_();

        // effects
        RebirthFx.firstPerson(pose, e.getMultiBufferSource(), mc.f_91074_, fp, now, side, equipDrop);
    }

    /** Flips Z into camera space, which looks down -Z. */
    static Vector3f cam(Vector3f v) {
        // Builds a new vector, so the frame's own vectors are left as they were.
        return new Vector3f(v.x, v.y, -v.z);
    }
}
