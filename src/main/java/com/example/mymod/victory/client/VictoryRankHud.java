/*
 * Draws, above all other overlays, a tier readout to the right of the crosshair for the local
 * player's Victory cast, plus an amber edge glow after impactFlash. impactFlash stores a strength
 * and a timestamp in static fields; render reads them every frame, fading the glow with the square
 * of the time remaining and clearing it after 340 ms. The readout is taken from
 * VictoryVisualRenderer.cast: a timing bar for the current tier, then, for tiers 1 to 4, a popping
 * letter with a bloom and a bonus percentage. Registration listens on the mod bus.
 */
package com.example.mymod.victory.client;

import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Victory's own tier readout near the crosshair. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryRankHud {
	/**
	 * Indexed by tier; tier 0 has no letter, and render returns before it would be used.
	 */
	private static final String[] LETTERS = {"", "C", "B", "A", "S"};
	/**
	 * 0 means no glow; render resets it to 0 once the fade ends.
	 */
	private static float flash;
	private static long flashAt;

	private VictoryRankHud() {
	}

	/** Briefly lights the screen edges; the glow fades out over 340 ms. */
	static void impactFlash(float strength) {
		flash = strength;
		flashAt = Util.m_137550_();
	}

	private static void edgeGlow(GuiGraphics g, int w, int h, float s) {
		// Opacity is capped at 0.34: s = 0.5 gives 0.225, or alpha 57, while any s from about
		// 0.756 up gives the cap, alpha 86.
		int alpha = (int) (255 * Math.min(0.34F, 0.45F * s)) << 24;
		final int amber = 0xE8A040;
		// Top and bottom bands use vanilla gradients, the sides HudPainter.
		// The clear end keeps the amber colour at zero alpha.
		final int clear = 0x00E8A040;
		// Bands take a sixth of the width and a fifth of the height, never less than 12 pixels.
		int bandW = Math.max(12, w / 6);
		int bandH = Math.max(12, h / 5);
		g.m_280024_(0, 0, w, bandH, alpha | amber, clear);
		g.m_280024_(0, h - bandH, w, h, clear, alpha | amber);
		HudPainter p = HudPainter.begin(g, false);
		// Side bands mirror each other: the left one gets its opacity on its first colour stop and
		// the right one on its second.
		p.rectH(0, 0, bandW, h, clear, Math.min(0.34F, 0.45F * s), clear, 0F);
		p.rectH(w - bandW, 0, w, h, clear, 0F, clear, Math.min(0.34F, 0.45F * s));
		p.end();
	}

	@SubscribeEvent
	public static void register(RegisterGuiOverlaysEvent event) {
		event.registerAboveAll("victory_rank", VictoryRankHud::render);
	}

	private static void render(ForgeGui gui,
			GuiGraphics g, float partial, int w, int h) {
		Minecraft mc = Minecraft.m_91087_();
		if (flash > 0) {
			// edge falls from 1 at the flash to 0 at 340 ms and is squared, so at 170 ms the glow
			// is at 0.25 of its strength.
			float edge = 1F - (Util.m_137550_() - flashAt) / 340F;
			if (edge <= 0) {
				flash = 0;
			} else {
				edgeGlow(g, w, h, flash * edge * edge);
			}
		}
		// The glow is drawn before this return, so it still shows when f_92062_ is set.
		if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
			return;
		}
		VictoryCast cast = VictoryVisualRenderer.cast(mc.f_91074_.m_19879_());
		// A NaN holdAt means no hold has started.
		if (cast == null || Double.isNaN(cast.holdAt) || cast.canceled()) {
			return;
		}
		// World time plus the partial tick lets the bar and the pop move every frame, not just
		// every tick.
		double time = mc.f_91073_.m_46467_() + partial;
		// Once the first hit has happened, fade the readout out over 8 ticks,
		// starting 12 ticks later.
		float fade = cast.hasFirst()
				? 1F - VictoryBrush.smooth(
						VictoryBrush.span(time, cast.firstAt + 12D, 8D))
				: 1F;
		if (fade <= 0F) {
			return;
		}
		// The readout sits 64 pixels right of centre and 8 above it.
		int tier = cast.tierAt(time);
		float x = w / 2F + 64F;
		float y = h / 2F - 8F;

		// Timing bar for the current tier; full once released or at S.
		double progress = (time - cast.holdAt) / 9D;
		float fill = cast.released() || tier >= 4 ? 1F
				: Mth.m_14036_((float) progress - tier, 0F, 1F);
		int tierColor = VictoryCast.tierColor(tier);
		HudPainter p = HudPainter.begin(g, false);
		// A dark track 48 pixels wide and 3 pixels tall, with the coloured fill drawn over it.
		p.rect(x - 2, y + 22, x + 46, y + 25, 0x000000, 0.45F * fade);
		p.rect(x - 2, y + 22, x - 2 + 48 * fill, y + 25,
				tierColor, 0.95F * fade);
		p.end();
		// Tier 0 shows only the bar.
		if (tier <= 0) {
			return;
		}

		// First-entry pop plus a short-lived bloom in the tier's own colour.
		double since = Double.isNaN(cast.tierAt[tier]) ? 99D : time - cast.tierAt[tier];
		float pop = (float) (1.0D + 0.9D * Math.exp(-since * 0.55D));
		float spark = (float) Math.exp(-since * 0.4D);
		int c = tierColor;
		HudPainter glow = HudPainter.begin(g, true);
		glow.glow(x + 14, y + 8, 34 + 30 * spark, 12 + 8 * spark, c,
				(0.35F + 0.5F * spark) * fade, 0F);
		glow.end();
		PoseStack pose = g.m_280168_();
		pose.m_85836_();
		// Tilted, enlarged tier letter.
		float scale = 3.2F * pop;
		pose.m_252880_(x + 12, y + 8, 0);
		pose.m_252781_(Axis.f_252403_.m_252977_(-8F));
		pose.m_85841_(scale, scale, 1F);
		Component label = Component.m_237113_(LETTERS[tier])
				.m_130938_(s -> s.m_131136_(true).m_131155_(true));
		int width = mc.f_91062_.m_92852_(label);
		// Alpha is kept at 4 or more.
		int alpha = Mth.m_14045_((int) (fade * 255), 4, 255) << 24;
		// Eight copies shifted by one pixel in a dark colour outline the letter.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					g.m_280614_(mc.f_91062_, label, -width / 2 + dx, -4 + dy,
							alpha | 0x1A0A04, false);
				}
			}
		}
		g.m_280614_(mc.f_91062_, label, -width / 2, -4, alpha | c, false);
		pose.m_85849_();

		// Bonus percentage for the reached tier.
		Component bonus = Component.m_237113_("+" + Math.round(30F * tier) + "%");
		g.m_280614_(mc.f_91062_, bonus, (int) (x + 30), (int) (y + 11),
				alpha | 0xFFF1CC, true);
	}
}
