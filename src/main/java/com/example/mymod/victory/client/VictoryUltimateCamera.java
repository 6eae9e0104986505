/*
 * Each client tick, progress eases toward 1 while the local ultimate is active and back toward 0
 * afterwards; meanwhile the view is forced to third person back, and the earlier camera type is
 * remembered. Each frame the FOV widens by up to 8 with the eased progress and narrows by the
 * decaying punch. The previous values are saved every tick so onComputeFov can interpolate by
 * partial tick. restore puts back the remembered camera type and zeroes progress, and runs on a
 * level change or once the ease-out has finished.
 */
package com.example.mymod.victory.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Third-person view for Victory's ultimate.
 *
 * While the local player's ultimate is active the camera is locked to
 * {@code CameraType.THIRD_PERSON_BACK} and the FOV is widened; the previous
 * camera type returns once the effect has eased out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryUltimateCamera {
	private static final float CAMERA_FOV_BOOST = 8F;
	private static final float ENTER_SPEED = 0.24F;
	private static final float EXIT_SPEED = 0.34F;

	/**
	 * Null means there is nothing to restore.
	 */
	private static CameraType previousCameraType;
	/**
	 * A change of client level restores the camera at once, so a forced view does not outlive its
	 * world.
	 */
	private static ClientLevel lastLevel;
	private static float previousProgress;
	private static float progress;
	private static float punch, previousPunch;

	/**
	 * Short FOV kick; the strongest pending kick wins and it decays each tick.
	 */
	static void punch(float amount) {
		// A weaker kick arriving during decay does not cut short a stronger one.
		punch = Math.max(punch, amount);
	}

	private VictoryUltimateCamera() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != lastLevel) {
			restore(mc);
			lastLevel = mc.f_91073_;
		}
		previousProgress = progress;
		previousPunch = punch;
		// Decays by 0.6 a tick: a kick of 1 falls to 0.6, then 0.36, and so on, and on the tenth
		// tick it drops below 0.01 and becomes 0.
		punch = punch * 0.60F;
		if (punch < 0.01F) {
			punch = 0;
		}
		boolean active = VictoryVisualRenderer.isLocalUltimateActive();
		if (active) {
			// Captured only on the first active tick, so the forced view itself is never the type
			// remembered.
			if (previousCameraType == null) {
				previousCameraType = mc.f_91066_.m_92176_();
			}
			// Reapplied every tick, so switching the view by hand during the ultimate is undone.
			if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
				mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
			}
		}
		float target = active ? 1F : 0F;
		float speed = target > progress ? ENTER_SPEED : EXIT_SPEED;
		// Entering from 0 gives 0.24, then about 0.42; leaving drops faster, by 34% of the
		// remaining gap each tick.
		progress = Mth.m_14179_(speed, progress, target);
		if (Math.abs(target - progress) < 0.001F) {
			progress = target;
		}
		// restore() also zeroes previousProgress, so no FOV change is left after the ease-out.
		if (!active && progress <= 0.001F) {
			restore(mc);
		}
	}

	@SubscribeEvent
	public static void onComputeFov(ViewportEvent.ComputeFov event) {
		// The partial tick is clamped to 0 to 1 before blending the two tick values.
		float strength = Mth.m_14179_((float) Mth.m_14008_(event.getPartialTick(), 0.0D, 1.0D), previousProgress, progress);
		if (strength <= 0.001F) {
			return;
		}
		float kick = Mth.m_14179_((float) Mth.m_14008_(event.getPartialTick(), 0.0D, 1.0D),
				previousPunch, punch);
		// At full progress the FOV gains 8; a punch of 1 takes away 4.
		event.setFOV(event.getFOV() + smooth(strength) * CAMERA_FOV_BOOST - kick * 4F);
	}

	private static void restore(Minecraft mc) {
		if (previousCameraType != null) {
			mc.f_91066_.m_92157_(previousCameraType);
		}
		previousCameraType = null;
		previousProgress = 0F;
		progress = 0F;
	}

	private static float smooth(float value) {
		// Smoothstep: 0.25 maps to about 0.156 and 0.5 to 0.5, so the FOV change starts and ends
		// gently.
		return value * value * (3F - 2F * value);
	}
}
