/*
 * On the first title-screen init, if FW_RIFT_HUD_PREVIEW holds a non-blank path, the window is
 * resized, GUI scale is set and a Sheet screen is opened. onClientTick then counts ticks,
 * screenshots the sheet at tick 30 on the day background, flips the shared night flag, screenshots
 * again at tick 40 and quits at 42. The Sheet lays out one row per HUD look and one column per
 * sample moment, and hands each cell a synthesized state to CelestialRiftHud.draw. All these parts
 * share out, started, tick and night.
 */
package com.example.mymod.sword.client;

import com.example.mymod.sword.CelestialRiftIaiTimeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

// Dev-only capture: when the environment variable names a directory, paints every HUD look at
// each sample moment on one sheet, screenshots it on a day and a night background, and quits.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftHudPreview {
    private CelestialRiftHudPreview() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_RIFT_HUD_PREVIEW";
    private static final String[] FAMILIES =
        {"\u754c\u7dda", "\u88c2\u5e1b", "\u8679\u932f", "\u661f\u8108", "\u5929\u89e3", "\u589c\u6df5"};
    private static final String[] MOMENTS =
        {"idle 2/5", "gained", "full", "stance 6", "window 15", "late 28", "draw", "cuts", "click"};

    private static Path out;
    private static boolean started;
    private static int tick = -1;
    private static boolean night;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started keeps the capture from restarting when the title screen is initialized again.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        started = true;
        out = Path.of(dir);
        Minecraft mc = Minecraft.m_91087_();
        // tick becomes 0 only inside this deferred task, so onClientTick ignores every tick until
        // the sheet has been opened.
        mc.m_6937_(() -> {
            try {
                // A failed directory creation is only logged; each later screenshot then fails and
                // logs on its own.
                Files.createDirectories(out);
            } catch (Exception e) {
                LOGGER.error("Rift HUD preview could not make {}", out, e);
            }
            // 2560x1440 at gui scale 2.
            mc.m_91268_().m_166447_(2560, 1440);
            mc.f_91066_.m_231928_().m_231514_(2);
            mc.m_5741_();
            mc.m_91152_(new Sheet());
            tick = 0;
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // tick stays at -1 until a capture begins, so normal play never reaches the steps below.
        if (event.phase != TickEvent.Phase.END || tick < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91265_() != null) return;
        // If another screen has replaced the sheet, it is reopened so the screenshots still show
        // the grid.
        if (!(mc.f_91080_ instanceof Sheet)) mc.m_91152_(new Sheet());
        tick++;
        // Timeline: day shot at 30, night backgrounds from 31, night shot at 40, quit at 42,
        // leaving several frames for the night backgrounds to be drawn.
        if (tick == 30) shoot(mc, "hud_day");
        if (tick == 31) night = true;
        if (tick == 40) shoot(mc, "hud_night");
        if (tick == 42) {
            LOGGER.info("Rift HUD preview done: {}", out.toAbsolutePath());
            mc.m_91395_();
        }
    }

    private static void shoot(Minecraft mc, String name) {
        // The image is closed after it is written; a failure is logged and the rest of the
        // timeline still runs.
        try (NativeImage img = Screenshot.m_92279_(mc.m_91385_())) {
            img.m_85066_(out.resolve(name + ".png"));
        } catch (Exception e) {
            LOGGER.error("Rift HUD preview capture failed: {}", name, e);
        }
    }

    private static final class Sheet extends Screen {
        Sheet() {
            super(Component.m_237113_("rift hud"));
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            // Nine moments by six looks: at 2560 wide and scale 2, each column is 1280 / 9 ≈ 142.2
            // units wide.
            int cols = MOMENTS.length, rows = FAMILIES.length;
            float cw = (float) f_96543_ / cols, ch = (float) f_96544_ / rows;
            double now = 1000.0 + (tick + partial) * 0.0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Each edge is rounded from the float grid, so neighbouring cells share edges
                    // without gaps or overlaps.
                    int x0 = Math.round(c * cw), y0 = Math.round(r * ch);
                    int x1 = Math.round((c + 1) * cw), y1 = Math.round((r + 1) * ch);
                    if (night) g.m_280024_(x0, y0, x1, y1, -16118504, -15195622);
                    else g.m_280024_(x0, y0, x1, y1, -7952158, -10580934);
                    // Cell boundary + corner name, so the sheet reads without a legend.
                    g.m_280509_(x0, y0, x1, y0 + 1, 0x40000000);
                    g.m_280509_(x0, y0, x0 + 1, y1, 0x40000000);
                    g.m_280056_(f_96547_, FAMILIES[r] + " \u00b7 " + MOMENTS[c], x0 + 3, y0 + 3, 0xFFFFFFFF, true);
                    // Aim marker at the instrument center.
                    float cx = (x0 + x1) / 2f, cy = y0 + ch * 0.42f;
                    g.m_280509_(Math.round(cx) - 4, Math.round(cy), Math.round(cx) + 5, Math.round(cy) + 1, 0xC0FFFFFF);
                    g.m_280509_(Math.round(cx), Math.round(cy) - 4, Math.round(cx) + 1, Math.round(cy) + 5, 0xC0FFFFFF);
                    CelestialRiftHud.draw(g, RiftHudLooks.of(r), state(c, cx, cy, now));
                }
            }
        }

        // Synthesized HUD states for each sample moment.
        private static RiftHud.State state(int moment, float cx, float cy, double now) {
            // Every sample uses 5 slots; only the first `energy` entries of the 8-long arrays are
            // filled.
            int slots = 5;
            float[] shown = new float[8];
            double[] gained = new double[8];
            Arrays.fill(gained, -1000.0);
            int energy = switch (moment) {
                case 0 -> 2; // idle partial
                case 1 -> 3; // slot 2 still filling
                case 6, 7, 8 -> 0; // cast: the drained band
                default -> 5; // full
            };
            for (int i = 0; i < energy; i++) shown[i] = 1.0f;
            // Moment 1 shows slot 2 at 0.7 with a gain stamped 2 ticks ago, so the gain effect is
            // mid-way.
            if (moment == 1) {
                shown[2] = 0.7f;
                gained[2] = now - 2.0f;
            }
            // Only moments 2 to 5 (energy 5) count as full.
            boolean full = energy >= slots;
            // A hold of -1 means no stance; moments 3 to 5 sample the stance at 6, 15 and 28
            // ticks.
            double hold = switch (moment) {
                case 3 -> 6.0;
                case 4 -> 15.0;
                case 5 -> 28.0;
                default -> -1.0;
            };
            RiftHud.Cast cast = null;
            if (moment >= 6) {
                int total = 20, resolve = CelestialRiftIaiTimeline.resolveAt(total, 1);
                double age = moment == 6 ? 2.0 : moment == 7 ? 12.0 : resolve + 2.0;
                // Moment 7 has 13 landed cuts at age 12, with cut ages running from 12.5 down to
                // 0.5; it is also the only cast with perfect set to false.
                int cuts = moment == 6 ? 0 : moment == 7 ? 13 : total;
                float[] at = new float[cuts];
                for (int i = 0; i < cuts; i++) at[i] = cuts - i - 0.5f; // newest cut is the youngest
                cast = new RiftHud.Cast(age, cuts, total, resolve, moment != 7, 5, 4242L, at);
            }
            // fullSince is set 30 ticks in the past, and alpha 0.55 for moment 0 equals the live
            // HUD's fully faded idle value of 1 - 0.45.
            return new RiftHud.State(cx, cy, now, slots, shown, gained, full, now - 30.0,
                moment == 0 ? 0.55f : 1.0f, hold, cast);
        }
    }
}
