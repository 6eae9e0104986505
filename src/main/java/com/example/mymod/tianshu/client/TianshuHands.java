package com.example.mymod.tianshu.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.RenderHandEvent;

import org.joml.Vector3f;

/**
 * First-person drawing of the Tianshu sword in place of the vanilla hand, posed from the
 * running performance and mirrored for the main arm.
 */
final class TianshuHands {
    private TianshuHands() {
    }

    static void render(RenderHandEvent e, AbstractClientPlayer player) {
        double now = TianshuPresentation.now(e.getPartialTick());
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        // The mirror flips x, so a left main arm gets the same pose reflected.
        float mirror = right ? 1 : -1;
        TianshuPresentation.FpFrame frame = TianshuPresentation.fpFrame(player.m_19879_(), now, mirror);
        if (e.getHand() != InteractionHand.MAIN_HAND) {
            // The off hand is hidden while the pose's two-hand weight is high.
            if (frame.pose().two() > 0.35f) {
                e.setCanceled(true);
            }
            return;
        }
        // The main hand is drawn entirely by the sword rig instead of vanilla.
        e.setCanceled(true);
        PoseStack ps = e.getPoseStack();
        Vector3f grip = cam(frame.grip());
        Vector3f blade = cam(frame.blade());
        Vector3f flat = cam(frame.flat());
        // The equip animation lowers the grip.
        float equip = e.getEquipProgress();
        // A full equip progress of 1 lowers the grip by 9.6 units; 0.5 lowers it by 4.8.
        float dip = equip * 9.6f;
        grip.y -= dip;
        ps.m_85836_();
        // First person uses scale 1.35; the third-person layer uses 0.85.
        TianshuSwordRig.place(ps, grip, blade, flat, 1.35f);
        TianshuSwordRig.draw(ps, e.getMultiBufferSource(), e.getPackedLight(), player.m_19879_());
        ps.m_85849_();
        // The blade effects are lowered with the same dip.
        TianshuBladeFx.firstPerson(ps, e.getMultiBufferSource(), player.m_19879_(), now, mirror, dip);
    }

    /** Table space (body +Z is back) to camera space (-Z is forward). */
    private static Vector3f cam(Vector3f v) {
        // Only z is negated; x and y carry over unchanged.
        return new Vector3f(v.x, v.y, -v.z);
    }
}
