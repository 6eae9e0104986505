/*
 * Captures a fixed series of PNG screenshots of NewKingBossHud and the throne timer preview, each
 * over a plain or panorama backdrop. It starts from the title screen only when the
 * FW_EMBER_HUD_PREVIEW environment variable is non-blank. onScreenInit opens a PreviewScreen once
 * per client run. The screen walks an index through its Shot list: next() applies each shot's
 * window size and GUI scale, a tick counter waits ten counted ticks, and the render pass draws the
 * shot, saves it, and calls next() again. After the last shot the original GUI scale is restored.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Screenshot factory for the new King phase HUD. Dormant unless {@code FW_EMBER_HUD_PREVIEW}
 * names an output directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberHudPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_EMBER_HUD_PREVIEW";
    /**
     * Static and set before the screen is scheduled, so later title screen inits in the same run
     * never start a second series.
     */
    private static boolean started;

    private EmberHudPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // Opening the screen is deferred through the client rather than done inside the init event
        // handler.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    private enum Backdrop { PANORAMA, NIGHT, DAY }

    /**
     * seconds is passed straight to NewKingBossHud.render as its time argument.
     */
    private record Shot(String name, int windowWidth, int windowHeight, int guiScale,
                        Backdrop backdrop, NewKingBossHud.View view, float seconds) {
        /**
         * The short form fixes the window at 1920x1080; only the three 1440p shots give explicit
         * sizes.
         */
        Shot(String name, int guiScale, Backdrop backdrop, NewKingBossHud.View view, float seconds) {
            this(name, 1920, 1080, guiScale, backdrop, view, seconds);
        }
    }

    /**
     * Fills a HUD view with a fixed 768f in the second slot, so the scenarios below differ only in
     * the values they pass.
     */
    private static NewKingBossHud.View view(float health, float chip, NewKingEncounterPhase phase, int champions,
                                            int armies, int[] championHealth, int soldiers, int conquest, int revives,
                                            int expeditionTicks, boolean arrived, int expedition, int kills,
                                            int reinforcement, int warning) {
        return new NewKingBossHud.View(health, 768f, chip, phase, champions, armies, championHealth, soldiers,
                conquest, revives, expeditionTicks, arrived, expedition, kills, reinforcement, warning);
    }

    private static final class PreviewScreen extends Screen {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        private final PanoramaRenderer panorama = new PanoramaRenderer(TitleScreen.f_96716_);
        /**
         * Read when the screen is built, before any shot changes it, so next() can put the
         * player's scale back afterwards.
         */
        private final int originalScale = Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();
        /**
         * -1 means no shot is selected yet; values from shots.size() upward mean the series is
         * done.
         */
        private int index = -1;
        /**
         * Counted ticks since the current shot was selected; reset by next().
         */
        private int waited;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Ember HUD preview"));
            this.out = out;
            NewKingBossHud.View opening = view(768f, 768f, NewKingEncounterPhase.THREE_ARMIES, 7, 7,
                    new int[]{1000, 1000, 1000}, 55, 30, 7, 840, false, 0, 0, -1, 0);
            NewKingBossHud.View unsteady = view(545f, 612f, NewKingEncounterPhase.THRONE_UNSTEADY, 3, 7,
                    new int[]{820, 410, 0}, 41, 26, 5, 180, true, 39, 16, -1, 3);
            NewKingBossHud.View lone = view(188f, 188f, NewKingEncounterPhase.LONE_KING, 0, 0,
                    new int[]{0, 0, 0}, 0, 0, 2, 280, true, 12, 3, -1, 2);
            NewKingBossHud.View crisis = view(402f, 402f, NewKingEncounterPhase.THRONE_UNSTEADY, 4, 6,
                    new int[]{0, 0, 640}, 23, 18, 0, 80, false, 0, 0, 1, 0);
            shots.add(new Shot("01_opening", 3, Backdrop.PANORAMA, opening, 0f));
            shots.add(new Shot("02_unsteady_night", 3, Backdrop.NIGHT, unsteady, 0f));
            shots.add(new Shot("03_unsteady_day", 3, Backdrop.DAY, unsteady, 0f));
            shots.add(new Shot("04_lone_king", 3, Backdrop.NIGHT, lone, 0.3f));
            shots.add(new Shot("05_reinforcement", 3, Backdrop.PANORAMA, crisis, 0f));
            shots.add(new Shot("06_scale4", 4, Backdrop.NIGHT, unsteady, 0f));
            shots.add(new Shot("07_scale2", 2, Backdrop.DAY, unsteady, 0f));
            shots.add(new Shot("08_1440p_scale5", 2560, 1440, 5, Backdrop.PANORAMA, unsteady, 0f));
            shots.add(new Shot("09_1440p_scale5_lone", 2560, 1440, 5, Backdrop.NIGHT, lone, 0.5f));
            shots.add(new Shot("10_1440p_scale5_opening", 2560, 1440, 5, Backdrop.DAY, opening, 1.1f));
        }

        @Override
        protected void m_7856_() {
            // The negative index gates the one-time setup, so later calls of this method leave the
            // series where it is.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException exception) {
                    // A failed mkdir is only logged; the run continues and each save then fails
                    // and logs on its own.
                    LOGGER.error("Ember HUD preview cannot create {}", out, exception);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            // Counting stops before the first shot, after the last, and while the checked client
            // call returns non-null, so the ten-tick wait only counts ticks that pass this test.
            if (index < 0 || index >= shots.size() || f_96541_.m_91265_() != null) {
                return;
            }
            waited++;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size()) {
                return;
            }
            Shot shot = shots.get(index);
            // NIGHT and DAY fill the top third with a sky colour and the rest with a ground
            // colour; at 1080 high and scale 3 the GUI is 360 tall, so the split falls at 120.
            switch (shot.backdrop) {
                case PANORAMA -> panorama.m_110003_(0f, 1f);
                case NIGHT -> {
                    graphics.m_280509_(0, 0, f_96543_, f_96544_ / 3, 0xFF231E2C);
                    graphics.m_280509_(0, f_96544_ / 3, f_96543_, f_96544_, 0xFF55524E);
                }
                case DAY -> {
                    graphics.m_280509_(0, 0, f_96543_, f_96544_ / 3, 0xFFA9C4E6);
                    graphics.m_280509_(0, f_96544_ / 3, f_96543_, f_96544_, 0xFF8C8A84);
                }
            }
            NewKingBossHud.render(graphics, f_96547_, shot.view, f_96543_, shot.seconds);
            // The timer preview always gets the same fixed value and conditions, so it looks the
            // same in every shot.
            EmberThroneTimerHud.preview(graphics, f_96541_, 2_239L,
                    new EmberThroneRunRecords.Conditions(true, 3, true, 3));
            // Each shot is redrawn every frame until waited reaches 10, and only then captured.
            if (waited < 10) {
                return;
            }
            graphics.m_280262_();
            // The image is closed by try-with-resources whether or not the write succeeds.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name + ".png"));
                LOGGER.info("Ember HUD preview saved {}", shot.name);
            } catch (IOException exception) {
                LOGGER.error("Ember HUD preview failed to save {}", shot.name, exception);
            }
            // The series advances even after a failed save, so one bad write never stalls the run.
            next();
        }

        private void next() {
            index++;
            waited = 0;
            // Past the last of the ten shots, the saved GUI scale is restored before the closing
            // client call.
            if (index >= shots.size()) {
                LOGGER.info("Ember HUD preview finished: {}", out);
                f_96541_.f_91066_.m_231928_().m_231514_(originalScale);
                f_96541_.m_91395_();
                return;
            }
            Window window = f_96541_.m_91268_();
            Shot shot = shots.get(index);
            // The window is resized only when its size differs, so consecutive shots of the same
            // size skip the resize.
            if (window.m_85441_() != shot.windowWidth || window.m_85442_() != shot.windowHeight) {
                window.m_166447_(shot.windowWidth, shot.windowHeight);
            }
            // The new scale is applied on every shot, since shots of the same window size still
            // differ in scale (4, 2, 3).
            f_96541_.f_91066_.m_231928_().m_231514_(shots.get(index).guiScale);
            f_96541_.m_5741_();
        }

        @Override
        public boolean m_6913_() {
            // Always true for this screen.
            return true;
        }
    }
}
