package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The first-person spear: while it is held, vanilla's main-hand render is
 * cancelled and the spear is drawn instead, posed by the evaluated
 * choreography.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentHands {

    private JudgmentHands() {
    }

    @SubscribeEvent
    public static void hand(final RenderHandEvent event) {
        final Minecraft mc = Minecraft.m_91087_();
        final LocalPlayer player = mc.f_91074_;

        if (player == null || !player.m_6084_() || !JudgmentPresentation.holds(player)) {
            return;
        }
        // The off hand stays with vanilla.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Always cancel vanilla's main hand while the spear is held.
        event.setCanceled(true);
        // Cancelling happens before this check, so the vanilla main hand stays hidden in every
        // view while the spear is held.
        if (mc.m_91288_() != player) {
            // Only draw when viewing from the player's own eyes.
            return;
        }

        // The value is +1 for a right main arm and -1 for a left one, mirroring the pose.
        final float side = player.m_5737_() == HumanoidArm.RIGHT ? 1f : -1f;
        final double now = JudgmentPresentation.now(event.getPartialTick());
        final JudgmentPresentation.FpFrame frame = JudgmentPresentation.fpFrame(player, now, side);
        final JudgmentChoreo.Held held = frame.held();

        // Equip dip: the spear sinks with the equip progress.
        final float dip = event.getEquipProgress() * 9.6f;
        // Only the pommel takes the dip and the 1/16 scale. At full equip progress it drops 9.6/16
        // = 0.6 units.
        final Vector3f pommel = cam(held.pommel()).add(0, -dip, 0).div(16f);
        final Vector3f shaft = cam(held.shaft());
        final Vector3f flat = cam(held.flat());

        JudgmentSpear.draw(
                event.getMultiBufferSource(),
                event.getPoseStack().m_85850_().m_252922_(),
                new Vec3(pommel.x, pommel.y, pommel.z),
                new Vec3(shaft.x, shaft.y, shaft.z),
                new Vec3(flat.x, flat.y, flat.z),
                2.0f, 1f, frame.glow(), 1f, Vec3.f_82478_,
                JudgmentLook.spear(player.m_21205_()));
    }

    /** Choreography space to the camera-space convention drawn here (z reflected). */
    private static Vector3f cam(final Vector3f c) {
        // Reflecting z twice returns the original vector.
        return new Vector3f(c.x, c.y, -c.z);
    }
}
