/*
 * Runs a mock checkout flow drawn in a fixed 640×360 design space centred on the window. It shows
 * a store card, a payment sheet, a card-swipe terminal, a processing checklist and a printed
 * receipt, and for the pack product an item picker with a confirm dialog. One Stage value plus
 * stageAt, the clock time that stage was entered, decides what m_88315_ draws and how m_6375_ and
 * m_7933_ react, and most animations are eased functions of t(), the seconds since that entry.
 * Each frame advances the clock, recomputes layout and the design-space mouse, runs update() for
 * timed transitions and sounds, then draws the stage. The pack opens on STORE and ends by handing
 * the chosen item to LegacyChoiceScreen.premium; the monthly card opens on SHEET and ends by
 * sending a ConscienceMallPacket.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public class LegacyPremiumScreen extends Screen {
    /**
     * Each product carries its base price in whole currency units and a key suffix that is
     * appended to translation keys such as pay.product.<key>, receipt.item.<key> and
     * receipt.claim.<key>.
     */
    public enum Product {
        LEGACY_PACK(3290, "pack"),
        MONTHLY_CARD(  150, "card");

        final int price;
        final String key;

        Product(int price, String key) {
            this.price = price;
            this.key = key;
        }
    }
    /**
     * Listed in the pack's flow order, STORE → SHEET → SWIPE → PROCESS → RECEIPT → PICKER →
     * REDEEM; the monthly card starts at SHEET and leaves after RECEIPT, so it never reaches
     * PICKER or REDEEM.
     */
    enum Stage { STORE, SHEET, SWIPE, PROCESS, RECEIPT, PICKER, REDEEM }

    // ── 武器／裝備分頁用的標籤 ──
    private static final TagKey<Item> WEAPONS =
            ItemTags.create(new ResourceLocation("fantasyweapons", "codex_weapons"));
    /**
     * filter() keeps only items in this tag while tab 2 is open, and only items in WEAPONS while
     * tab 1 is open; tab 0 shows the whole catalog.
     */
    private static final TagKey<Item> EQUIPMENT =
            ItemTags.create(new ResourceLocation("fantasyweapons", "codex_equipment"));

    // ── 色票 ──
    private static final int CREAM        = 0xFBF6EC;
    private static final int DARK         = 0x2A2130;
    private static final int SUB          = 0x7C7080;
    private static final int LINE_GREY    = 0xE4DCCF;
    private static final int RED          = 0xE0443A;
    private static final int ORANGE       = 0xFF8A3C;
    private static final int ROSE         = 0xE8537A;
    private static final int GOLD         = 0xF6C55A;
    private static final int LINK         = 0xC8871E;
    private static final int VIP_INK      = 0x0C0A08;
    private static final int VIP_PANEL    = 0x16120D;
    private static final int VIP_GOLD     = 0xE2BD6A;
    private static final int VIP_TEXT     = 0xEDE3CF;
    private static final int VIP_MUTED    = 0x9A8F7C;

    /**
     * Rim colour for picker cells whose item LegacyChoices.mythic reports as mythic; every other
     * cell uses VIP_GOLD.
     */
    private static final int MYTHIC       = 0xFF7A5C;

    // 設計座標系為 640×360，置中於畫面。
    private static final float CORE_W = 640, CORE_H = 360;

    /**
     * Store card bounds in design units; the gradient banner runs from CARD_Y0 down to BANNER_Y1,
     * and BUY_Y is the top of the 24-unit buy button that both drawing and the click test use.
     */
    private static final float CARD_X0 = 150, CARD_X1 = 490, CARD_Y0 = 30, CARD_Y1 = 330;
    private static final float BANNER_Y1 = 118;
    private static final float BUY_Y = 270;
    /**
     * SHEET_Y is where the payment sheet's top edge settles once sheetOffset() has eased to zero;
     * the sheet then extends past the bottom of the window.
     */
    private static final float SHEET_X0 = 140, SHEET_X1 = 500, SHEET_Y = 112;
    private static final float RAIL_X0 = 130, RAIL_X1 = 510, RAIL_Y = 124, RAIL_H = 22;
    /**
     * HEAD_X is both the reader head on the rail and the shared centre line for terminal, receipt
     * and title text; CARD_REST_X is where the card's centre waits before a swipe.
     */
    private static final float HEAD_X = 320, CARD_W = 100, CARD_H = 62, CARD_REST_X = 72;
    /**
     * A swipe is timed from the moment the card centre passes SWIPE_START until it reaches
     * SWIPE_END, and finishSwipe() accepts only durations from SWIPE_MIN to SWIPE_MAX seconds.
     */
    private static final float SWIPE_START = 150, SWIPE_END = 560;
    private static final float SWIPE_MIN = 0.30f, SWIPE_MAX = 1.4f;
    private static final float TERM_X0 = 250, TERM_X1 = 390, TERM_Y1 = 262;
    /**
     * Picker cells are CELL units square with CELL_GAP between them, so cell origins repeat every
     * 43 units across seven columns.
     */
    private static final float GRID_X = 40, GRID_Y = 74, CELL = 40, CELL_GAP = 3;
    private static final float DETAIL_X0 = 360, DETAIL_X1 = 604;
    /**
     * Processing lasts PROCESS_SECONDS split evenly into STEPS parts, 0.84 s per step; the receipt
     * starts printing half a second into RECEIPT and takes PRINT_SECONDS.
     */
    private static final int STEPS = 5;
    private static final float PROCESS_SECONDS = 4.2f;
    private static final float PRINT_SECONDS = 1.7f;

    /**
     * Translation keys for the names social() rotates through in the "just bought" message, picked
     * by turn number modulo the array length.
     */
    private static final String[] FRIENDS = {
            "store.friend.0","store.friend.1","store.friend.2","store.friend.3"};

    /**
     * Screen that back() returns to and that renderParent() draws behind the STORE and SHEET
     * stages; when null a plain gradient is drawn instead.
     */
    @Nullable private final Screen parent;
    private final Product product;
    /**
     * When true, sound() stays silent, claim() sends nothing, and back() and redeem() do not
     * change screens.
     */
    private final boolean preview;

    private final WarpCanvas canvas = new WarpCanvas();
    private final List<Item> catalog = LegacyChoices.premiumCatalog();

    /**
     * Built once in the constructor and shown unchanged on the receipt's order row for the life of
     * this screen.
     */
    private final String orderNumber;

    // ── 時鐘 ──
    private double clock;
    /**
     * Clock value seen on the previous frame; -1 marks that no frame has been drawn, which makes
     * the first dt zero.
     */
    private double drawnClock = -1;
    /**
     * Wall-clock reading from the previous frame in milliseconds; -1 means no reading yet, so the
     * first frame adds no time.
     */
    private long lastMillis = -1;
    /**
     * Set by previewClock(); while true, advanceClock() ignores wall time and only the externally
     * set clock is used.
     */
    private boolean externalClock;
    /**
     * Seconds between this frame's clock and the last drawn one, held within 0 to 0.1 s; every
     * exponential ease in updateSwipe() scales by it.
     */
    private float dt;

    private Stage stage;
    /**
     * Clock value when the current stage began; setting it to clock - 1 instead of clock, as
     * closeSheet() and the REDEEM exits do, makes a stage appear already past its fade-in.
     */
    private double stageAt;

    // ── 版面換算（每格重算）──
    private float text = 0.8f, line = 9.5f;
    /**
     * Design-space mouse position starts far off-canvas so nothing reads as hovered before the
     * first frame converts a real position.
     */
    private float ox, oy, mouseX = -1000, mouseY = -1000;
    /**
     * Once a preview setter fixes the mouse, rendering stops overwriting mouseX and mouseY with
     * the real cursor.
     */
    private boolean previewMouse;

    // ── 結帳 ──
    private int previewSpent = -1;

    private boolean agreed;
    // 保險預設勾選。
    private boolean insured = true;
    /**
     * Time insurance was last switched off; -10 puts it far enough in the past that the warning
     * line's 0.3 s fade-in has already finished.
     */
    private double uninsuredAt = -10;
    /**
     * Index 0 to 2 choosing the card face, label keys and last-digit string; the monthly card is
     * fixed at 2 and only the pack lets the sheet cycle it.
     */
    private int cardIndex;


    // ── 刷卡 ──
    private float cardX = CARD_REST_X, cardVel, cardAngle;
    private boolean dragging;
    private float grabOffset;
    /**
     * Clock time the card centre crossed SWIPE_START in the current attempt, or -1 while it has
     * not crossed; finishSwipe() and the release handler both depend on it.
     */
    private double swipeEnteredAt = -1;
    private String lcdKey = "legacy.fantasyweapons.premium.lcd.swipe";
    private double lcdAt;
    /**
     * Duration of the latest finished swipe, shown on the second LCD line after a too-fast or
     * too-slow result.
     */
    private float lastDuration;
    /**
     * Clock time of the last failure, read by shake(); -10 keeps the 0.4 s shake window closed at
     * start.
     */
    private double shakeAt = -10;
    /**
     * Count of failed swipes; from two failures on, the hint under the title changes to the help
     * text.
     */
    private int failures;
    private boolean autoSwipe;
    private double autoAt;
    /**
     * Clock time of an accepted swipe, or -1 before one; once set, dragging is blocked and the
     * card slides to the end of the rail.
     */
    private double swipedAt = -1;

    // ── 處理中 ──
    private int processStep = -1;

    // ── 簽單 ──
    private int printTicks;


    // ── 兌換 ──
    private int tab;
    /**
     * Indexes into visible, not into catalog; -1 means nothing selected or hovered, so both must
     * be cleared or checked whenever filter() rebuilds the list.
     */
    private int pickerSelected = -1, pickerHovered = -1;
    /**
     * Filtered picker items in catalog order; cell i of the grid always shows visible.get(i).
     */
    private final List<Item> visible = new ArrayList<>();


    /**
     * The pack starts on the store card; the monthly card skips straight to the sheet and always
     * uses card face 2.
     */
    private LegacyPremiumScreen(@Nullable Screen parent, Product product, boolean preview) {
        super(Component.m_237115_("legacy.fantasyweapons.premium.store.title"));
        this.parent = parent;
        this.product = product;
        this.preview = preview;
        this.stage = product == Product.LEGACY_PACK ? Stage.STORE : Stage.SHEET;
        this.cardIndex = product == Product.MONTHLY_CARD ? 2 : 0;
        // Order number is "FW-" plus month and day as four digits, then four digits taken as
        // floorMod 10,000 of a shifted value, padded with zeros, so the last part is always 0000
        // to 9999.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
        int salt = Math.floorMod((int) (Util.m_137569_() >>> 7), 10_000);
        this.orderNumber = "FW-" + date + "-" + String.format("%04d", salt);
        // Builds visible for tab 0 up front, so the grid already holds the full catalog if the
        // picker is reached.
        filter();
    }

    public static LegacyPremiumScreen legacyPack(LegacyChoiceScreen parent) {
        return new LegacyPremiumScreen(parent, Product.LEGACY_PACK, false);
    }

    public static LegacyPremiumScreen monthlyCard(Screen parent) {
        return new LegacyPremiumScreen(parent, Product.MONTHLY_CARD, false);
    }

    /** 預覽模式：不播音效、不送封包、不切換畫面。 */
    static LegacyPremiumScreen preview(@Nullable Screen parent, Product product) {
        return new LegacyPremiumScreen(parent, product, true);
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        if (parent != null) parent.m_6575_(f_96541_, f_96543_, f_96544_);
    }

    /**
     * The %,d pattern inserts grouping separators, so 3389 becomes "NT$ 3,389" under a locale that
     * groups with commas.
     */
    static Component money(int amount) {
        return Component.m_237113_("NT$ " + String.format("%,d", amount));
    }

    /**
     * Insurance adds a flat 99 while ticked: the pack comes to 3389 with it and 3290 without, the
     * monthly card to 249 or 150.
     */
    private int total() { return product.price + (insured ? 99 : 0); }

    /**
     * Returns 0 when there is no player object, so the credit bar shows a full 100 % outside a
     * world; an empty player-data result also gives 0.
     */
    private int spent() {
        if (previewSpent >= 0) return previewSpent;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return 0;

        return PlayerDataAccess.get(mc.f_91074_).resolve()
                .map(d -> d.conscienceLedger().spent())
                .orElse(0);
    }

    /** 信用額度百分比：消費越多越低，最低 0。 */
    private int credit() {
        // Integer arithmetic with 6000 as the spending that empties the bar: spent 1500 gives 100
        // - 150000 / 6000 = 75, and any spending of 6000 or more gives 0 through Math.max.
        return Math.max(0, 100 - spent() * 100 / 6000);
    }

    /**
     * Called once at the top of each frame so every timer in the frame reads the same clock.
     */
    private void advanceClock() {
        if (!externalClock) {
            long now = Util.m_137550_();
            // Each real frame adds at most 0.1 s, so a stall or a paused window cannot skip whole
            // animations or processing steps at once.
            if (lastMillis >= 0) clock += Math.min(0.1, (now - lastMillis) / 1000.0);
            lastMillis = now;
        }
        // dt is taken from the clock itself rather than wall time, so it also works when
        // previewClock() jumps the clock; a backwards jump gives 0.
        dt = drawnClock < 0 ? 0 : (float) Mth.m_14008_(clock - drawnClock, 0, 0.1);
        drawnClock = clock;
    }

    /**
     * Seconds since the current stage began; every eased entrance and timed transition is computed
     * from it.
     */
    private float t() { return (float) (clock - stageAt); }

    /**
     * Central stage switch: it stamps stageAt and resets the per-stage state that must start
     * fresh, so writing stage directly skips those resets.
     */
    private void go(Stage next) {
        this.stage = next;
        this.stageAt = clock;
        if (next == Stage.SWIPE) {
            cardX = CARD_REST_X;
            cardVel = 0;
            dragging = false;
            swipeEnteredAt = -1;
            swipedAt = -1;
            lcd("legacy.fantasyweapons.premium.lcd.swipe");
        } else if (next == Stage.PROCESS) {
            processStep = -1;
        } else if (next == Stage.RECEIPT) {
            printTicks = 0;
        }
    }

    /**
     * Stores the message key and when it changed; lcdAt drives the 1.2 s red blinking after a
     * failure.
     */
    private void lcd(String key) { lcdKey = key; lcdAt = clock; }

    /**
     * Runs the time-driven parts of the flow each frame: swipe physics, processing steps with
     * their sounds, the PROCESS→RECEIPT transition, receipt printing sounds and picker hover.
     */
    private void update() {
        float t = t();

        if (stage == Stage.SWIPE || stage == Stage.PROCESS) {
            updateSwipe();
            // t is read again because updateSwipe() may have just called go(PROCESS), which moves
            // stageAt to now.
            t = t();
        }
        if (stage == Stage.PROCESS) {
            // One step per 0.84 s, capped at STEPS: at t = 2.0 the step is (int)(2.0 / 0.84) = 2,
            // and from t = 4.2 it stays at 5, the approved state.
            int step = Math.min(STEPS, (int) (t / (PROCESS_SECONDS / STEPS)));
            if (step != processStep) {
                processStep = step;
                // Steps 0 to 4 each play one tick when they begin; reaching step 5 plays the
                // approval chord once and switches the LCD to the approved message.
                if (step < STEPS) {
                    sound(SoundEvents.f_12215_.m_203334_(), 1.6f, 0.5f);
                } else {
                    sound(SoundEvents.f_12170_.m_203334_(), 2.0f, 0.7f);
                    sound(SoundEvents.f_11871_, 1.25f, 0.6f);
                    sound(SoundEvents.f_12210_.m_203334_(), 1.5f, 0.5f);
                    lcd("legacy.fantasyweapons.premium.lcd.approved");
                }
            }
            // After approval at 4.2 s the screen lingers until 5 s, then switches to the receipt;
            // t is read again because go() reset stageAt.
            if (t >= 5) {
                go(Stage.RECEIPT);
                t = t();
            }
        }
        // Between 0.5 s and 2.2 s into RECEIPT a print tick plays every 0.07 s; since go() set
        // printTicks to 0, the first one sounds at about 0.57 s, roughly 24 in all.
        if (stage == Stage.RECEIPT && t > 0.5f && t < 0.5f + PRINT_SECONDS) {
            int ticks = (int) ((t - 0.5f) / 0.07f);
            if (ticks > printTicks) {
                printTicks = ticks;
                sound(SoundEvents.f_12217_.m_203334_(), 1.9f, 0.12f);
            }
        } else if (stage == Stage.RECEIPT && printTicks >= 0 && t >= 0.5f + PRINT_SECONDS) {
            // Marking -1 fails the printTicks >= 0 test on later frames, so the end-of-print sound
            // plays once.
            printTicks = -1;
            sound(SoundEvents.f_12493_, 1.1f, 0.8f);
        }

        // Hover is cleared outside PICKER, so the REDEEM dialog never shows a hovered cell under
        // it.
        pickerHovered = stage == Stage.PICKER ? cellAt(mouseX, mouseY) : -1;
    }

    /**
     * Moves the card along the rail and derives its lean; it runs in SWIPE and PROCESS so the card
     * keeps sliding home after an accepted swipe.
     */
    private void updateSwipe() {
        float before = cardX;

        // 刷卡成功後停留片刻再進入處理階段。
        if (stage == Stage.SWIPE && swipedAt >= 0 && clock - swipedAt > 0.6)
            go(Stage.PROCESS);

        if (stage == Stage.SWIPE && swipedAt < 0) {
            if (autoSwipe) {
                // Keyboard swipe: progress p goes from 0 to 1 over 0.75 s, carrying the card from
                // rest to 10 units past SWIPE_END and timing the crossing of SWIPE_START like a
                // drag.
                float p = (float) ((clock - autoAt) / 0.75);
                cardX = Mth.m_14179_(WarpDraw.ease(p), CARD_REST_X, SWIPE_END + 10);
                if (swipeEnteredAt < 0 && cardX >= SWIPE_START) swipeEnteredAt = clock;
                if (p >= 1) { autoSwipe = false; finishSwipe(); }
            } else if (dragging) {
                float target = Mth.m_14036_(mouseX - grabOffset, CARD_REST_X, SWIPE_END + 20);
                // Exponential follow toward the cursor, independent of frame rate: at 60 fps about
                // 35 % of the remaining gap is closed each frame (1 - e^(-26/60)).
                cardX += (target - cardX) * (1 - (float) Math.exp(-dt * 26));
                // 刷卡時間從卡片經過讀卡起點算起。
                if (swipeEnteredAt < 0 && cardX >= SWIPE_START) swipeEnteredAt = clock;
                // Pulling the card back behind the start line cancels the timing, so a new pass
                // starts a fresh measurement.
                if (cardX < SWIPE_START) swipeEnteredAt = -1;
                // Reaching the end of the reader finishes the swipe even while the button is still
                // held.
                if (cardX >= SWIPE_END) { dragging = false; finishSwipe(); }
            } else {
                // Released card springs back toward rest at a slower rate (9 rather than 26).
                cardX += (CARD_REST_X - cardX) * (1 - (float) Math.exp(-dt * 9));
            }
        } else {
            // After an accepted swipe, and through PROCESS, the card glides to SWIPE_END whatever
            // the mouse does.
            cardX += (SWIPE_END - cardX) * (1 - (float) Math.exp(-dt * 14));
        }

        // 速度 → 傾角：拖得越快，卡片越歪。
        if (dt > 0) {
            // Guarded by dt > 0 because the first frame has dt = 0 and the division would
            // otherwise blow up.
            float instant = (cardX - before) / dt;
            cardVel += (instant - cardVel) * (1 - (float) Math.exp(-dt * 18));
        }
        // Lean opposes motion and is capped at ±0.08 rad: at 300 units/s it is -0.066 rad, and
        // from about 364 units/s upward it saturates.
        float lean = Mth.m_14036_(-cardVel * 0.00022f, -0.08f, 0.08f);
        cardAngle += (lean - cardAngle) * (1 - (float) Math.exp(-dt * 16));
    }

    /**
     * Judges a completed pass by its duration: crossing the start at clock 10.0 and reaching the
     * end at 10.5 gives 0.5 s, which is accepted.
     */
    private void finishSwipe() {
        // A pass that was never timed counts as 0 s, so it always fails as too fast.
        float duration = swipeEnteredAt < 0 ? 0 : (float) (clock - swipeEnteredAt);
        swipeEnteredAt = -1;
        lastDuration = duration;

        // Only an accepted swipe sets swipedAt; updateSwipe() then waits 0.6 s before moving to
        // PROCESS.
        if (duration < SWIPE_MIN) fail("legacy.fantasyweapons.premium.lcd.fast");
        else if (duration > SWIPE_MAX) fail("legacy.fantasyweapons.premium.lcd.slow");
        else {
            swipedAt = clock;
            lcd("legacy.fantasyweapons.premium.lcd.read");
            sound(SoundEvents.f_12170_.m_203334_(), 1.6f, 0.7f);
            sound(SoundEvents.f_12170_.m_203334_(), 2.0f, 0.5f);
        }
    }

    /**
     * Shared failure path for too fast, too slow and a mid-swipe release; the LCD key chosen here
     * is what failing() later tests.
     */
    private void fail(String key) {
        failures++;
        lcd(key);
        shakeAt = clock;
        sound(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.8f);
        sound(SoundEvents.f_12209_.m_203334_(), 0.5f, 0.6f);
    }

    /**
     * Failure is recognised purely by the LCD key's suffix, so any new failure message must end in
     * fast, slow or lost to get the red styling.
     */
    private boolean failing() {
        return lcdKey.endsWith("fast") || lcdKey.endsWith("slow") || lcdKey.endsWith("lost");
    }

    // ── 繪製 ──

    @Override
    public void m_88315_(GuiGraphics graphics, int guiMouseX, int guiMouseY, float partialTick) {
        // Order matters: the clock must advance before layout and update, and the design-space
        // mouse must be computed before update() uses it for picker hover.
        advanceClock();

        canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);

        // 依實際像素密度決定字級。
        double physical = canvas.scale * f_96541_.m_91268_().m_85449_();
        // Uses smaller text when each design unit covers at least 2.45 physical pixels; line
        // height follows the text scale, giving 9.5 or 11.875 units.
        this.text = physical >= 2.45 ? 0.8f : 1.0f;
        this.line = text * 11.875f;

        // Centres the 640×360 design area on the canvas: with a canvas 800 units wide, ox is 80
        // and design x = 0 lands 80 units in.
        ox = (canvas.width - CORE_W) * 0.5f;
        oy = (canvas.height - CORE_H) * 0.5f;
        // Converts the GUI mouse position into design units relative to the centred area, the same
        // conversion m_6375_ applies to clicks.
        if (!previewMouse) {
            mouseX = canvas.x(guiMouseX) - ox;
            mouseY = canvas.y(guiMouseY) - oy;
        }

        update();

        // Only STORE and SHEET are translucent overlays; the other stages paint their own
        // full-window background.
        if (stage == Stage.STORE || stage == Stage.SHEET) renderParent(graphics, partialTick);

        canvas.push(graphics);
        // Everything drawn after this translation uses design coordinates with (0, 0) at the
        // centred area's top-left.
        graphics.m_280168_().m_252880_(ox, oy, 0);

        switch (stage) {
            case STORE -> renderStore(graphics, 1);
            case SHEET -> {
                if (product == Product.LEGACY_PACK) renderStore(graphics, 0);
                renderSheet(graphics);
            }
            case SWIPE, PROCESS, RECEIPT -> renderCounter(graphics);
            case PICKER, REDEEM -> renderPicker(graphics);
        }

        canvas.pop(graphics);
    }

    /**
     * Draws whatever sits behind the store overlay; LegacyChoiceScreen gets its own renderBehind
     * path, which also skips the depth clear below.
     */
    private void renderParent(GuiGraphics graphics, float partialTick) {
        if (parent instanceof LegacyChoiceScreen legacy) {
            legacy.renderBehind(graphics, partialTick);
            return;
        }
        if (parent != null) {
            // The parent is drawn with an off-screen mouse position so none of its widgets look
            // hovered behind the overlay.
            parent.m_88315_(graphics, -1000, -1000, partialTick);
        } else {
            graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xFF1A1622, 0xFF0B0A0E);
        }
        // 清除深度，避免背景的深度值遮住上層的 2D 繪製。
        graphics.m_280262_();
        RenderSystem.clear(
                com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    /**
     * Each painter is paired with end(), which turns the depth test back on; the stage renderers
     * end a painter before drawing text.
     */
    private HudPainter painter(GuiGraphics graphics, boolean additive) {
        HudPainter painter = HudPainter.begin(graphics, additive, canvas.scale);
        RenderSystem.disableDepthTest();
        return painter;
    }

    /**
     * Counterpart of painter(): finishes the batch and re-enables the depth test that painter()
     * turned off.
     */
    private static void end(HudPainter painter) {
        painter.end();
        RenderSystem.enableDepthTest();
    }

    // ── 畫面邊界（設計座標）──

    private float left() { return canvas.screenLeft - ox; }
    /**
     * Edges of the whole visible window in design units; they fall outside 0–640 and 0–360 when
     * the window's aspect differs from the design area, which lets backdrops cover the full
     * window.
     */
    private float right() { return canvas.screenRight - ox; }
    private float top() { return canvas.screenTop - oy; }
    private float bottom() { return canvas.screenBottom - oy; }

    /**
     * Hit test in design units against the mouse position of the latest frame or click; edges
     * count as inside.
     */
    private boolean inside(float x0, float y0, float x1, float y1) {
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }

    /**
     * Prefixes every short key with the screen's translation namespace and passes any arguments
     * through as format arguments.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("legacy.fantasyweapons.premium." + key, args);
    }

    // ── 商店頁 ──

    private void renderStore(GuiGraphics graphics, float active) {
        // active is 1 when the store is the live stage and 0 when it sits behind the sheet, which
        // disables its hover highlights; the 0.3 s fade-in runs only on STORE, in SHEET it is
        // complete.
        float in = WarpDraw.easeOut(stage == Stage.STORE ? t() / 0.3f : 1);
        // Card rises 14 units into place as it fades in and rests at 0 lift afterwards.
        float lift = (1 - in) * 14;

        HudPainter p = painter(graphics, false);
        // Dark veil over the parent screen, whose opacity follows the same fade as the card.
        p.rect(left(), top(), right(), bottom(), 0x000000, 0.62f * in);

        shadow(p, CARD_X0, CARD_Y0 + lift, CARD_X1, CARD_Y1 + lift, 10, in);
        round(p, CARD_X0, CARD_Y0 + lift, CARD_X1, CARD_Y1 + lift, 10, CREAM, CREAM, in, true, true);

        // ── 頂部漸層橫幅 ──
        round(p, CARD_X0, CARD_Y0 + lift, CARD_X1, BANNER_Y1 + lift, 10, ROSE, GOLD, in, true, false);
        // Three diagonal light stripes 70 units apart across the banner, each transparent on its
        // leading edge.
        for (int k = 0; k < 3; k++) {
            float bx = CARD_X0 + 60 + k * 70;
            p.quad(bx, CARD_Y0 + lift, 0xFFFFFF, 0, bx + 26, CARD_Y0 + lift, 0xFFFFFF, 0.1f * in,
                    bx - 10, BANNER_Y1 + lift, 0xFFFFFF, 0.1f * in, bx - 36, BANNER_Y1 + lift, 0xFFFFFF, 0);
        }

        // ── LIMITED capsule ──
        capsule(p, CARD_X0 + 16, 42 + lift, CARD_X0 + 70, 54 + lift, RED, in);

        // ── 兌換券 ──
        float fx = CARD_X1 - 62, fy = 76 + lift;
        // fx, fy is the voucher ticket's centre; the voucher label drawn later is centred on fx.
        ticket(p, fx, fy, in);

        // ── 三列品項圖示 ──
        int[] icons = {GOLD, 0xE0B040, 0xB9B1C2};
        // Coloured dots beside each of the three item rows, with y stepping 24 units from 132.
        for (int k = 0; k < 3; k++) {
            float y = 132 + k * 24 + lift;
            p.disc(CARD_X0 + 24, y + 7, 7, icons[k], in);
            p.disc(CARD_X0 + 22, y + 5, 2.4f, 0xFFFFFF, 0.6f * in);
        }

        // ── 分界線、原價刪除線、折扣章 ──
        p.rect(CARD_X0 + 16, 206 + lift, CARD_X1 - 16, 206.6f + lift, LINE_GREY, in);
        // The strike-through and the discount capsule are sized from the measured width of the
        // store.was text, so they follow translated text of any length.
        float strikeW = WarpDraw.width(f_96547_, tr("store.was"), text);
        p.rect(CARD_X0 + 16, 217.5f + lift, CARD_X0 + 16 + strikeW, 218.2f + lift, SUB, in);
        capsule(p, CARD_X0 + 22 + strikeW, 212 + lift, CARD_X0 + 58 + strikeW, 223 + lift, RED, in);

        // ── 購買鈕 ──
        boolean buyHover = active > 0.5f && inside(CARD_X0 + 16, BUY_Y, CARD_X1 - 16, BUY_Y + 24);
        // The button gradient is brighter when hovered; hover is tested at the resting y, so it is
        // off while the card is still lifting.
        capsuleH(p, CARD_X0 + 16, BUY_Y + lift, CARD_X1 - 16, BUY_Y + 24 + lift,
                buyHover ? 0xFF9A50 : ORANGE, buyHover ? 0xF0503C : RED, in);

        // Thin white highlight along the top of the buy button.
        p.rect(CARD_X0 + 28, BUY_Y + 1.2f + lift, CARD_X1 - 28, BUY_Y + 1.8f + lift, 0xFFFFFF, 0.35f * in);

        // ── 社群動態旁的閃爍點 ──
        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 4);
        // Green dot placed just left of the social line by measuring that line's current text, so
        // it moves when social() alternates messages.
        p.disc(CARD_X1 - 20 - WarpDraw.width(f_96547_, social(), text) - 5, 216 + 2 * line + 3.5f + lift,
                2, 0x3EC16A, 0.6f + 0.4f * pulse);
        end(p);

        // ── 疊加光效：星星與掃光 ──
        HudPainter glow = painter(graphics, true);

        // Seven twinkling stars spread by modular steps: x offsets 0, 53, 106, 159, 42, 95, 148
        // and y offsets 0, 37, 4, 41, 8, 45, 12 within the banner.
        for (int k = 0; k < 7; k++) {
            float sx = CARD_X0 + 150 + (k * 53) % 170;
            float sy = 44 + (k * 37) % 70 + lift;
            float tw = 0.5f + 0.5f * (float) Math.sin(clock * 2.2 + k * 1.9);
            glow.star(sx, sy, 4, 2.0f + 3.0f * tw, 0.6f, 0, 0xFFFFFF, 0.55f * tw * in);
        }

        // The sweep repeats every 2.6 s and is visible only for the first 0.8 s, travelling across
        // the card while sweep goes from 0 to 1.
        float sweep = (float) ((clock % 2.6) / 0.8);
        if (sweep < 1) {
            float sx = Mth.m_14179_(sweep, CARD_X0, CARD_X1);
            glow.quad(sx - 8, 270 + lift, 0xFFFFFF, 0, sx + 6, 270 + lift, 0xFFFFFF, 0.35f * in,
                    sx - 2, 294 + lift, 0xFFFFFF, 0.35f * in, sx - 16, 294 + lift, 0xFFFFFF, 0);
        }
        end(glow);

        // ── LIMITED 字樣（capsule 裡）──
        float x = CARD_X0 + 16;
        // Text is drawn after both painters end, so it lands on top of the shapes and the additive
        // glow.
        WarpDraw.centered(graphics, f_96547_, tr("store.tag"), (CARD_X0 + 16 + CARD_X0 + 70) * 0.5f, 44 + lift,
                text, HudPainter.argb(0xFFFFFF, in), false, 0);

        // ── 標題：帶陰影的主字 ──
        WarpDraw.text(graphics, f_96547_, tr("store.title"), x + 0.8f, 58.8f + lift, 2, HudPainter.argb(0x8A2A3A, 0.5f * in), false, -1);
        WarpDraw.bold(graphics, f_96547_, tr("store.title"), x, 58 + lift, 2, HudPainter.argb(0xFFFFFF, in), false, 0);
        WarpDraw.text(graphics, f_96547_, tr("store.subtitle"), x, 84 + lift, text, HudPainter.argb(0xFFF4E6, in), false, 0);

        // ── 兌換券標字 ──
        WarpDraw.bold(graphics, f_96547_, tr("store.voucher"), fx - WarpDraw.width(f_96547_, tr("store.voucher"), 1) * 0.5f,
                70.5f + lift, 1, HudPainter.argb(0x7A4A10, in), false, 0);

        // ── 三列文字 ──
        String[] rows = {"item.voucher", "item.thread", "item.conscience"};
        for (int k = 0; k < 3; k++) {
            float y = 132 + k * 24 + lift;
            WarpDraw.text(graphics, f_96547_, tr("store." + rows[k]), x + 18, y, text, HudPainter.argb(DARK, in), false, 0);
            WarpDraw.text(graphics, f_96547_, tr("store." + rows[k] + ".desc"), x + 18, y + line - 1, text, HudPainter.argb(SUB, in), false, 0);
        }

        // ── 原價、折扣、售價、右側三行小字 ──
        WarpDraw.text(graphics, f_96547_, tr("store.was"), x, 214 + lift, text, HudPainter.argb(SUB, in), false, 0);
        WarpDraw.centered(graphics, f_96547_, tr("store.off"), CARD_X0 + 40 + strikeW, 214 + lift, text, HudPainter.argb(0xFFFFFF, in), false, 0);
        WarpDraw.bold(graphics, f_96547_, tr("store.price"), x, 228 + lift, 2, HudPainter.argb(RED, in), false, 0);
        // The countdown line switches to the extended message for the 3 s window
        // countdownExtended() reports.
        Component countdown = countdownExtended() ? tr("store.extended")
                : tr("store.countdown", countdown());
        WarpDraw.right(graphics, f_96547_, countdown, CARD_X1 - 16, 216 + lift, text, HudPainter.argb(RED, in), false, 0);
        WarpDraw.right(graphics, f_96547_, tr("store.limit"), CARD_X1 - 16, 216 + line + lift, text, HudPainter.argb(SUB, in), false, 0);
        WarpDraw.right(graphics, f_96547_, social(), CARD_X1 - 16, 216 + 2 * line + lift, text, HudPainter.argb(0x3A9A5A, in), false, 0);

        // ── 購買鈕與返回 ──
        WarpDraw.centered(graphics, f_96547_, tr("store.buy"), HEAD_X, 278 + lift, 1, HudPainter.argb(0xFFFFFF, in), false, 0);
        // The back link shares its hit box with the STORE click handler; both use TERM_X0 to
        // TERM_X1 between y 298 and 310.
        boolean backHover = active > 0.5f && inside(TERM_X0, 298, TERM_X1, 310);
        WarpDraw.centered(graphics, f_96547_, tr("store.back"), HEAD_X, 300 + lift, text,
                HudPainter.argb(backHover ? DARK : SUB, in), false, 0);
        WarpDraw.centered(graphics, f_96547_, tr("store.fine"), HEAD_X, 316 + lift, text, HudPainter.argb(0xA89EA6, in), false, 0);
    }

    /** 每 3.5 秒在「購買人數」與「好友剛買」之間輪替。 */
    private Component social() {
        // Alternates every 3.5 s: at clock 10.5 the turn is 3, odd, so it shows friend index (3 /
        // 2) % 4 = 1.
        double period = 3.5;
        int turn = (int) (clock / period);
        if (turn % 2 == 0) {
            // The order count starts at 12,843 and goes up by one every 6 s of clock.
            int orders = 12843 + (int) (clock / 6);
            return tr("store.social", String.format("%,d", orders));
        }
        return tr("store.just_bought", tr(FRIENDS[(turn / 2) % FRIENDS.length]));
    }

    /** 倒數歸零後顯示「延長」3 秒，再從一天重新倒數。 */
    private boolean countdownExtended() {
        // One cycle is 86,463 s: 60 s of countdown, 3 s extended, then a full day of 86,400 s.
        double c = clock % 86463;
        return c >= 60 && c < 63;
    }

    private String countdown() {
        double c = clock % 86463;
        // In the first minute it counts 59 down to 0; after the 3 s pause it restarts at 86,399,
        // so at c = 100 it shows 86,399 - 37 = 86,362 s, or 23:59:22.
        int left = c < 60 ? 59 - (int) c : Math.max(0, 86399 - (int) (c - 63));
        // Splits seconds into hours, minutes and seconds, each printed with two digits.
        return String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    /**
     * Draws the voucher ticket centred on (cx, cy), 92 by 48 units, with a shadow, gold gradient,
     * inner outline, side notches, a dotted tear line and a star.
     */
    private void ticket(HudPainter p, float cx, float cy, float a) {
        float w = 46, h = 24;
        shadow(p, cx - w, cy - h, cx + w, cy + h, 6, a * 0.8f);
        round(p, cx - w, cy - h, cx + w, cy + h, 6, 0xFBE3A0, 0xF1C35E, a, true, true);
        roundOutline(p, cx - w + 3, cy - h + 3, cx + w - 3, cy + h - 3, 4, 0.6f, 0xB9801E, 0.8f * a);

        // 兩側缺口取橫幅在該高度的顏色。
        p.disc(cx - w, cy, 5, HudPainter.blend(ROSE, GOLD, (cy - CARD_Y0) / (BANNER_Y1 - CARD_Y0)), a);
        p.disc(cx + w, cy, 5, HudPainter.blend(ROSE, GOLD, (cy - CARD_Y0) / (BANNER_Y1 - CARD_Y0)), a);
        // Seven perforation dots 6.3 units apart, 14 units in from the right edge.
        for (int k = 0; k < 7; k++) p.disc(cx + w - 14, cy - h + 5 + k * 6.3f, 0.8f, 0xB9801E, 0.8f * a);

        p.star(cx - w + 13, cy + 7, 4, 5, 1.4f, 0, 0xC98A1E, a);
    }

    // ── 結帳表單 ──

    /** 表單上滑進場的位移。 */
    private float sheetOffset() {
        // Starts 260 units low and eases up over 0.35 s; the SHEET click handler uses it too, so
        // hit boxes move with the sheet.
        return (1 - WarpDraw.easeOut(t() / 0.35f)) * 260;
    }

    /**
     * All positions hang off y0, the sheet's animated top edge, so every row and button slides in
     * together.
     */
    private void renderSheet(GuiGraphics graphics) {
        float dy = sheetOffset();
        float y0 = SHEET_Y + dy, x0 = 158, x1 = 482;

        HudPainter p = painter(graphics, false);
        // The veil is lighter for the pack because the store card already darkens the view behind
        // the sheet.
        p.rect(left(), top(), right(), bottom(), 0x000000,
                (product == Product.LEGACY_PACK ? 0.35f : 0.55f) * WarpDraw.ease(t() / 0.3f));

        // The sheet runs 20 units past the bottom of the window with only its top corners rounded,
        // so it reads as a panel rising from the screen's edge.
        shadow(p, SHEET_X0, y0, SHEET_X1, bottom() + 20, 14, 1);
        round(p, SHEET_X0, y0, SHEET_X1, bottom() + 20, 14, 0xFFFFFF, 0xFFFFFF, 1, true, false);

        capsule(p, (SHEET_X0 + SHEET_X1) * 0.5f - 16, y0 + 6, (SHEET_X0 + SHEET_X1) * 0.5f + 16, y0 + 9,
                0xD6D0C8, 1);
        p.disc(x0 + 7, y0 + 22, 7, 0xE6B24A, 1);
        p.star(x0 + 7, y0 + 22, 4, 4.6f, 1.3f, 0, 0xFFFFFF, 1);
        p.rect(x0, y0 + 36, x1, y0 + 36.6f, LINE_GREY, 1);

        // Card icon for the selected payment method, which changes as the pack's change link
        // cycles cardIndex.
        miniCard(p, x0, y0 + 60, 32, 20, cardIndex);
        if (cardIndex == 2) {
            // 信用額度條
            float gx = x0 + 40, gy = y0 + 60 + 2 * line + 1;
            capsule(p, gx, gy, gx + 80, gy + 3, 0xEDE6EA, 1);
            // Bar width scales with credit percent, at least 3 units so a tiny value stays
            // visible: 75 % gives 60 of 80 units; at 0 % only the empty track is drawn.
            if (credit() > 0)
                capsule(p, gx, gy, gx + Math.max(3, 80 * credit() / 100f), gy + 3, 0xD9536A, 1);
        }

        // Insurance checkbox at row y0 + 90; the click handler toggles it with a slightly larger
        // box.
        checkbox(p, x0, y0 + 90, insured);

        p.rect(x0, y0 + 116, x1, y0 + 116 + 0.6f, LINE_GREY, 1);

        checkbox(p, x0, y0 + 146, agreed);

        // ── 付款鈕 ──
        float py = y0 + 162;
        // The pay button only reacts and uses the dark gradient once the agreement box is ticked;
        // otherwise it is a flat grey capsule.
        boolean payHover = agreed && inside(x0, py, x1, py + 24);
        if (agreed) {
            capsuleH(p, x0, py, x1, py + 24, payHover ? 0x3A3040 : DARK, payHover ? 0x201A26 : 0x16121A, 1);
        } else {
            capsule(p, x0, py, x1, py + 24, 0xD9D3CC, 1);
        }
        end(p);

        // ── 文字 ──
        WarpDraw.bold(graphics, f_96547_, tr("pay.brand"), x0 + 18, y0 + 18, 1, HudPainter.argb(DARK, 1), false, 0);
        boolean closeHover = inside(x1 - 12, y0 + 14, x1 + 2, y0 + 30);
        WarpDraw.right(graphics, f_96547_, Component.m_237113_("✕"), x1, y0 + 18, 1,
                HudPainter.argb(closeHover ? DARK : SUB, 1), false, 0);

        WarpDraw.text(graphics, f_96547_, tr("pay.product." + product.key), x0, y0 + 44, text, HudPainter.argb(DARK, 1), false, 0);
        WarpDraw.right(graphics, f_96547_, money(product.price), x1, y0 + 44, text, HudPainter.argb(DARK, 1), false, 0);

        WarpDraw.text(graphics, f_96547_, tr("pay.method"), x0 + 40, y0 + 60, text, HudPainter.argb(SUB, 1), false, 0);
        WarpDraw.text(graphics, f_96547_, tr("pay.card." + cardIndex), x0 + 40, y0 + 60 + line, text, HudPainter.argb(DARK, 1), false, 0);
        if (cardIndex == 2) {
            WarpDraw.text(graphics, f_96547_, tr(credit() > 0 ? "pay.credit" : "pay.credit_empty", credit()),
                    x0 + 126, y0 + 60 + 2 * line - 2, text, HudPainter.argb(0xB0445A, 1), false, 0);
        }
        boolean changeable = product == Product.LEGACY_PACK;
        // Only the pack can change cards; the monthly card shows a greyed label with no hover and
        // its click test is skipped.
        boolean changeHover = changeable && inside(x1 - 30, y0 + 60, x1 + 2, y0 + 60 + 20);
        WarpDraw.right(graphics, f_96547_, tr(changeable ? "pay.change" : "pay.only"), x1, y0 + 60 + 6, text,
                HudPainter.argb(!changeable ? 0xB0A8AE : changeHover ? 0x9A5E0A : LINK, 1), false, 0);

        WarpDraw.text(graphics, f_96547_, tr("pay.insurance"), x0 + 14, y0 + 90 + 0.5f, text, HudPainter.argb(DARK, 1), false, 0);
        WarpDraw.right(graphics, f_96547_, Component.m_237113_("+").m_7220_(money(99)), x1, y0 + 90 + 0.5f, text,
                HudPainter.argb(insured ? DARK : 0xB0A8AE, 1), false, 0);
        if (!insured) {
            // The warning fades in over 0.3 s from the moment insurance was switched off.
            float a = WarpDraw.ease((float) (clock - uninsuredAt) / 0.3f);
            WarpDraw.text(graphics, f_96547_, tr("pay.shame"), x0 + 14, y0 + 90 + line + 1, text,
                    HudPainter.argb(0xC0302A, a), false, 0);
        } else {
            WarpDraw.text(graphics, f_96547_, tr("pay.insurance_note"), x0 + 14, y0 + 90 + line + 1, text,
                    HudPainter.argb(0xA89EA6, 1), false, 0);
        }

        WarpDraw.text(graphics, f_96547_, tr("pay.total"), x0, y0 + 123 + 2, 1, HudPainter.argb(DARK, 1), false, 0);
        Component total = money(total());
        // The total is right-aligned at x1 by measuring its width at the same 1.5 scale it is
        // drawn with.
        WarpDraw.bold(graphics, f_96547_, total, x1 - WarpDraw.width(f_96547_, total, 1.5f), y0 + 123, 1.5f,
                HudPainter.argb(DARK, 1), false, 0);

        WarpDraw.text(graphics, f_96547_, tr("pay.agree"), x0 + 14, y0 + 146 + 0.5f, text,
                HudPainter.argb(DARK, 1), false, 0);

        // The button label embeds the same total shown above, so both change together when
        // insurance is toggled.
        WarpDraw.centered(graphics, f_96547_, tr("pay.confirm", money(total())), HEAD_X, py + 8, 1,
                HudPainter.argb(agreed ? 0xFFFFFF : 0x9A928C, 1), false, 0);
        WarpDraw.centered(graphics, f_96547_, tr("pay.fine"), HEAD_X, py + 30, text, HudPainter.argb(0xA89EA6, 1), false, 0);
        WarpDraw.centered(graphics, f_96547_, tr("pay.footnote"), HEAD_X, py + 30 + line, text,
                HudPainter.argb(0xC4BCC2, 1), false, 0);
    }

    /**
     * Draws a 9-unit box; when ticked it is filled and two white strokes form a check mark.
     */
    private static void checkbox(HudPainter p, float x, float y, boolean ticked) {
        roundOutline(p, x, y, x + 9, y + 9, 2, 0.8f, ticked ? LINK : 0xA8A0A6, 1);
        if (ticked) {
            round(p, x, y, x + 9, y + 9, 2, LINK, LINK, 1, true, true);
            p.line(x + 2, y + 4.6f, x + 4, y + 6.8f, 1.1f, 0xFFFFFF, 1);
            p.line(x + 4, y + 6.8f, x + 7.4f, y + 2.4f, 1.1f, 0xFFFFFF, 1);
        }
    }

    // ── 刷卡櫃台 ──

    /** 出收據時整組機台往上推。 */
    private float rigShift() {
        // Eases from 0 to 96 over 0.6 s into RECEIPT, sliding the terminal up to make room for the
        // paper printed below it.
        return stage == Stage.RECEIPT ? WarpDraw.ease(t() / 0.6f) * 96 : 0;
    }

    /** 刷卡失敗時的水平震動。 */
    private float shake() {
        // Returns 0 outside the 0.4 s after a failure; inside it, a 70 rad/s sine whose amplitude
        // falls linearly from 3.5, so at 0.2 s the amplitude is 1.75 units.
        float s = (float) (clock - shakeAt);
        if (s < 0 || s > 0.4f) return 0;
        return (float) Math.sin(s * 70) * 3.5f * (1 - s / 0.4f);
    }

    /**
     * Draws the terminal scene for SWIPE, PROCESS and RECEIPT: backdrop, shaking terminal body,
     * card, rail, LEDs and glows, then the LCD text, stage text, steps card and receipt.
     */
    private void renderCounter(GuiGraphics graphics) {
        float shift = rigShift();
        // Scene fades in over 0.3 s on SWIPE; on RECEIPT this value fades from 1 to 0 over 0.4 s
        // and is applied to the card and its streaks.
        float fadeIn = stage == Stage.SWIPE ? WarpDraw.ease(t() / 0.3f)
                : stage == Stage.RECEIPT ? 1 - WarpDraw.ease(t() / 0.4f) : 1;

        HudPainter p = painter(graphics, false);
        // Backdrop gradient ends at 60 % of the window height and the lower part is filled flat
        // with the bottom colour.
        float mid = top() + (bottom() - top()) * 0.6f;
        p.quad(left(), top(), 0x2E3240, 1, right(), top(), 0x2E3240, 1, right(), mid, 0x181A21, 1, left(), mid, 0x181A21, 1);
        p.rect(left(), mid, right(), bottom(), 0x181A21, 1);
        end(p);

        HudPainter wash = painter(graphics, true);
        wash.glow(HEAD_X, 150 - shift, 300, 150, 0x7890C0, 0.1f, 0);
        end(wash);

        // Everything pushed from here to the matching pop moves sideways by shake(), so terminal,
        // card and rail jolt together on a failure.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(shake(), 0, 0);

        float ry = RAIL_Y - shift;
        float lcdY0 = ry + RAIL_H + 8;

        // ── 刷卡機本體與螢幕 ──
        HudPainter rig = painter(graphics, false);
        shadow(rig, TERM_X0, ry + RAIL_H - 4, TERM_X1, TERM_Y1 - shift, 8, 1);
        round(rig, TERM_X0, ry + RAIL_H - 6, TERM_X1, TERM_Y1 - shift, 8, 0x3A3F49, 0x2A2E36, 1, false, true);
        round(rig, 262, lcdY0, 378, lcdY0 + 38, 3, 0x0F1410, 0x0F1410, 1, true, true);
        // After a failure the LCD blinks red for 1.2 s, on and off every 1/6 s: 0 to 0.167 s red,
        // 0.167 to 0.333 s normal, and so on.
        boolean red = failing() && clock - lcdAt < 1.2 && (int) ((clock - lcdAt) * 6) % 2 == 0;
        // Brief brightening of the LCD that fades linearly over 0.4 s after an accepted swipe.
        float flash = swipedAt >= 0 ? Math.max(0, 1 - (float) (clock - swipedAt) / 0.4f) : 0;
        int lcdTop = red ? 0xE6A89A : HudPainter.blend(0xA6D6A0, 0xE8FFE0, flash);
        int lcdBottom = red ? 0xD48878 : HudPainter.blend(0x8DC489, 0xD8FFD0, flash);
        // Slow brightness flicker between 0.76 and 1.0 opacity.
        float lcdOn = 0.88f + 0.12f * (float) Math.sin(clock * 5);
        round(rig, 264, lcdY0 + 2, 376, lcdY0 + 36, 2, lcdTop, lcdBottom, lcdOn, true, true);
        // 螢幕掃描線
        for (float sy = lcdY0 + 3; sy < lcdY0 + 35; sy += 2) {
            rig.rect(264, sy, 376, sy + 0.4f, 0x000000, 0.05f);
        }
        // 按鍵：最下排左紅右綠
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                float kx = 272 + col * 34;
                float ky = lcdY0 + 46 + row * 13;
                // Keypad is 4 rows by 3 columns; only the bottom row has colours, red on the left,
                // green on the right, the middle key grey like the rest.
                int key = row == 3 ? col == 0 ? 0xC0463E : col == 2 ? 0x3E9A56 : 0x4A505C : 0x4A505C;
                round(rig, kx, ky, kx + 28, ky + 10, 3, HudPainter.blend(key, 0xFFFFFF, 0.08f), key, 1, true, true);
            }
        }
        // Dark slot near the terminal's bottom edge, which moves with the shift like the rest of
        // the rig.
        rig.rect(276, TERM_Y1 - shift - 5, 364, TERM_Y1 - shift - 3, 0x0E0F12, 1);
        end(rig);
        // Sticker anchored by its bottom-right corner just right of the terminal.
        sticker(graphics, 386, TERM_Y1 - shift - 14);

        // ── 卡片殘影 ──
        float cardTop = ry - CARD_H + RAIL_H - 6;
        // Motion streaks appear only above 220 units/s and only in SWIPE.
        float speed = Math.abs(cardVel);
        if (speed > 220 && stage == Stage.SWIPE) {
            HudPainter streaks = painter(graphics, true);
            float dir = Math.signum(cardVel);
            // At 520 units/s the streak length is (300 × 0.12) + 12 = 48 units and its opacity
            // min(0.35, 300 / 900) ≈ 0.33, before the fade-in factor.
            float len = Math.min(70, (speed - 220) * 0.12f + 12);
            float a = Math.min(0.35f, (speed - 220) / 900) * fadeIn;
            for (int k = 0; k < 4; k++) {
                float sy = cardTop + 8 + k * 9;
                // Streaks start just behind the card's trailing edge, half the card width plus a 3
                // or 9 unit gap, alternating per row.
                float tail = cardX - dir * (53 + k % 2 * 6);
                streaks.line(tail, sy, tail - dir * len * (1 - k * 0.15f), sy, 0.8f, 0xFFFFFF, a, 0xFFFFFF, 0);
            }
            end(streaks);
        }

        // ── 卡片（依速度傾斜）──
        graphics.m_280168_().m_85836_();
        // Rotates about the card's centre on the rail's midline, so the lean pivots where the card
        // sits in the slot.
        graphics.m_280168_().m_272245_(Axis.f_252403_.m_252961_(cardAngle), cardX, ry + RAIL_H * 0.5f, 0);
        HudPainter card = painter(graphics, false);
        drawCard(card, cardX, cardTop, fadeIn);
        end(card);
        // Text is drawn inside the same rotated pose as the card shapes, so the printed lettering
        // leans with the card.
        drawCardText(graphics, cardX, cardTop, fadeIn);
        graphics.m_280168_().m_85849_();

        // ── 刷卡軌道 ──
        HudPainter rail = painter(graphics, false);
        shadow(rail, RAIL_X0, ry, RAIL_X1, ry + RAIL_H, 6, 0.8f);
        round(rail, RAIL_X0, ry, RAIL_X1, ry + RAIL_H, 6, 0x4A505C, 0x30343D, 1, true, true);
        rail.rect(RAIL_X0 + 8, ry + 1, RAIL_X1 - 8, ry + 1.6f, 0xFFFFFF, 0.18f);
        rail.rect(RAIL_X0 + 6, ry + 11 - 0.5f, RAIL_X1 - 6, ry + 11 + 0.5f, 0x15171B, 1);
        // 讀卡頭
        round(rail, HEAD_X - 7, ry - 3, HEAD_X + 7, ry + 5, 2, 0x5A616E, 0x3A3F49, 1, true, true);
        // 方向箭頭（讀卡頭處略過）
        for (int k = 0; k < 5; k++) {
            // Arrows fall at 190, 254, 318, 382 and 446; the one at 318 lies within 16 units of
            // the head and is skipped.
            float ax = 190 + k * 64;
            if (Math.abs(ax - HEAD_X) < 16) continue;
            float ay = ry + 11 + 5;
            rail.line(ax - 3, ay - 2.5f, ax, ay, 0.8f, 0x8C93A0, 0.6f);
            rail.line(ax - 3, ay + 2.5f, ax, ay, 0.8f, 0x8C93A0, 0.6f);
        }
        // LED colour: before an accepted swipe in SWIPE it is bright red while blinking, dark red
        // after a failure, amber when idle; in every other case it is green.
        int led = swipedAt < 0 && stage == Stage.SWIPE ? red ? 0xFF5448 : failing() ? 0x803A34 : 0xFFB23C : 0x5BE37A;
        rail.disc(RAIL_X1 - 12, ry + 11, 2.6f, led, 1);
        end(rail);

        HudPainter glow = painter(graphics, true);
        glow.glow(RAIL_X1 - 12, ry + 11, 9, led, 0.7f);
        glow.glow(HEAD_X, lcdY0 + 19, 70, 26, red ? 0xFF8870 : 0xA6D6A0, 0.1f + 0.2f * flash, 0);
        // The head lights only while the card is within 50 units of it and moving faster than 30
        // units/s, which is the case lcdLine1 treats as reading.
        boolean reading = stage == Stage.SWIPE && swipedAt < 0 && Math.abs(cardX - HEAD_X) < 50
                && Math.abs(cardVel) > 30;
        if (reading) {
            float flicker = 0.6f + 0.4f * (float) Math.sin(clock * 80);
            glow.glow(HEAD_X, ry + 1, 10, 5, 0x7FC8FF, 0.7f * flicker, 0);
        }
        glow.disc(HEAD_X, ry, 1.2f, reading ? 0x9FDCFF : 0x3A5A70, 1);
        end(glow);
        // Closes the shake transform; the LCD text below adds shake() to its x itself so it moves
        // with the screen.
        graphics.m_280168_().m_85849_();

        // ── 螢幕文字 ──
        float lcdMid = HEAD_X + shake();
        // Both LCD lines are centred on the head line and use darker red ink while the failure
        // blink is on.
        WarpDraw.centered(graphics, f_96547_, lcdLine1(reading), lcdMid, lcdY0 + 8, text,
                HudPainter.argb(red ? 0x4A1A12 : 0x1D3A22, 1), false, 0);
        WarpDraw.centered(graphics, f_96547_, lcdLine2(), lcdMid, lcdY0 + 10 + line, text,
                HudPainter.argb(red ? 0x5A2A20 : 0x2C4E31, 0.9f), false, 0);

        if (stage == Stage.SWIPE) {
            float a = WarpDraw.ease(t() / 0.4f);
            WarpDraw.bold(graphics, f_96547_, tr("swipe.title"),
                    HEAD_X - WarpDraw.width(f_96547_, tr("swipe.title"), 1.5f) * 0.5f, 26, 1.5f,
                    HudPainter.argb(0xFFFFFF, a), false, 0);
            // After two failed swipes the hint switches to the help text that mentions the
            // keyboard shortcut.
            Component hint = failures >= 2 ? tr("swipe.hint_help") : tr("swipe.hint");
            WarpDraw.centered(graphics, f_96547_, hint, HEAD_X, 46, text, HudPainter.argb(0xB8BFCC, a), false, 0);
            boolean cancelHover = inside(560, 14, 624, 28);
            WarpDraw.right(graphics, f_96547_, tr("swipe.cancel"), 620, 16, text,
                    HudPainter.argb(cancelHover ? 0xFFFFFF : 0x8C93A0, a), false, 0);
            WarpDraw.centered(graphics, f_96547_, tr("pay.fine"), HEAD_X, 340, text, HudPainter.argb(0x6C7280, a), false, 0);
        }

        if (stage == Stage.PROCESS || stage == Stage.RECEIPT) {
            HudPainter steps = painter(graphics, false);
            drawStepsCard(steps);
            end(steps);
            drawStepsText(graphics);
        }

        if (stage == Stage.RECEIPT) {
            HudPainter paper = painter(graphics, false);
            drawReceiptPaper(paper, shift);
            end(paper);
            drawReceiptText(graphics, shift);
        }
    }

    /** 螢幕第一行：處理中、待刷卡（與廣告輪播）、讀取中，其餘顯示目前訊息。 */
    private Component lcdLine1(boolean reading) {
        // Order of precedence: processing, then the idle and reading messages before any result,
        // then whatever key was last set through lcd().
        if (stage == Stage.PROCESS && processStep < STEPS)
            return tr("lcd.process");
        if (stage == Stage.SWIPE && swipedAt < 0 && !failing()) {
            // Idle means not reading and not holding the card past the start line; idle text
            // alternates every 2.5 s between the prompt and the ad.
            if (!reading && !(dragging && cardX >= SWIPE_START)) {
                boolean ad = (int) (clock / 2.5) % 2 == 1;
                return ad ? tr("lcd.ad") : tr("lcd.swipe");
            }
            return tr("lcd.reading");
        }
        return Component.m_237115_(lcdKey);
    }

    /** 螢幕第二行：核准後道謝、失敗時顯示刷卡秒數，否則顯示金額。 */
    private Component lcdLine2() {
        // The approval message appears from the moment the last step completes, one frame before
        // update() could change stages.
        boolean approved = stage == Stage.RECEIPT || (stage == Stage.PROCESS && processStep >= STEPS);
        if (approved) return tr("lcd.thanks");
        // A release mid-swipe ends in "lost" and has no meaningful duration, so only fast and slow
        // failures show the seconds.
        if (stage == Stage.SWIPE && failing() && !lcdKey.endsWith("lost"))
            return tr("lcd.speed", String.format("%.2f", lastDuration));
        return money(total());
    }

    /** 貼在機台右下角的斜貼紙。 */
    private void sticker(GuiGraphics graphics, float x1, float y1) {
        // x1, y1 is the sticker's bottom-right corner; its width comes from the label's measured
        // width plus 8 units of padding.
        Component label = tr("sticker");
        float w = WarpDraw.width(f_96547_, label, text) + 8, h = line + 3;
        float cx = x1 - w * 0.5f, cy = y1 - h * 0.5f;
        graphics.m_280168_().m_85836_();
        // Rotates the sticker -0.09 rad about its centre; the push and pop keep the tilt from
        // leaking into later drawing.
        graphics.m_280168_().m_272245_(Axis.f_252403_.m_252961_(-0.09f), cx, cy, 0);

        HudPainter p = painter(graphics, false);
        round(p, cx - w * 0.5f, cy - h * 0.5f, cx + w * 0.5f, cy + h * 0.5f, 1.5f, 0xF6D65A, 0xE9C23C, 0.95f, true, true);
        p.rect(cx - w * 0.5f + 2, cy + h * 0.5f - 1.2f, cx + w * 0.5f - 2, cy + h * 0.5f - 0.8f, 0xB08A1E, 0.5f);
        end(p);
        WarpDraw.centered(graphics, f_96547_, label, cx, cy - text * 3.8f, text, HudPainter.argb(0x3A2A06, 1), false, 0);
        graphics.m_280168_().m_85849_();
    }

    /** 各張卡的卡面漸層色。 */
    private static int[] cardFace(int index) {
        // Two colours per card face, drawn left to right; any index other than 1 or 2 falls back
        // to the first face.
        return switch (index) {
            case 1 -> new int[]{0x2A2A2E, 0x6B6A70};
            case 2 -> new int[]{0xFBF4EE, 0xEBCFD8};
            default -> new int[]{0x1B2A4A, 0x4A2E63};
        };
    }

    private void drawCard(HudPainter p, float x, float y, float a) {
        // x is the card's centre and y its top edge; all face details are placed relative to x0,
        // the left edge.
        int[] face = cardFace(cardIndex);
        float x0 = x - CARD_W * 0.5f, x1 = x + CARD_W * 0.5f;

        shadow(p, x0, y, x1, y + CARD_H, 6, 0.7f * a);
        roundH(p, x0, y, x1, y + CARD_H, 6, face[0], face[1], a);
        // 斜向反光帶
        p.quad(x0 + 58, y, 0xFFFFFF, 0, x0 + 76, y, 0xFFFFFF, (cardIndex == 2 ? 0.35f : 0.1f) * a,
                x0 + 50, y + CARD_H, 0xFFFFFF, (cardIndex == 2 ? 0.35f : 0.1f) * a, x0 + 32, y + CARD_H, 0xFFFFFF, 0);

        // ── 晶片 ──
        round(p, x0 + 10, y + 15, x0 + 24, y + 25, 2.5f, 0xF2D48A, 0xC89A3C, a, true, true);
        p.rect(x0 + 10, y + 19.7f, x0 + 24, y + 20.3f, 0x9A7428, 0.8f * a);
        p.rect(x0 + 16.7f, y + 15, x0 + 17.3f, y + 25, 0x9A7428, 0.8f * a);

        // ── 感應波 ──
        int wave = cardIndex == 2 ? 0xB08090 : 0xFFFFFF;
        // Three arcs of growing radius, each spanning -0.7 to 0.7 rad, open to the right of the
        // chip.
        for (int k = 0; k < 3; k++)
            p.ring(x0 + 29, y + 20, 2.5f + k * 2.2f, 0.6f, -0.7, 0.7, wave, 0.6f * a);

        // 第三張卡的標誌是愛心，其餘是星。
        if (cardIndex == 2) heart(p, x1 - 13, y + 20, 5, 0xD9536A, a);
        else {
            p.disc(x1 - 13, y + 20, 6.5f, 0xE6B24A, a);
            p.star(x1 - 13, y + 20, 4, 4.2f, 1.2f, 0, 0xFFFFFF, a);
        }
    }

    /** 兩個圓加一個三角形拼出的愛心。 */
    private static void heart(HudPainter p, float cx, float cy, float r, int rgb, float a) {
        // Two discs form the lobes above the centre and a triangle reaching down to 1.15 × r forms
        // the point.
        p.disc(cx - r * 0.5f, cy - r * 0.2f, r * 0.6f, rgb, a);
        p.disc(cx + r * 0.5f, cy - r * 0.2f, r * 0.6f, rgb, a);
        p.tri(cx - r * 1.05f, cy, rgb, a, cx + r * 1.05f, cy, rgb, a, cx, cy + r * 1.15f, rgb, a);
    }

    private void drawCardText(GuiGraphics graphics, float x, float y, float a) {
        float x0 = x - CARD_W * 0.5f;
        int ink = cardIndex == 2 ? 0x5A2A38 : 0xFFFFFF;

        WarpDraw.text(graphics, f_96547_, tr("card.bank." + cardIndex), x0 + 10, y + 5, text,
                HudPainter.argb(ink, 0.9f * a), false, 0);

        // Last-digit strings are fixed per card index and shown after three masked groups.
        String last = cardIndex == 0 ? "0930" : cardIndex == 1 ? "1108" : "0000";
        WarpDraw.text(graphics, f_96547_, Component.m_237113_("••••  ••••  ••••  " + last), x0 + 10, y + 29, 0.8f,
                HudPainter.argb(ink, a), false, 0);

        // The holder line is the string from f_96541_.m_91094_().m_92546_() converted to upper
        // case with the root locale.
        String holder = f_96541_.m_91094_().m_92546_().toUpperCase(Locale.ROOT);
        WarpDraw.right(graphics, f_96547_, Component.m_237113_(holder), x0 + CARD_W - 8, y + 6, 0.6f,
                HudPainter.argb(ink, 0.75f * a), false, 0);
    }

    // ── 處理步驟卡 ──

    private float stepsAlpha() {
        // The checklist fades in over 0.3 s during PROCESS and out over 0.4 s once RECEIPT begins.
        return stage == Stage.PROCESS ? WarpDraw.ease(t() / 0.3f)
                : 1 - WarpDraw.ease(t() / 0.4f);
    }

    /** 第 k 步已進行的時間；收據階段一律視為完成。 */
    private float stepTime(int k) {
        // Offsetting by k × 0.84 s gives each step its own timer: below 0 it has not started, from
        // 0 to 0.84 it is running, and from 0.84 on it is done.
        return stage == Stage.RECEIPT ? 99 : t() - k * (PROCESS_SECONDS / STEPS);
    }

    private void drawStepsCard(HudPainter p) {
        float a = stepsAlpha();
        if (a <= 0.01f) return;

        float y1 = 180 + STEPS * (line + 6);
        round(p, 420, 160, 612, y1, 8, 0xFFFFFF, 0xF4F1EC, a, true, true);

        float step = PROCESS_SECONDS / STEPS;
        for (int k = 0; k < STEPS; k++) {
            // Rows repeat every line + 6 units; the status icon is centred at 40 % of a line below
            // the row top.
            float cy = 176 + k * (line + 6) + line * 0.4f, cx = 436;
            float local = stepTime(k);

            // Step k is done once t reaches (k + 1) × 0.84 s, so step 0 finishes at 0.84 s and
            // step 4 at 4.2 s.
            boolean done = local >= step;
            // Steps 2 and 3 render as waived: a grey disc with a dash, grey text and a note, in
            // place of the green check.
            boolean waived = k == 2 || k == 3;

            if (done) {
                p.disc(cx, cy, 4.5f, waived ? 0xB8B0B8 : 0x3E9A56, a);
                if (waived) p.line(cx - 2.2f, cy, cx + 2.2f, cy, 1, 0xFFFFFF, a);
                else {
                    p.line(cx - 2.0f, cy, cx - 0.5f, cy + 1.6f, 0.9f, 0xFFFFFF, a);
                    p.line(cx - 0.5f, cy + 1.6f, cx + 2.2f, cy - 1.8f, 0.9f, 0xFFFFFF, a);
                }
            } else if (local >= 0) {
                // A running step shows an arc of 1.4 π rad spinning at 7 rad/s.
                double spin = clock * 7;
                p.ring(cx, cy, 4, 1.1f, spin, spin + Math.PI * 1.4, LINK, a);
            } else {
                p.circle(cx, cy, 4, 0.8f, 0xD6D0C8, a);
            }

            // 第 4 步完成後加刪除線。
            if (done && k == STEPS - 2) {
                // The line is as wide as step 3's translated label measured at the current text
                // scale.
                float w = WarpDraw.width(f_96547_, tr("step.3"), text);
                p.rect(cx + 10, cy - 0.3f, cx + 10 + w, cy + 0.3f, 0x9A929A, a);
            }
        }
    }

    private void drawStepsText(GuiGraphics graphics) {
        float a = stepsAlpha();
        if (a <= 0.01f) return;
        float step = PROCESS_SECONDS / STEPS;
        for (int k = 0; k < STEPS; k++) {
            float y = 176 + k * (line + 6) - 1;
            float local = stepTime(k);
            boolean done = local >= step;
            boolean waived = k == 2 || k == 3;
            // Steps not yet reached are light grey, waived finished ones mid grey, all others
            // dark; the note is right-aligned at x 602.
            int color = local < 0 ? 0xB0A8AE : done && waived ? 0x9A929A : DARK;
            WarpDraw.text(graphics, f_96547_, tr("step." + k), 446, y, text, HudPainter.argb(color, a), false, 0);
            if (done && waived) {
                Component note = tr("step." + k + ".note");
                WarpDraw.right(graphics, f_96547_, note, 602, y, text, HudPainter.argb(0xB0445A, a), false, 0);
            }
        }
    }

    // ── 收據 ──

    private float printed() {
        // Eased fraction of the receipt printed so far, counted from 0.5 s into RECEIPT over
        // PRINT_SECONDS; the paper and its text both scale from it.
        return WarpDraw.easeOut((t() - 0.5f) / PRINT_SECONDS);
    }

    /** 每列為 {標籤鍵, 值}；值為 null 代表訂單編號，以 $ 開頭為金額，其餘為翻譯鍵。 */
    private String[][] receiptRows() {
        // Seven rows, or eight when insured; the value for the discount row uses a "-$" prefix,
        // which receiptValue handles before the plain "$" case.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"receipt.order", null});
        rows.add(new String[]{"receipt.item", "receipt.item." + product.key});
        rows.add(new String[]{"receipt.amount", "$" + product.price});
        if (insured) rows.add(new String[]{"receipt.insurance", "$99"});
        // The discount row carries the same total as the sheet, shown with a minus sign.
        rows.add(new String[]{"receipt.discount", "-$" + total()});
        rows.add(new String[]{"receipt.paid", "$0"});
        rows.add(new String[]{"receipt.card", "pay.card.short." + cardIndex});
        rows.add(new String[]{"receipt.points", "receipt.points.value"});
        return rows.toArray(new String[0][]);
    }

    // 收據各段落的累積高度。
    private float rDash1() { return 10 + 2 * line; }
    private float rRows() { return rDash1() + 6; }
    private float rDash2() { return rRows() + receiptRows().length * (line + 1.5f) + 2; }
    private float rSign() { return rDash2() + 22; }
    private float rLength() { return rSign() + 16 + 3 * line + 10; }

    /**
     * Paper starts 4 units above the terminal's bottom edge, so it appears to emerge from the slot
     * and rises with the rig shift.
     */
    private float paperTop(float shift) { return TERM_Y1 - shift - 4; }

    /** 從機台底部往下印出的收據紙。 */
    private void drawReceiptPaper(HudPainter p, float shift) {
        // Paper grows from the top down; nothing is drawn until more than half a unit has printed.
        float length = printed() * rLength();
        if (length <= 0.5f) return;
        float cx = HEAD_X, y0 = paperTop(shift), y1 = y0 + length;

        shadow(p, cx - 64, y0, cx + 64, y1, 4, 0.6f);
        p.rect(cx - 64, y0, cx + 64, y1, 0xFBFAF6, 1);
        // 下緣撕紙鋸齒
        int teeth = 16;
        // Sixteen triangles, each 8 units wide, hang 2.5 units below the paper's current bottom
        // edge as a torn edge.
        for (int k = 0; k < teeth; k++) {
            float ax = cx - 64 + k * 128f / teeth, bx = ax + 128f / teeth;
            p.tri(ax, y1, 0xFBFAF6, 1, bx, y1, 0xFBFAF6, 1, (ax + bx) * 0.5f, y1 + 2.5f, 0xFBFAF6, 1);
        }
        // 虛線分隔
        for (float dy : new float[]{y0 + rDash1(), y0 + rDash2()}) {
            // A separator is skipped until the paper has printed at least 2 units past it.
            if (dy > y1 - 2) continue;
            for (float dx = cx - 64 + 8; dx < cx + 64 - 8; dx += 5)
                p.rect(dx, dy, dx + 2.5f, dy + 0.5f, 0x9A9490, 1);
        }
        // 簽名筆跡與簽名線
        float sy = y0 + rSign();
        // The signature and its line appear only once the paper has printed at least 6 units
        // beyond the signature row.
        if (sy < y1 - 6) {
            int n = 40;
            float[] xs = new float[n], ys = new float[n];
            for (int k = 0; k < n; k++) {
                float u = (float) k / (n - 1);
                xs[k] = cx - 30 + u * 60;
                // Forty points across 60 units; a fast sine whose amplitude halves toward the
                // right is added to a slower sine for a handwriting-like scribble.
                ys[k] = sy + (float) Math.sin(u * 17) * 3.5f * (1 - u * 0.5f) + (float) Math.sin(u * 5) * 2;
            }
            // Every point gets the same width, colour and opacity through HudPainter.fill arrays
            // of length n.
            p.stroke(xs, ys, HudPainter.fill(n, 0.45f), HudPainter.fill(n, 0x2A3A7A), HudPainter.fill(n, 0.85f), n);
            p.rect(cx - 36, sy + 7, cx + 36, sy + 7.4f, 0x9A9490, 1);
        }

        // 印完後才出現領取鈕。
        if (t() >= 0.5f + PRINT_SECONDS) {
            // The claim button fades in over 0.3 s after printing ends; its box matches the one
            // the RECEIPT click handler tests.
            boolean hover = inside(430, 290, 600, 314);
            float a = WarpDraw.ease((t() - 0.5f - PRINT_SECONDS) / 0.3f);
            capsuleH(p, 430, 290, 600, 314, hover ? 0xF0CB6A : 0xE2B24A, hover ? 0xD08A26 : 0xB9731C, a);
        }
    }

    private Component receiptValue(String value) {
        // A null value stands for the order number built in the constructor.
        if (value == null) return Component.m_237113_(orderNumber);
        // Amounts are parsed back into integers so they pass through money() like every other
        // figure; without this branch a "-$" value would fall through to tr() as a key.
        if (value.startsWith("-$")) return Component.m_237113_("−").m_7220_(money(Integer.parseInt(value.substring(2))));
        if (value.startsWith("$")) return money(Integer.parseInt(value.substring(1)));
        return tr(value);
    }

    private void drawReceiptText(GuiGraphics graphics, float shift) {
        // visible here is the y of the paper's current bottom edge; text is revealed line by line
        // as the paper grows past it.
        float cx = HEAD_X, y0 = paperTop(shift), visible = y0 + printed() * rLength();
        float lx = cx - 64 + 8, rx = cx + 64 - 8;
        int ink = 0x33302E, sub = 0x77716C;

        receiptLine(graphics, tr("receipt.store"), cx, y0 + 8, visible, ink, true);
        receiptLine(graphics, tr("receipt.address"), cx, y0 + 8 + line, visible, sub, true);

        float y = y0 + rRows();
        for (String[] row : receiptRows()) {
            Component value = receiptValue(row[1]);

            // A row is drawn only once the paper edge is more than 6 units below its top, matching
            // receiptLine.
            if (y < visible - 6) {
                boolean strong = row[0].equals("receipt.paid");
                WarpDraw.text(graphics, f_96547_, tr(row[0]), lx, y, text, HudPainter.argb(ink, 1), false, 0);
                float w = WarpDraw.width(f_96547_, value, text);
                if (strong) WarpDraw.bold(graphics, f_96547_, value, rx - w, y, text, HudPainter.argb(0xC0302A, 1), false, 0);
                else WarpDraw.text(graphics, f_96547_, value, rx - w, y, text, HudPainter.argb(ink, 1), false, 0);
            }
            // y advances for every row, drawn or not, so later rows keep the positions rDash2 and
            // the rest assume.
            y += line + 1.5f;
        }

        receiptLine(graphics, tr("receipt.sign"), lx + 20, y0 + rSign() + 12, visible, sub, false);
        receiptLine(graphics, tr("receipt.thanks"), cx, y0 + rSign() + 14 + line, visible, ink, true);
        receiptLine(graphics, tr("receipt.tax"), cx, y0 + rSign() + 16 + 2 * line, visible, 0x9A9490, true);

        if (t() >= 0.5f + PRINT_SECONDS) {
            float a = WarpDraw.ease((t() - 0.5f - PRINT_SECONDS) / 0.3f);
            WarpDraw.centered(graphics, f_96547_, tr("receipt.claim." + product.key), 515, 298, 1,
                    HudPainter.argb(0x3A2106, a), false, 0);
            WarpDraw.centered(graphics, f_96547_, tr("receipt.note." + product.key), 515, 320, text,
                    HudPainter.argb(0x8C93A0, a), false, 0);
        }
    }

    private void receiptLine(GuiGraphics graphics, Component value, float x, float y,
                             float visible, int color, boolean centered) {
        // Same reveal rule as the row loop: nothing is drawn until the paper has printed 6 units
        // past the line's y.
        if (y >= visible - 6) return;
        if (centered) WarpDraw.centered(graphics, f_96547_, value, x, y, text, HudPainter.argb(color, 1), false, 0);
        else WarpDraw.text(graphics, f_96547_, value, x, y, text, HudPainter.argb(color, 1), false, 0);
    }

    // ── 兌換矩陣 ──

    private void filter() {
        // Rebuilds visible from catalog for the current tab, keeping catalog order; each item is
        // wrapped in a fresh ItemStack only to test tag membership.
        visible.clear();
        for (Item item : catalog) {
            ItemStack stack = new ItemStack(item);
            if (tab == 1 && !stack.m_204117_(WEAPONS)) continue;
            if (tab == 2 && !stack.m_204117_(EQUIPMENT)) continue;
            visible.add(item);
        }
        // A selection that no longer fits the shorter list is dropped; hover is recomputed by
        // update() next frame.
        if (pickerSelected >= visible.size()) pickerSelected = -1;
    }

    /**
     * Index 9 sits in column 2 of row 1: x = 40 + 2 × 43 = 126, y = 74 + 43 = 117.
     */
    private float cellX(int index) { return GRID_X + (index % 7) * (CELL + CELL_GAP); }
    private float cellY(int index) { return GRID_Y + (index / 7) * (CELL + CELL_GAP); }

    /**
     * Linear scan over visible cells; points in the 3-unit gaps or outside the grid return -1.
     */
    private int cellAt(float x, float y) {
        for (int i = 0; i < visible.size(); i++) {
            float cx = cellX(i), cy = cellY(i);
            if (x >= cx && x <= cx + CELL && y >= cy && y <= cy + CELL) return i;
        }
        return -1;
    }

    /**
     * Tabs sit 52 units apart at x 40, 92 and 144; drawing, hover and clicks all use this.
     */
    private float tabX(int index) { return 40 + index * 52; }

    private void renderPicker(GuiGraphics graphics) {
        // The grid fades in over 0.4 s on PICKER; in REDEEM it is drawn fully opaque behind the
        // dialog.
        float in = stage == Stage.PICKER ? WarpDraw.ease(t() / 0.4f) : 1;
        // The detail panel shows the hovered item when there is one, falling back to the
        // selection.
        int focus = pickerHovered >= 0 ? pickerHovered : pickerSelected;

        HudPainter p = painter(graphics, false);
        float mid = top() + (bottom() - top()) * 0.5f;
        p.quad(left(), top(), 0x1A140C, 1, right(), top(), 0x1A140C, 1, right(), mid, VIP_INK, 1, left(), mid, VIP_INK, 1);
        p.rect(left(), mid, right(), bottom(), VIP_INK, 1);

        // ── 兌換券標籤 ──
        capsule(p, 506, 22, 604, 38, 0x2A2115, in);
        capsuleOutline(p, 506, 22, 604, 38, 0.6f, VIP_GOLD, 0.8f * in);

        // ── 分頁底線 ──
        for (int k = 0; k < 3; k++) {
            // Only the active tab gets an underline, as wide as its measured label.
            if (k == tab)
                p.rect(tabX(k), 64, tabX(k) + WarpDraw.width(f_96547_, tr("tab." + k), text), 65, VIP_GOLD, in);
        }
        p.rect(GRID_X, 67, DETAIL_X1, 67.5f, 0x3A3022, in);

        // ── 格子 ──
        for (int i = 0; i < visible.size(); i++) {
            float x = cellX(i), y = cellY(i);
            // The rim colour chosen here is also used for the bar under each cell.
            boolean mythic = LegacyChoices.mythic(visible.get(i));
            int rim = mythic ? MYTHIC : VIP_GOLD;
            boolean sel = i == pickerSelected, hov = i == pickerHovered;

            round(p, x, y, x + CELL, y + CELL, 5, sel ? 0x2E2414 : 0x1A1510, 0x120F0B, in, true, true);
            // Outline weight and opacity show state: selected is thicker and opaque, hovered at
            // 0.75, others at 0.3.
            roundOutline(p, x, y, x + CELL, y + CELL, 5, sel ? 1.2f : 0.6f, rim,
                    (sel ? 1 : hov ? 0.75f : 0.3f) * in);
            p.rect(x + 8, y + CELL - 3, x + CELL - 8, y + CELL - 2.4f, rim, (sel ? 0.9f : 0.35f) * in);
        }

        // ── 右：品項詳情卡 ──
        round(p, DETAIL_X0, 74, DETAIL_X1, 300, 8, VIP_PANEL, 0x100D09, in, true, true);
        roundOutline(p, DETAIL_X0, 74, DETAIL_X1, 300, 8, 0.6f, 0x4A3C26, in);

        // The redeem button is gold and clickable only when something is selected; hover is shown
        // only on PICKER so it does not react behind the dialog.
        boolean ready = pickerSelected >= 0;
        boolean redeemHover = ready && stage == Stage.PICKER && inside(DETAIL_X0, 310, DETAIL_X1, 334);
        if (ready) capsuleH(p, DETAIL_X0, 310, DETAIL_X1, 334, redeemHover ? 0xF4D07A : VIP_GOLD, redeemHover ? 0xC98E2E : 0xB07A28, in);
        else capsule(p, DETAIL_X0, 310, DETAIL_X1, 334, 0x2A241C, in);

        // Dark disc with a ring in the item's choice colour behind the large icon at (392, 106).
        if (focus >= 0) {
            LegacyChoices.Choice choice = LegacyChoices.describe(visible.get(focus));
            p.disc(392, 106, 22, 0x0A0806, in);
            p.circle(392, 106, 22, 1, choice.color(), in);
        }
        end(p);

        // ── 疊加光效 ──
        HudPainter glow = painter(graphics, true);
        glow.glow(HEAD_X, top(), 360, 90, VIP_GOLD, 0.1f, 0);
        if (pickerSelected >= 0) {
            float x = cellX(pickerSelected) + CELL * 0.5f, y = cellY(pickerSelected) + CELL * 0.5f;
            glow.glow(x, y, 36, VIP_GOLD, 0.18f * in);
        }
        if (focus >= 0) {
            glow.glow(392, 106, 40, LegacyChoices.describe(visible.get(focus)).color(), 0.18f * in);
        }
        end(glow);

        // Item icons are drawn after the painters end so they sit above the cell shapes; hovered
        // or selected items grow from 24 to 26 units.
        for (int i = 0; i < visible.size(); i++) {
            float size = i == pickerHovered || i == pickerSelected ? 26 : 24;
            WarpDraw.item(graphics, new ItemStack(visible.get(i)), cellX(i) + CELL * 0.5f, cellY(i) + CELL * 0.5f - 1, size, 0);
        }

        if (focus >= 0)
            WarpDraw.item(graphics, new ItemStack(visible.get(focus)), 392, 106, 32, 0);

        WarpDraw.text(graphics, f_96547_, tr("picker.eyebrow"), 40, 16, text, HudPainter.argb(VIP_GOLD, in), false, 0);
        WarpDraw.bold(graphics, f_96547_, tr("picker.title"), 40, 28, 1.5f, HudPainter.argb(VIP_TEXT, in), false, 0);

        WarpDraw.centered(graphics, f_96547_, tr("picker.voucher"), 555, 26, text, HudPainter.argb(VIP_GOLD, in), false, 0);

        for (int k = 0; k < 3; k++) {
            boolean hover = inside(tabX(k) - 2, 50, tabX(k) + 44, 64);
            int color = k == tab ? VIP_TEXT : hover ? 0xCFC4AA : VIP_MUTED;
            WarpDraw.text(graphics, f_96547_, tr("tab." + k), tabX(k), 53, text, HudPainter.argb(color, in), false, 0);
        }

        // The count shows how many items the current tab holds, after filtering.
        WarpDraw.text(graphics, f_96547_, tr("picker.count", visible.size()), 40, 316, text, HudPainter.argb(VIP_MUTED, in), false, 0);
        WarpDraw.text(graphics, f_96547_, tr("picker.rule"), 40, 316 + line, text, HudPainter.argb(0x7A705E, in), false, 0);

        WarpDraw.centered(graphics, f_96547_, tr(ready ? "picker.redeem" : "picker.redeem_none"),
                (DETAIL_X0 + DETAIL_X1) * 0.5f, 318, 1, HudPainter.argb(ready ? 0x2A1804 : 0x6E6454, in), false, 0);

        if (focus >= 0) {
            drawDetail(graphics, visible.get(focus), in);
        } else {
            WarpDraw.centered(graphics, f_96547_, tr("picker.empty"), (DETAIL_X0 + DETAIL_X1) * 0.5f, 180, text,
                    HudPainter.argb(VIP_MUTED, in), false, 0);
        }

        if (stage == Stage.REDEEM) renderRedeem(graphics);
    }

    /** 詳情卡：品名、類別、背景故事與各項屬性列。 */
    private void drawDetail(GuiGraphics graphics, Item item, float a) {
        // Lays out name, kind, optional lore and stat rows from y 92 down, stopping at y 290 so
        // text never overflows the panel bottom at 300.
        LegacyChoices.Choice choice = LegacyChoices.describe(item);
        ItemStack stack = new ItemStack(item);
        float x = DETAIL_X0 + 64;

        Component name = WarpDraw.plain(stack.m_41786_());
        // The name is shortened by WarpDraw.fit to the space right of the icon and tinted 60 %
        // toward the item's colour.
        WarpDraw.bold(graphics, f_96547_, WarpDraw.fit(f_96547_, name, DETAIL_X1 - x - 12, 1.5f), x, 92, 1.5f,
                HudPainter.argb(HudPainter.blend(VIP_TEXT, choice.color(), 0.6f), a), false, 0);

        WarpDraw.text(graphics, f_96547_, Component.m_237115_(choice.kindKey()), x, 110, text,
                HudPainter.argb(VIP_MUTED, a), false, 0);

        float width = 216, lx = DETAIL_X0 + 14;
        float y = 138;
        // paragraph() returns the height it used, so rows start 6 units below however many lines
        // the lore took.
        if (choice.loreKey() != null) {
            y += WarpDraw.paragraph(graphics, f_96547_, Component.m_237115_(choice.loreKey()),
                    lx, y, width, text, line, HudPainter.argb(0xA89C86, a), 4, false, 0) + 6;
        }

        for (LegacyChoiceScreen.Row row : LegacyChoiceScreen.rowsFor(choice, stack)) {
            // Checked before each row and before each wrapped line, so a long row can be cut
            // mid-way at the panel bottom.
            if (y > 290) break;
            // A row with a name gets it prefixed and separated by an ideographic space; unnamed
            // rows show only their text.
            String head = row.name().isEmpty() ? "" : row.name() + "　";
            Component body = Component.m_237113_(head + row.text());
            // The wrap width is in unscaled font pixels, so 216 design units at text 0.8 allow 270
            // pixels per line.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(body, (int) (width / text));
            WarpDraw.text(graphics, f_96547_, Component.m_237113_("◆"), lx - 1, y, text * 0.8f,
                    HudPainter.argb(row.cost() ? 0xE66A5A : choice.color(), a), false, 0);
            for (FormattedCharSequence seq : lines) {
                if (y > 290) break;
                WarpDraw.text(graphics, f_96547_, seq, lx + 8, y, text, HudPainter.argb(0xD8CEB8, a), false, 0);
                y += line;
            }
            y += 2;
        }
    }

    private void renderRedeem(GuiGraphics graphics) {
        // The dialog eases in over 0.25 s and slides 10 units down into place as it appears.
        float a = WarpDraw.easeOut(t() / 0.25f);
        // Needs a valid selection; the PICKER click handler enters REDEEM only when pickerSelected
        // is 0 or more.
        Item item = visible.get(pickerSelected);

        // The box is 260 by 140 units; its y0 moves while animating, but the REDEEM click handler
        // tests the settled position with y1 = 250.
        float x0 = 190, x1 = 450, y0 = 110 + (1 - a) * 10, y1 = y0 + 140;
        HudPainter p = painter(graphics, false);
        p.rect(left(), top(), right(), bottom(), 0x000000, 0.6f * a);

        shadow(p, x0, y0, x1, y1, 10, a);
        round(p, x0, y0, x1, y1, 10, 0x1E1811, 0x14100B, a, true, true);
        roundOutline(p, x0, y0, x1, y1, 10, 0.7f, VIP_GOLD, 0.7f * a);

        // Yes and No split the dialog at x 316 and 324, leaving an 8-unit dead gap between them.
        boolean yes = inside(x0 + 20, y1 - 34, 316, y1 - 12);
        boolean no = inside(324, y1 - 34, x1 - 20, y1 - 12);
        capsuleH(p, x0 + 20, y1 - 34, 316, y1 - 12, yes ? 0xF4D07A : VIP_GOLD, yes ? 0xC98E2E : 0xB07A28, a);
        capsule(p, 324, y1 - 34, x1 - 20, y1 - 12, no ? 0x3A3024 : 0x2A231A, a);

        p.disc(320, y0 + 30, 16, 0x0A0806, a);
        p.circle(320, y0 + 30, 16, 0.8f, LegacyChoices.describe(item).color(), a);
        end(p);
        // The item icon only appears once the dialog is past 60 % of its fade, avoiding an opaque
        // icon over a half-transparent box.
        if (a > 0.6f) WarpDraw.item(graphics, new ItemStack(item), 320, y0 + 30, 24, 50);

        WarpDraw.centered(graphics, f_96547_, tr("redeem.title", WarpDraw.plain(new ItemStack(item).m_41786_())),
                320, y0 + 54, 1, HudPainter.argb(VIP_TEXT, a), false, 60);
        WarpDraw.centered(graphics, f_96547_, tr("redeem.warn"), 320, y0 + 70, text,
                HudPainter.argb(VIP_MUTED, a), false, 60);

        WarpDraw.centered(graphics, f_96547_, tr("redeem.yes"), (x0 + 20 + 316) * 0.5f, y1 - 27, text,
                HudPainter.argb(0x2A1804, a), false, 60);
        WarpDraw.centered(graphics, f_96547_, tr("redeem.no"), (324 + x1 - 20) * 0.5f, y1 - 27, text,
                HudPainter.argb(VIP_TEXT, a), false, 60);
    }

    // ── 輸入 ──

    @Override
    public boolean m_6375_(double gx, double gy, int button) {
        // Only the left button acts, but every click is reported as handled so nothing passes
        // through to widgets underneath.
        if (button != 0) return true;
        // Clicks use the same design-space conversion as rendering, and the result is stored so
        // inside() sees the click position.
        float x = canvas.x(gx) - ox, y = canvas.y(gy) - oy;
        mouseX = x; mouseY = y;

        switch (stage) {
            case STORE -> {
                if (t() < 0.2f) return true; // 進場時的誤觸。
                if (inside(CARD_X0 + 16, BUY_Y, CARD_X1 - 16, BUY_Y + 24)) {
                    click();
                    go(Stage.SHEET);
                } else if (inside(TERM_X0, 298, TERM_X1, 310) || !inside(CARD_X0, CARD_Y0, CARD_X1, CARD_Y1)) {
                    // Clicking anywhere outside the store card also counts as going back.
                    click();
                    back();
                }
            }
            case SHEET -> {
                // Must match renderSheet's layout, including the animated offset, so hit boxes
                // line up with what is drawn.
                float y0 = SHEET_Y + sheetOffset(), x0 = 158, x1 = 482;
                // Clicking the close mark or anywhere above the sheet's top edge closes it.
                if (inside(x1 - 12, y0 + 14, x1 + 2, y0 + 30) || y < y0) {
                    click();
                    closeSheet();
                } else if (product == Product.LEGACY_PACK && inside(x1 - 30, y0 + 60, x1 + 2, y0 + 60 + 20)) {
                    click();
                    // Cycles the three cards 0 → 1 → 2 → 0.
                    cardIndex = (cardIndex + 1) % 3;
                } else if (inside(x0 - 2, y0 + 90 - 3, x1, y0 + 90 + 12)) {
                    click();
                    insured = !insured;
                    // Recording the time restarts the warning line's fade-in.
                    if (!insured) uninsuredAt = clock;
                } else if (inside(x0 - 2, y0 + 146 - 3, x1, y0 + 146 + 12)) {
                    click();
                    agreed = !agreed;
                } else if (agreed && inside(x0, y0 + 162, x1, y0 + 162 + 24)) {
                    // The pay button works only once agreed is set; go(SWIPE) resets the card and
                    // LCD for a fresh attempt.
                    sound(SoundEvents.f_12490_.m_203334_(), 1, 0.7f);
                    go(Stage.SWIPE);
                }
            }
            case SWIPE -> {
                if (inside(560, 14, 624, 28)) {
                    click();
                    cancelSwipe();
                } else {
                    // Same card top as renderCounter with no rig shift, which is zero during
                    // SWIPE.
                    float cardTop = RAIL_Y - CARD_H + RAIL_H - 6;
                    // The card can be grabbed only before an accepted swipe and while no keyboard
                    // swipe is running; the box spans the card and the rail below it.
                    if (swipedAt < 0 && !autoSwipe && inside(cardX - CARD_W * 0.5f, cardTop, cardX + CARD_W * 0.5f, RAIL_Y + RAIL_H)) {
                        dragging = true;
                        // Keeping the offset between cursor and card centre stops the card jumping
                        // to the cursor when grabbed.
                        grabOffset = x - cardX;
                        swipeEnteredAt = -1;
                        // A new grab clears a leftover failure message so the LCD shows the prompt
                        // again.
                        if (!lcdKey.endsWith("swipe")) lcd("legacy.fantasyweapons.premium.lcd.swipe");
                        sound(SoundEvents.f_11678_, 1.4f, 0.5f);
                    }
                }
            }
            case RECEIPT -> {
                // Claiming needs both printing to be finished and the click to land on the claim
                // button.
                if (t() >= 0.5f + PRINT_SECONDS && inside(430, 290, 600, 314)) claim();
            }
            case PICKER -> {
                for (int k = 0; k < 3; k++) {
                    // Clicking the tab already open does nothing; a new tab clears the selection
                    // and refilters.
                    if (inside(tabX(k) - 2, 50, tabX(k) + 44, 64) && tab != k) {
                        click();
                        tab = k;
                        pickerSelected = -1;
                        filter();
                        // Returning here keeps the same click from also selecting a cell or
                        // pressing redeem.
                        return true;
                    }
                }
                int cell = cellAt(x, y);
                if (cell >= 0) {
                    pickerSelected = cell;
                    // Selection sound pitch rises by 0.06 per column, from 0.9 in column 0 to 1.26
                    // in column 6.
                    sound(SoundEvents.f_144243_, 0.9f + (cell % 7) * 0.06f, 0.8f);
                } else if (pickerSelected >= 0 && inside(DETAIL_X0, 310, DETAIL_X1, 334)) {
                    // The redeem button only reacts while something is selected.
                    click();
                    go(Stage.REDEEM);
                }
            }
            case REDEEM -> {
                // Fixed dialog geometry at its settled position, matching renderRedeem once its
                // slide-in has finished.
                float x0 = 190, x1 = 450, y1 = 110 + 140;
                if (inside(x0 + 20, y1 - 34, 316, y1 - 12)) redeem();
                else if (inside(324, y1 - 34, x1 - 20, y1 - 12)) {
                    click();
                    stage = Stage.PICKER;
                    // Writes stage directly and backdates stageAt by a second, so the picker does
                    // not replay its fade-in.
                    stageAt = clock - 1;
                }
            }
        }
        return true;
    }

    @Override
    public boolean m_6348_(double gx, double gy, int button) {
        // Releasing only matters while a drag is in progress in SWIPE; a release before the card
        // passed SWIPE_START just lets it spring back.
        if (button == 0 && dragging && stage == Stage.SWIPE) {
            dragging = false;
            // 刷到一半放開算失敗。
            if (swipeEnteredAt >= 0) {
                // A release after crossing the start line clears the timing and counts as a
                // failure.
                swipeEnteredAt = -1;
                fail("legacy.fantasyweapons.premium.lcd.lost");
            }
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Escape always leads somewhere in the flow rather than closing the screen directly: back,
        // close the sheet, cancel the swipe, or dismiss the dialog.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            switch (stage) {
                case STORE -> back();
                case SHEET -> closeSheet();
                case SWIPE -> cancelSwipe();
                case RECEIPT -> {
                    // Escape on the receipt does nothing until printing has finished.
                    if (t() >= 0.5f + PRINT_SECONDS) {
                        // For the monthly card, Escape on the finished receipt claims, which sends
                        // the purchase; for the pack it returns to the parent without reaching the
                        // picker.
                        if (product == Product.MONTHLY_CARD) claim();
                        else back();
                    }
                }
                case PICKER -> back();
                case REDEEM -> {
                    // Same return path as the dialog's No button, minus the click sound.
                    stage = Stage.PICKER;
                    stageAt = clock - 1;
                }
            }
            return true;
        }

        // Enter／空白鍵：自動刷卡。
        if (stage == Stage.SWIPE && swipedAt < 0 && !dragging && !autoSwipe
                && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            // Starts the keyboard swipe only when no accepted swipe, drag or auto swipe is under
            // way; updateSwipe() then moves the card.
            autoSwipe = true;
            autoAt = clock;
            swipeEnteredAt = -1;
            return true;
        }

        // Every key not handled above is passed to the base screen.
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_6913_() { return false; }

    // ── 行為 ──

    private void closeSheet() {
        // The monthly card opened on the sheet, so closing it leaves the screen; the pack returns
        // to the store with its fade-in already complete.
        if (product == Product.MONTHLY_CARD) back();
        else { stage = Stage.STORE; stageAt = clock - 1; }
    }

    private void cancelSwipe() {
        // Unlike closeSheet(), cancelling to the store goes through go(), so the store's fade-in
        // and lift replay.
        if (product == Product.MONTHLY_CARD) back();
        else go(Stage.STORE);
    }

    private void claim() {
        // The pack continues to the picker; the monthly card sends the purchase with the insurance
        // flag and returns to the parent.
        sound(SoundEvents.f_144243_, 1.2f, 1);
        if (product == Product.LEGACY_PACK) {
            go(Stage.PICKER);
            return;
        }
        // Preview instances skip the packet but still call back(), which also does nothing in
        // preview.
        if (!preview) ModMessages.sendToServer(new ConscienceMallPacket(ConscienceMallPacket.Action.BUY_MONTHLY_CARD, insured));
        back();
    }

    private void back() {
        // Switches to the parent screen, which may be null.
        if (!preview) f_96541_.m_91152_(parent);
    }

    private void redeem() {
        // Needs a selection and does nothing in preview mode.
        if (pickerSelected < 0 || preview) return;
        Item item = visible.get(pickerSelected);
        sound(SoundEvents.f_276532_, 0.8f, 1);
        // Replaces this screen with LegacyChoiceScreen.premium for the chosen item, passing the
        // insurance choice along.
        f_96541_.m_91152_(LegacyChoiceScreen.premium(item, insured));
    }

    private void click() {
        // Shared click sound: the same event the pay button plays, at pitch 1.2 and volume 0.5.
        sound(SoundEvents.f_12490_.m_203334_(), 1.2f, 0.5f);
    }

    private void sound(net.minecraft.sounds.SoundEvent event, float pitch, float volume) {
        // Arguments are pitch then volume, as the call sites above pass them; preview mode and a
        // null f_96541_ stay silent.
        if (preview || f_96541_ == null) return;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }

    @Override
    public boolean m_7043_() { return product == Product.LEGACY_PACK; }

    // ── 圖形元件 ──

    /** 以扇形三角形畫四分之一圓角，顏色依高度做垂直漸層。 */
    private static void corner(HudPainter p, float cx, float cy, float r, double from, int top, int bottom, float y0, float h, float a) {
        // Fans eight triangles over a quarter circle from angle from; with y pointing down, π is
        // the upper-left quarter, 1.5 π upper-right, 0 lower-right and 0.5 π lower-left.
        int n = 8;
        // Each vertex is coloured by its own height within the box from y0 over h, so corners
        // continue the body's vertical gradient without a seam.
        int center = HudPainter.blend(top, bottom, (cy - y0) / h);
        for (int i = 0; i < n; i++) {
            // Each triangle covers π/16 rad, one eighth of the quarter turn.
            double u = from + (Math.PI * 0.5) * i / n, v = from + (Math.PI * 0.5) * (i + 1) / n;
            float ux = cx + r * (float) Math.cos(u), uy = cy + r * (float) Math.sin(u);
            float vx = cx + r * (float) Math.cos(v), vy = cy + r * (float) Math.sin(v);
            p.tri(cx, cy, center, a,
                    ux, uy, HudPainter.blend(top, bottom, (uy - y0) / h), a,
                    vx, vy, HudPainter.blend(top, bottom, (vy - y0) / h), a);
        }
    }

    /** 垂直漸層的圓角矩形，上下圓角可分別開關。 */
    static void round(HudPainter p, float x0, float y0, float x1, float y1, float r,
                      int topRgb, int bottomRgb, float a, boolean topRound, boolean bottomRound) {
        // Skips nearly invisible or degenerate boxes, which also keeps h above zero for the
        // divisions below.
        if (a <= 0.003f || x1 <= x0 || y1 <= y0) return;
        // The radius is clamped to half the shorter side, so passing half the height, as capsule()
        // does, yields fully round ends.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) * 0.5f);
        float rt = topRound ? r : 0, rb = bottomRound ? r : 0, h = y1 - y0;
        // Colours at the inner edges of the rounded bands: with h = 100 and r = 10, midTop is 10 %
        // of the way from top to bottom colour and midBottom 90 %.
        int midTop = HudPainter.blend(topRgb, bottomRgb, rt / h);
        int midBottom = HudPainter.blend(topRgb, bottomRgb, 1 - rb / h);

        // Central body between the corner bands; with a corner switched off its radius is 0 and
        // the body reaches that edge.
        p.quad(x0, y0 + rt, midTop, a,  x1, y0 + rt, midTop, a,  x1, y1 - rb, midBottom, a,  x0, y1 - rb, midBottom, a);
        if (rt > 0) {
            p.quad(x0 + rt, y0, topRgb, a,  x1 - rt, y0, topRgb, a,  x1 - rt, y0 + rt, midTop, a,  x0 + rt, y0 + rt, midTop, a);
            // Top band and corners go from the top colour at y0 to midTop at y0 + rt.
            corner(p, x0 + rt, y0 + rt, rt, Math.PI, topRgb, bottomRgb, y0, h, a);
            corner(p, x1 - rt, y0 + rt, rt, Math.PI * 1.5, topRgb, bottomRgb, y0, h, a);
        }
        if (rb > 0) {
            p.quad(x0 + rb, y1 - rb, midBottom, a,  x1 - rb, y1 - rb, midBottom, a,  x1 - rb, y1, bottomRgb, a,  x0 + rb, y1, bottomRgb, a);
            corner(p, x1 - rb, y1 - rb, rb, 0, topRgb, bottomRgb, y0, h, a);
            corner(p, x0 + rb, y1 - rb, rb, Math.PI * 0.5, topRgb, bottomRgb, y0, h, a);
        }
    }

    /** 水平漸層的圓角矩形。 */
    static void roundH(HudPainter p, float x0, float y0, float x1, float y1, float r,
                       int leftRgb, int rightRgb, float a) {
        // Horizontal-gradient rounded box; the corners and side strips are solid in the colour at
        // their end of the gradient.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) * 0.5f);
        float w = x1 - x0;
        // l and rr are the gradient colours at r from each end: for a 100-wide box with r = 10
        // they are 10 % and 90 % of the way from left to right colour.
        int l = HudPainter.blend(leftRgb, rightRgb, r / w), rr = HudPainter.blend(leftRgb, rightRgb, 1 - r / w);
        p.rectH(x0 + r, y0, x1 - r, y1, l, a, rr, a);
        p.rect(x0, y0 + r, x0 + r, y1 - r, l, a);
        p.rect(x1 - r, y0 + r, x1, y1 - r, rr, a);
        // Passing the same colour as top and bottom turns corner()'s vertical blend into a solid
        // fill.
        corner(p, x0 + r, y0 + r, r, Math.PI, l, l, y0, y1 - y0, a);
        corner(p, x1 - r, y0 + r, r, Math.PI * 1.5, rr, rr, y0, y1 - y0, a);
        corner(p, x1 - r, y1 - r, r, 0, rr, rr, y0, y1 - y0, a);
        corner(p, x0 + r, y1 - r, r, Math.PI * 0.5, l, l, y0, y1 - y0, a);
    }

    static void roundOutline(HudPainter p, float x0, float y0, float x1, float y1, float r, float width, int rgb, float a) {
        // Four straight edges between the corner points plus four quarter arcs.
        if (a <= 0.003f) return;
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) * 0.5f);
        p.line(x0 + r, y0, x1 - r, y0, width, rgb, a);
        p.line(x0 + r, y1, x1 - r, y1, width, rgb, a);
        p.line(x0, y0 + r, x0, y1 - r, width, rgb, a);
        p.line(x1, y0 + r, x1, y1 - r, width, rgb, a);
        // Arcs use the same angle convention as corner(): π to 1.5 π is the top-left quarter.
        p.ring(x0 + r, y0 + r, r, width, Math.PI, Math.PI * 1.5, rgb, a);
        p.ring(x1 - r, y0 + r, r, width, Math.PI * 1.5, Math.PI * 2, rgb, a);
        p.ring(x1 - r, y1 - r, r, width, 0, Math.PI * 0.5, rgb, a);
        p.ring(x0 + r, y1 - r, r, width, Math.PI * 0.5, Math.PI, rgb, a);
    }

    /**
     * Three stacked translucent boxes grow 7.5, 5 and 2.5 units outward, each shifted 3 units down
     * at 9 % of a, so overlaps darken toward the shape, up to about 27 % under it.
     */
    static void shadow(HudPainter p, float x0, float y0, float x1, float y1, float r, float a) {
        for (int k = 3; k >= 1; k--) {
            float g = k * 2.5f;
            // Each layer's radius grows with its spread so the outline stays parallel to the
            // shape.
            round(p, x0 - g, y0 - g * 0.4f + 3, x1 + g, y1 + g + 3, r + g, 0x000000, 0x000000, 0.09f * a, true, true);
        }
    }

    static void capsule(HudPainter p, float x0, float y0, float x1, float y1, int rgb, float a) {
        // Solid pill whose radius is half the box height.
        round(p, x0, y0, x1, y1, (y1 - y0) * 0.5f, rgb, rgb, a, true, true);
    }

    static void capsuleH(HudPainter p, float x0, float y0, float x1, float y1, int left, int right, float a) {
        // Pill with a left-to-right gradient, built on roundH.
        roundH(p, x0, y0, x1, y1, (y1 - y0) * 0.5f, left, right, a);
    }

    static void capsuleOutline(HudPainter p, float x0, float y0, float x1, float y1, float width, int rgb, float a) {
        roundOutline(p, x0, y0, x1, y1, (y1 - y0) * 0.5f, width, rgb, a);
    }

    /** 結帳表單上的小卡圖示。 */
    private static void miniCard(HudPainter p, float x, float y, float w, float h, int index) {
        // Reuses cardFace() and the heart-or-disc logo of the full card at icon size, outlining
        // card 2.
        int[] face = cardFace(index);
        roundH(p, x, y, x + w, y + h, 3, face[0], face[1], 1);
        if (index == 2) roundOutline(p, x, y, x + w, y + h, 3, 0.5f, 0xD8C0C8, 1);
        round(p, x + 4, y + 6, x + 10, y + 11, 1.2f, 0xF2D48A, 0xC89A3C, 1, true, true);
        if (index == 2) heart(p, x + w - 6, y + h - 6, 2.6f, 0xD9536A, 1);
        else p.disc(x + w - 6, y + h - 5.5f, 3, 0xE6B24A, 1);
    }

    // ── 預覽用設定 ──

    void previewClock(double seconds) { externalClock = true; clock = seconds; }

    /**
     * Jumps straight into a stage at a given age without go()'s resets; only PROCESS clears
     * processStep so its sounds and LCD change trigger again.
     */
    void previewStage(Stage next, double secondsIn) {
        stage = next; stageAt = clock - secondsIn;
        if (next == Stage.PROCESS) processStep = -1;
    }

    void previewMouse(float x, float y) { previewMouse = true; mouseX = x; mouseY = y; }
    /**
     * Holds the card as if dragged toward x with no grab offset; y 114 lies inside the card's grab
     * box on the rail.
     */
    void previewDrag(float x) { dragging = true; grabOffset = 0; previewMouse = true; mouseX = x; mouseY = 114; }
    void previewAgree() { agreed = true; }
    /**
     * -10 puts the switch-off far enough back that the warning text is shown fully faded in.
     */
    void previewUninsured() { insured = false; uninsuredAt = -10; }
    void previewSpent(int spent) { previewSpent = spent; }
    void previewCard(float x, String lcdKey) { cardX = x; this.lcdKey = lcdKey; }
    /**
     * Poses a failure: LCD key and duration, a blink and shake starting now, and one failure so
     * the basic hint still shows.
     */
    void previewFail(String lcdKey, float duration) {
        this.lcdKey = lcdKey;
        lastDuration = duration;
        lcdAt = clock;
        shakeAt = clock;
        failures = 1;
    }
    /**
     * A far-future swipedAt keeps clock - swipedAt negative, so updateSwipe() never passes the 0.6
     * s wait and the scene stays in SWIPE with the card parked at SWIPE_END.
     */
    void previewSwiped() { swipedAt = 1e9; cardX = SWIPE_END; }

    /**
     * Refilters for the tab and clamps the index to the list; an empty tab leaves nothing
     * selected.
     */
    void previewPick(int tab, int index) {
        this.tab = tab;
        filter();
        pickerSelected = Math.min(index, visible.size() - 1);
    }
}
