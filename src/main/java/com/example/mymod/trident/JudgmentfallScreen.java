/*
 * Draws a client-side screen overlay from three intensities that GrandJudgmentSkyRenderer gives
 * for the current partial tick: a tinted vignette frame, thin streaks converging on the centre,
 * and a full-screen flash. The register handler adds render as a GUI overlay above the vanilla
 * vignette. render returns early when all three are negligible. Otherwise it sets blend and depth
 * state, queues every shape as quads into one shared buffer, submits that buffer once, and
 * restores depth testing and blending.
 */
package com.example.mymod.trident;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JudgmentfallScreen {
   private JudgmentfallScreen() {}

   @SubscribeEvent
   public static void register(RegisterGuiOverlaysEvent event) {
      event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "judgmentfall_grade",
            JudgmentfallScreen::render);
   }

   private static void render(ForgeGui gui,
         GuiGraphics graphics, float partial, int width, int height) {
      float grade = GrandJudgmentSkyRenderer.screenGrade(partial);
      float flash = GrandJudgmentSkyRenderer.screenFlash(partial);
      float rush = GrandJudgmentSkyRenderer.screenRush(partial);
      // All three blocks below use this same 0.01 threshold, so past this check at least one of
      // them adds quads and the single submit is never empty.
      if (grade <= 0.01F && flash <= 0.01F && rush <= 0.01F) return;

      graphics.m_280262_();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableDepthTest();
      RenderSystem.setShader(GameRenderer::m_172811_);
      Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();
      BufferBuilder b = Tesselator.m_85913_().m_85915_();
      b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

      int tone = GrandJudgmentSkyRenderer.screenTone();
      int light = GrandJudgmentSkyRenderer.flashTone();
      // Splits packed 0xRRGGBB values into channels; for example, tone 0x804020 gives tr=128,
      // tg=64 and tb=32, and any top byte is dropped.
      int tr = tone >> 16 & 255;
      int tg = tone >> 8 & 255;
      int tb = tone & 255;
      int fr = light >> 16 & 255;
      int fg = light >> 8 & 255;
      int fb = light & 255;

      // Darkness vignette: clear center, judgment-burning corners.
      if (grade > 0.01F) {
         // The inner rectangle is inset 24% horizontally and 20% vertically; at 400x200 that is
         // ix=96 and iy=40, giving a clear centre from (96,40) to (304,160).
         float ix = width * 0.24F;
         float iy = height * 0.20F;
         float[][] outer = {{0, 0}, {width, 0}, {width, height}, {0, height}};
         float[][] inner = {{ix, iy}, {width - ix, iy}, {width - ix, height - iy}, {ix, height - iy}};
         // At grade 1 the border alpha is 0.55*255, rounded to 140, so the screen edge never goes
         // fully opaque.
         int edge = alphaByte(grade * 0.55F * 255F);
         // Each pass builds one trapezoid from outer edge i→j to the matching inner edge, with
         // alpha fading to 0 at the inner rectangle. The four together make a gradient frame with
         // an untouched centre.
         for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            b.m_252986_(m, outer[i][0], outer[i][1], 0).m_6122_(tr, tg, tb, edge).m_5752_();
            b.m_252986_(m, inner[i][0], inner[i][1], 0).m_6122_(tr, tg, tb, 0).m_5752_();
            b.m_252986_(m, inner[j][0], inner[j][1], 0).m_6122_(tr, tg, tb, 0).m_5752_();
            b.m_252986_(m, outer[j][0], outer[j][1], 0).m_6122_(tr, tg, tb, edge).m_5752_();
         }
      }

      // Warp streaks rushing inward from the screen edge.
      if (rush > 0.01F) {
         float cx = width * 0.5F;
         float cy = height * 0.5F;
         // reach is the centre-to-corner distance, so the outer end at 1.05*reach lies beyond
         // every corner and streaks enter from offscreen.
         float reach = (float) Math.sqrt(cx * cx + cy * cy);
         long tick = Minecraft.m_91087_().f_91073_ == null ? 0
               : Minecraft.m_91087_().f_91073_.m_46467_();
         // Seeding from game time keeps the streak layout fixed within one tick and reshuffles it
         // each tick. With no level, the seed is 0 and the layout never changes.
         Random random = new Random(tick * 31L);
         int streaks = 46;
         for (int i = 0; i < streaks; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            float dx = (float) Math.cos(a);
            float dy = (float) Math.sin(a);
            float outer = reach * 1.05F;
            // Inner ends fall between 50% and 82% of reach, so no streak touches the centre.
            float inner = reach * (0.5F + 0.32F * random.nextFloat());
            float half = 0.6F + 1.8F * random.nextFloat();
            // (px,py) is perpendicular to the streak direction, scaled by a half-width between 0.6
            // and 2.4.
            float px = -dy * half;
            float py = dx * half;
            // Per-streak alpha is 35% to 75% of rush.
            int al = alphaByte(rush * (0.35F + 0.4F * random.nextFloat()) * 255F);
            b.m_252986_(m, cx + dx * outer + px, cy + dy * outer + py, 0).m_6122_(255, 236, 200, al).m_5752_();
            b.m_252986_(m, cx + dx * outer - px, cy + dy * outer - py, 0).m_6122_(255, 236, 200, al).m_5752_();
            // The two inner vertices coincide, so each quad renders as a triangle tapering to a
            // transparent point.
            b.m_252986_(m, cx + dx * inner, cy + dy * inner, 0).m_6122_(255, 236, 200, 0).m_5752_();
            b.m_252986_(m, cx + dx * inner, cy + dy * inner, 0).m_6122_(255, 236, 200, 0).m_5752_();
         }
      }

      if (flash > 0.01F) {
         int a = alphaByte(flash * 255F);
         b.m_252986_(m, 0, 0, 0).m_6122_(fr, fg, fb, a).m_5752_();
         b.m_252986_(m, 0, height, 0).m_6122_(fr, fg, fb, a).m_5752_();
         b.m_252986_(m, width, height, 0).m_6122_(fr, fg, fb, a).m_5752_();
         b.m_252986_(m, width, 0, 0).m_6122_(fr, fg, fb, a).m_5752_();
      }

      // Submits everything queued above in one draw. It must come after all quads are added and
      // before depth and blend state are restored.
      Tesselator.m_85913_().m_85914_();
      RenderSystem.enableDepthTest();
      RenderSystem.disableBlend();
   }

   /**
    * Rounds, then clamps to 0..255; for example, 139.6 gives 140, 300 gives 255 and -3 gives 0.
    */
   private static int alphaByte(float v) {
      return Math.max(0, Math.min(255, Math.round(v)));
   }
}
