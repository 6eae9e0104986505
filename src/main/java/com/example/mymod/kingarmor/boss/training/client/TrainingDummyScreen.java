/*
 * Draws and drives a two-page screen for a training dummy: a settings ledger that edits a local
 * copy of a TrainingConfig, and a result report built from one TrainingDummySnapshotPacket.
 * Everything is laid out in a fixed 640 by 360 core that is centred on a WarpCanvas. Each frame
 * clears and refills a list of Hit rectangles while drawing, so mouse, scroll and hint handling
 * match against the widgets of the frame just drawn. Edits live in plain fields and two Field
 * boxes until currentConfig() gathers them, and start() and the m_7861_ override send them to the
 * server as TrainingDummyActionPacket actions 0, 1 and 2.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/**
 * All widget coordinates below are core units; render() shifts the pose by ox and oy so drawing
 * starts at a 0,0 top-left corner, and the mouse is shifted the same way.
 */
public final class TrainingDummyScreen extends Screen {
    /**
     * Size of the design area in core units; render() centres it in the canvas and renderTooltip
     * keeps boxes inside it.
     */
    private static final float CORE_W = 640;
    private static final float CORE_H = 360;

    private static final int LACQUER = 0x141012;
    private static final int PANEL = 0x1E181A;
    private static final int PANEL_HI = 0x2A2123;
    private static final int GOLD = 0xD9A94E;
    private static final int GOLD_HI = 0xF2CB78;
    private static final int GOLD_DIM = 0x7A5B2C;
    private static final int PAPER = 0xEEE3CE;
    private static final int MUTED = 0xA69886;
    private static final int WEAK = 0x6E6358;
    private static final int EMBER = 0xE0643A;
    private static final int GOOD = 0x86C88F;
    private static final int BAD = 0xE0735F;

    /** Timeline series palette in series order; the last entry is for unattributed damage. */
    private static final int[] BANDS = {0xE2B458, 0xD4553F, 0x6FA3E0, 0x69B98B, 0x8A8076};
    /**
     * KIND_COLOURS and KIND_KEYS are parallel arrays: index k stands for an entry's kind() value
     * k, and both the kind bar and the table share bars index into them.
     */
    private static final int[] KIND_COLOURS = {0xE8D2A4, 0x8EB4F4, 0xF4F0F4, 0xF08A4A, 0xE6E27A};
    private static final String[] KIND_KEYS = {"physical", "magic", "true", "fire", "lightning"};

    /**
     * Height of one table row; each row paints ROW - 1 so a one-unit gap separates stripes, and
     * the visible row count is the list height divided by it.
     */
    private static final float ROW = 17f;

    /**
     * layout() must run each frame before ox, oy or any mouse conversion, since those read
     * canvas.width, canvas.height and canvas.scale.
     */
    private final WarpCanvas canvas = new WarpCanvas();

    /**
     * Assigned only in the constructor, so the names cache and the entity id stay valid for the
     * screen's whole life.
     */
    private TrainingDummySnapshotPacket snapshot;
    /**
     * True shows the report page; the Configure button sets it to false, and nothing in this
     * screen sets it back.
     */
    private boolean resultView;
    /**
     * Set by start() before m_7379_ runs, so the m_7861_ override sends neither the store nor the
     * cancel action.
     */
    private boolean starting;
    /**
     * Clock time, from now(), that the intro fade and the result count-up measure from; Configure
     * and previewOpened move it.
     */
    private double openedAt;
    /**
     * Offset of the core inside the canvas, recomputed each frame; mouse coordinates and the table
     * scissor are shifted by it.
     */
    private float ox;
    private float oy;
    /**
     * Global text factor, 1 normally and 0.8 at large physical scales; every text call multiplies
     * its own size by it.
     */
    private float text = 1f;
    /**
     * Pointer position in core units as of the last frame; hover checks read it, and previewMouse
     * can pin it.
     */
    private float mouseX;
    private float mouseY;

    /**
     * Editable copy of the config, filled by load() and read back by currentConfig(); widget
     * lambdas write these fields directly.
     */
    private TrainingConfig.Mode mode;
    private TrainingConfig.TargetType targetType;
    private float armor;
    private float toughness;
    private int resistance;
    private int protection;
    private boolean undead;
    private boolean flying;
    private boolean aquatic;
    private boolean lightCurse;
    private boolean logosAdventSix;
    private boolean simulatedAttacks;
    private boolean retainDebuffs;
    private boolean liveDps;
    private boolean damageNumbers;

    /**
     * Duration holds whole seconds from 5 to 600 and health allows decimals from 1 to 10,000,000;
     * the decimal flag decides rounding in set() and whether a dot may be typed.
     */
    private final Field duration = new Field(5, 600, false);
    private final Field health = new Field(1, 10_000_000, true);
    /**
     * Field that receives typed characters, or null; commitFocus() parses its text into its value
     * and clears this.
     */
    private Field focus;

    /**
     * Index of the first visible table row; the wheel handler keeps it from going below zero and
     * table() rechecks it each frame against rows minus visible rows.
     */
    private int scroll;
    /**
     * Source ids of top-level rows whose descendants are shown; a click on an expandable row adds
     * or removes its id.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Timeline second under the pointer, or -1; timeline() resets it each frame before testing the
     * pointer.
     */
    private int hoverSecond = -1;
    /**
     * Cleared at the start of each frame and refilled as widgets draw; input handlers scan it from
     * the end, so a widget added later wins where rectangles overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hit captured when a press lands on a slider; it keeps working after hits is rebuilt because
     * its drag lambda writes the setting directly, and any button release clears it.
     */
    private Hit dragging;

    /**
     * tooltip holds a translation key from a delayed hint, tooltipLiteral holds finished text from
     * the kind bar or a table row; render() prefers the literal when both are set.
     */
    private String tooltip;
    private String tooltipLiteral;

    /** Exactly one interaction per widget. Drag actions use the slider fraction. */
    private record Hit(float x0, float y0, float x1, float y1, Runnable click,
                       DoubleConsumer drag, String hint, boolean field) {
        /**
         * Shorthand for every widget except the Field boxes, whose clicks must not commit the
         * focus they are about to take.
         */
        Hit(float x0, float y0, float x1, float y1, Runnable click, DoubleConsumer drag, String hint) {
            this(x0, y0, x1, y1, click, drag, hint, false);
        }

        /**
         * Half-open bounds, so two widgets sharing an edge never both claim the same point.
         */
        boolean inside(float x, float y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    public TrainingDummyScreen(TrainingDummySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.training.title"));
        this.snapshot = snapshot;
        // View 2 is the result report.
        this.resultView = snapshot.view() == 2;
        load(snapshot.config());
        // Starts the intro fade and the result count-up from construction time.
        this.openedAt = now();
    }

    private void load(TrainingConfig config) {
        mode = config.mode();
        targetType = config.targetType();
        armor = config.armor();
        toughness = config.toughness();
        resistance = config.resistanceLevel();
        protection = config.protectionLevel();
        undead = config.undead();
        flying = config.flying();
        aquatic = config.aquatic();
        lightCurse = config.lightBlessingCurse();
        logosAdventSix = config.logosAdventSix();
        simulatedAttacks = config.simulatedAttacks();
        retainDebuffs = config.retainWeaponDebuffs();
        liveDps = config.showLiveDps();
        damageNumbers = config.showDamageNumbers();
        // Both values go through Field.set, so they meet that field's min, max and rounding, and
        // the field text is refreshed.
        duration.set(config.durationSeconds());
        health.set(config.referenceHealth());
    }

    /**
     * Gathers the live edit state; duration is cast to int because its Field stores a float, and
     * the result goes through sanitized() before anyone sends it.
     */
    private TrainingConfig currentConfig() {
        return new TrainingConfig(
                (int) duration.value(),
                health.value(),
                armor,
                toughness,
                resistance,
                protection,
                mode,
                targetType,
                undead,
                flying,
                aquatic,
                lightCurse,
                logosAdventSix,
                simulatedAttacks,
                retainDebuffs,
                liveDps,
                damageNumbers
        ).sanitized();
    }

    private void start() {
        // Commits half-typed field text first so it reaches currentConfig().
        commitFocus();
        // Action 0: start the test.
        ModMessages.sendToServer(new TrainingDummyActionPacket(
                0, snapshot.entityId(), currentConfig()));
        // Must be set before m_7379_ runs so the m_7861_ override returns early instead of also
        // storing settings or cancelling the run just requested.
        starting = true;
        click(1.2f);
        m_7379_();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        if (starting) {
            // Turn-to-countdown must not reach the server as a cancel.
            return;
        }
        // The settings page stores its edits even when no test is started; the report page never
        // sends a store.
        if (!resultView) {
            commitFocus();
            // Action 2: store the edited settings.
            ModMessages.sendToServer(new TrainingDummyActionPacket(
                    2, snapshot.entityId(), currentConfig()));
        }
        // Runs on both pages after any store, and passes the snapshot's own config rather than
        // currentConfig(), so edits made here do not travel with the cancel.
        if (snapshot.phase() == 3) {
            // Action 1: cancel the running test.
            ModMessages.sendToServer(new TrainingDummyActionPacket(
                    1, snapshot.entityId(), snapshot.config()));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int guiMouseX, int guiMouseY, float partialTick) {
        // Layout must come first: canvas width, height and scale feed the text factor, the
        // centring offsets and the mouse conversion below.
        canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
        double physical = canvas.scale * f_96541_.m_91268_().m_85449_();
        // Example: if canvas.scale times the m_85449_ reading is 3, that is at least 2.45 and text
        // drops to 0.8 of its set sizes; a product of 2 keeps 1.
        text = physical >= 2.45 ? 0.8f : 1f;
        // Centres the 640 by 360 core; a canvas 800 wide gives ox = 80, so canvas x 100 becomes
        // core x 20.
        ox = (canvas.width - CORE_W) * 0.5f;
        oy = (canvas.height - CORE_H) * 0.5f;
        // While previewMouse has pinned the pointer, the real mouse position is ignored.
        if (!previewMouse) {
            mouseX = canvas.x(guiMouseX) - ox;
            mouseY = canvas.y(guiMouseY) - oy;
        }
        // Hits and tooltips are rebuilt by the drawing below, so input arriving between frames
        // always sees the full list of the frame just drawn.
        hits.clear();
        tooltip = null;
        tooltipLiteral = null;

        m_280273_(graphics);
        graphics.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_);
        canvas.push(graphics);
        // Shifts drawing by the centring offset so every widget coordinate below is in core units.
        graphics.m_280168_().m_252880_(ox, oy, 0);

        frame(graphics);
        if (resultView) {
            renderResult(graphics);
        } else {
            renderSettings(graphics, partialTick);
        }
        // Runs after every widget has added its hit, so the hint can come from the topmost widget
        // under the pointer.
        resolveHint();
        // Literal text from the kind bar or a table row wins over a delayed hint key.
        if (tooltipLiteral != null) {
            renderTooltip(graphics, Component.m_237113_(tooltipLiteral));
        } else if (tooltip != null) {
            renderTooltip(graphics, Component.m_237115_(tooltip));
        }

        canvas.pop(graphics);
    }

    /** Fade-in progress since the screen was opened. */
    private float intro() {
        // Rises from 0 to 1 over 0.35 seconds before easing; frame() multiplies its alphas by it,
        // so the border fades in. At 0.175 seconds the raw progress is 0.5.
        return WarpDraw.easeOut((float) Mth.m_14008_((now() - openedAt) / 0.35, 0, 1));
    }

    /**
     * Paints the shared chrome for both pages: shadowed panel, double outline, seal rule and the
     * title, subtitle and page tag, all faded by intro().
     */
    private void frame(GuiGraphics g) {
        float in = intro();
        HudPainter p = painter(g, false);
        WarpDraw.shadow(p, 12, 10, 628, 350, 10, 10, 0.5f * in);
        WarpDraw.roundedRect(p, 12, 10, 628, 350, 8, 8, 8, 8,
                0x1A1416, 0.97f * in, LACQUER, 0.97f * in);
        WarpDraw.roundedOutline(p, 12, 10, 628, 350, 8, 1, GOLD_DIM, 0.80f * in);
        WarpDraw.roundedOutline(p, 15.5f, 13.5f, 624.5f, 346.5f, 6, 0.6f, GOLD_DIM, 0.30f * in);
        // Seal rule under the header.
        p.rect(28, 47, 612, 47.6f, GOLD, 0.5f * in);
        p.diamond(28, 47.3f, 2.2f, EMBER, 0.9f * in);
        p.diamond(612, 47.3f, 2.2f, EMBER, 0.9f * in);
        end(p);
        // Glows use a second painter created with true as its additive argument, and it is ended
        // before any text is drawn.
        HudPainter glow = painter(g, true);
        glow.glow(120, 28, 140, 30, GOLD, 0.05f * in, 0);
        end(glow);

        WarpDraw.bold(g, f_96547_, f_96539_,
                30, 18, 1.5f * text, argb(GOLD_HI, in), false, 0);
        // Subtitle and page tag both follow resultView, so the Configure button changes them on
        // the next frame.
        Component sub = Component.m_237115_(resultView
                ? "gui.fantasyweapons.training.result.subtitle"
                : "gui.fantasyweapons.training.subtitle");
        WarpDraw.text(g, f_96547_, sub, 30, 34, 0.8f * text, argb(MUTED, in), false, 0);
        // The seal corner says which of the two pages this is.
        Component page = Component.m_237115_(resultView
                ? "gui.fantasyweapons.training.page.report"
                : "gui.fantasyweapons.training.page.ledger");
        WarpDraw.right(g, f_96547_, page, 612, 22, 1.0f * text, argb(GOLD, in), false, 0);
    }

    // ===== Settings =================================================

    private void renderSettings(GuiGraphics g, float partialTick) {
        // ----- Left: puppet stand (identity only) -----------------
        puppet(g, partialTick);

        // ----- Centre: test parameters ----------------------------
        float cx = 200;
        float cw = 204;
        // The centre column spans x 200 to 404; widgets are placed relative to cx so the column
        // moves as one.
        section(g, cx, 56, cx + cw, "gui.fantasyweapons.training.section.test");

        label(g, "gui.fantasyweapons.training.mode", cx + 4, 74);
        // The segment index is the Mode ordinal and a choice maps back through values(), so these
        // labels must stay in the enum's order.
        segmented(g, cx + 62, 70, cx + cw, 84,
                new String[]{"gui.fantasyweapons.training.mode.dps.short",
                        "gui.fantasyweapons.training.mode.kill.short"},
                mode.ordinal(), i -> mode = TrainingConfig.Mode.values()[i],
                "gui.fantasyweapons.training.mode.hint");

        label(g, "gui.fantasyweapons.training.duration", cx + 4, 100);
        // The field stops 100 units before the column edge to leave room for the four preset
        // chips.
        field(g, duration, cx + 62, 96, cx + cw - 100, 110, "s");
        int[] times = {30, 60, 90, 180};
        // Each chip is 22 units wide with 2.5 between; a chip lights only while the duration
        // equals its preset exactly, so a typed 61 lights none.
        for (int i = 0; i < times.length; i++) {
            int t = times[i];
            chip(g, cx + 108 + i * 24.5f, 96, cx + 130 + i * 24.5f, 110,
                    Component.m_237113_(Integer.toString(t)), duration.value() == t,
                    () -> duration.set(t), null);
        }

        label(g, "gui.fantasyweapons.training.health", cx + 4, 126);
        field(g, health, cx + 62, 122, cx + 118, 136, "");
        // Labels switch to thousands at 1000 through integer division, so 1000 shows as 1k and
        // 5000 as 5k while 100 and 500 stay as digits.
        int[] healths = {100, 500, 1000, 5000};
        for (int i = 0; i < healths.length; i++) {
            int v = healths[i];
            chip(g, cx + 122 + i * 20.5f, 122, cx + 141 + i * 20.5f, 136,
                    Component.m_237113_(v >= 1000 ? (v / 1000) + "k" : Integer.toString(v)),
                    health.value() == v, () -> health.set(v), null);
        }
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.health.hint"),
                cx + 4, 142, 0.7f * text, argb(WEAK, 1f), false, 0);

        section(g, cx, 164, cx + cw, "gui.fantasyweapons.training.section.states");
        // Toggle rows are 17 high and spaced 20 apart, leaving a 3-unit gap between hover areas.
        toggleRow(g, cx, 180, cx + cw, "gui.fantasyweapons.training.light_curse",
                lightCurse, v -> lightCurse = v);
        toggleRow(g, cx, 200, cx + cw, "gui.fantasyweapons.training.logos_advent_six",
                logosAdventSix, v -> logosAdventSix = v);
        toggleRow(g, cx, 220, cx + cw, "gui.fantasyweapons.training.retain_debuffs",
                retainDebuffs, v -> retainDebuffs = v);
        toggleRow(g, cx, 240, cx + cw, "gui.fantasyweapons.training.simulated_attacks",
                simulatedAttacks, v -> simulatedAttacks = v);

        // ----- Right: defence + display ---------------------------
        float rx = 414;
        float rw = 202;
        // The right column spans x 414 to 616; sliders run from 470 to 588 and print their value
        // right-aligned 26 units past the end.
        section(g, rx, 56, rx + rw, "gui.fantasyweapons.training.section.defence");
        label(g, "gui.fantasyweapons.training.armor", rx + 4, 74);
        // The armor slider ends at 30 and toughness at 20; the wheel handler uses the same two
        // ends, so they must change together.
        slider(g, rx + 56, 74, rx + 174, armor, 30,
                v -> armor = v, "gui.fantasyweapons.training.armor.hint");
        label(g, "gui.fantasyweapons.training.toughness", rx + 4, 94);
        slider(g, rx + 56, 94, rx + 174, toughness, 20,
                v -> toughness = v, "gui.fantasyweapons.training.toughness.hint");
        label(g, "gui.fantasyweapons.training.resistance.short", rx + 4, 114);
        // The segment index is stored as the level itself: '-' is 0 and 'III' is 3, and protection
        // reaches 4.
        segmented(g, rx + 56, 110, rx + rw, 124, new String[]{"-", "I", "II", "III"},
                resistance, v -> resistance = v, "gui.fantasyweapons.training.resistance.hint");
        label(g, "gui.fantasyweapons.training.protection.short", rx + 4, 134);
        segmented(g, rx + 56, 130, rx + rw, 144, new String[]{"-", "I", "II", "III", "IV"},
                protection, v -> protection = v, "gui.fantasyweapons.training.protection.hint");

        // Recomputed every frame from the current armor, toughness, resistance and protection, so
        // the panel follows each edit at once.
        mitigation(g, rx, 152, rx + rw, 202);

        section(g, rx, 216, rx + rw, "gui.fantasyweapons.training.section.display");
        toggleRow(g, rx, 232, rx + rw, "gui.fantasyweapons.training.live_dps",
                liveDps, v -> liveDps = v);
        toggleRow(g, rx, 252, rx + rw, "gui.fantasyweapons.training.damage_numbers",
                damageNumbers, v -> damageNumbers = v);

        // Footer: rule, hint, start.
        HudPainter p = painter(g, false);
        p.rect(28, 316, 612, 316.6f, GOLD_DIM, 0.45f);
        end(p);
        // When the dummy is taken the footer names its occupant in the bad colour, and the Start
        // button is drawn disabled, which adds no hit.
        Component status = snapshot.available()
                ? Component.m_237115_("gui.fantasyweapons.training.countdown_hint")
                : Component.m_237110_("gui.fantasyweapons.training.occupied", snapshot.occupiedBy());
        WarpDraw.text(g, f_96547_, status, 30, 327, 0.8f * text,
                argb(snapshot.available() ? MUTED : BAD, 1f), false, 0);
        button(g, 496, 321, 612, 341,
                Component.m_237115_("gui.fantasyweapons.training.start"),
                true, snapshot.available(), this::start);
    }

    /** A mannequin on a lacquered stand; the identity toggles live here. */
    private void puppet(GuiGraphics g, float partialTick) {
        float x0 = 24;
        float y0 = 56;
        float x1 = 190;
        float y1 = 312;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 5, 5, 5, 5,
                0x231B1C, 0.9f, 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 5, 0.8f, GOLD_DIM, 0.55f);
        // Spotlight wash at the figure's feet.
        p.glow((x0 + x1) / 2f, 214, 70, 20, EMBER, 0.10f, 0);
        end(p);
        HudPainter glow = painter(g, true);
        glow.glow((x0 + x1) / 2f, 150, 90, 110, 0xFF9A50, 0.07f, 0);
        end(glow);

        // Looks the dummy up in the client level by entity id; with no level or no matching dummy
        // the stand is drawn empty, but the name and identity chips still show.
        Minecraft mc = Minecraft.m_91087_();
        Entity raw = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(snapshot.entityId());
        if (raw instanceof TrainingDummyEntity dummy) {
            float body = dummy.f_20883_;
            float bodyO = dummy.f_20884_;
            // Body rotation and its previous value are both forced to 180 so interpolation between
            // them cannot tilt the preview; the real values are saved just above and restored in
            // finally.
            dummy.f_20884_ = dummy.f_20883_ = 180f;
            // The spin grows at 0.35 radians per second and wraps at a full turn, so one
            // revolution takes about 18 seconds.
            float turn = (float) (now() * 0.35) % 6.2831855f;
            Quaternionf pose = new Quaternionf().rotateZ(3.1415927f).rotateX(-0.17453292f)
                    .rotateY(turn + 3.1415927f);
            Quaternionf camera = new Quaternionf().rotateX(-0.17453292f);
            // A static flag on TrainingDummyRenderer, so it holds for every draw while set; it is
            // set only around this draw and cleared in finally even if the draw throws.
            TrainingDummyRenderer.hideNameTag = true;
            try {
                g.m_280168_().m_85836_();
                // Places the figure at the stand's horizontal centre at y 212 and scales it to a
                // quarter before the draw call.
                g.m_280168_().m_252880_((x0 + x1) / 2f, 212, 0);
                g.m_280168_().m_85841_(0.25f, 0.25f, 0.25f);
                InventoryScreen.m_280432_(g, 0, 0, 228, pose, camera, dummy);
                g.m_280168_().m_85849_();
            } finally {
                // Restore the name tag flag and the real body rotation.
                TrainingDummyRenderer.hideNameTag = false;
                dummy.f_20883_ = body;
                dummy.f_20884_ = bodyO;
            }
        }

        Component name = Component.m_237115_("entity.fantasyweapons.training_dummy");
        WarpDraw.centered(g, f_96547_, name, (x0 + x1) / 2f, 226,
                0.90f * text, argb(GOLD_HI, 1f), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.section.identity"),
                x0 + 8, 244, 0.8f * text, argb(GOLD, 1f), false, 0);

        String[] kinds = {"normal", "elite", "boss"};
        // Three equal columns inside an 8-unit margin: (190 - 24 - 16) / 3 = 50, and each chip
        // stops 3 short of the next, so chips are 47 wide.
        float w = (x1 - x0 - 16) / 3f;
        for (int i = 0; i < kinds.length; i++) {
            int index = i;
            // Chip i selects TargetType.values()[i], so kinds must list names in enum order; index
            // is copied because the lambda cannot capture the changing loop variable.
            chip(g, x0 + 8 + i * w, 256, x0 + 8 + (i + 1) * w - 3, 271,
                    Component.m_237115_("gui.fantasyweapons.training.target." + kinds[i] + ".short"),
                    targetType.ordinal() == i, () -> targetType = TrainingConfig.TargetType.values()[index],
                    "gui.fantasyweapons.training.target." + kinds[i] + ".hint");
        }
        // The three tag chips reuse the same columns one row lower and each flips its own flag on
        // click.
        Component undeadShort = Component.m_237115_("gui.fantasyweapons.training.tag.undead.short");
        chip(g, x0 + 8, 276, x0 + 8 + w - 3, 291,
                undeadShort, undead, () -> undead = !undead,
                "gui.fantasyweapons.training.tag.undead.hint");
        chip(g, x0 + 8 + w, 276, x0 + 8 + 2 * w - 3, 291,
                Component.m_237115_("gui.fantasyweapons.training.tag.flying.short"),
                flying, () -> flying = !flying,
                "gui.fantasyweapons.training.tag.flying.hint");
        chip(g, x0 + 8 + 2 * w, 276, x0 + 8 + 3 * w - 3, 291,
                Component.m_237115_("gui.fantasyweapons.training.tag.aquatic.short"),
                aquatic, () -> aquatic = !aquatic,
                "gui.fantasyweapons.training.tag.aquatic.hint");
    }

    private void mitigation(GuiGraphics g, float x0, float y0, float x1, float y1) {
        // Reference hit of 10 damage.
        float blow = 10f;
        // Works on a fixed 10-damage blow: the armor step comes from CombatRules, resistance
        // removes 20% per level, and protection removes 4/25 per level with its share stopped at
        // 20/25.
        float afterArmor = CombatRules.m_19272_(blow, armor, toughness);
        float afterResistance = afterArmor * (1f - 0.20f * resistance);
        float afterProtection = afterResistance * (1f - Math.min(20, protection * 4) / 25f);
        float taken = 1f - afterProtection / blow;

        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                PANEL_HI, 0.85f, PANEL, 0.85f);
        // Stacked reduction bar.
        float bx0 = x0 + 8;
        float bx1 = x1 - 8;
        float by = y1 - 13;
        p.rect(bx0, by, bx1, by + 5, 0x0D0A0B, 0.9f);
        // All three parts share the blow as denominator, so they add up to taken; in the example
        // they are 0.2, 0.16 and 0.2048 and fill 56.48% of the bar.
        float armorPart = (blow - afterArmor) / blow;
        float resistPart = (afterArmor - afterResistance) / blow;
        float protPart = (afterResistance - afterProtection) / blow;
        float cursor = bx0;
        float span = bx1 - bx0;
        p.rect(cursor, by, cursor + span * armorPart, by + 5, 0x9C8A6E, 0.95f);
        cursor += span * armorPart;
        p.rect(cursor, by, cursor + span * resistPart, by + 5, 0x6FA3E0, 0.95f);
        cursor += span * resistPart;
        p.rect(cursor, by, cursor + span * protPart, by + 5, 0xB488D8, 0.95f);
        end(p);

        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.mitigation"),
                x0 + 8, y0 + 7, 0.8f * text, argb(MUTED, 1f), false, 0);
        Component value = Component.m_237113_(String.format(Locale.ROOT, "\u2212%.1f%%", taken * 100f));
        // The value turns to the gold highlight once more than 0.1% of the blow is removed.
        WarpDraw.right(g, f_96547_, value, x1 - 8, y0 + 5, 1.3f * text,
                argb(taken > 0.001f ? GOLD_HI : WEAK, 1f), false, 0);
        Component parts = Component.m_237110_("gui.fantasyweapons.training.mitigation.parts",
                pct(armorPart), pct(resistPart), pct(protPart));
        WarpDraw.text(g, f_96547_, parts, x0 + 8, y0 + 20, 0.7f * text, argb(WEAK, 1f), false, 0);
    }

    // ===== Result ===================================================

    private void renderResult(GuiGraphics g) {
        TrainingConfig config = snapshot.config();
        // Elapsed ticks over 20, never below 0.05 so the DPS division cannot divide by zero.
        // Example: 600 ticks give 30 seconds, and 4500 damage gives 150 DPS.
        float seconds = Math.max(0.05f, snapshot.elapsedTicks() / 20f);
        float dps = snapshot.totalDamage() / seconds;
        boolean kill = config.mode() == TrainingConfig.Mode.KILL;
        // A run counts as killed only in KILL mode with virtual health at or below zero; any other
        // KILL result uses the failed label.
        boolean killed = kill && snapshot.virtualHealth() <= 0f;
        float raw = 0f;
        int crits = 0;
        float[] kinds = new float[5];
        // Raw damage and crits sum only entries that are not children of another entry, so nested
        // sub-sources are left out of both totals.
        for (TrainingDummySnapshotPacket.Entry e : topLevel()) {
            raw += e.raw();
            crits += e.crits();
        }
        // The kind split skips the same child entries, checking isChild per entry.
        for (TrainingDummySnapshotPacket.Entry e : snapshot.entries()) {
            if (isChild(e)) {
                continue;
            }
            kinds[Mth.m_14045_(e.kind(), 0, 4)] += e.damage();
        }
        // Numbers count up while the page opens.
        float count = WarpDraw.easeOut((float) Mth.m_14008_((now() - openedAt) / 0.7, 0, 1));
        // count runs from 0 to 1 over 0.7 seconds; only the headline values are multiplied by it,
        // while raw lines and comparisons show full values from the first frame.
        WarpDraw.right(g, f_96547_, summary(config), 612, 34, 0.75f * text, argb(WEAK, 1f), false, 0);

        // Four 142-wide tiles with 8 between start at x 24, so the last ends at 24 + 3 * 150 + 142
        // = 616, the right edge shared with the timeline and table.
        float cw = 142;
        // The raw line appears only when raw exceeds dealt damage by more than 0.05. Example: raw
        // 6000 against 4500 dealt shows 25.0%, from 1 - 4500 / 6000.
        metric(g, 24, "gui.fantasyweapons.training.total",
                TrainingNumbers.format(snapshot.totalDamage() * count),
                raw > snapshot.totalDamage() + 0.05f
                        ? Component.m_237110_("gui.fantasyweapons.training.raw_line",
                                TrainingNumbers.format(raw), pct(1f - snapshot.totalDamage() / raw))
                        : null,
                0, cw);
        // previousDps is NaN when there is no earlier run to compare; the tile then gets no
        // comparison line and a neutral trend.
        Component delta = Float.isNaN(snapshot.previousDps()) ? null
                : delta(dps, snapshot.previousDps(), true);
        // Trend is 1 when this DPS equals or beats the previous one and -1 otherwise; metric()
        // picks the good or bad colour from it.
        metric(g, 24 + (cw + 8), "gui.fantasyweapons.training.average_dps",
                String.format(Locale.ROOT, "%.1f", dps * count), delta,
                Float.isNaN(snapshot.previousDps()) ? 0 : dps >= snapshot.previousDps() ? 1 : -1, cw);
        metric(g, 24 + 2 * (cw + 8), "gui.fantasyweapons.training.highest",
                TrainingNumbers.format(snapshot.highestHit() * count),
                crits > 0 ? Component.m_237110_("gui.fantasyweapons.training.crits", crits) : null,
                0, cw);
        // A time comparison exists only for a kill with a previous TTK; failed kills and DPS runs
        // fall back to the burst line below.
        Component ttkDelta = killed && !Float.isNaN(snapshot.previousTtk())
                ? delta(seconds, snapshot.previousTtk(), false) : null;
        String timeKey = kill
                ? killed ? "gui.fantasyweapons.training.ttk" : "gui.fantasyweapons.training.ttk_failed"
                : "gui.fantasyweapons.training.elapsed";
        // Without a time comparison, show the best 5-second burst instead.
        Component timeSub = ttkDelta;
        if (timeSub == null) {
            float burst = burst(5);
            if (burst > 0f) {
                timeSub = Component.m_237110_("gui.fantasyweapons.training.burst",
                        5, TrainingNumbers.format(burst));
            }
        }
        // For time, lower is better: trend is 1 when the seconds are at or under the previous TTK.
        metric(g, 24 + 3 * (cw + 8), timeKey,
                String.format(Locale.ROOT, "%.2fs", seconds * count), timeSub,
                ttkDelta == null ? 0 : seconds <= snapshot.previousTtk() ? 1 : -1, cw);

        // Timeline, kind bar and table stack from y 112 down to 312, above the footer rule at 316.
        timeline(g, 24, 112, 616, 196, count);
        kindBar(g, 24, 204, 616, kinds);
        table(g, 24, 222, 616, 312);

        HudPainter p = painter(g, false);
        p.rect(28, 316, 612, 316.6f, GOLD_DIM, 0.45f);
        end(p);
        // Switches pages in place and moves openedAt so the settings page fades in; the edit
        // fields still hold what load() read from this snapshot.
        button(g, 380, 321, 494, 341, Component.m_237115_("gui.fantasyweapons.training.configure"),
                false, true, () -> {
                    resultView = false;
                    openedAt = now();
                    click(1f);
                });
        // Re-test sends currentConfig(), which on this page is still what load() read, since no
        // settings widget is drawn here.
        button(g, 500, 321, 612, 341, Component.m_237115_("gui.fantasyweapons.training.retest"),
                true, true, this::start);
    }

    /** Best average damage per second over any run of {@code window} consecutive seconds. */
    private float burst(int window) {
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        // The longest series sets the run length; shorter series add nothing for their missing
        // seconds.
        int seconds = 0;
        for (TrainingDummySnapshotPacket.Series s : series) {
            seconds = Math.max(seconds, s.perSecond().length);
        }
        // Runs shorter than the window yield 0, which hides the burst line in renderResult.
        if (seconds < window) {
            return 0f;
        }
        float[] sum = new float[seconds];
        for (TrainingDummySnapshotPacket.Series s : series) {
            for (int i = 0; i < s.perSecond().length; i++) {
                sum[i] += s.perSecond()[i];
            }
        }
        float best = 0f;
        float run = 0f;
        // Sliding window: add second i, drop second i - window, and compare once the window is
        // full. Example: sums 10, 20, 30, 0, 40, 50 with window 5 give runs 100 and 140, so the
        // result is 140 / 5 = 28.
        for (int i = 0; i < seconds; i++) {
            run += sum[i];
            if (i >= window) {
                run -= sum[i - window];
            }
            if (i >= window - 1) {
                best = Math.max(best, run);
            }
        }
        return best / window;
    }

    private Component summary(TrainingConfig c) {
        // The mode key is built from the enum name in lower case plus .short, so each mode needs a
        // matching translation key.
        return Component.m_237110_("gui.fantasyweapons.training.summary",
                Component.m_237115_("gui.fantasyweapons.training.mode."
                        + c.mode().name().toLowerCase(Locale.ROOT) + ".short"),
                c.durationSeconds(), trim(c.referenceHealth()), trim(c.armor()), trim(c.toughness()));
    }

    /** One headline number on a tile, with an optional coloured comparison line. */
    private void metric(GuiGraphics g, float x, String key, String value,
                        Component sub, int trend, float w) {
        // All four tiles share the band from y 56 to 104 under the header.
        float y0 = 56;
        float y1 = 104;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x, y0, x + w, y1, 4, 4, 4, 4,
                PANEL_HI, 0.90f, PANEL, 0.90f);
        p.rect(x, y0 + 6, x + 1.6f, y1 - 6, GOLD, 0.8f);
        end(p);
        WarpDraw.text(g, f_96547_, Component.m_237115_(key), x + 9, y0 + 7,
                0.8f * text, argb(MUTED, 1f), false, 0);
        WarpDraw.bold(g, f_96547_, Component.m_237113_(value), x + 9, y0 + 19,
                1.55f * text, argb(GOLD_HI, 1f), false, 0);
        if (sub != null) {
            // Trend 0 draws the line in the weak colour, as for the raw, crit and burst lines.
            int colour = trend > 0 ? GOOD : trend < 0 ? BAD : WEAK;
            WarpDraw.text(g, f_96547_, sub, x + 9, y0 + 36, 0.72f * text, argb(colour, 1f), false, 0);
        }
    }

    private Component delta(float now, float before, boolean higherBetter) {
        // No comparison against a previous value of zero or less, which also avoids a division by
        // zero.
        if (before <= 0f) {
            return null;
        }
        float change = (now - before) / before * 100f;
        // improved is true when the sign of the change matches the preferred direction. Example:
        // DPS 120 against 100 is +20% and improved; a TTK of 9 seconds against 10 is −10% and also
        // improved, since lower is better there.
        boolean improved = higherBetter == change > 0;
        // Changes under 0.05% either way show as equal.
        String arrow = Math.abs(change) < 0.05f ? "=" : improved ? "\u25b2" : "\u25bc";
        return Component.m_237110_("gui.fantasyweapons.training.versus",
                arrow + String.format(Locale.ROOT, " %+.1f%%", change));
    }

    /** Per-second damage as stacked bands, one per source. */
    private void timeline(GuiGraphics g, float x0, float y0, float x1, float y1, float grow) {
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        int seconds = 0;
        for (TrainingDummySnapshotPacket.Series s : series) {
            seconds = Math.max(seconds, s.perSecond().length);
        }

        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                PANEL, 0.75f, 0x100C0D, 0.85f);
        // Plot area inside the panel: 34 units on the left for the peak label, 18 on top for title
        // and legend, 14 below for time labels.
        float cx0 = x0 + 34;
        float cx1 = x1 - 10;
        float cy0 = y0 + 18;
        float cy1 = y1 - 14;

        // Peak starts at 1, so an all-zero run divides by 1 and the axis shows 1.
        float peak = 1f;
        // The scale uses the tallest stacked second rather than the tallest single series, so full
        // stacks fit the plot.
        for (int i = 0; i < seconds; i++) {
            float sum = 0f;
            for (TrainingDummySnapshotPacket.Series s : series) {
                if (i < s.perSecond().length) {
                    sum += s.perSecond()[i];
                }
            }
            peak = Math.max(peak, sum);
        }

        // Grid: three quiet rules and the baseline in gold.
        for (int k = 1; k <= 3; k++) {
            float gy = cy1 - (cy1 - cy0) * k / 3f;
            p.rect(cx0, gy, cx1, gy + 0.5f, GOLD_DIM, 0.18f);
        }
        p.rect(cx0, cy1, cx1, cy1 + 0.7f, GOLD_DIM, 0.6f);

        hoverSecond = -1;
        // With no seconds nothing is plotted or hovered, which also keeps step from dividing by
        // zero.
        if (seconds > 0) {
            float step = (cx1 - cx0) / seconds;
            // Bars take 78% of their slot but never less than 0.6 units, so very long runs still
            // show a sliver per second.
            float bar = Math.max(0.6f, step * 0.78f);
            // The hover band reaches 4 units below the baseline so the time axis also selects.
            // Example: a 548-wide plot over 30 seconds has step 18.27, and a pointer 100 units
            // right of cx0 picks second 5.
            if (mouseX >= cx0 && mouseX < cx1 && mouseY >= cy0 && mouseY < cy1 + 4) {
                hoverSecond = Mth.m_14045_((int) ((mouseX - cx0) / step), 0, seconds - 1);
            }
            for (int i = 0; i < seconds; i++) {
                float bx = cx0 + i * step + (step - bar) / 2f;
                float stack = cy1;
                // The raw value grow * 1.6 - i / seconds * 0.6 is 0.8 for the first of ten bars
                // and 0.26 for the last at grow 0.5, so later seconds rise later; at grow 1 every
                // raw value is at least 1.06.
                float stagger = Mth.m_14036_(grow * 1.6f - (float) i / seconds * 0.6f, 0f, 1f);
                for (int b = 0; b < series.size(); b++) {
                    float[] v = series.get(b).perSecond();
                    // Zero, negative and missing seconds are skipped, so they neither draw nor
                    // raise the stack.
                    if (i >= v.length || v[i] <= 0f) {
                        continue;
                    }
                    float h = (v[i] / peak) * (cy1 - cy0) * stagger;
                    int colour = BANDS[bandIndex(series.get(b), b)];
                    // While a second is hovered, every other column drops to half alpha.
                    float alpha = hoverSecond >= 0 && hoverSecond != i ? 0.5f : 0.92f;
                    p.rect(bx, stack - h, bx + bar, stack, colour, alpha);
                    // Series stack bottom-up in list order, each starting where the previous one
                    // ended.
                    stack -= h;
                }
            }
            if (hoverSecond >= 0) {
                float hx = cx0 + (hoverSecond + 0.5f) * step;
                p.rect(hx - 0.3f, cy0, hx + 0.3f, cy1, PAPER, 0.5f);
            }
        }
        end(p);

        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.timeline"),
                x0 + 8, y0 + 6, 0.8f * text, argb(GOLD, 1f), false, 0);
        // Axes: damage peak top, zero at the gold baseline, time under it.
        WarpDraw.right(g, f_96547_, Component.m_237113_(TrainingNumbers.format(peak)),
                cx0 - 4, cy0 - 3, 0.7f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237113_("0"), cx0 - 4, cy1 - 3,
                0.7f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237113_("0s"), cx0, cy1 + 3, 0.7f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237113_(seconds + "s"), cx1, cy1 + 3,
                0.7f * text, argb(WEAK, 1f), false, 0);
        // Legend, right-aligned so it cannot collide with the title.
        float lx = x1 - 10;
        // The legend runs leftwards from the right edge in reverse order, so the first series ends
        // up leftmost; once an entry leaves the cursor left of x0 + 120 no further entries are
        // drawn.
        for (int b = series.size() - 1; b >= 0; b--) {
            TrainingDummySnapshotPacket.Series s = series.get(b);
            Component name = WarpDraw.fit(f_96547_, nameOf(s.sourceId()), 90, 0.72f * text);
            float w = WarpDraw.width(f_96547_, name, 0.72f * text);
            WarpDraw.text(g, f_96547_, name, lx - w, y0 + 6, 0.72f * text, argb(MUTED, 1f), false, 0);
            lx -= w + 10;
            HudPainter dot = painter(g, false);
            dot.rect(lx, y0 + 7, lx + 6, y0 + 12, BANDS[bandIndex(s, b)], 0.95f);
            end(dot);
            lx -= 8;
            if (lx < x0 + 120) {
                break;
            }
        }

        // Exact second on hover.
        if (hoverSecond >= 0) {
            // The tip repeats the stacked sum for the hovered second and numbers seconds from 1.
            float sum = 0f;
            for (TrainingDummySnapshotPacket.Series s : series) {
                if (hoverSecond < s.perSecond().length) {
                    sum += s.perSecond()[hoverSecond];
                }
            }
            Component tip = Component.m_237110_("gui.fantasyweapons.training.timeline.tip",
                    hoverSecond + 1, TrainingNumbers.format(sum));
            float tw = WarpDraw.width(f_96547_, tip, 0.8f * text) + 10;
            // Starts 8 units right of the pointer but is held inside the panel's horizontal span.
            float tx = Mth.m_14036_(mouseX + 8, x0, x1 - tw);
            float ty = y0 + 20;
            HudPainter box = painter(g, false);
            WarpDraw.roundedRect(box, tx, ty, tx + tw, ty + 13, 3, 3, 3, 3,
                    0x0B0809, 0.95f, 0x0B0809, 0.95f);
            WarpDraw.roundedOutline(box, tx, ty, tx + tw, ty + 13, 3, 0.6f, GOLD_DIM, 0.80f);
            end(box);
            WarpDraw.text(g, f_96547_, tip, tx + 5, ty + 3, 0.8f * text, argb(PAPER, 1f), false, 10);
        }
    }

    /** Unattributed damage takes the last band; other series follow their order, capped before it. */
    private int bandIndex(TrainingDummySnapshotPacket.Series s, int index) {
        // Example with five named series: indices 0 to 3 keep their own colours and series 4
        // shares index 3, since index 4 is kept for unattributed damage.
        if (s.sourceId().isEmpty()) {
            return BANDS.length - 1;
        }
        return Math.min(index, BANDS.length - 2);
    }

    private void kindBar(GuiGraphics g, float x0, float y, float x1, float[] kinds) {
        float total = 0f;
        for (float k : kinds) {
            total += k;
        }
        // An empty split draws nothing, not even the label, and avoids the division by total.
        if (total <= 0f) {
            return;
        }
        // 64 units on the left hold the label; segments follow in kind order at widths
        // proportional to their damage. Example: 300 physical and 100 fire give 75% and 25% of the
        // bar.
        float bx0 = x0 + 64;
        float bx1 = x1 - 4;
        HudPainter p = painter(g, false);
        p.rect(bx0, y + 2, bx1, y + 7, 0x0D0A0B, 0.9f);
        float cursor = bx0;
        for (int k = 0; k < kinds.length; k++) {
            float w = (bx1 - bx0) * kinds[k] / total;
            if (w <= 0f) {
                continue;
            }
            p.rect(cursor, y + 2, cursor + w, y + 7, KIND_COLOURS[k], 0.9f);
            cursor += w;
        }
        end(p);
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.kinds"),
                x0 + 4, y + 1, 0.75f * text, argb(MUTED, 1f), false, 0);
        // Hovering the bar lists each non-zero kind with its share, joined by an ideographic
        // space, as literal tooltip text.
        if (mouseY >= y && mouseY < y + 9 && mouseX >= bx0 && mouseX < bx1) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < kinds.length; k++) {
                if (kinds[k] <= 0f) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("\u3000");
                }
                sb.append(Component.m_237115_("gui.fantasyweapons.training.kind." + KIND_KEYS[k]).getString())
                        .append(' ').append(pct(kinds[k] / total));
            }
            tooltipLiteral = sb.toString();
        }
    }

    private void table(GuiGraphics g, float x0, float y0, float x1, float y1) {
        List<Row> rows = rows();
        float head = y0 + 2;
        float listTop = y0 + 14;
        // Whole rows that fit under the header, at least one. Example: the report passes 222 to
        // 312, so listTop is 236 and 76 / 17 gives 4 rows.
        int visible = Math.max(1, (int) ((y1 - listTop) / ROW));
        // Rechecked against the current row count each frame, so collapsing a parent cannot leave
        // the list scrolled past its end.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, rows.size() - visible));

        // Column anchors: right edges except for the name and share columns.
        float cName = x0 + 8;
        float cCasts = x0 + 300;
        float cHits = x0 + 340;
        float cDamage = x0 + 400;
        float cShare = x0 + 412;
        float cMit = x0 + 540;
        float cCrit = x1 - 8;
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.source"),
                cName, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.casts"),
                cCasts, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.hits"),
                cHits, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.damage"),
                cDamage, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.text(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.share"),
                cShare, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        // The mitigated header and its values are right-aligned 30 units past cMit.
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.mitigated"),
                cMit + 30, head, 0.75f * text, argb(WEAK, 1f), false, 0);
        WarpDraw.right(g, f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.crits"),
                cCrit, head, 0.75f * text, argb(WEAK, 1f), false, 0);

        // With no entries only the headers and an empty message are drawn, with no scissor or
        // scrollbar.
        if (rows.isEmpty()) {
            WarpDraw.centered(g, f_96547_,
                    Component.m_237115_("gui.fantasyweapons.training.empty"),
                    (x0 + x1) / 2, listTop + 22, 0.9f * text, argb(WEAK, 1f), false, 0);
            return;
        }

        // The scissor takes canvas units, so the core offset is added back; it clips the extra
        // partial row drawn at the bottom.
        canvas.scissor(g, ox + x0, oy + listTop, ox + x1, oy + y1);
        List<TrainingDummySnapshotPacket.Series> series = snapshot.timeline();
        // Share divides by at least 0.001 so a zero total cannot divide by zero.
        float total = Math.max(0.001f, snapshot.totalDamage());
        // Draws visible + 1 rows so a partly shown row fills the bottom edge.
        for (int i = scroll; i < rows.size() && i < scroll + visible + 1; i++) {
            Row row = rows.get(i);
            TrainingDummySnapshotPacket.Entry e = row.entry;
            float y = listTop + (i - scroll) * ROW;
            // Hover also needs the pointer above y1, so the clipped part of the extra row cannot
            // be hovered.
            boolean hovered = mouseX >= x0 && mouseX < x1
                    && mouseY >= y && mouseY < y + ROW - 1 && mouseY < y1;

            HudPainter p = painter(g, false);
            // Stripes use the absolute row index, so a row keeps its shade while the list scrolls.
            p.rect(x0, y, x1, y + ROW - 1, hovered ? PANEL_HI : (i & 1) == 0 ? PANEL : 0x191415,
                    hovered ? 0.95f : 0.7f);
            // The colour edge takes the last series whose source id matches this row; rows without
            // a series get the dim gold edge, and only depth-0 rows draw it.
            int band = -1;
            for (int b = 0; b < series.size(); b++) {
                if (series.get(b).sourceId().equals(e.sourceId())) {
                    band = bandIndex(series.get(b), b);
                }
            }
            if (row.depth == 0) {
                p.rect(x0, y, x0 + 2, y + ROW - 1, band >= 0 ? BANDS[band] : GOLD_DIM, 0.95f);
            }
            // The share bar is 80 units at 100%, coloured by the entry's kind; child rows are also
            // measured against the grand total.
            float share = e.damage() / total;
            p.rect(cShare, y + 6, cShare + 80, y + 10, 0x0D0A0B, 0.9f);
            p.rect(cShare, y + 6, cShare + 80 * share, y + 10, KIND_COLOURS[Mth.m_14045_(e.kind(), 0, 4)], 0.85f);
            // The arrow points down when expanded and right when collapsed, just left of the name.
            if (row.expandable) {
                float ax = cName + 3;
                float ay = y + ROW / 2 - 0.5f;
                if (expanded.contains(e.sourceId())) {
                    p.tri(ax - 2.5f, ay - 1.5f, GOLD, 1f, ax + 2.5f, ay - 1.5f, GOLD, 1f, ax, ay + 2f, GOLD, 1f);
                } else {
                    p.tri(ax - 1.5f, ay - 2.5f, GOLD, 1f, ax - 1.5f, ay + 2.5f, GOLD, 1f, ax + 2f, ay, GOLD, 1f);
                }
            }
            end(p);

            // Each depth level indents the name 10 units, and names are fitted to end 40 units
            // before the casts column.
            float nx = cName + 9 + row.depth * 10;
            Component name = WarpDraw.fit(f_96547_, e.name(), cCasts - 40 - nx, 0.85f * text);
            WarpDraw.text(g, f_96547_, name, nx, y + 4, 0.85f * text,
                    argb(row.depth == 0 ? PAPER : MUTED, 1f), false, 0);
            // Zero or negative casts print as a dash.
            WarpDraw.right(g, f_96547_,
                    Component.m_237113_(e.casts() <= 0 ? "-" : Integer.toString(e.casts())),
                    cCasts, y + 4, 0.85f * text, argb(MUTED, 1f), false, 0);
            WarpDraw.right(g, f_96547_, Component.m_237113_(Integer.toString(e.hits())),
                    cHits, y + 4, 0.85f * text, argb(MUTED, 1f), false, 0);
            WarpDraw.right(g, f_96547_, Component.m_237113_(TrainingNumbers.format(e.damage())),
                    cDamage, y + 4, 0.85f * text, argb(GOLD_HI, 1f), false, 0);
            WarpDraw.text(g, f_96547_, Component.m_237113_(pct(share)),
                    cShare + 86, y + 4, 0.75f * text, argb(MUTED, 1f), false, 0);
            // Mitigation is 1 - damage / raw, with 0 when raw is not positive. Example: raw 200
            // and damage 150 give −25.0%, while raw 100 and damage 120 give +20.0% in the good
            // colour.
            float mit = e.raw() <= 0f ? 0f : 1f - e.damage() / e.raw();
            String mitText = Math.abs(mit) < 0.0005f ? "-" : mit > 0f
                    ? "\u2212" + pct(mit) : "+" + pct(-mit);
            WarpDraw.right(g, f_96547_, Component.m_237113_(mitText), cMit + 30, y + 4, 0.8f * text,
                    argb(mit > 0.0005f ? 0x9CB6D8 : mit < -0.0005f ? GOOD : WEAK, 1f), false, 0);
            WarpDraw.right(g, f_96547_,
                    Component.m_237113_(e.crits() <= 0 ? "-" : Integer.toString(e.crits())),
                    cCrit, y + 4, 0.8f * text, argb(e.crits() > 0 ? EMBER : WEAK, 1f), false, 0);

            // Hover shows highest hit, average hit and raw damage.
            if (hovered) {
                // Average hit uses 0 when there are no hits; the text is flattened to a string so
                // it goes through tooltipLiteral.
                tooltipLiteral = Component.m_237110_("gui.fantasyweapons.training.row_detail",
                        TrainingNumbers.format(e.highestHit()),
                        TrainingNumbers.format(e.hits() == 0 ? 0f : e.damage() / e.hits()),
                        TrainingNumbers.format(e.raw())).getString();
                // Only a hovered expandable row adds a hit, so the click region exists only under
                // the pointer; remove returning false means the id was absent, and it is added
                // instead.
                if (row.expandable) {
                    String id = e.sourceId();
                    hits.add(new Hit(x0, y, x1, y + ROW - 1, () -> {
                        if (!expanded.remove(id)) {
                            expanded.add(id);
                        }
                        click(1.3f);
                    }, null, null));
                }
            }
        }
        g.m_280618_();

        // Scrollbar rail and thumb.
        if (rows.size() > visible) {
            float railTop = listTop;
            float railBottom = y1;
            // Thumb height is the visible share of the rail, at least 10 units. Example: 4 of 10
            // rows on a 76-unit rail give 30.4, and at scroll 3 the thumb starts (76 - 30.4) * 3 /
            // 6 = 22.8 below the top.
            float thumb = Math.max(10, (railBottom - railTop) * visible / rows.size());
            float at = railTop + (railBottom - railTop - thumb) * scroll / Math.max(1, rows.size() - visible);
            HudPainter p = painter(g, false);
            p.rect(x1 + 3, railTop, x1 + 4.2f, railBottom, GOLD_DIM, 0.3f);
            p.rect(x1 + 2.4f, at, x1 + 4.8f, at + thumb, GOLD, 0.85f);
            end(p);
        }
    }

    /**
     * A row of the flattened table: depth 0 for top-level entries and 1 to 3 for shown
     * descendants; only top-level parents are expandable.
     */
    private record Row(TrainingDummySnapshotPacket.Entry entry, int depth, boolean expandable) {}

    private List<Row> rows() {
        List<TrainingDummySnapshotPacket.Entry> source = snapshot.entries();
        // An entry is a parent when some entry's id starts with its id plus a dot; the dot keeps
        // blade from claiming bladework.
        Set<String> parents = new HashSet<>();
        for (TrainingDummySnapshotPacket.Entry candidate : source) {
            for (TrainingDummySnapshotPacket.Entry entry : source) {
                if (entry.sourceId().startsWith(candidate.sourceId() + ".")) {
                    parents.add(candidate.sourceId());
                    break;
                }
            }
        }
        // Rows keep the entries' list order; children are not moved next to their root here.
        List<Row> rows = new ArrayList<>();
        // Example with ids blade, blade.spark, blade.spark.arc and bow: blade and blade.spark are
        // parents, both nested ids root at blade, and they show only while blade is expanded.
        for (TrainingDummySnapshotPacket.Entry entry : source) {
            String root = rootParent(entry.sourceId(), parents);
            if (root == null) {
                rows.add(new Row(entry, 0, parents.contains(entry.sourceId())));
            } else if (expanded.contains(root)) {
                // Depth counts the dots past the root: blade.spark is 1 and blade.spark.arc is 2,
                // and anything deeper shows at 3.
                int depth = 1;
                for (int i = root.length() + 1; i < entry.sourceId().length(); i++) {
                    if (entry.sourceId().charAt(i) == '.') {
                        depth++;
                    }
                }
                rows.add(new Row(entry, Math.min(depth, 3), false));
            }
        }
        return rows;
    }

    /** Entries whose id does not extend another entry's id; a dot alone does not make a child. */
    private List<TrainingDummySnapshotPacket.Entry> topLevel() {
        List<TrainingDummySnapshotPacket.Entry> out = new ArrayList<>();
        for (TrainingDummySnapshotPacket.Entry e : snapshot.entries()) {
            if (!isChild(e)) {
                out.add(e);
            }
        }
        return out;
    }

    private boolean isChild(TrainingDummySnapshotPacket.Entry e) {
        for (TrainingDummySnapshotPacket.Entry other : snapshot.entries()) {
            // Skips the entry itself; two entries with equal ids never make each other children,
            // since the prefix also needs the dot.
            if (other != e && e.sourceId().startsWith(other.sourceId() + ".")) {
                return true;
            }
        }
        return false;
    }

    private static String rootParent(String sourceId, Set<String> parents) {
        String root = null;
        for (String parent : parents) {
            // Keeps the shortest matching parent, so nested parents resolve to the top-most
            // ancestor and only that ancestor's expansion matters; null when none matches.
            if (sourceId.startsWith(parent + ".") && (root == null || parent.length() < root.length())) {
                root = parent;
            }
        }
        return root;
    }

    private Component nameOf(String sourceId) {
        if (sourceId.isEmpty()) {
            return Component.m_237115_("gui.fantasyweapons.training.other");
        }
        // Fills the lookup from all entries on first use; snapshot never changes after
        // construction, so the map is never cleared. Unknown ids fall back to the id itself as
        // literal text.
        if (names.isEmpty()) {
            for (TrainingDummySnapshotPacket.Entry e : snapshot.entries()) {
                names.put(e.sourceId(), e.name());
            }
        }
        return names.getOrDefault(sourceId, Component.m_237113_(sourceId));
    }

    /**
     * Lazy cache for nameOf, keyed by source id; a later entry with the same id overwrites an
     * earlier one's name.
     */
    private final Map<String, Component> names = new HashMap<>();

    // ===== Reusable controls ========================================

    private void section(GuiGraphics g, float x0, float y, float x1, String key) {
        Component title = Component.m_237115_(key);
        float w = WarpDraw.width(f_96547_, title, 0.85f * text);
        HudPainter p = painter(g, false);
        p.diamond(x0 + 3, y + 3.5f, 1.8f, EMBER, 0.9f);
        // The rule starts 14 units after the title's measured width, so it never runs under the
        // text.
        p.rect(x0 + w + 14, y + 3.2f, x1, y + 3.8f, GOLD_DIM, 0.45f);
        end(p);
        WarpDraw.text(g, f_96547_, title, x0 + 9, y, 0.85f * text, argb(GOLD, 1f), false, 0);
    }

    private void label(GuiGraphics g, String key, float x, float y) {
        WarpDraw.text(g, f_96547_, Component.m_237115_(key), x, y, 0.85f * text, argb(PAPER, 1f), false, 0);
    }

    private void chip(GuiGraphics g, float x0, float y0, float x1, float y1, Component label,
                      boolean selected, Runnable action, String hint) {
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3,
                selected ? 0x3A2B19 : hover ? PANEL_HI : PANEL, 0.95f,
                selected ? 0x2C2014 : hover ? PANEL_HI : 0x181314, 0.95f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, selected ? 0.9f : 0.6f,
                selected ? GOLD : hover ? GOLD_DIM : 0x3E332B, selected ? 0.95f : 0.9f);
        end(p);
        float scale = 0.8f * text;
        Component fitted = WarpDraw.fit(f_96547_, label, x1 - x0 - 4, scale);
        WarpDraw.centered(g, f_96547_, fitted, (x0 + x1) / 2, (y0 + y1) / 2 - 4 * scale, scale,
                argb(selected ? GOLD_HI : hover ? PAPER : MUTED, 1f), false, 0);
        // The click runs the action and then plays a lower pitch when the chip was already
        // selected at draw time.
        hits.add(new Hit(x0, y0, x1, y1, () -> {
            action.run();
            click(selected ? 0.9f : 1.1f);
        }, null, hint));
    }

    /** Tabs share walls: a bezel with one raised section, not separate buttons. */
    private void segmented(GuiGraphics g, float x0, float y0, float x1, float y1, String[] labels,
                           int selected, IntConsumer choose, String hint) {
        // Equal widths: the resistance control spans 146 units over 4 labels, so each segment is
        // 36.5 wide, and the raised segment sits at selected * w.
        float w = (x1 - x0) / labels.length;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3,
                0x120E0F, 0.95f, 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, 0.6f, 0x3E332B, 0.9f);
        float sx = x0 + selected * w;
        WarpDraw.roundedRect(p, sx + 1, y0 + 1, sx + w - 1, y1 - 1, 2.5f, 2.5f, 2.5f, 2.5f,
                0x4A361D, 0.95f, 0x33251A, 0.95f);
        WarpDraw.roundedOutline(p, sx + 1, y0 + 1, sx + w - 1, y1 - 1, 2.5f, 0.7f, GOLD, 0.9f);
        // Dividers are drawn only between two unselected segments, leaving out the two walls of
        // the raised one.
        for (int i = 1; i < labels.length; i++) {
            if (i != selected && i != selected + 1) {
                p.rect(x0 + i * w - 0.3f, y0 + 3, x0 + i * w + 0.3f, y1 - 3, GOLD_DIM, 0.4f);
            }
        }
        end(p);
        for (int i = 0; i < labels.length; i++) {
            float cx = x0 + (i + 0.5f) * w;
            boolean hover = mouseX >= x0 + i * w && mouseX < x0 + (i + 1) * w
                    && mouseY >= y0 && mouseY < y1;
            // Labels containing a dot are translation keys; others such as '-' or 'II' print as
            // they are.
            Component label = labels[i].contains(".")
                    ? Component.m_237115_(labels[i]) : Component.m_237113_(labels[i]);
            WarpDraw.centered(g, f_96547_, WarpDraw.fit(f_96547_, label, w - 4, 0.8f * text),
                    cx, (y0 + y1) / 2 - 3.2f * text, 0.8f * text,
                    argb(i == selected ? GOLD_HI : hover ? PAPER : MUTED, 1f), false, 0);
            int index = i;
            hits.add(new Hit(x0 + i * w, y0, x0 + (i + 1) * w, y1,
                    () -> {
                        choose.accept(index);
                        click(1.1f);
                    }, null, hint));
        }
    }

    /** Drag maps the fraction to 0..max, rounded to whole steps. */
    private void slider(GuiGraphics g, float x0, float y, float x1, float value, float max,
                        Consumer<Float> set, String hint) {
        // The knob sits at value over max along the rail. Example: armor 15 on the 470 to 588
        // slider puts it at 529.
        float t = Mth.m_14036_(value / max, 0f, 1f);
        float kx = x0 + (x1 - x0) * t;
        boolean hover = mouseX >= x0 - 4 && mouseX < x1 + 4 && mouseY >= y - 2 && mouseY < y + 10;
        // The kept drag Hit comes from an earlier frame, so the active knob is matched by hint key
        // rather than by object.
        boolean active = dragging != null && dragging.hint != null && dragging.hint.equals(hint);
        HudPainter p = painter(g, false);
        p.rect(x0, y + 3.2f, x1, y + 4.8f, 0x0D0A0B, 0.95f);
        p.rect(x0, y + 3.2f, kx, y + 4.8f, GOLD, 0.85f);
        for (int i = 0; i <= 5; i++) {
            float tx = x0 + (x1 - x0) * i / 5f;
            p.rect(tx - 0.25f, y + 6, tx + 0.25f, y + 8, GOLD_DIM, 0.5f);
        }
        p.disc(kx, y + 4, active ? 4.2f : hover ? 3.8f : 3.3f, GOLD_HI, 1f);
        p.disc(kx, y + 4, 1.6f, 0x2A1E12, 1f);
        end(p);
        WarpDraw.right(g, f_96547_, Component.m_237113_(trim(value)), x1 + 26, y, 0.85f * text,
                argb(GOLD_HI, 1f), false, 0);
        // The hit is padded 4 units each side, and the press and drag handlers take that padding
        // off before computing the fraction. Example: x 529 on the armor slider gives (529 - 470)
        // / 118 = 0.5, stored as round(0.5 * 30) = 15.
        hits.add(new Hit(x0 - 4, y - 3, x1 + 4, y + 11, null, fraction -> {
            float v = Math.round(Mth.m_14036_((float) fraction, 0f, 1f) * max);
            set.accept(v);
        }, hint));
    }

    private void field(GuiGraphics g, Field target, float x0, float y0, float x1, float y1, String unit) {
        boolean focused = focus == target;
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3, 3, 3, 3,
                0x0C0A0A, 0.97f, 0x0C0A0A, 0.97f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 3, focused ? 0.9f : 0.6f,
                focused ? GOLD : hover ? GOLD_DIM : 0x4A3E33, 0.95f);
        end(p);
        // While focused the raw typed text shows, otherwise the committed value; the underscore
        // shows on alternate 500-unit spans of the Util reading.
        String shown = focused ? target.text : trim(target.value());
        Component value = Component.m_237113_(shown + (focused && (Util.m_137550_() / 500) % 2 == 0 ? "_" : ""));
        WarpDraw.text(g, f_96547_, value, x0 + 5, (y0 + y1) / 2 - 3.4f, 0.85f * text,
                argb(PAPER, 1f), false, 0);
        if (!unit.isEmpty()) {
            WarpDraw.right(g, f_96547_, Component.m_237113_(unit), x1 - 4, (y0 + y1) / 2 - 3.4f,
                    0.8f * text, argb(WEAK, 1f), false, 0);
        }
        // Clicking another field commits the old one first and starts editing from the trimmed
        // value; clicking the focused field again changes nothing.
        hits.add(new Hit(x0, y0, x1, y1, () -> {
            if (focus != target) {
                commitFocus();
                focus = target;
                target.text = trim(target.value());
            }
        }, null, null, true));
    }

    /** The whole row is the control; the switch's glyph is the state. */
    private void toggleRow(GuiGraphics g, float x0, float y, float x1, String key,
                           boolean on, Consumer<Boolean> set) {
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y && mouseY < y + 17;
        HudPainter p = painter(g, false);
        if (hover) {
            WarpDraw.roundedRect(p, x0, y, x1, y + 17, 3, 3, 3, 3, PANEL_HI, 0.7f, PANEL_HI, 0.7f);
        }
        float sx1 = x1 - 4;
        float sx0 = sx1 - 20;
        float sy = y + 4.5f;
        WarpDraw.roundedRect(p, sx0, sy, sx1, sy + 9, 4.5f, 4.5f, 4.5f, 4.5f,
                on ? 0x5A4020 : 0x120E0F, 0.95f, on ? 0x46321A : 0x120E0F, 0.95f);
        WarpDraw.roundedOutline(p, sx0, sy, sx1, sy + 9, 4.5f, 0.6f, on ? GOLD : 0x4A3E33, 0.9f);
        p.disc(on ? sx1 - 4.5f : sx0 + 4.5f, sy + 4.5f, 3.3f, on ? GOLD_HI : WEAK, 1f);
        end(p);
        WarpDraw.text(g, f_96547_, Component.m_237115_(key), x0 + 4, y + 5, 0.85f * text,
                argb(on ? PAPER : MUTED, 1f), false, 0);
        // The hint key is the row key plus .hint, and the click writes the opposite of the state
        // drawn this frame.
        hits.add(new Hit(x0, y, x1, y + 17, () -> {
            set.accept(!on);
            click(on ? 0.9f : 1.2f);
        }, null, key + ".hint"));
    }

    private void button(GuiGraphics g, float x0, float y0, float x1, float y1, Component label,
                        boolean primary, boolean enabled, Runnable action) {
        boolean hover = enabled && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        HudPainter p = painter(g, false);
        if (primary && enabled) {
            WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                    hover ? 0x7A5422 : 0x5E401C, 0.97f, hover ? 0x5A3B18 : 0x422C15, 0.97f);
            WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4, 0.9f, hover ? GOLD_HI : GOLD, 1f);
        } else {
            WarpDraw.roundedRect(p, x0, y0, x1, y1, 4, 4, 4, 4,
                    hover ? PANEL_HI : PANEL, 0.95f, hover ? PANEL_HI : PANEL, 0.95f);
            WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4, 0.7f, hover ? GOLD : GOLD_DIM,
                    enabled ? 0.9f : 0.4f);
        }
        end(p);
        if (primary && enabled && hover) {
            HudPainter glow = painter(g, true);
            glow.glow((x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) * 0.6f, 14, GOLD, 0.14f, 0);
            end(glow);
        }
        WarpDraw.centered(g, f_96547_, label, (x0 + x1) / 2, (y0 + y1) / 2 - 3.8f * text,
                0.95f * text, argb(!enabled ? WEAK : primary ? 0xFFF0CC : hover ? GOLD_HI : PAPER, 1f), false, 0);
        // A disabled button adds no hit, so a click there falls through to the default handling.
        if (enabled) {
            hits.add(new Hit(x0, y0, x1, y1, action, null, null));
        }
    }

    private void renderTooltip(GuiGraphics g, Component tip) {
        Component shown = tip;
        float scale = 0.8f * text;
        // Wraps at 220 / scale font units, so lines are at most 220 core units wide once scaled.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(shown, (int) (220 / scale));
        float w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, f_96547_.m_92724_(line) * scale);
        }
        float h = lines.size() * 10 * scale + 6;
        // Pulled left and up so the box, w + 10 wide, stays 8 units inside the core's right and
        // bottom edges.
        float x = Math.min(mouseX + 10, CORE_W - w - 18);
        float y = Math.min(mouseY + 12, CORE_H - h - 8);
        HudPainter p = painter(g, false);
        WarpDraw.roundedRect(p, x, y, x + w + 10, y + h, 3, 3, 3, 3,
                0x0B0809, 0.96f, 0x0B0809, 0.96f);
        WarpDraw.roundedOutline(p, x, y, x + w + 10, y + h, 3, 0.6f, GOLD_DIM, 0.90f);
        end(p);
        for (int i = 0; i < lines.size(); i++) {
            WarpDraw.text(g, f_96547_, lines.get(i), x + 5, y + 3 + i * 10 * scale,
                    scale, argb(PAPER, 1f), false, 20);
        }
    }

    // ===== Input ====================================================

    @Override
    public boolean m_6375_(double guiX, double guiY, int button) {
        float x = canvas.x(guiX) - ox;
        float y = canvas.y(guiY) - oy;
        // Only the first button reaches widgets; other buttons go straight to the default
        // handling.
        if (button != 0) {
            return super.m_6375_(guiX, guiY, button);
        }
        // Newest first, so the widget drawn last at this point is tried first.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.inside(x, y)) {
                // Any widget other than a field commits typed text before acting, so a preset chip
                // clicked mid-edit sets its value after the commit.
                if (!hit.field) {
                    commitFocus();
                }
                // A slider responds on press as well as on drag, so a click on the rail jumps the
                // knob.
                if (hit.drag != null) {
                    dragging = hit;
                    hit.drag.accept((x - (hit.x0 + 4)) / (hit.x1 - hit.x0 - 8));
                    return true;
                }
                if (hit.click != null) {
                    hit.click.run();
                    return true;
                }
            }
        }
        // A click on empty space also commits and drops the focus.
        commitFocus();
        return super.m_6375_(guiX, guiY, button);
    }

    @Override
    public boolean m_7979_(double guiX, double guiY, int button, double dx, double dy) {
        if (dragging != null && dragging.drag != null) {
            float x = canvas.x(guiX) - ox;
            // Only x is used; the fraction can fall outside 0 to 1 when the pointer leaves the
            // rail, and the slider lambda passes it through Mth.m_14036_ with 0 and 1 before
            // scaling.
            dragging.drag.accept((x - (dragging.x0 + 4)) / (dragging.x1 - dragging.x0 - 8));
            return true;
        }
        return super.m_7979_(guiX, guiY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double guiX, double guiY, int button) {
        // Any button release ends a drag.
        dragging = null;
        return super.m_6348_(guiX, guiY, button);
    }

    @Override
    public boolean m_6050_(double guiX, double guiY, double delta) {
        if (resultView) {
            // One row per wheel notch, downward for a negative delta; table() checks the upper end
            // on the next frame.
            scroll += delta < 0 ? 1 : -1;
            scroll = Math.max(0, scroll);
            return true;
        }
        float x = canvas.x(guiX) - ox;
        float y = canvas.y(guiY) - oy;
        // On the settings page the wheel steps the slider under the pointer by one whole unit with
        // the same 30 and 20 ends as the sliders; any drag hit other than armor's is treated as
        // toughness.
        for (Hit hit : hits) {
            if (hit.drag != null && hit.inside(x, y)) {
                float step = delta > 0 ? 1f : -1f;
                if ("gui.fantasyweapons.training.armor.hint".equals(hit.hint)) {
                    armor = Mth.m_14036_(armor + step, 0, 30);
                } else {
                    toughness = Mth.m_14036_(toughness + step, 0, 20);
                }
                return true;
            }
        }
        return super.m_6050_(guiX, guiY, delta);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Without a focused field, characters go to the default handling.
        if (focus == null) {
            return super.m_5534_(c, modifiers);
        }
        // Digits are accepted, and a dot only for the decimal health field and only once; other
        // characters are swallowed while a field has focus.
        if (!Character.isDigit(c) && !(c == '.' && focus.decimal && !focus.text.contains("."))) {
            return true;
        }
        // Text stops at 9 characters and longer input is dropped; the value passes Field.set again
        // at commit.
        if (focus.text.length() < 9) {
            focus.text += c;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While a field has focus every key is consumed: one code removes the last character, four
        // others commit, and the rest do nothing, so no other key handling runs mid-edit.
        if (focus != null) {
            if (key == 259 && !focus.text.isEmpty()) {
                focus.text = focus.text.substring(0, focus.text.length() - 1);
                return true;
            }
            if (key == 257 || key == 335 || key == 258 || key == 256) {
                commitFocus();
                return true;
            }
            return true;
        }
        // Without focus, either of two codes starts the test from the settings page when the dummy
        // is free; the same codes commit a field while one is focused.
        if (!resultView && (key == 257 || key == 335) && snapshot.available()) {
            start();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void commitFocus() {
        if (focus == null) {
            return;
        }
        // Commits before clearing so the parsed value is kept; a failed parse restores the last
        // good text.
        focus.commit();
        focus = null;
    }

    /** Hover delay before a widget's hint shows; no hints while dragging. */
    private String hintKey;
    private double hintSince;
    /**
     * Set only by previewMouse(); it stops render() from reading the real mouse and resolveHint()
     * from restarting the timer.
     */
    private boolean previewMouse;

    private void resolveHint() {
        String hovered = null;
        // Searches newest hit first, like clicks, and takes the first one with a hint under the
        // pointer.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.hint != null && hit.inside(mouseX, mouseY)) {
                hovered = hit.hint;
                break;
            }
        }
        if (hovered == null || dragging != null) {
            hintKey = null;
            return;
        }
        // The timer restarts only when the hovered hint changes, so moving within one widget keeps
        // counting.
        if (!hovered.equals(hintKey)) {
            hintKey = hovered;
            if (!previewMouse) {
                hintSince = now();
            }
        }
        // A hint shows after 0.45 seconds over the same widget.
        if (now() - hintSince > 0.45) {
            tooltip = hovered;
        }
    }

    /** Pins the pointer at a fixed spot and shows hints at once. */
    void previewMouse(float x, float y) {
        previewMouse = true;
        mouseX = x;
        mouseY = y;
        // hintSince far in the past makes any hovered hint show on the first frame.
        hintSince = -10.0;
    }

    void previewOpened(double secondsAgo) {
        // Moves openedAt back so the intro and count-up appear already under way or finished.
        openedAt = now() - secondsAgo;
    }

    void previewExpand(String sourceId) {
        expanded.add(sourceId);
    }

    /** A committed numeric field. The text is ephemeral; the value owns the range. */
    private static final class Field {
        private final float min;
        private final float max;
        private final boolean decimal;
        private float value;
        /**
         * Text being typed; replaced by the trimmed value on every set and on a failed commit.
         */
        private String text = "";

        Field(float min, float max, boolean decimal) {
            this.min = min;
            this.max = max;
            this.decimal = decimal;
        }

        float value() {
            return value;
        }

        void set(float v) {
            // Example: the duration field rounds 37.6 to 38 and shows 38; the health field keeps
            // 2.5.
            value = Mth.m_14036_(v, min, max);
            if (!decimal) {
                value = Math.round(value);
            }
            text = trim(value);
        }

        void commit() {
            try {
                set(Float.parseFloat(text));
            } catch (NumberFormatException ignored) {
                // Empty text or a lone dot fails to parse, and the field keeps its previous value.
                text = trim(value);
            }
        }
    }

    // ===== Helpers ===================================================

    private HudPainter painter(GuiGraphics graphics, boolean additive) {
        // Depth testing stays off for the life of each painter; end() turns it back on, so each
        // painter() call must be paired with end().
        HudPainter painter = HudPainter.begin(graphics, additive, canvas.scale);
        RenderSystem.disableDepthTest();
        return painter;
    }

    private static void end(HudPainter painter) {
        painter.end();
        RenderSystem.enableDepthTest();
    }

    private static int argb(int rgb, float alpha) {
        return WarpDraw.argb(rgb, alpha);
    }

    private static String pct(float fraction) {
        // Example: 0.5648 formats as 56.5%, with Locale.ROOT keeping the dot as decimal separator.
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100f);
    }

    private static String trim(float value) {
        // Whole values print without decimals and others with one: 38.0 prints 38 and 12.34 prints
        // 12.3.
        return value == Math.rint(value)
                ? Integer.toString((int) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private void click(float pitch) {
        // Plays SoundEvents.f_12490_ at the given pitch with 0.35 as the last argument; callers
        // pass lower pitches to deselect or switch off and higher ones to select, switch on or
        // start.
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), pitch, 0.35f));
    }

    private static double now() {
        // The Util reading divided by 1000; openedAt, hintSince and the spin angle all use this
        // value, so the 0.35, 0.7 and 0.45 thresholds are in its units.
        return Util.m_137550_() / 1000.0;
    }
}
