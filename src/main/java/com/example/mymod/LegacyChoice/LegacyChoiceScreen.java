package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerChoseLegacyPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;

/**
 * Offers a set of legacy weapons hung as pendants from a thread. The player
 * picks one and holds the confirm button to bind it; the chosen pendant rises
 * to the centre, the others fall, and the choice is sent to the server.
 * Premium tokens open with their item already chosen and bind by themselves.
 */
public class LegacyChoiceScreen extends Screen {
    // palette
    private static final int INK = 0x07060C, INK_LOW = 0x020203;
    private static final int RED_THREAD = 0xB02430, RED_GLOW = 0xFF5446;
    private static final int GOLD_THREAD = 0xC9962E, GOLD_GLOW = 0xFFD27A;
    private static final int GOLD = 0xE4C27A;
    private static final int TITLE = 0xF0E2BC, PAPER = 0xE8E2D4;
    private static final int MUTED = 0x9892A4, COST = 0xE66A5A;
    private static final int NEUTRAL_TINT = 0x3C4A78;

    // layout, in core coordinates of the 640×360 canvas
    private static final float CORE_W = 640, CORE_H = 360;
    private static final float ANCHOR_Y = 84;
    private static final float SAG = 20;
    private static final float STEP = 92;
    // strand length per slot
    private static final float[] STRAND = {15, 22, 18, 18, 22, 15};
    private static final float RADIUS = 20;
    // detail panel, confirm button, and the point the chosen pendant rises to
    private static final float PANEL_X0 = 80, PANEL_X1 = 560;
    private static final float REGION_Y0 = 191, REGION_Y1 = 318;
    private static final float BUTTON_W = 168, BUTTON_H = 20, BUTTON_Y = REGION_Y1 + 8;
    private static final float CENTER_X = 320, RISE_Y = 160;

    private static final float HOLD_SECONDS = 1.1f, DRAIN_SECONDS = 0.35f;

    // seal timeline, in seconds after sealing
    private static final float T_UI_OUT = 0.35f;       // interface fades out
    private static final float T_RISE0 = 0.3f, T_RISE1 = 1.3f; // chosen pendant rises to the centre
    private static final float T_COLLAPSE = 1.95f;      // chosen pendant shrinks into the flash
    private static final float T_FLASH = 2.12f;         // flash peak
    private static final float T_SEND = 2.05f;          // the choice reaches the server
    private static final float T_FADE0 = 2.2f;          // everything fades out
    private static final float T_END = 2.85f;           // the screen closes
    // a premium screen seals by itself once the clock reaches this
    private static final float PREMIUM_SEAL_AT = 1.9f;

    // premium chip, top right
    private static final float CHIP_W = 74, CHIP_H = 16, CHIP_X = 548, CHIP_Y = 12;

    // effect text rows: "§<colour>name§7 text"; colour 4 marks a cost row
    private static final Pattern ROW =
            Pattern.compile("^§([0-9a-fk-or])(.+?)§7[\\s　]*(.*)$");

    record Row(boolean cost, String name, String text) {}

    private final List<LegacyChoices.Choice> choices;
    private final int count;
    private final ItemStack[] stacks;
    private final List<List<Row>> rows = new ArrayList<>();
    // preview: run the animation without sounds, sending or closing
    private final boolean preview;
    private final boolean premium;
    private boolean insured;
    private final int threadColor, threadGlow;

    private final WarpCanvas canvas = new WarpCanvas();
    private final RandomSource random = RandomSource.m_216327_();
    private final float[] moteX = new float[72], moteY = new float[72];
    private final float[] moteSpeed = new float[72], motePhase = new float[72], moteSize = new float[72];
    private boolean motesSeeded;

    // animation clock in seconds, advanced from wall-clock millis so the
    // whole sequence plays the same at any framerate
    private double clock;
    private double drawnClock = -1; // the clock at the last drawn frame — the update's dt source
    private long lastMillis = -1;
    private boolean externalClock;  // preview harness drives the clock explicitly
    private float dt;

    // focus
    private int selected = -1;
    private int hovered = -1;
    private int shown = -1;        // shown in the panel: hovered, else selected, else -1 for the hint
    private float shownAge = 10f;
    private final float[] lift;
    private final float[] pendantX;
    private final float[] pendantY;
    private final float[] pendantScale;
    private boolean chipHover;
    // background tint, eased toward the focused choice's colour
    private float tintR = 0.20f, tintG = 0.25f, tintB = 0.45f;

    // hold to confirm
    private boolean mouseHold, keyHold, buttonHover;
    private float hold;
    private double sealedAt = -1; // clock time of sealing; -1 while choosing
    private float sealX, sealY;
    private boolean sent, closing;

    // pointer in core coordinates; previewMouse pins it
    private float mouseX = -1000, mouseY = -1000;
    private boolean previewMouse;
    // clock time at which a preview seals by itself; -1 = never
    private double previewSealAt = -1;
    // pinned hold progress; -1 = not pinned
    private float pinnedHold = -1;
    private boolean previewChip;

    // text scale and line height, recomputed each frame from the physical
    // pixel scale
    private float text = 0.8f, line = 9.5f;
    // vertical band of the detail panel, sized to its content each frame
    private float panelY0 = REGION_Y0, panelY1 = REGION_Y1;
    // offset that centres the 640×360 core on the canvas
    private float ox, oy;

    /**
     * Builds the screen for the offered ids. Ids not in the pool are skipped;
     * if none remain, the first six of the pool are offered instead.
     */
    public static LegacyChoiceScreen forOffer(List<ResourceLocation> offer) {
        List<LegacyChoices.Choice> chosen = new ArrayList<>();
        for (ResourceLocation id : offer) LegacyChoices.inPool(id).ifPresent(chosen::add);
        // If no offered id is in the pool, the first six of the pool are offered. This requires a
        // pool of at least six.
        if (chosen.isEmpty()) chosen.addAll(LegacyChoices.POOL.subList(0, 6));
        return new LegacyChoiceScreen(chosen, false, false);
    }

    /**
     * A premium token has already chosen its item: the screen opens with it
     * selected and seals by itself. {@code insured} is sent to the server
     * together with the choice.
     */
    public static LegacyChoiceScreen premium(Item item, boolean insured) {
        LegacyChoiceScreen screen =
                new LegacyChoiceScreen(List.of(LegacyChoices.describe(item)), true, false);
        screen.insured = insured;
        return screen;
    }

    /**
     * With {@code preview} set, the animation runs but sounds, the server
     * send and the close are suppressed.
     */
    LegacyChoiceScreen(List<LegacyChoices.Choice> choices, boolean premium, boolean preview) {
        super(Component.m_237115_("legacy.fantasyweapons.title"));
        // The choices are fixed at construction, and every per-pendant array is sized from count.
        this.choices = List.copyOf(choices);
        this.count = this.choices.size();
        this.premium = premium;
        this.preview = preview;
        this.threadColor = premium ? GOLD_THREAD : RED_THREAD;
        this.threadGlow = premium ? GOLD_GLOW : RED_GLOW;
        this.stacks = new ItemStack[count];
        this.lift = new float[count];
        this.pendantX = new float[count];
        this.pendantY = new float[count];
        this.pendantScale = new float[count];
        for (int i = 0; i < count; i++) {
            LegacyChoices.Choice choice = this.choices.get(i);
            stacks[i] = new ItemStack(choice.item().get());
            rows.add(rowsFor(choice, stacks[i]));
            pendantScale[i] = 1;
        }
        // a premium token's item is chosen before the screen opens
        if (premium) selected = 0;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The motes are seeded inside the current screen bounds, so a resize needs a fresh seed.
        motesSeeded = false; // reseeded against the current canvas on the next frame
    }

    /** Advances the animation clock unless the preview harness drives it; dt is capped at 0.1 s. */
    private void advanceClock() {
        long now = Util.m_137550_();
        if (!externalClock) {
            // The first call only records the time. Later gaps are capped at 0.1 s, so a 2 s hitch
            // moves the clock on by 0.1 s and does not skip part of the seal sequence.
            if (lastMillis >= 0) clock += Math.min(0.1, (now - lastMillis) / 1000.0);
            lastMillis = now;
        }
        // dt comes from the clock's change since the last drawn frame, not from wall time. That
        // way a preview that sets the clock directly still animates. The first frame gets 0, and a
        // jump is clamped to 0.1 s: moving the clock from 1.0 to 1.5 yields dt = 0.1.
        dt = drawnClock < 0 ? 0 : (float) Mth.m_14008_(clock - drawnClock, 0, 0.1);
        drawnClock = clock;
    }

    private boolean sealed() {
        return sealedAt >= 0;
    }

    private float sealTime() {
        return sealed() ? (float) (clock - sealedAt) : 0;
    }

    // ---- interaction ----

    private void update(float mx, float my) {
        if (previewSealAt >= 0 && !sealed() && clock >= previewSealAt) seal();
        // a premium screen seals by itself
        if (this.premium && !sealed() && clock >= PREMIUM_SEAL_AT) seal();
        hovered = -1;
        // no hovering once sealed
        if (!sealed()) {
            for (int i = 0; i < count; i++) {
                float dx = mx - pendantX[i], dy = my - pendantY[i];
                // The hit circle is 6 units wider than the drawn disc. When circles overlap, the
                // highest index wins because the loop keeps the last match.
                float hit = RADIUS * pendantScale[i] + 6;
                if (dx * dx + dy * dy <= hit * hit) hovered = i;
            }
        }
        // These bounds equal CHIP_X … CHIP_X + CHIP_W and CHIP_Y … CHIP_Y + CHIP_H. The same
        // literals appear in drawChipShapes and in the click handler, so all three must change
        // together.
        chipHover = chipVisible() && mx >= 548 && mx <= 622 && my >= 12 && my <= 28;
        buttonHover = !sealed() && !premium
                && mx >= CENTER_X - BUTTON_W / 2 && mx <= CENTER_X + BUTTON_W / 2
                && my >= BUTTON_Y && my <= BUTTON_Y + BUTTON_H;

        // This is exponential easing that stays the same at any framerate. At 60 fps, k ≈ 1 −
        // e^(−0.15) ≈ 0.14 per frame, and about 99.99 % of the gap closes in one second.
        float k = 1 - (float) Math.exp(-dt * 9f);
        for (int i = 0; i < count; i++) {
            // A selected pendant lifts fully. A hovered one lifts to 0.7, which the label offset
            // and the sway also key off.
            float target = i == selected ? 1f : (i == hovered ? 0.7f : 0f);
            lift[i] += (target - lift[i]) * k;
        }
        int focus = hovered >= 0 ? hovered : selected;
        if (focus != shown) {
            shown = focus;
            shownAge = 0;
        } else {
            shownAge += dt;
        }
        // The tint aims at the selected colour. Failing that, it aims at the hovered colour mixed
        // 55 % into the neutral tint, and otherwise at the neutral tint alone. It eases at rate
        // 2.6, slower than the lift.
        int tint = selected >= 0 ? choices.get(selected).color()
                : (hovered >= 0 ? HudPainter.blend(NEUTRAL_TINT, choices.get(hovered).color(), 0.55f) : NEUTRAL_TINT);
        float t = 1 - (float) Math.exp(-dt * 2.6f);
        tintR += (((tint >> 16) & 255) / 255f - tintR) * t;
        tintG += (((tint >> 8) & 255) / 255f - tintG) * t;
        tintB += ((tint & 255) / 255f - tintB) * t;

        // a pinned preview hold overrides the input
        if (pinnedHold >= 0 && !sealed()) {
            hold = pinnedHold;
        } else if (!sealed()) {
            boolean pressing = (mouseHold && buttonHover) || keyHold;
            if (pressing && selected >= 0) {
                // The bar fills in HOLD_SECONDS (1.1 s) and drains from full in DRAIN_SECONDS
                // (0.35 s) once released. It reaches 1 only while pressing with a selection.
                hold = Math.min(1f, hold + dt / HOLD_SECONDS);
                if (hold >= 1f) seal();
            } else {
                hold = Math.max(0f, hold - dt / DRAIN_SECONDS);
            }
        } else {
            float s = sealTime();
            // sent makes the sounds and the packet happen once. T_SEND is 2.05 s, just before the
            // 2.12 s flash peak. selected is never negative here because seal refuses to run
            // without a selection.
            if (!sent && s >= T_SEND) {
                sent = true;
                sound(SoundEvents.f_12496_, 1.0f, 0.6f);
                sound(SoundEvents.f_11736_, 1.4f, 0.7f);
                if (!this.preview) {
                    ModMessages.sendToServer(new PlayerChoseLegacyPacket(choices.get(selected).item().getId(), premium, insured));
                }
            }
            // closing keeps the close from repeating on the frames after T_END, which is 2.85 s. A
            // preview never closes.
            if (!closing && s >= T_END && !this.preview) {
                closing = true;
                f_96541_.m_91152_(null);
            }
        }
    }

    private void select(int index) {
        if (sealed() || index < 0 || index >= count || index == selected) return;
        selected = index;
        // A new choice restarts the hold, so it needs a full 1.1 s press of its own.
        hold = 0;
        sound(SoundEvents.f_144243_, 0.8f + 0.09f * index, 1.0f);
        sound(SoundEvents.f_12211_.m_203334_(), 0.6f + 0.07f * index, 0.25f);
    }

    private void seal() {
        // This is a no-op when already sealed or when nothing is selected. A premium screen can
        // still seal because its constructor selects index 0.
        if (sealed() || selected < 0) return;
        sealedAt = clock;
        hold = 1f;
        // This records where the pendant hung at the moment of sealing. It is the start of the
        // rise arc and the reference point for moving the thread's middle piece.
        sealX = pendantX[selected];
        sealY = pendantY[selected];
        sound(SoundEvents.f_12344_, 1.25f, 0.55f);
        sound(SoundEvents.f_11699_, 0.55f, 0.45f);
    }

    private void sound(SoundEvent sound, float pitch, float volume) {
        if (this.preview || f_96541_ == null) return;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ---- geometry ----

    private int tint() {
        int r = Mth.m_14045_(Math.round(tintR * 255), 0, 255);
        int g = Mth.m_14045_(Math.round(tintG * 255), 0, 255);
        int b = Mth.m_14045_(Math.round(tintB * 255), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private float left() {
        // This is negative when the canvas is wider than the core, so the backdrop spans the whole
        // screen.
        return canvas.screenLeft - ox;
    }

    private float right() {
        return canvas.screenRight - ox;
    }

    private float slotX(int i) {
        // The slots are centred on 320, 92 apart. With six slots they sit at x = 90 … 550, and a
        // single slot sits at 320.
        return CENTER_X + (i - (count - 1) * 0.5f) * STEP;
    }

    private float strand(int i) {
        // A lone pendant gets a fixed 20-unit strand. Otherwise lengths cycle through STRAND by
        // index.
        return count == 1 ? 20f : STRAND[i % STRAND.length];
    }

    /**
     * The thread's height at x: a sag across the whole screen, a slow wave,
     * and a bump lifted under each focused pendant.
     */
    private float threadY(float x) {
        float l = left() - 12, r = right() + 12;
        float mid = (l + r) * 0.5f;
        // t runs from −1 at the padded left edge to +1 at the padded right. The sag puts the
        // thread at y = 84 at the edges and y = 104 in the middle. The 12-unit padding carries the
        // thread past both screen edges.
        float t = (x - mid) / ((r - l) * 0.5f);
        float y = ANCHOR_Y + SAG * (1 - t * t);
        y += (float) Math.sin(clock * 0.9 + x * 0.013f) * 0.7f;
        for (int i = 0; i < count; i++) {
            // Each bump is a Gaussian 34 units wide. At 34 units from a knot the pull is e^(−1) ≈
            // 37 % of its peak of 5.5 × lift.
            float d = (x - slotX(i)) / 34f;
            // the pull follows lift, so it eases in and out with the focus
            y -= 5.5f * lift[i] * (float) Math.exp(-d * d);
        }
        return y;
    }

    /**
     * Positions every pendant: hanging and swaying from its knot, or, once
     * sealed, the chosen one rising to the centre while the others fall.
     */
    private void layoutPendants() {
        float s = sealTime();
        for (int i = 0; i < count; i++) {
            float knotX = slotX(i);
            float knotY = threadY(knotX);
            // the sway calms and the strand shortens as the pendant is lifted
            double sway = 0.05 * (1 - 0.65 * lift[i]) * Math.sin(clock * 1.25 + i * 1.7);
            // At full lift the strand is 20 % shorter. RADIUS is added so the point lands on the
            // pendant's centre.
            float length = strand(i) * (1 - 0.20f * lift[i]) + RADIUS;
            float x = knotX + (float) Math.sin(sway) * length;
            float y = knotY + (float) Math.cos(sway) * length;
            float scale = 1 + 0.1f * lift[i];

            if (sealed()) {
                if (i == selected) {
                    // the chosen pendant rises to the centre in an arc and grows
                    float p = WarpDraw.ease((s - T_RISE0) / (T_RISE1 - T_RISE0));
                    x = Mth.m_14179_(p, sealX, CENTER_X);
                    // The arc adds up to 10 units of height at p = 0.5, where sin(π/2) = 1.
                    y = Mth.m_14179_(p, sealY, RISE_Y) - 10f * (float) Math.sin(p * Math.PI);
                    scale = Mth.m_14179_(WarpDraw.easeOut(p), scale, 2.3f);
                    // gentle bob once it has arrived
                    if (s > T_RISE1) y += (float) Math.sin((s - T_RISE1) * 3f) * 1.5f;
                    // shrinks away into the flash
                    if (s > T_COLLAPSE) {
                        // c runs from 0 at 1.95 s to 1 at 2.12 s. The scale therefore reaches zero
                        // exactly at the flash peak.
                        float c = Mth.m_14036_((s - T_COLLAPSE) / (T_FLASH - T_COLLAPSE), 0, 1);
                        scale *= 1 - c * c;
                    }
                } else {
                    float f = fallTime(i);
                    // The drop is quadratic: after 0.5 s of fall a pendant is 550 × 0.25 = 137.5
                    // units lower.
                    y += 550f * f * f;
                    // Pendants left of the chosen one drift left and the others drift right, 30
                    // units per second of fall.
                    x += (i < selected ? -1 : 1) * f * 30f;   // drift outward while falling
                    scale *= 1 - 0.55f * WarpDraw.ease(f / 0.75f);
                }
            }
            pendantX[i] = x;
            pendantY[i] = y;
            pendantScale[i] = scale;
        }
    }

    private float fallTime(int i) {
        // pendants further from the chosen one start falling slightly later
        return Math.max(0, sealTime() - 0.05f * Math.abs(i - selected));
    }

    // ---- render ----

    @Override
    public void m_88315_(GuiGraphics graphics, int guiMouseX, int guiMouseY, float partialTick) {
        advanceClock();
        canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);

        // text is drawn at 0.8 scale once a core pixel covers 2.45 physical
        // pixels or more
        double physical = canvas.scale * f_96541_.m_91268_().m_85449_();
        // A core pixel of 2.45 or more physical pixels gets 0.8-scale text. The line height
        // follows: 9.5 at 0.8 and 11.875 at 1.
        text = physical >= 2.45 ? 0.8f : 1f;
        line = text * 11.875f;
        // centre the 640×360 core on the canvas
        ox = (canvas.width - CORE_W) * 0.5f;
        oy = (canvas.height - CORE_H) * 0.5f;

        if (!previewMouse) {
            mouseX = canvas.x(guiMouseX) - ox;
            mouseY = canvas.y(guiMouseY) - oy;
        }
        if (!motesSeeded) seedMotes();

        // Lay out first because update hit-tests against this frame's pendant positions.
        layoutPendants();
        update(mouseX, mouseY);
        // update may have sealed; lay out again for this frame
        layoutPendants();

        float s = sealTime();
        // ui fades the interface over the first 0.35 s after sealing. master fades everything
        // between 2.2 s and 2.85 s.
        float ui = sealed() ? 1 - WarpDraw.ease(s / T_UI_OUT) : 1;
        float master = sealed() ? 1 - WarpDraw.ease((s - T_FADE0) / (T_END - T_FADE0)) : 1;
        int tint = tint();

        canvas.push(graphics);
        // From here on, everything draws in core coordinates.
        graphics.m_280168_().m_252880_(ox, oy, 0);

        // Both the panel shapes and the panel text read panelY0 and panelY1, so those must be set
        // before either is drawn.
        layoutPanel();

        // backdrop, then the additive atmosphere
        HudPainter base = painter(graphics, false);
        drawBackdrop(base, master);
        end(base);
        HudPainter light = painter(graphics, true);
        drawAtmosphere(light, tint, master);
        end(light);

        // ---- shapes ----
        HudPainter body = painter(graphics, false);
        drawThread(body, false);
        drawPendantBodies(body);
        drawHeaderShapes(body, ui);
        drawPanelShapes(body, ui);
        drawButtonShapes(body, ui);
        drawChipShapes(body, ui);
        end(body);

        // ---- glow, in its own additive buffer ----
        HudPainter glow = painter(graphics, true);
        drawThread(glow, true);
        drawPendantGlows(glow);
        drawButtonGlow(glow, ui);
        drawRiseHalo(glow);
        end(glow);

        // The items and text go on after the shape buffers are ended, so they sit above the
        // pendants.
        drawItems(graphics);
        drawHeaderText(graphics, ui);
        drawPendantLabels(graphics, ui);
        drawPanelText(graphics, ui);
        drawButtonText(graphics, ui);
        drawChipText(graphics, ui);
        drawBoundText(graphics);

        // The flash is drawn last so it washes over the text as well.
        if (sealed()) {
            HudPainter flash = painter(graphics, true);
            drawFlash(flash);
            end(flash);
        }

        canvas.pop(graphics);
    }

    /**
     * Draws one frame with the pointer parked off-screen, restoring the pinned
     * pointer state afterwards, then flushes and clears depth so something can
     * be drawn over it.
     */
    void renderBehind(GuiGraphics graphics, float partialTick) {
        // Save the pinned pointer state, because this frame parks the pointer off-screen to draw
        // with no hover.
        boolean pinned = previewMouse;
        float mx = mouseX, my = mouseY;
        previewMouse = true;
        mouseX = -1000;
        mouseY = -1000;
        m_88315_(graphics, -1000, -1000, partialTick);
        previewMouse = pinned;
        mouseX = mx;
        mouseY = my;
        graphics.m_280262_();
        // Clear depth so whatever is drawn next is not hidden behind this frame.
        RenderSystem.clear(256, Minecraft.f_91002_);
    }

    /** Starts a painter buffer with depth testing off. */
    private HudPainter painter(GuiGraphics graphics, boolean additive) {
        HudPainter painter = HudPainter.begin(graphics, additive, canvas.scale);
        // Depth testing stays off while a painter buffer is open, so draw order alone decides what
        // lies on top. end turns it back on.
        RenderSystem.disableDepthTest();
        return painter;
    }

    private static void end(HudPainter painter) {
        painter.end();
        RenderSystem.enableDepthTest();
    }

    private void drawBackdrop(HudPainter p, float master) {
        float l = left(), r = right();
        float t = canvas.screenTop - oy, b = canvas.screenBottom - oy;
        float mid = t + (b - t) * 0.55f;
        p.quad(l, t, INK, master, r, t, INK, master, r, mid, INK_LOW, master, l, mid, INK_LOW, master);
        p.rect(l, mid, r, b, INK_LOW, master);
        // darken the left and right edges
        float edge = 70;
        p.rectH(l, t, l + edge, b, 0x000000, 0.55f * master, 0x000000, 0f);
        p.rectH(r - edge, t, r, b, 0x000000, 0f, 0x000000, 0.55f * master);
    }

    /** Tinted glows and slowly rising, twinkling motes. */
    private void drawAtmosphere(HudPainter p, int tint, float master) {
        p.glow(320, 120, 420, 190, tint, 0.16f * master, 0);
        p.glow(320, 250, 360, 120, tint, 0.05f * master, 0);
        float t = canvas.screenTop - oy, b = canvas.screenBottom - oy;
        float span = (b - t) + 20;
        for (int i = 0; i < moteX.length; i++) {
            // Motes rise at moteSpeed units per second. The period span is the screen height plus
            // 20, so a mote that leaves the top re-enters below.
            float y = moteY[i] - (float) ((clock * moteSpeed[i]) % span);
            if (y < t - 10) y += span;
            float x = moteX[i] + (float) Math.sin(clock * 0.4 + motePhase[i]) * 6f;
            // twinkle stays within 0.1–1.0, so the mote alpha stays within about 0.13–0.38 before
            // master.
            float twinkle = 0.55f + 0.45f * (float) Math.sin(clock * (0.8 + (i % 5) * 0.23) + motePhase[i] * 3);
            float a = (0.10f + 0.28f * twinkle) * master;
            int color = HudPainter.blend(0xFFE8C8, tint, 0.35f + (i % 3) * 0.15f);
            p.glow(x, y, moteSize[i] * 3.2f, color, a * 0.35f);
            p.disc(x, y, moteSize[i] * 0.55f, color, a);
        }
    }

    private void seedMotes() {
        motesSeeded = true;
        float l = left(), r = right();
        float t = canvas.screenTop - oy, b = canvas.screenBottom - oy;
        for (int i = 0; i < moteX.length; i++) {
            moteX[i] = l + random.m_188501_() * (r - l);
            moteY[i] = t + random.m_188501_() * ((b - t) + 20);
            moteSpeed[i] = 2.5f + random.m_188501_() * 7f;
            motePhase[i] = random.m_188501_() * 6.2831855f;
            moteSize[i] = 0.5f + random.m_188501_() * 0.9f;
        }
    }

    // ---- thread ----

    private void drawThread(HudPainter p, boolean glowPass) {
        float s = sealTime();
        float l = left() - 12, r = right() + 12;
        if (!sealed()) {
            threadSpan(p, l, r, glowPass);
            return;
        }
        // once sealed, the thread is cut on both sides of the chosen knot
        float knot = slotX(selected);
        // The cut falls 16 units each side of the chosen knot, so the middle piece is 32 wide.
        float cutL = knot - 16, cutR = knot + 16;
        snapSpan(p, l, cutL, s, glowPass);
        snapSpan(p, r, cutR, s, glowPass);
        // the middle piece travels with the chosen pendant and fades
        float keep = 1 - WarpDraw.ease((s - T_RISE0) / 0.55f);
        if (keep > 0) {
            // The middle piece is moved by the chosen pendant's offset from its seal point, so it
            // rides along with the pendant.
            float dx = pendantX[selected] - sealX, dy = pendantY[selected] - sealY;
            int n = 10;
            float[] xs = new float[n], ys = new float[n];
            for (int i = 0; i < n; i++) {
                float x = cutL + (cutR - cutL) * i / (n - 1);
                xs[i] = x + dx;
                ys[i] = threadY(x) + dy;
            }
            strokeThread(p, xs, ys, n, keep, glowPass);
        }
        // sparks at both cuts
        if (glowPass && s < 0.5f) {
            float a = 1 - s / 0.5f;
            for (float cut : new float[]{cutL, cutR}) {
                float y = threadY(cut);
                p.glow(cut, y, 10 + s * 30, threadGlow, 0.5f * a);
                p.star(cut, y, 4, 2 + 7 * a, 1, clock * 2, 0xFFE0C0, 0.8f * a);
            }
        }
    }

    /** One severed half of the thread, pulling back toward its anchor as it fades. */
    private void snapSpan(HudPainter p, float anchor, float cut, float s, boolean glowPass) {
        // Each severed half fades out over 0.8 s.
        float alpha = 1 - WarpDraw.ease(s / 0.8f);
        if (alpha <= 0.01f) return;
        // the cut end retracts toward its anchor
        float e = WarpDraw.easeOut(s / 0.75f);
        float end = Mth.m_14179_(e, cut, anchor);
        // A half within 2 units of its anchor is no longer drawn.
        if (Math.abs(end - anchor) < 2f) return;
        // the loose end sags and ripples, settling as it retracts
        float sag = 26f * (float) Math.sin(Math.min(1, s / 0.75f) * Math.PI);
        // One sample every 5 units, never fewer than 8, so short ends still curve.
        int n = Math.max(8, (int) (Math.abs(end - anchor) / 5));
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            float w = (float) i / (n - 1);
            float x = Mth.m_14179_(w, anchor, end);
            // Scaling by w keeps the anchor end still, and scaling by (1 − e) calms the ripple as
            // the end retracts.
            float ripple = 5f * (float) Math.sin(w * Math.PI * 3 - s * 18f) * w * (1 - e);
            xs[i] = x;
            ys[i] = threadY(x) + sag * w * w + ripple;
        }
        strokeThread(p, xs, ys, n, alpha, glowPass);
    }

    private void threadSpan(HudPainter p, float x0, float x1, boolean glowPass) {
        // One sample every 6 units, at least 8. A 664-wide thread gets 110 samples.
        int n = Math.max(8, (int) (Math.abs(x1 - x0) / 6));
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            float x = x0 + (x1 - x0) * i / (n - 1);
            xs[i] = x;
            ys[i] = threadY(x);
        }
        strokeThread(p, xs, ys, n, 1, glowPass);
    }

    private void strokeThread(HudPainter p, float[] xs, float[] ys, int n, float alpha, boolean glowPass) {
        if (glowPass) {
            p.stroke(xs, ys, HudPainter.fill(n, 2.4f), HudPainter.fill(n, threadGlow),
                    HudPainter.fill(n, 0.16f * alpha), n);
        } else {
            p.stroke(xs, ys, HudPainter.fill(n, 0.75f), HudPainter.fill(n, threadColor),
                    HudPainter.fill(n, 0.95f * alpha), n);
        }
    }

    // ---- pendants ----

    private float pendantAlpha(int i) {
        // A falling pendant fades over its first 0.7 s of fall. Its strand, item and glow all
        // follow this alpha.
        if (sealed() && i != selected) return 1 - WarpDraw.ease(fallTime(i) / 0.7f);
        return 1;
    }

    private void drawPendantBodies(HudPainter p) {
        float s = sealTime();
        for (int i = 0; i < count; i++) {
            float a = pendantAlpha(i);
            if (a <= 0.01f || pendantScale[i] <= 0.02f) continue;
            LegacyChoices.Choice choice = choices.get(i);
            float x = pendantX[i], y = pendantY[i];
            float r = RADIUS * pendantScale[i];

            // the strand from the knot on the thread down to the pendant
            float strandAlpha = i == selected && sealed()
                    ? 1 - WarpDraw.ease((s - T_RISE0) / 0.4f) : a;
            if (strandAlpha > 0.01f) {
                float knotX = i == selected && sealed() ? x : slotX(i);
                // Once sealed, the chosen strand hangs above the pendant itself rather than from
                // the cut thread.
                float knotY = i == selected && sealed() ? y - r - strand(i) : threadY(slotX(i));
                if (sealed() && i != selected) {
                    // falling pendants carry their strand with them
                    knotX = x;
                    knotY = y - r - strand(i) * 0.8f;
                }
                p.line(knotX, knotY, x, y - r - 2, 0.7f, threadColor, 0.85f * strandAlpha);
                p.disc(knotX, knotY, 1.3f, HudPainter.blend(threadColor, 0xFFB090, 0.3f), strandAlpha);
            }

            float focus = lift[i];
            int rim = HudPainter.blend(0x6E6878, choice.color(), 0.45f + 0.55f * focus);
            // shadow, body and inner face
            p.softDisc(x, y + 2, r, r + 7, 0x000000, 0.55f * a);
            p.disc(x, y, r, 0x0B0A11, 0.96f * a);
            p.disc(x, y, r - 3 * pendantScale[i], HudPainter.blend(0x0B0A11, choice.color(), 0.06f + 0.05f * focus), a);
            // the rim takes the choice's colour as focus rises
            p.circle(x, y, r, 1.1f, rim, (0.75f + 0.25f * focus) * a);
            p.circle(x, y, r - 3 * pendantScale[i], 0.5f, rim, 0.35f * a);
            // mythic choices get an outer ring with four diamond points
            if (choice.mythic()) {
                p.circle(x, y, r + 3 * pendantScale[i], 0.5f, rim, 0.55f * a);
                for (int k = 0; k < 4; k++) {
                    double at = Math.PI / 4 + k * Math.PI * 0.5;
                    float px = x + (float) Math.cos(at) * (r + 3 * pendantScale[i]);
                    float py = y + (float) Math.sin(at) * (r + 3 * pendantScale[i]);
                    p.diamond(px, py, 1.6f * pendantScale[i], rim, a);
                }
            }
            // small loop on top where the strand attaches
            p.circle(x, y - r - 1.4f, 1.6f, 0.6f, rim, a);

            // rotating tick ring around the selected pendant
            if (i == selected && !sealed()) {
                int ticks = 24;
                for (int k = 0; k < ticks; k++) {
                    double at = clock * 0.35 + k * 6.2831855f / ticks;
                    float len = k % 6 == 0 ? 3f : 1.5f;
                    p.radial(x, y, at, r + 5, r + 5 + len, 0.6f, choice.color(), 0.7f);
                }
            }
        }
    }

    /**
     * Each pendant's own light in the glow buffer: a small glow always, and a
     * wider, breathing glow that grows with its focus.
     */
    private void drawPendantGlows(HudPainter p) {
        for (int i = 0; i < count; i++) {
            float a = pendantAlpha(i);
            if (a <= 0.01f || pendantScale[i] <= 0.02f) continue;
            LegacyChoices.Choice choice = choices.get(i);
            float x = pendantX[i], y = pendantY[i];
            float r = RADIUS * pendantScale[i];
            float focus = lift[i];
            float breathe = 0.5f + 0.5f * (float) Math.sin(clock * 2 + i);
            p.glow(x, y, r * 0.95f, choice.color(), (0.10f + 0.16f * focus) * a);
            if (focus > 0.02f) {
                p.glow(x, y, r * 2.4f, choice.color(), (0.08f + 0.05f * breathe) * focus * a);
                p.circle(x, y, r, 2.4f, choice.color(), 0.18f * focus * a);
            }
        }
    }

    private void drawItems(GuiGraphics graphics) {
        for (int i = 0; i < count; i++) {
            if (pendantAlpha(i) <= 0.05f) continue;
            // falling pendants' items shrink as they fade
            float size = 32f * pendantScale[i] * (sealed() && i != selected ? pendantAlpha(i) : 1f);
            if (size < 0.5f) continue;
            WarpDraw.item(graphics, stacks[i], pendantX[i], pendantY[i], size, 0);
        }
    }

    /** Name and kind under each pendant. */
    private void drawPendantLabels(GuiGraphics graphics, float ui) {
        if (ui <= 0.01f) return;
        for (int i = 0; i < count; i++) {
            LegacyChoices.Choice choice = choices.get(i);
            float focus = lift[i];
            // the label moves down a little as the pendant is lifted past hover level
            float y = pendantY[i] + 20 * pendantScale[i] + 6 + 5 * Math.max(0, lift[i] - 0.7f) / 0.3f;
            // the name shifts toward the choice's colour with focus
            int nameColor = HudPainter.blend(0xB8B2C2, HudPainter.blend(PAPER, choice.color(), 0.6f), focus);
            Component name = WarpDraw.plain(stacks[i].m_41786_());
            WarpDraw.centered(graphics, f_96547_, name, pendantX[i], y, 1, HudPainter.argb(nameColor, (0.8f + 0.2f * focus) * ui), false, 0);
            WarpDraw.centered(graphics, f_96547_, Component.m_237115_(choice.kindKey()), pendantX[i], y + 10.5f, text,
                    HudPainter.argb(MUTED, (0.55f + 0.3f * focus) * ui), false, 0);
        }
    }

    // ---- header ----

    private void drawHeaderShapes(HudPainter p, float ui) {
        if (ui <= 0.01f) return;
        float y = 53;
        p.rectH(200, y, 308, y + 0.6f, GOLD, 0f, GOLD, 0.6f * ui);
        p.rectH(332, y, 440, y + 0.6f, GOLD, 0.6f * ui, GOLD, 0f);
        p.diamondOutline(CENTER_X, y + 0.3f, 3.2f, 0, 0.6f, GOLD, 0.8f * ui);
        p.diamond(CENTER_X, y + 0.3f, 1.2f, GOLD, 0.9f * ui);
        heart(p, 194, y + 0.3f, 2.2f, 0x9A1E24, 0.8f * ui);
        heart(p, 446, y + 0.3f, 2.2f, 0x9A1E24, 0.8f * ui);
    }

    private static void heart(HudPainter p, float cx, float cy, float r, int rgb, float alpha) {
        p.disc(cx - r * 0.5f, cy - r * 0.2f, r * 0.62f, rgb, alpha);
        p.disc(cx + r * 0.5f, cy - r * 0.2f, r * 0.62f, rgb, alpha);
        p.tri(cx - r * 1.08f, cy, rgb, alpha, cx + r * 1.08f, cy, rgb, alpha, cx, cy + r * 1.2f, rgb, alpha);
    }

    private void drawHeaderText(GuiGraphics graphics, float ui) {
        if (ui <= 0.01f) return;
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_(premium ? "legacy.fantasyweapons.premium.eyebrow"
                : "legacy.fantasyweapons.eyebrow"), CENTER_X, 11, text, HudPainter.argb(GOLD, 0.7f * ui), false, 0);
        Component title = Component.m_237115_("legacy.fantasyweapons.title");
        float w = WarpDraw.width(f_96547_, title, 2);
        WarpDraw.text(graphics, f_96547_, title, CENTER_X - w * 0.5f + 0.7f, 25.7f, 2, HudPainter.argb(0x3A1408, 0.8f * ui), false, -1);
        WarpDraw.bold(graphics, f_96547_, title, CENTER_X - w * 0.5f, 25, 2, HudPainter.argb(TITLE, ui), false, 0);
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_(premium ? "legacy.fantasyweapons.premium.subtitle" : "legacy.fantasyweapons.subtitle"),
                CENTER_X, 60, text, HudPainter.argb(MUTED, 0.9f * ui), false, 0);
    }

    // ---- panel: the hint, or a focused weapon's name, lore and rows ----

    /** Sizes the panel to the shown content and centres it vertically in its region. */
    private void layoutPanel() {
        float height = shown < 0 ? 86 : contentHeight(shown);
        float room = REGION_Y1 - REGION_Y0;
        // When the content is shorter than the 127-unit region it is centred. The 86-unit hint
        // gives panelY0 = 191 + 20.5 = 211.5. Taller content keeps its top at REGION_Y0 and runs
        // below REGION_Y1.
        panelY0 = REGION_Y0 + Math.max(0, (room - height) * 0.5f);
        panelY1 = panelY0 + height;
    }

    /** Where the lore paragraph begins. */
    private float loreTop() {
        return panelY0 + 29;
    }

    /** Wrapped lore line count, capped at three as it is drawn. */
    private int loreLines(int index) {
        if (choices.get(index).loreKey() == null) return 0;
        // The width of 448 and the cap of three must match the paragraph drawn in drawPanelText.
        // Otherwise the divider and rows land at the wrong height.
        return Math.min(3, WarpDraw.lineCount(f_96547_, Component.m_237115_(choices.get(index).loreKey()), 448, text));
    }

    /** Y of the rule between the lore and the rows. */
    private float dividerY(int index) {
        return loreTop() + loreLines(index) * line + 4;
    }

    /** Panel height for the given choice. */
    private float contentHeight(int index) {
        float rowsHeight = 0;
        for (Row row : rows.get(index)) rowsHeight += rowHeight(row, index);
        // The panel top cancels out here, so the height does not depend on the current panelY0.
        // That lets layoutPanel call this before it moves panelY0. The height is the lore band, an
        // 8 gap, the rows and a 7 bottom margin.
        return (dividerY(index) - panelY0) + 8 + rowsHeight + 7;
    }

    /** Fade-in of the panel contents after the shown choice changes. */
    private float panelAlpha(float ui) {
        return WarpDraw.ease(shownAge / 0.22f) * ui;
    }

    private void drawPanelShapes(HudPainter p, float ui) {
        if (ui <= 0.01f) return;
        p.ribbon(PANEL_X0, panelY0, PANEL_X1, panelY1, 8, 0x050409, 0.72f * ui, 0.72f * ui);
        int accent = shown >= 0 ? choices.get(shown).color() : GOLD;
        float a = shown >= 0 ? 0.35f + 0.4f * panelAlpha(ui) : 0.35f * ui;
        // top and bottom edges fade out from the centre, with a diamond on top
        float mid = CENTER_X;
        for (float y : new float[]{panelY0, panelY1}) {
            p.rectH(PANEL_X0, y - 0.3f, mid, y + 0.3f, accent, 0f, accent, a);
            p.rectH(mid, y - 0.3f, PANEL_X1, y + 0.3f, accent, a, accent, 0f);
        }
        p.diamond(mid, panelY0, 2, accent, a + 0.2f * ui);
        if (shown < 0) return;

        float pa = panelAlpha(ui);
        // The contents rise 4 units as they fade in over 0.22 s.
        float slide = (1 - pa) * 4f; // contents slide up as they fade in
        // rule fading out to the right
        float divider = dividerY(shown) + slide;
        p.rectH(96, divider, 544, divider + 0.5f, accent, 0.45f * pa, accent, 0f);
        float y = divider + 8;
        for (Row row : rows.get(shown)) {
            int color = row.cost() ? COST : accent;
            // This loop must step y by rowHeight exactly as drawPanelText does, or the diamonds
            // drift away from their rows.
            p.diamond(99, y + 3.3f, 1.8f, color, 0.9f * pa);
            y += rowHeight(row, shown);
        }
    }

    private void drawPanelText(GuiGraphics graphics, float ui) {
        if (ui <= 0.01f) return;
        if (shown < 0) {
            WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.hint"),
                    CENTER_X, panelY0 + 24, 1, HudPainter.argb(PAPER, 0.85f * ui), false, 0);
            WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.rule"),
                    CENTER_X, panelY0 + 42, text, HudPainter.argb(MUTED, 0.8f * ui), false, 0);
            // how many of the pool are offered
            WarpDraw.centered(graphics, f_96547_,
                    Component.m_237110_("legacy.fantasyweapons.rotation", count, LegacyChoices.POOL.size()),
                    CENTER_X, panelY0 + 42 + line, text, HudPainter.argb(MUTED, 0.6f * ui), false, 0);
            return;
        }
        LegacyChoices.Choice choice = choices.get(shown);
        float pa = panelAlpha(ui);
        float slide = (1 - pa) * 4f;
        float x = 96, y = panelY0 + 9 + slide;
        Component name = WarpDraw.plain(stacks[shown].m_41786_());
        WarpDraw.bold(graphics, f_96547_, name, x, y, 1.5f, HudPainter.argb(HudPainter.blend(PAPER, choice.color(), 0.7f), pa), false, 0);
        float after = x + WarpDraw.width(f_96547_, name, 1.5f) + 10;
        WarpDraw.text(graphics, f_96547_, Component.m_237115_(choice.kindKey()), after, y + 4.5f, text, HudPainter.argb(MUTED, pa), false, 0);
        WarpDraw.right(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.codex"), 544, y + 4.5f, text,
                HudPainter.argb(MUTED, 0.55f * pa), false, 0);

        if (choice.loreKey() != null) {
            WarpDraw.paragraph(graphics, f_96547_, Component.m_237115_(choice.loreKey()), x, loreTop() + slide, 448, text, line,
                    HudPainter.argb(0xA9A2B6, 0.9f * pa), 3, false, 0);
        }

        // effect rows: a name column, then the wrapped text
        float rowY = dividerY(shown) + 8 + slide;
        float namecolumn = nameColumn(shown);
        for (Row row : rows.get(shown)) {
            int color = row.cost() ? COST : HudPainter.blend(PAPER, choice.color(), 0.75f);
            WarpDraw.text(graphics, f_96547_, Component.m_237113_(row.name()), x + 8, rowY, text, HudPainter.argb(color, pa), false, 0);
            List<FormattedCharSequence> lines = wrap(row, namecolumn);
            for (int k = 0; k < lines.size(); k++) {
                WarpDraw.text(graphics, f_96547_, lines.get(k), x + 8 + namecolumn, rowY + k * line, text, HudPainter.argb(0xD6D0DE, pa), false, 0);
            }
            rowY += rowHeight(row, shown);
        }
    }

    private float nameColumn(int index) {
        float widest = 0;
        for (Row row : rows.get(index)) widest = Math.max(widest, f_96547_.m_92895_(row.name()) * text);
        // The name column fits the widest name plus 10, but never exceeds 130.
        return Math.min(130, widest + 10);
    }

    private List<FormattedCharSequence> wrap(Row row, float namecolumn) {
        float width = 440 - namecolumn;
        // The font wraps in unscaled units, so the core width is divided by the text scale. At
        // scale 0.8 with a 60 name column, (440 − 60) / 0.8 = 475. The width never drops below 20.
        return f_96547_.m_92923_(Component.m_237113_(row.text()), Math.max(20, (int) (width / text)));
    }

    private float rowHeight(Row row, int index) {
        // A row always takes at least one line, even when its text is empty. Every row adds 2.5 of
        // spacing.
        return Math.max(1, wrap(row, nameColumn(index)).size()) * line + 2.5f;
    }

    // ---- premium chip ----

    private boolean chipVisible() {
        return !premium && !sealed() && !this.preview;
    }

    private void drawChipShapes(HudPainter p, float ui) {
        if (!chipVisible() && !previewChip) return;
        float x0 = 548, x1 = 622, y0 = 12, y1 = 28, h = 8;
        float lift = chipHover ? -0.8f : 0f;
        capsule(p, x0, y0 + 1.2f, x1, y1 + 1.2f, 0x000000, 0.35f * ui);
        capsule(p, x0, y0 + lift, x1, y1 + lift, 0xB8862B, ui);
        p.rect(x0 + h, y0 + lift, x1 - h, y0 + h + lift, 0xF2CF72, 0.55f * ui);
        p.line(x0 + h, y0 + 1 + lift, x1 - h, y0 + 1 + lift, 0.5f, 0xFFF4C8, 0.8f * ui);
        capsuleOutline(p, x0, y0 + lift, x1, y1 + lift, 0.6f, 0xFFE7A0, (chipHover ? 0.95f : 0.6f) * ui);
        // a shine sweeps across every 3.2 seconds
        float sweep = (float) ((clock % 3.2) / 0.9);
        if (sweep < 1) {
            float sx = Mth.m_14179_(sweep, x0 - 10, x1 + 10);
            p.quad(sx - 4, y0 + lift, 0xFFFFFF, 0f, sx + 2, y0 + lift, 0xFFFFFF, 0.55f * ui,
                    sx - 2, y1 + lift, 0xFFFFFF, 0.55f * ui, sx - 8, y1 + lift, 0xFFFFFF, 0f);
        }
        float tx = x1 - 12, ty = y0 - 5 + lift;
        capsule(p, tx - 13, ty - 1, tx + 13, ty + 9.5f, 0xD8322E, ui);
    }

    private void drawChipText(GuiGraphics graphics, float ui) {
        if (!chipVisible() && !previewChip) return;
        float lift = chipHover ? -0.8f : 0f;
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.premium.chip"),
                585, 16.3f + lift, text, HudPainter.argb(0x3A2106, ui), false, 0);
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.premium.limited"),
                610, 6.8f + lift, text, HudPainter.argb(0xFFFFFF, ui), false, 0);
    }

    /** Confirm button, filled from the left as the hold progresses. */
    private void drawButtonShapes(HudPainter p, float ui) {
        if (ui <= 0.01f || premium) return;
        boolean ready = selected >= 0;
        int accent = ready ? choices.get(selected).color() : 0x5A5566;
        float x0 = CENTER_X - BUTTON_W / 2, x1 = CENTER_X + BUTTON_W / 2;
        float y0 = BUTTON_Y, y1 = BUTTON_Y + BUTTON_H, h = BUTTON_H / 2;

        capsule(p, x0, y0, x1, y1, 0x0A0910, 0.92f * ui);
        if (hold > 0) {
            // The fill is never narrower than the capsule's two rounded ends. Its alpha reaches
            // full by one sixth of the hold.
            float fx = Mth.m_14179_(hold, x0, x1);
            capsule(p, x0 + 1.5f, y0 + 1.5f, Math.max(x0 + h * 2, fx) - 1.5f, y1 - 1.5f,
                    HudPainter.blend(0x0A0910, accent, 0.4f), Math.min(1f, hold * 6f) * 0.95f * ui);
        }
        float rimAlpha = (ready ? (buttonHover ? 0.95f : 0.7f) : 0.35f) * ui;
        capsuleOutline(p, x0, y0, x1, y1, 0.9f, accent, rimAlpha);
        p.diamond(x0 - 7, y0 + h, 2, accent, rimAlpha);
        p.diamond(x1 + 7, y0 + h, 2, accent, rimAlpha);
    }

    private void drawButtonGlow(HudPainter p, float ui) {
        if (ui <= 0.01f || selected < 0 || premium) return;
        int accent = choices.get(selected).color();
        float x0 = CENTER_X - BUTTON_W / 2;
        float fx = Mth.m_14179_(hold, x0, CENTER_X + BUTTON_W / 2);
        // glow at the fill's leading edge
        if (hold > 0) p.glow(fx, BUTTON_Y + BUTTON_H / 2f, 18, 8, accent, 0.5f * ui, 0);
        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 2.4);
        p.glow(CENTER_X, BUTTON_Y + BUTTON_H / 2f, BUTTON_W * 0.62f, BUTTON_H * 0.9f,
                accent, (0.05f + 0.04f * pulse + (buttonHover ? 0.05f : 0f)) * ui, 0);
    }

    private void drawButtonText(GuiGraphics graphics, float ui) {
        if (ui <= 0.01f || premium) return;
        boolean ready = selected >= 0;
        Component label = Component.m_237115_(ready ? "legacy.fantasyweapons.confirm" : "legacy.fantasyweapons.confirm_none");
        int color = ready ? HudPainter.blend(PAPER, choices.get(selected).color(), 0.35f) : 0x77727F;
        WarpDraw.centered(graphics, f_96547_, label, CENTER_X, 332.5f, 1, HudPainter.argb(color, ui), false, 0);
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.keys"), CENTER_X, 351, text,
                HudPainter.argb(MUTED, 0.5f * ui), false, 0);
    }

    // ---- shared shape helpers ----

    private static void capsule(HudPainter p, float x0, float y0, float x1, float y1, int rgb, float alpha) {
        float h = (y1 - y0) * 0.5f;
        p.rect(x0 + h, y0, x1 - h, y1, rgb, alpha);
        halfDisc(p, x0 + h, y0 + h, h, true, rgb, alpha);
        halfDisc(p, x1 - h, y0 + h, h, false, rgb, alpha);
    }

    private static void halfDisc(HudPainter p, float cx, float cy, float r, boolean leftSide, int rgb, float alpha) {
        int n = 16;
        double from = leftSide ? Math.PI * 0.5 : -Math.PI * 0.5;
        for (int i = 0; i < n; i++) {
            double a = from + Math.PI * i / n;
            double b = from + Math.PI * (i + 1) / n;
            p.tri(cx, cy, rgb, alpha,
                    cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), rgb, alpha,
                    cx + r * (float) Math.cos(b), cy + r * (float) Math.sin(b), rgb, alpha);
        }
    }

    private static void capsuleOutline(HudPainter p, float x0, float y0, float x1, float y1, float width, int rgb, float alpha) {
        float h = (y1 - y0) * 0.5f;
        p.line(x0 + h, y0, x1 - h, y0, width, rgb, alpha);
        p.line(x0 + h, y1, x1 - h, y1, width, rgb, alpha);
        p.ring(x0 + h, y0 + h, h, width, Math.PI * 0.5, Math.PI * 1.5, rgb, alpha);
        p.ring(x1 - h, y0 + h, h, width, -Math.PI * 0.5, Math.PI * 0.5, rgb, alpha);
    }

    // ---- the bind: halo around the rising pendant ----

    /**
     * Glow, rays and expanding rings around the chosen pendant while it rises,
     * fading out as it collapses.
     */
    private void drawRiseHalo(HudPainter p) {
        if (!sealed()) return;
        float s = sealTime();
        if (s < T_RISE0) return;
        int color = choices.get(selected).color();
        float x = pendantX[selected], y = pendantY[selected];
        float r = RADIUS * pendantScale[selected];
        // gather ramps in over 0.8 s after T_RISE0 and out over 0.2 s after T_COLLAPSE.
        float gather = WarpDraw.ease((s - T_RISE0) / 0.8f) * (1 - WarpDraw.ease((s - T_COLLAPSE) / 0.2f));
        p.glow(x, y, r * 3.2f, color, 0.22f * gather);
        for (int k = 0; k < 12; k++) {
            double at = s * 0.25 + k * 6.2831855f / 12.0;
            float len = r * (1.9f + 0.35f * (float) Math.sin(s * 2 + k * 1.3));
            p.radial(x, y, at, r * 1.15f, len, 1.4f, color, 0.16f * gather);
        }
        for (int k = 0; k < 3; k++) {
            // The three rings are staggered by a third of a cycle. Each grows from 1.1r to 2.7r
            // about every 1.1 s.
            float phase = ((s - T_RISE0) * 0.9f + k / 3f) % 1f;
            p.circle(x, y, r * (1.1f + phase * 1.6f), 0.8f, color, 0.35f * (1 - phase) * gather);
        }
    }

    /** The chosen item's name and the bound label under the risen pendant. */
    private void drawBoundText(GuiGraphics graphics) {
        if (!sealed()) return;
        float s = sealTime();
        // The name appears 0.15 s before the rise ends and fades with the collapse.
        float a = WarpDraw.ease((s - T_RISE1 + 0.15f) / 0.35f) * (1 - WarpDraw.ease((s - T_COLLAPSE) / 0.2f));
        if (a <= 0.01f) return;
        LegacyChoices.Choice choice = choices.get(selected);
        // The label sits 62 units below the risen pendant, at y = 222.
        float y = RISE_Y + 62;
        Component name = WarpDraw.plain(stacks[selected].m_41786_());
        float w = WarpDraw.width(f_96547_, name, 1.8f);
        WarpDraw.bold(graphics, f_96547_, name, CENTER_X - w * 0.5f, y, 1.8f,
                HudPainter.argb(HudPainter.blend(PAPER, choice.color(), 0.6f), a), false, 0);
        WarpDraw.centered(graphics, f_96547_, Component.m_237115_("legacy.fantasyweapons.bound"),
                CENTER_X, y + 20, 0.8f, HudPainter.argb(MUTED, a), false, 0);
    }

    // ---- the bind: flash ----

    /** Flash that builds as the chosen pendant collapses, then fades out. */
    private void drawFlash(HudPainter p) {
        float s = sealTime();
        float rise = Mth.m_14036_((s - T_COLLAPSE) / (T_FLASH - T_COLLAPSE), 0, 1);
        float fall = 1 - WarpDraw.ease((s - T_FLASH) / 0.35f);
        // The flash builds quadratically from 1.95 s to its peak at 2.12 s, then fades over 0.35
        // s.
        float a = s < T_FLASH ? rise * rise : fall;
        if (a <= 0.01f) return;
        int color = HudPainter.blend(0xFFF1D8, choices.get(selected).color(), 0.3f);
        float x = CENTER_X, y = RISE_Y;
        p.glow(x, y, 40 + 240 * a, 30 + 160 * a, color, 0.5f * a, 0);
        p.glow(x, y, 16 + 20 * a, color, 0.9f * a);
        p.star(x, y, 4, 12 + 70 * a, 1.4f, Math.PI / 4, 0xFFFFFF, 0.8f * a);
        p.rect(left(), canvas.screenTop - oy, right(), canvas.screenBottom - oy, color, 0.1f * a);
    }

    // ---- input ----

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Every click is consumed. A sealed or premium screen ignores clicks entirely, and only
        // the left button is handled.
        if (button != 0 || sealed() || premium) return true;
        float mx = canvas.x(x) - ox, my = canvas.y(y) - oy;
        // the premium chip opens the premium screen
        if (chipVisible() && mx >= 548 && mx <= 622 && my >= 12 && my <= 28) {
            sound(SoundEvents.f_12490_.m_203334_(), 1.3f, 0.6f);
            f_96541_.m_91152_(LegacyPremiumScreen.legacyPack(this));
            return true;
        }
        for (int i = 0; i < count; i++) {
            float dx = mx - pendantX[i], dy = my - pendantY[i];
            float hit = RADIUS * pendantScale[i] + 6;
            if (dx * dx + dy * dy <= hit * hit) {
                select(i);
                return true;
            }
        }
        // pressing on the confirm button starts the hold
        if (selected >= 0 && mx >= CENTER_X - BUTTON_W / 2 && mx <= CENTER_X + BUTTON_W / 2
                && my >= BUTTON_Y && my <= BUTTON_Y + BUTTON_H) {
            if (!mouseHold) sound(SoundEvents.f_276532_, 0.7f, 0.6f);
            mouseHold = true;
        }
        return true; // clicks never pass through
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Releasing the left button anywhere ends the mouse hold.
        if (button == 0) mouseHold = false;
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (sealed() || premium) return true; // no input once sealed or on a premium screen
        switch (key) {
            // With nothing selected, left picks the last pendant and right picks the first.
            // Otherwise the selection wraps around at either end.
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> select(selected < 0 ? count - 1 : Math.floorMod(selected - 1, count));
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> select(selected < 0 ? 0 : Math.floorMod(selected + 1, count));
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                // sound only on the first press, not on key repeat
                if (selected >= 0 && !keyHold) sound(SoundEvents.f_276532_, 0.7f, 0.6f);
                // A key hold only counts while something is selected.
                keyHold = selected >= 0;
            }
            default -> {
                return super.m_7933_(key, scanCode, modifiers);
            }
        }
        return true;
    }

    @Override
    public boolean m_7920_(int key, int scanCode, int modifiers) {
        // Releasing the key ends the hold even after the pointer or focus has moved.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) keyHold = false;
        return super.m_7920_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_6913_() {
        // no escaping once sealed or on a premium screen
        return !sealed() && !premium;
    }

    @Override
    public void m_7379_() {
        // leaving without choosing tells the player the choice was deferred
        if (!sent && !this.preview && !premium && f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(Component.m_237115_("legacy.fantasyweapons.deferred")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    // ---- panel rows: from the effect text, or else the item's tooltip ----

    static List<Row> rowsFor(LegacyChoices.Choice choice, ItemStack stack) {
        // Effect text takes precedence over the tooltip.
        if (choice.effectKey() != null) {
            return parseRows(Component.m_237115_(choice.effectKey()).getString());
        }
        List<Row> out = new ArrayList<>();
        try {
            List<Component> lines = stack.m_41651_(null, TooltipFlag.Default.f_256752_);
            // The first tooltip line is skipped, and at most five rows are kept.
            for (int i = 1; i < lines.size() && out.size() < 5; i++) {
                String plain = strip(lines.get(i).getString()).trim();
                if (plain.isEmpty()) {
                    // Blank lines before the first row are skipped. A blank line after a row ends
                    // the list.
                    if (!out.isEmpty()) break; // first paragraph only
                } else {
                    out.add(new Row(false, "", plain));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    static List<Row> parseRows(String raw) {
        List<Row> out = new ArrayList<>();
        for (String line : raw.split("\n")) {
            if (line.isBlank()) continue;
            Matcher m = ROW.matcher(line.trim());
            if (m.matches()) {
                // The name is matched lazily, up to the first §7. Spaces and ideographic spaces
                // after it are dropped. A row counts as a cost when its colour code is 4.
                out.add(new Row("4".equals(m.group(1)), strip(m.group(2)).trim(), strip(m.group(3)).trim()));
            } else {
                // A line that does not fit the pattern becomes a row with an empty name.
                out.add(new Row(false, "", strip(line).trim()));
            }
        }
        return out;
    }

    /** Removes formatting codes; never returns null. */
    private static String strip(String text) {
        String stripped = ChatFormatting.m_126649_(text);
        return stripped == null ? "" : stripped;
    }

    // ---- preview hooks: drive the screen from a capture harness ----

    /** Drives the clock externally and sets it to the given time. */
    void previewClock(double seconds) {
        this.externalClock = true;
        this.clock = seconds;
    }

    void previewSelect(int index) {
        this.selected = index;
    }

    /** Pins the pointer at a core position; a negative coordinate moves it off-screen. */
    void previewMouse(float x, float y) {
        this.previewMouse = true;
        // A negative coordinate moves the pointer to −1000, far outside every hit area.
        this.mouseX = x < 0 ? -1000 : x;
        this.mouseY = y < 0 ? -1000 : y;
    }

    /** Pins the hold progress. */
    void previewHold(float amount) {
        this.pinnedHold = amount;
    }

    /** Shows the premium chip even where it would be hidden. */
    void previewChip() {
        this.previewChip = true;
    }

    /** Seals automatically once the clock reaches the given time. */
    void previewSealAt(double seconds) {
        this.previewSealAt = seconds;
    }

    // slot centre for a six-pendant offer
    static float slotCenterX(int index) {
        // This matches slotX only when six choices are offered.
        return CENTER_X + (index - (6 - 1) * 0.5f) * STEP;
    }
}
