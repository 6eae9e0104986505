/*
 * Renders a scripted series of screenshots of the Legacy choice and premium screens, once, when
 * the first title screen initialises with FW_LEGACY_PREVIEW set to a non-blank path. onScreenInit
 * swaps in a Driver screen, whose script() fills a list of Shot records through add(), optionally
 * filtered by FW_LEGACY_PREVIEW_ONLY. Each Shot holds a Supplier, so its Scene is built only when
 * next() reaches it, after the window has been resized to the shot's size. Each render call steps
 * the scene's clock in 1/60 s increments up to the shot's time, draws the final frame over a
 * gradient backdrop, writes it to the output directory as name.png and calls next() again.
 */
package com.example.mymod.LegacyChoice;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Headless screenshot driver for the Legacy Choice and premium screens. When
 * {@code FW_LEGACY_PREVIEW} names a directory, each scripted shot is rendered in
 * the running game, its clock driven to a fixed instant through
 * {@code previewClock}, and the frame saved there as a PNG.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyChoicePreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_LEGACY_PREVIEW";
    /**
     * Static and never reset, so at most one driver is scheduled per game process.
     */
    private static boolean started;

    private LegacyChoicePreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the post-init of a title screen triggers the run, so the driver waits until the
        // client reaches its first menu.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;
        // Set before the task is queued, so another title screen init arriving before the task
        // runs cannot queue a second driver.
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The screen switch is handed to m_6937_ as a task instead of happening inside the init
        // event that is still being dispatched.
        minecraft.m_6937_(() -> minecraft.m_91152_(new Driver(Path.of(dir))));
    }

    /** What a shot renders: the screen plus the clock that must be driven before the draw. */
    private record Scene(Screen screen, DoubleConsumer clock) {}

    /**
     * name is both the PNG file stem and the text FW_LEGACY_PREVIEW_ONLY is matched against; width
     * and height are the window size; seconds is the clock value of the captured frame.
     */
    private record Shot(String name, int width, int height, float seconds, Supplier<Scene> scene) {}

    /**
     * Maps pool indices to choices in the order given; an index outside POOL throws from List.get.
     * offer(0, 1, 2, 3, 4, 5) yields the first six pool pieces, which is OFFER_SIZE entries.
     */
    private static List<LegacyChoices.Choice> offer(int... indices) {
        List<LegacyChoices.Choice> list = new ArrayList<>();
        for (int index : indices) list.add(LegacyChoices.POOL.get(index));
        return list;
    }

    /**
     * Default offer for choice shots: pool pieces 0 to 5, paladin first.
     */
    private static Scene choice(Consumer<LegacyChoiceScreen> setup) {
        return choice(offer(0, 1, 2, 3, 4, 5), setup);
    }

    /**
     * The first flag is false here and true in premiumCeremony; apart from that flag the two
     * builders set up the screen the same way, with setup running before the clock is exposed.
     */
    private static Scene choice(List<LegacyChoices.Choice> offer, Consumer<LegacyChoiceScreen> setup) {
        LegacyChoiceScreen screen = new LegacyChoiceScreen(offer, false, true);
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    /**
     * Offers a single described piece. With the ten pool items first in premiumCatalog and
     * distinct, index 12 falls among the loot-token rewards, so describe takes its derived path.
     */
    private static Scene premiumCeremony(int catalogIndex,
                                         Consumer<LegacyChoiceScreen> setup) {
        Item item = LegacyChoices.premiumCatalog().get(catalogIndex);
        LegacyChoiceScreen screen = new LegacyChoiceScreen(List.of(LegacyChoices.describe(item)), true, true);
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    /**
     * The store sits on a choice-screen parent with a rotated offer and its mouse parked at (-1,
     * -1). The combined clock feeds the same time to the parent first, then the store, so neither
     * screen lags the other.
     */
    private static Scene store(Consumer<LegacyPremiumScreen> setup) {
        LegacyChoiceScreen parent = new LegacyChoiceScreen(offer(0, 2, 5, 6, 7, 9), false, true);
        parent.previewMouse(-1, -1);
        LegacyPremiumScreen screen = LegacyPremiumScreen.preview(parent, LegacyPremiumScreen.Product.LEGACY_PACK);
        setup.accept(screen);
        return new Scene(screen, seconds -> {
            parent.previewClock(seconds);
            screen.previewClock(seconds);
        });
    }

    /**
     * No parent, and spent is preset to 3739 before setup runs, so every monthly shot starts from
     * the same total.
     */
    private static Scene monthly(Consumer<LegacyPremiumScreen> setup) {
        LegacyPremiumScreen screen = LegacyPremiumScreen.preview(null, LegacyPremiumScreen.Product.MONTHLY_CARD);
        screen.previewSpent(3739);
        setup.accept(screen);
        return new Scene(screen, screen::previewClock);
    }

    /**
     * Blank screen that runs the whole capture. index stays -1 until the first init, then points
     * at the current shot; time is that shot's clock value and restarts at zero per shot.
     */
    private static final class Driver extends Screen {
        /**
         * One simulated frame at 60 fps: a 1.5 s shot is reached after 90 steps, the last one
         * clamped to exactly 1.5.
         */
        private static final float STEP = 1.0F / 60.0F;
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * When non-blank, only shots whose name contains this text are kept; for example "720p"
         * keeps 10, 36, 37 and 38.
         */
        private final String only = System.getenv("FW_LEGACY_PREVIEW_ONLY");
        private Scene scene;
        private int index = -1;
        private double time;

        Driver(Path out) {
            super(Component.m_237113_("Legacy preview"));
            this.out = out;
            // Field initializers have already set only and shots when this runs, so filtering
            // applies while shots are added.
            script();
        }

        /**
         * Capture order is list order, not name order: 23b and 26b run where they are added, 40 to
         * 42 run before 36 to 38, and the 720p store shots come last.
         */
        private void script() {
            int w = 1600;
            int h = 900;
            // Choice screen states.
            add("01_idle", w, h, 1.5F, () -> choice(s -> s.previewMouse(-1, -1)));
            // The x position comes from slotCenterX(0); entry 0 of the default offer is paladin.
            add("02_hover_paladin", w, h, 1.5F,
                    () -> choice(s -> s.previewMouse(LegacyChoiceScreen.slotCenterX(0), 128)));
            add("03_selected_ochokochi", w, h, 1.5F, () -> choice(s -> {
                // Entry 3 of the default offer is pool index 3, ochokochi.
                s.previewSelect(3);
                s.previewMouse(-1, -1);
            }));
            add("04_rotated_offer_chip", w, h, 1.5F, () -> choice(offer(0, 2, 5, 6, 7, 9), s -> {
                // Entry 3 of offer(0, 2, 5, 6, 7, 9) is pool index 6, baoshi_body.
                s.previewSelect(3);
                s.previewMouse(-1, -1);
                s.previewChip();
            }));
            add("05_selected_guanlan", w, h, 1.5F, () -> choice(offer(1, 3, 6, 7, 8, 9), s -> {
                // Entry 3 of offer(1, 3, 6, 7, 8, 9) is pool index 7, guanlan.
                s.previewSelect(3);
                s.previewMouse(-1, -1);
            }));
            add("06_selected_avalon_hover_rift", w, h, 1.5F, () -> choice(offer(1, 3, 6, 7, 8, 9), s -> {
                // Entry 5 here is pool index 9, avalon_purification_matrix, while slotCenterX(4)
                // points the mouse at entry 4, pool index 8.
                s.previewSelect(5);
                s.previewMouse(LegacyChoiceScreen.slotCenterX(4), 132);
            }));
            add("07_holding", w, h, 1.5F, () -> choice(s -> {
                s.previewSelect(2);
                s.previewMouse(320, 336);
                s.previewHold(0.62F);
            }));
            // Both seal shots pass 1.5 to previewSealAt; 08 is captured 0.45 s after that time and
            // 09 is captured 1.7 s after it.
            add("08_seal_fall", w, h, 1.95F, () -> choice(s -> seal(s, 0)));
            add("09_seal_bound", w, h, 3.2F, () -> choice(s -> seal(s, 4)));
            add("10_720p_selected", 1280, 720, 1.5F, () -> choice(s -> {
                // Same default offer at 1280×720; entry 4 is super_light_bow.
                s.previewSelect(4);
                s.previewMouse(-1, -1);
            }));

            add("20_store", w, h, 1.2F, () -> store(s -> s.previewMouse(-1, -1)));
            add("21_store_hover_buy", w, h, 1.2F, () -> store(s -> s.previewMouse(320, 276)));
            add("22_sheet", w, h, 0.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewMouse(-1, -1);
            }));
            add("23_sheet_agreed", w, h, 0.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewAgree();
                s.previewMouse(320, 300);
            }));
            add("24_swipe", w, h, 1.0F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 0);
                s.previewMouse(-1, -1);
            }));
            add("25_swipe_drag", w, h, 1.0F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 0);
                s.previewDrag(330.0F);
            }));
            // Sheet agreed to, but without insurance.
            add("23b_sheet_uninsured", w, h, 0.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SHEET, 0);
                s.previewAgree();
                s.previewUninsured();
                s.previewMouse(-1, -1);
            }));
            // Swiped too fast: the LCD shows the failure message.
            add("26_swipe_too_fast", w, h, 0.2F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewMouse(-1, -1);
                s.previewCard(260.0F, "legacy.fantasyweapons.premium.lcd.fast");
                s.previewFail("legacy.fantasyweapons.premium.lcd.fast", 0.18F);
            }));
            // Mid-swipe, with the card being dragged.
            add("26b_swipe_motion", w, h, 0.09F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewCard(200.0F, "legacy.fantasyweapons.premium.lcd.swipe");
                s.previewDrag(470.0F);
            }));
            add("27_process", w, h, 2.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PROCESS, 0);
                s.previewSwiped();
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.read");
                s.previewMouse(-1, -1);
            }));
            // Setup identical to 27_process; only the capture time differs, 4.5 s instead of 2.8
            // s.
            add("28_process_done", w, h, 4.5F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PROCESS, 0);
                s.previewSwiped();
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.read");
                s.previewMouse(-1, -1);
            }));
            add("29_receipt_printing", w, h, 1.2F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));
            add("30_receipt", w, h, 2.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(515, 302);
            }));
            add("31_picker", w, h, 1.0F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 4);
                s.previewMouse(-1, -1);
            }));
            add("32_picker_hover", w, h, 1.0F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 4);
                s.previewMouse(146, 180);
            }));
            add("33_redeem", w, h, 0.6F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                // The pick is made while the stage is PICKER and only then does the stage change
                // to REDEEM.
                s.previewPick(0, 9);
                s.previewStage(LegacyPremiumScreen.Stage.REDEEM, 0);
                s.previewMouse(260, 236);
            }));
            add("34_premium_ceremony", w, h, 1.2F,
                    () -> premiumCeremony(12, s -> s.previewMouse(-1, -1)));
            // Same scene as 34_premium_ceremony, captured at 3.3 s instead of 1.2 s.
            add("35_premium_rise", w, h, 3.3F,
                    () -> premiumCeremony(12, s -> s.previewMouse(-1, -1)));
            // Sets no stage, so it captures whichever stage the monthly preview starts in.
            add("40_card_sheet", w, h, 0.8F, () -> monthly(s -> {
                s.previewAgree();
                s.previewMouse(-1, -1);
            }));
            add("41_card_swipe", w, h, 0.09F, () -> monthly(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.SWIPE, 1);
                s.previewCard(150.0F, "legacy.fantasyweapons.premium.lcd.swipe");
                s.previewDrag(430.0F);
            }));
            add("42_card_receipt", w, h, 2.8F, () -> monthly(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewSwiped();
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));
            add("36_720p_store", 1280, 720, 1.2F, () -> store(s -> s.previewMouse(-1, -1)));
            add("37_720p_picker", 1280, 720, 1.0F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.PICKER, 0);
                s.previewPick(0, 7);
                s.previewMouse(-1, -1);
            }));
            add("38_720p_receipt", 1280, 720, 2.8F, () -> store(s -> {
                s.previewStage(LegacyPremiumScreen.Stage.RECEIPT, 0);
                s.previewCard(560.0F, "legacy.fantasyweapons.premium.lcd.approved");
                s.previewMouse(-1, -1);
            }));
        }

        /**
         * Shared by both seal shots: selects the given entry, parks the mouse off-screen and
         * passes 1.5 to previewSealAt; capture times are counted from zero on the same clock.
         */
        private static void seal(LegacyChoiceScreen s, int index) {
            s.previewSelect(index);
            s.previewMouse(-1, -1);
            s.previewSealAt(1.5);
        }

        /**
         * Unset or blank only keeps every shot; otherwise the match is a plain, case-sensitive
         * substring test on the name.
         */
        private void add(String name, int width, int height, float seconds, Supplier<Scene> scene) {
            if (only == null || only.isBlank() || name.contains(only)) {
                shots.add(new Shot(name, width, height, seconds, scene));
            }
        }

        @Override
        protected void m_7856_() {
            // The first init creates the output directory and loads the first shot. A failure to
            // create it is logged and the run still continues, with each failed save logged on its
            // own.
            if (index < 0) {
                try {
                    Files.createDirectories(out);
                } catch (IOException exception) {
                    LOGGER.error("Legacy preview cannot create {}", out, exception);
                }
                next();
                return;
            }
            // Every later init forwards to the current scene with the driver's client reference
            // and size.
            if (scene != null) scene.screen().m_6575_(f_96541_, f_96543_, f_96544_);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Once index passes the last shot, nothing is drawn.
            if (scene == null || index >= shots.size()) return;
            if (f_96541_.m_91265_() != null) {
                // While an overlay is up, draw the scene at time zero and capture nothing.
                scene.clock().accept(0);
                scene.screen().m_88315_(graphics, mouseX, mouseY, 0);
                return;
            }
            Shot shot = shots.get(index);

            // Step the clock to the shot's target time, drawing and clearing each
            // intermediate frame so stateful animations advance as in play.
            do {
                // Math.min clamps the last step so the clock lands exactly on the shot's time
                // instead of overshooting by part of a step.
                time = Math.min(shot.seconds(), time + STEP);
                scene.clock().accept(time);
                if (time < shot.seconds()) {
                    // Intermediate frames are drawn and then cleared so that time-dependent state
                    // in the screen advances frame by frame before the captured draw.
                    scene.screen().m_88315_(graphics, mouseX, mouseY, 0.0F);
                    graphics.m_280262_();
                    RenderSystem.clear(256, Minecraft.f_91002_);
                }
            } while (time < shot.seconds());

            // Backdrop, then the final frame, then capture.
            graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xFF5A_7090, 0xFF3E_4A34);
            // Only this final frame is drawn over the backdrop and read back, so the PNG shows the
            // scene at exactly shot.seconds().
            scene.screen().m_88315_(graphics, mouseX, mouseY, 0.0F);
            graphics.m_280262_();
            // try-with-resources closes the image whether or not the write succeeds; a failed
            // write is logged and the run moves on.
            try (NativeImage image = Screenshot.m_92279_(
                    f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Legacy preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Legacy preview failed to save {}", shot.name(), exception);
            }
            // Advances even after a failed save, so one bad shot does not stall the rest.
            next();
        }

        private void next() {
            index++;
            // time is reset before the end check, so each shot's clock starts at zero.
            time = 0;
            if (index >= shots.size()) {
                LOGGER.info("Legacy preview finished: {}", out);
                // index is left past the end, so render returns at once from here on.
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // Resizes only when the window differs from the shot, so consecutive shots of one size
            // keep the same window.
            if (window.m_85441_() != shot.width()
                    || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // The scene is built here, not in script(), and initialised at once with the driver's
            // current width and height fields.
            scene = shot.scene().get();
            scene.screen().m_6575_(f_96541_, f_96543_, f_96544_);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }
    }
}
