/*
 * Client-side control panel for the ember arena: it lays out a fixed 460×316 panel scaled into the
 * window, shows the state held in EmberArenaClient.state, and turns clicks into
 * EmberArenaActionPacket sends through EmberArenaClient.send. rebuild() recomputes the scale, the
 * offset and the button and label lists from that state and from client-local picks (side, unit,
 * format, placing, marks). draw() paints the same state plus those lists, and mouse clicks are
 * mapped back into panel space with the same scale and offset. Layout numbers in rebuild() and
 * draw() are written twice and must agree, most of all the roster row spacing that the remove and
 * guest buttons are placed against. Local-only picks rebuild at once, while arena options are sent
 * to the server and are only ever read back from the state packet.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberTournament;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class EmberArenaScreen extends Screen {
    /** The panel is designed at this size and scaled to fit any window. */
    private static final int VW = 460;
    private static final int VH = 316;

    /** Panel palette. */
    private static final int BG = 0xE6130E0C;
    private static final int RIM = 0xFF4A3830;
    private static final int GOLD = 0xFFE3B65E;
    private static final int TEXT = 0xFFEDE3D2;
    private static final int MUTED = 0xFF9C8E80;
    private static final int DIM = 0xFF5E544C;

    /**
     * Window for the two-click clear: a second click on the clear button within 2500 ms of the
     * first sends CLEAR, and any later click just arms it again.
     */
    private static final long CONFIRM_MS = 2500L;

    /**
     * Both lists are emptied and refilled by every rebuild(), so they always describe the current
     * frame. Click and draw code only read them.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * scale, ox and oy are written by rebuild() and used by both render and the click handler to
     * convert between screen and panel coordinates.
     */
    private float scale = 1f;
    private float ox;
    private float oy;
    /**
     * Time the clear button was armed. The value 0 means not armed, and render's expiry check
     * skips it.
     */
    private long clearArmedAt;

    public EmberArenaScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_arena.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Rebuilds only once f_96541_ is set, so a call that arrives before the screen is set up does
     * nothing.
     */
    void refresh() {
        if (f_96541_ != null) {
            rebuild();
        }
    }

    @Override
    protected void m_7856_() {
        // rebuild() reads the current f_96543_ and f_96544_, so running it here makes scale and
        // layout follow the window size.
        rebuild();
    }

    /** A styled button, laid out in panel space. */
    private record Button(int x, int y, int w, int h, Component label, boolean enabled, boolean lit,
                          int accent, Component tip, Runnable action) {
        /**
         * Bounds are half-open, so two buttons that touch at x + w never both claim the same
         * point.
         */
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private record Label(int x, int y, Component text) {}

    private void button(int x, int y, int w, int h, Component label, boolean enabled, boolean lit,
                        int accent, Component tip, Runnable action) {
        buttons.add(new Button(x, y, w, h, label, enabled, lit, accent, tip, action));
    }

    /**
     * Every key gets the "gui.fantasyweapons.ember_arena." prefix, and args fill its placeholders.
     * For example t("intensity", 3) builds the key "gui.fantasyweapons.ember_arena.intensity" with
     * 3 as its argument.
     */
    private static Component t(String key, Object... args) {
        return Component.m_237110_("gui.fantasyweapons.ember_arena." + key, args);
    }

    /**
     * Turns an enum constant into a translation key part, e.g. a constant named LEFT gives "left".
     * Locale.ROOT keeps the result the same whatever the system locale is.
     */
    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A countdown or a running fight counts as busy. Load and clear are disabled in that case.
     */
    private static boolean busy(EmberArenaStatePacket s) {
        return s.state() == EmberArenaKinds.State.COUNTDOWN || s.state() == EmberArenaKinds.State.FIGHT;
    }

    /**
     * Scale and offset are computed before the null check, so the panel frame is still placed
     * correctly while no state has arrived. The lists stay empty in that case.
     */
    private void rebuild() {
        buttons.clear();
        labels.clear();
        EmberArenaStatePacket s = EmberArenaClient.state;

        // Fits the panel inside the window with a 4-pixel margin per side and never scales above
        // 1. For a 400×300 window: min(392/460, 292/316) = min(0.852, 0.924) = 0.852, then ox =
        // (400 − 392)/2 = 4 and oy ≈ (300 − 269.3)/2 ≈ 15.3.
        scale = Math.min(1f, Math.min((f_96543_ - 8) / (float) VW, (f_96544_ - 8) / (float) VH));
        ox = (f_96543_ - VW * scale) / 2f;
        oy = (f_96544_ - VH * scale) / 2f;
        if (s == null) {
            return;
        }
        // Roles that cannot direct get only the bottom utility row and the read-only roster.
        // draw() shows them a notice in place of the controls.
        boolean directs = s.role().directs();
        boolean editing = s.state() == EmberArenaKinds.State.EDIT;

        // ── Left column: director controls ──────────────────────────────────────
        final int col = 10;
        final int colW = 268;

        if (directs) {
            labels.add(new Label(col, 30, t("step.side")));
            // Splits the column into side cards with a 4-pixel gap: halfW = (268 − 4)/2 = 132. The
            // card for ordinal 1 therefore starts at 10 + 136 = 146.
            int halfW = (colW - 4) / 2;
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                int x = col + side.ordinal() * (halfW + 4);
                Component card = Component.m_237119_()
                        .m_7220_(t("side." + lower(side)))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(t("look." + lower(side)));
                // Picking a side only changes the client-local selection and rebuilds. The
                // placement label and the unit button colours then follow the new side.
                button(x, 40, halfW, 20, card, true, EmberArenaClient.side == side, side.color,
                        t("tip.look." + lower(side)), () -> {
                    EmberArenaClient.side = side;
                    rebuild();
                });
            }

            labels.add(new Label(col, 66, t("step.unit")));
            // Four unit buttons with three 3-pixel gaps: (268 − 9)/4 = 64 each in integer maths,
            // at x = 10, 77, 144 and 211.
            int top = (colW - (4 - 1) * 3) / 4;
            EmberArenaKinds.Unit[] tops = {EmberArenaKinds.Unit.KING, EmberArenaKinds.Unit.YUESHEN,
                    EmberArenaKinds.Unit.HUGUAN, EmberArenaKinds.Unit.JINJUN};
            for (int i = 0; i < tops.length; i++) {
                unitButton(tops[i], col + i * (top + 3), 76, top);
            }
            // Three soldier buttons share the row the same way: (268 − 6)/3 = 87 each, at x = 10,
            // 100 and 190.
            int bot = (colW - 2 * 3) / 3;
            EmberArenaKinds.Unit[] bots = {EmberArenaKinds.Unit.YUESHEN_SOLDIER,
                    EmberArenaKinds.Unit.HUGUAN_SOLDIER, EmberArenaKinds.Unit.JINJUN_SOLDIER};
            for (int i = 0; i < bots.length; i++) {
                unitButton(bots[i], col + i * (bot + 3), 95, bot);
            }

            // ── Placement is a mode, not a command ──────────────────────────────────
            // Turning it on closes the panel so the next click lands in the world.
            Component place = EmberArenaClient.placing
                    ? t("placing")
                    : t("place", t("side." + lower(EmberArenaClient.side)),
                    Component.m_237115_(EmberArenaClient.unit.key()));
            // Enabled only in the EDIT state. While placing is on, the button is lit and its label
            // changes to the placing text.
            button(col, 116, colW, 20, place, editing, EmberArenaClient.placing, EmberArenaClient.side.color,
                    editing ? t("tip.place") : t("tip.not_editing"), () -> {
                EmberArenaClient.placing = !EmberArenaClient.placing;
                if (EmberArenaClient.placing) {
                    // Turning placement off needs only a rebuild to relabel the button, so the
                    // panel stays open in that case.
                    m_7379_();
                } else {
                    rebuild();
                }
            });

            labels.add(new Label(col, 144, t("step.rules")));
            // Series format cycler; only the host can change it, and only while no series is running.
            boolean formatEditing = s.role() == EmberArenaKinds.Role.HOST && !ArenaSeries.active()
                    && !EmberArenaClient.sending();
            // floorMod keeps the index inside the list even if EmberArenaClient.format has drifted
            // negative or too large. For example, with three formats a stored value of 4 shows
            // format 1.
            String formatId = EmberTournament.FORMATS.get(
                    Math.floorMod(EmberArenaClient.format, EmberTournament.FORMATS.size()));
            Component formatLabel = t("series.format_pick", t("series.format." + formatId));
            // Width fits the label plus 6 pixels of padding per side, capped at half the column
            // (134). The button is right-aligned to the column edge.
            int formatW = Math.min(colW / 2, f_96547_.m_92852_(formatLabel) + 12);
            button(col + colW - formatW, 141, formatW, 12, formatLabel,
                    formatEditing, false, 0xE8664E, t("tip.series_format"), () -> {
                // Advances the local pick with wraparound; with three formats, 2 becomes 0. The
                // value is only sent when a series is started.
                EmberArenaClient.format = Math.floorMod(EmberArenaClient.format + 1, EmberTournament.FORMATS.size());
                rebuild();
            });
            int rulesW = (colW - 4) / 2;
            int third = (colW - 8) / 3;
            // Rule buttons come in thirds: (268 − 8)/3 = 86 wide, at x = 10, 100 and 190.
            hardcore(s, col, 154, third);
            toggle(s, EmberArenaKinds.Option.LOCK_HEALTH, col + third + 4, 154, third,
                    t("option.lock_health", onOff(s.option(EmberArenaKinds.Option.LOCK_HEALTH))),
                    t("tip.lock_health"));
            int level = s.intensity();
            // The server's intensity level indexes EmberArenaKinds.INTENSITY through floorMod so
            // it cannot overrun. The button lights whenever the chosen factor is not 1.
            int factor = EmberArenaKinds.INTENSITY[Math.floorMod(level, EmberArenaKinds.INTENSITY.length)];
            // The click sends level + 1 and leaves any wrapping of the level to the side that
            // handles the packet.
            button(col + (third + 4) * 2, 154, third, 16, t("intensity", factor), true, factor != 1,
                    0xC04A36, t("tip.intensity"), () -> act(EmberArenaActionPacket.of(
                    EmberArenaActionPacket.Action.INTENSITY, level + 1, 0)));

            toggle(s, EmberArenaKinds.Option.LEFT_LONE_KING, col, 172, third,
                    t("option.left_king", kingWay(s.option(EmberArenaKinds.Option.LEFT_LONE_KING))),
                    t("tip.king_way"));
            toggle(s, EmberArenaKinds.Option.RIGHT_LONE_KING, col + third + 4, 172, third,
                    t("option.right_king", kingWay(s.option(EmberArenaKinds.Option.RIGHT_LONE_KING))),
                    t("tip.king_way"));
            toggle(s, EmberArenaKinds.Option.HAZARDS, col + (third + 4) * 2, 172, third,
                    t("option.hazards", onOff(s.option(EmberArenaKinds.Option.HAZARDS))), t("tip.hazards"));
            toggle(s, EmberArenaKinds.Option.INTRO, col, 190, third,
                    t("option.intro", onOff(s.option(EmberArenaKinds.Option.INTRO))), t("tip.intro"));
            // The two settings that change how the fight plays back.
            toggle(s, EmberArenaKinds.Option.SLOW_MOTION, col + third + 4, 190, third,
                    t("option.slow_motion", onOff(s.option(EmberArenaKinds.Option.SLOW_MOTION))),
                    t("tip.slow_motion"));
            toggle(s, EmberArenaKinds.Option.REPLAY, col + (third + 4) * 2, 190, third,
                    t("option.replay", onOff(s.option(EmberArenaKinds.Option.REPLAY))), t("tip.replay"));

            // ── Actions ─────────────────────────────────────────────────────────────
            int quarter = (colW - 3 * 4) / 4;
            // A series counts as busy while one is running or while a start is still queued
            // locally, so Start, Reset and Clear lock out in both cases.
            boolean seriesBusy = ArenaSeries.active() || EmberArenaClient.sending();
            // Start needs at least one unit on side 0 and one on side 1. An arena with units on
            // one side only keeps Start disabled with the need-both tip.
            boolean hasBoth = s.units().stream().anyMatch(u -> u.side() == 0)
                    && s.units().stream().anyMatch(u -> u.side() == 1);
            // The tip shows the first reason that applies, in the order series busy, not editing,
            // missing a side, then the normal start tip.
            Component startTip = seriesBusy ? t("tip.series_busy")
                    : !editing ? t("tip.not_editing")
                    : !hasBoth ? t("tip.need_both")
                    : t("tip.start");
            button(col, 214, quarter, 22, t("start"), editing && hasBoth && !seriesBusy,
                    false, 0xE3B65E, startTip, () -> act(EmberArenaActionPacket.Action.START));
            // Host-only toggle: starts a series, or stops the one that is running.
            boolean hosting = s.role() == EmberArenaKinds.Role.HOST;
            // Enabled only for the host and lit while a series is busy. The same button stops a
            // series or starts one depending on that flag.
            button(col + quarter + 4, 214, quarter,
                    22, seriesBusy ? t("series.stop") : t("series.start"),
                    hosting, seriesBusy, 0xE8664E,
                    hosting ? seriesBusy ? t("tip.series_stop") : t("tip.series_start")
                            : t("tip.series_host"), () -> {
                        if (seriesBusy) {
                            // A start still waiting to be sent is dropped locally;
                            // otherwise the server is asked to stop the series.
                            if (EmberArenaClient.sending()) {
                                EmberArenaClient.cancelLater();
                            } else {
                                act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SERIES, 0, 0));
                            }
                        } else {
                            // Start after a short delay and close the panel.
                            EmberArenaClient.sendLater(EmberArenaActionPacket.of(
                                    EmberArenaActionPacket.Action.SERIES,
                                    EmberArenaClient.format, 1), 1300L);
                            m_7379_();
                        }
                    });
            button(col + (quarter + 4) * 2, 214, quarter, 22, t("reset"), !seriesBusy,
                    false, 0xC8B8A0, seriesBusy
                    ? t("tip.series_busy")
                    : t("tip.reset"), () -> act(EmberArenaActionPacket.Action.RESET));
            // Armed means the first clear click was less than CONFIRM_MS ago. The button is then
            // lit and shows the confirm label.
            boolean armed = Util.m_137550_() - clearArmedAt < CONFIRM_MS;
            button(col + (quarter + 4) * 3, 214, quarter, 22,
                    armed ? t("clear_confirm") : t("clear"),
                    !busy(s) && !seriesBusy, armed, 0xB05040,
                    busy(s)
                            ? t("tip.not_editing")
                            : t("tip.clear"), () -> {
                        // Time is checked again at click time, because the value computed at
                        // rebuild may be stale by the time the user clicks.
                        if (Util.m_137550_() - clearArmedAt < CONFIRM_MS) {
                            // Disarms before sending, so a third quick click arms the button again
                            // and does not send a second CLEAR.
                            clearArmedAt = 0L;
                            act(EmberArenaActionPacket.Action.CLEAR);
                        } else {
                            clearArmedAt = Util.m_137550_();
                        }
                        rebuild();
                    });

            labels.add(new Label(col, 242, t("step.presets")));
            // Preset slots are (268 − 8)/3 = 86 wide. Each holds a 60-wide load button and a
            // 24-wide save button at x + 62.
            int third2 = (colW - 2 * 4) / 3;
            for (int slot = 0; slot < 3; slot++) {
                int x = col + slot * (third2 + 4);
                int savePart = 24;
                // Copies the loop counter into a local that does not change, because a Java lambda
                // can only capture effectively final variables.
                int middle = slot;
                boolean filled = s.preset(slot);
                // Load needs a filled slot and no countdown or fight. Save is always enabled and
                // overwrites the slot.
                button(x, 252, third2 - savePart - 2, 16, t("preset.load", slot + 1),
                        !busy(s) && filled, false, 0x9AA8C0,
                        filled ? t("tip.load")
                                : t("tip.empty_slot"),
                        () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LOAD, middle, 0)));
                button(x + third2 - savePart, 252, savePart, 16, t("preset.save"), true, false,
                        0xE3B65E, t("tip.save", slot + 1),
                        () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.SAVE, middle, 0)));
            }
        }

        // Bottom row for every role: view toggles, spectate and leave.
        int utilY = 286;
        // Six utility buttons with five 4-pixel gaps: (268 − 20)/6 = 41 each, at x = 10, 55, 100,
        // 145, 190 and 235.
        int utilW = (colW - 4 * 5) / 6;
        button(col, utilY, utilW, 18, t("marks", onOff(EmberArenaClient.marks)), true,
                EmberArenaClient.marks, 0x9AA8C0, t("tip.marks"),
                () -> {
                    EmberArenaClient.marks = !EmberArenaClient.marks;
                    rebuild();
                });
        button(col + utilW + 4, utilY, utilW, 18, t("broadcast", onOff(ArenaBroadcast.shown)),
                true, ArenaBroadcast.shown, 0xE3B65E, t("tip.broadcast"),
                () -> {
                    ArenaBroadcast.shown = !ArenaBroadcast.shown;
                    rebuild();
                });
        button(col + (utilW + 4) * 2, utilY, utilW, 18, t("director", onOff(ArenaDirector.active())),
                true, ArenaDirector.active(), 0xE3B65E, t("tip.director"),
                () -> {
                    // Toggling the director closes the panel as well, while the other view toggles
                    // only rebuild to update their labels.
                    ArenaDirector.toggle();
                    m_7379_();
                });
        button(col + (utilW + 4) * 3, utilY, utilW, 18, t("captions", onOff(ArenaCommentary.captions)),
                true, ArenaCommentary.captions, 0xE3B65E, t("tip.captions"),
                () -> {
                    ArenaCommentary.captions = !ArenaCommentary.captions;
                    rebuild();
                });
        button(col + (utilW + 4) * 4, utilY, utilW, 18, t("spectate"), true, false, 0x9AA8C0,
                t("tip.spectate"),
                () -> act(EmberArenaActionPacket.Action.SPECTATE));
        button(col + (utilW + 4) * 5, utilY, utilW, 18, t("leave"), true, false, 0xB05040,
                t("tip.leave"),
                () -> {
                    // LEAVE is sent before the panel closes.
                    act(EmberArenaActionPacket.Action.LEAVE);
                    m_7379_();
                });

        // ── Right column: rosters and, for the host, guests ─────────────────────
        final int rx = colW + 26;
        // rx = 268 + 26 = 294 and rw = 460 − 10 − 294 = 156. draw() recomputes the same values.
        final int rw = VW - 10 - rx;
        // Mirrors draw()'s roster walk step by step (12 for a side header, 11 for an empty line or
        // each unit row, 6 between sides), so each remove button sits on its row. Changing either
        // loop alone misaligns them.
        int y = 42;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            Map<EmberArenaKinds.Unit, List<Integer>> roll = roll(s, side);
            y += 12;
            if (roll.isEmpty()) {
                y += 11;
            }
            for (Map.Entry<EmberArenaKinds.Unit, List<Integer>> e : roll.entrySet()) {
                List<Integer> ids = e.getValue();
                // Removing takes the last entity id of that unit type. For ids [12, 40] the button
                // sends REMOVE with 40.
                int last = ids.get(ids.size() - 1);
                // Shown only to directors while editing, and only when that id is not negative.
                if (directs && editing && last >= 0) {
                    button(rx + rw - 14, y - 1, 14, 11, Component.m_237113_("\u2212"), true, false, 0xB05040,
                            t("tip.remove_one", Component.m_237115_(e.getKey().key())),
                            () -> act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REMOVE, last, 0)));
                }
                y += 11;
            }
            y += 6;
        }

        if (s.role() == EmberArenaKinds.Role.HOST) {
            // Matches draw(): the guests header sits at max(y + 10, 178) and its first row 12
            // pixels lower.
            int gy = Math.max(y + 10, 178) + 12;
            for (EmberArenaStatePacket.GuestView guest : s.guests()) {
                // Stops at the same cutoffs draw() uses, 276 for guests and 286 for online
                // players, so no button appears without a drawn row.
                if (gy > VH - 40) {
                    break;
                }
                // Revoke sits at rx + rw − 30 = 420. For online players, invite-to-watch sits 32
                // pixels left of invite-to-direct, and each invite sends the wanted role's
                // ordinal.
                button(rx + rw - 30, gy - 1, 30, 11, t("revoke"), true, false, 0xB05040, t("tip.revoke"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.REVOKE, guest.id(), 0)));
                gy += 12;
            }
            gy += 4;
            for (EmberArenaStatePacket.PersonView person : s.online()) {
                if (gy > VH - 30) {
                    break;
                }
                button(rx + rw - 62, gy - 1, 30, 11, t("invite_watch"), true, false, 0x9AA8C0,
                        t("tip.invite_watch"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.INVITE,
                                person.id(), EmberArenaKinds.Role.WATCHER.ordinal())));
                button(rx + rw - 30, gy - 1, 30, 11, t("invite_direct"), true, false, 0xE3B65E, t("tip.invite_direct"),
                        () -> act(EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.INVITE,
                                person.id(), EmberArenaKinds.Role.DIRECTOR.ordinal())));
                gy += 12;
            }
        }
    }

    private void unitButton(EmberArenaKinds.Unit unit, int x, int y, int w) {
        // The count is how many of this unit the client records for the selected side. Above zero
        // it is appended as "×n", so the button shows what has already been placed.
        int count = EmberArenaClient.count(EmberArenaClient.side, unit);
        Component label = count > 0
                ? Component.m_237119_().m_7220_(Component.m_237115_(unit.key())).m_130946_(" \u00d7" + count)
                : Component.m_237115_(unit.key());
        button(x, y, w, 16, label, true, EmberArenaClient.unit == unit, EmberArenaClient.side.color,
                t("tip.unit." + lower(unit)), () -> {
            EmberArenaClient.unit = unit;
            rebuild();
        });
    }

    /** The hardcore toggle and its two malice flags, shown as one button and sent as separate options. */
    private void hardcore(EmberArenaStatePacket s, int x, int y, int w) {
        boolean on = s.option(EmberArenaKinds.Option.HARDCORE);
        // Packs the two malice flags into 0–3: LOW adds 1 and HIGH adds 2. LOW and HIGH both set
        // give 3.
        int malice = (s.option(EmberArenaKinds.Option.MALICE_LOW) ? 1 : 0)
                | (s.option(EmberArenaKinds.Option.MALICE_HIGH) ? 2 : 0);
        Component label = on
                ? t("option.hardcore_malice", malice)
                : t("option.hardcore", onOff(false));
        button(x, y, w, 16, label, true, on, 0xE3B65E, t("tip.hardcore"), () -> {
            // Off -> on at malice 0 -> 1 -> 2 -> 3 -> off.
            int next = !on ? 0 : malice + 1;
            boolean nowOn = on ? next <= 3 : true;
            if (next > 3) {
                next = 0;
            }
            // Only options whose value changes are sent. From on at malice 2, next is 3, so only
            // MALICE_LOW 1 is sent. From on at malice 3, HARDCORE 0, MALICE_LOW 0 and MALICE_HIGH
            // 0 are all sent.
            if (nowOn != on) {
                act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.HARDCORE.ordinal(), nowOn ? 1 : 0));
            }
            boolean low = (next & 1) != 0;
            boolean high = (next & 2) != 0;
            if (low != s.option(EmberArenaKinds.Option.MALICE_LOW)) {
                act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.MALICE_LOW.ordinal(), low ? 1 : 0));
            }
            if (high != s.option(EmberArenaKinds.Option.MALICE_HIGH)) {
                act(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.OPTION,
                        EmberArenaKinds.Option.MALICE_HIGH.ordinal(), high ? 1 : 0));
            }
        });
    }

    private void toggle(EmberArenaStatePacket s, EmberArenaKinds.Option option, int x, int y, int w,
                        Component label, Component tip) {
        // The value is read from the server state when the button is built, and the click sends
        // its opposite. The label changes only when a rebuilt state says so.
        boolean on = s.option(option);
        button(x, y, w, 16, label, true, on, 0xE3B65E, tip, () -> act(EmberArenaActionPacket.of(
                EmberArenaActionPacket.Action.OPTION, option.ordinal(), on ? 0 : 1)));
    }

    private static Component onOff(boolean on) {
        return t(on ? "on" : "off");
    }

    private static Component kingWay(boolean lone) {
        return t(lone ? "lone" : "throne");
    }

    /**
     * Groups entity ids by unit type for one side, skipping unit indexes outside the enum. The
     * EnumMap iterates in enum declaration order, so rebuild() and draw() walk the rows in the
     * same order.
     */
    private static Map<EmberArenaKinds.Unit, List<Integer>> roll(EmberArenaStatePacket s,
                                                                 EmberArenaKinds.Side side) {
        Map<EmberArenaKinds.Unit, List<Integer>> roll = new EnumMap<>(EmberArenaKinds.Unit.class);
        for (EmberArenaStatePacket.UnitView view : s.units()) {
            if (view.side() != side.ordinal() || view.unit() < 0
                    || view.unit() >= EmberArenaKinds.Unit.values().length) {
                continue;
            }
            roll.computeIfAbsent(EmberArenaKinds.Unit.values()[view.unit()], u -> new ArrayList<>())
                    .add(view.entityId());
        }
        return roll;
    }

    private void act(EmberArenaActionPacket.Action action) {
        act(EmberArenaActionPacket.of(action));
    }

    private void act(EmberArenaActionPacket packet) {
        EmberArenaClient.send(packet);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        // Without state there is nothing to show, so render closes the panel.
        if (s == null) {
            m_7379_();
            return;
        }
        // Expires an armed clear after CONFIRM_MS and rebuilds so the label goes back to normal
        // without a click.
        if (clearArmedAt != 0L && Util.m_137550_() - clearArmedAt >= CONFIRM_MS) {
            clearArmedAt = 0L;
            rebuild();
        }

        g.m_280509_(0, 0, f_96543_, f_96544_, 0x40000000);
        // Turns the mouse position into panel coordinates by reversing the translate and scale
        // below. With ox 4 and scale 0.852, screen x 100 becomes round(96/0.852) = 113.
        int mx = Math.round((mouseX - ox) / scale);
        int my = Math.round((mouseY - oy) / scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        Button hovered = draw(g, s, mx, my);
        g.m_280168_().m_85849_();

        // The tooltip is drawn after the pop, in unscaled screen coordinates at the real mouse
        // position, and wraps at 200 pixels.
        if (hovered != null && hovered.tip != null) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(hovered.tip, 200);
            g.m_280245_(f_96547_, lines, mouseX, mouseY);
        }
    }

    private Button draw(GuiGraphics g, EmberArenaStatePacket s, int mx, int my) {
        g.m_280509_(0, 0, VW, VH, BG);
        outline(g, 0, 0, VW, VH, RIM);
        // Thin gold highlight along the top edge.
        g.m_280509_(1, 1, VW - 1, 2, 0x60E3B65E);

        // The subtitle is drawn 2 pixels to the right of the end of the title.
        g.m_280614_(f_96547_, this.f_96539_, 10, 10, GOLD, false);
        small(g, t("subtitle"), 12 + f_96547_.m_92852_(this.f_96539_), 11, MUTED);

        Component status = switch (s.state()) {
            case EDIT -> t("state.edit");
            case COUNTDOWN -> t("state.countdown", Mth.m_14167_(s.countdown() / 20f));
            case FIGHT -> t("state.fight");
            // Winner 0 gives the left text, 1 the right text, and any other value the draw text.
            case ENDED -> t(s.winner() == 0 ? "won.left" : s.winner() == 1 ? "won.right" : "won.draw");
        };
        int statusW = f_96547_.m_92852_(status);
        int statusColor = s.state() == EmberArenaKinds.State.FIGHT ? 0xFFC04A36
                : s.state() == EmberArenaKinds.State.ENDED ? GOLD : 0xFF7A6A5C;
        // The status badge is right-aligned: its box ends at VW − 10 and grows leftward with the
        // text width plus 12.
        g.m_280509_(VW - statusW - 22, 7, VW - 10, 20, 0x80000000);
        outline(g, VW - statusW - 22, 7, statusW + 12, 13, statusColor);
        g.m_280614_(f_96547_, status, VW - statusW - 16, 10, TEXT, false);

        // Roles that cannot direct get a notice in place of the controls.
        int col = 10;
        // These must equal the col and colW used in rebuild(), or the notice and labels drift from
        // the buttons.
        int colW = 268;
        if (!s.role().directs()) {
            g.m_280554_(f_96547_, t("watch_only"), col, 36, colW, MUTED);
        }

        for (Label label : labels) {
            small(g, label.text, label.x, label.y, MUTED);
        }

        // ── The two rosters ─────────────────────────────────────────────────────
        int rx = colW + 26;
        int rw = VW - 10 - rx;
        // Thin vertical divider 8 pixels left of the roster column.
        g.m_280509_(rx - 8, 28, rx - 7, VH - 10, 0x40E3B65E);
        g.m_280614_(f_96547_, t("roster"), rx, 30, GOLD, false);

        int y = 42;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            Map<EmberArenaKinds.Unit, List<Integer>> roll = roll(s, side);
            g.m_280509_(rx, y + 3, rx + 3, y + 6, 0xFF000000 | side.color);
            g.m_280614_(f_96547_, t("side." + lower(side)), rx + 6, y, 0xFF000000 | side.color, false);
            // Each side's facing is shown next to its name.
            small(g, t("look." + lower(side)), rx + 8 + f_96547_.m_92852_(t("side." + lower(side))), y + 1, MUTED);
            y += 12;
            if (roll.isEmpty()) {
                g.m_280614_(f_96547_, t("empty"), rx + 6, y - 1, DIM, false);
                y += 11;
            }
            for (Map.Entry<EmberArenaKinds.Unit, List<Integer>> entry : roll.entrySet()) {
                Component name = Component.m_237115_(entry.getKey().key());
                int count = entry.getValue().size();
                // The roster adds "×n" only for counts above 1, while unit buttons add it for
                // counts above 0.
                g.m_280614_(f_96547_, count > 1 ? Component.m_237119_().m_7220_(name).m_130946_(" \u00d7" + count) : name,
                        rx + 6, y, TEXT, false);
                y += 11;
            }
            y += 6;
        }

        if (s.role() == EmberArenaKinds.Role.HOST) {
            // The header is pushed down to at least y 178, so a short roster still leaves the
            // guest list in a fixed place.
            int gy = Math.max(y + 10, 178);
            g.m_280614_(f_96547_, t("guests"), rx, gy, GOLD, false);
            gy += 12;
            if (s.guests().isEmpty() && s.online().isEmpty()) {
                g.m_280614_(f_96547_, t("nobody"), rx + 6, gy, DIM, false);
            }
            for (EmberArenaStatePacket.GuestView guest : s.guests()) {
                if (gy > VH - 40) {
                    break;
                }
                Component role = t("role." + lower(guest.role()));
                // Guest names are clipped to rw − 80 = 76 pixels and online names to 86, leaving
                // room for the role text and the invite buttons. Absent guests are drawn muted.
                g.m_280056_(f_96547_, clip(guest.name(), rw - 80), rx + 6, gy,
                        guest.present() ? TEXT : MUTED, false);
                g.m_280614_(f_96547_, role, rx + rw - 36 - f_96547_.m_92852_(role), gy, MUTED, false);
                gy += 12;
            }
            gy += 4;
            for (EmberArenaStatePacket.PersonView person : s.online()) {
                if (gy > VH - 30) {
                    break;
                }
                g.m_280056_(f_96547_, clip(person.name(), rw - 70), rx + 6, gy, MUTED, false);
                gy += 12;
            }
        }

        // ── Buttons ─────────────────────────────────────────────────────────────
        Button hovered = null;
        // The last button in the list under the cursor becomes the hovered one for the tooltip,
        // while the click handler acts on the first enabled one it finds.
        for (Button b : buttons) {
            boolean over = b.over(mx, my);
            if (over) {
                hovered = b;
            }
            boolean hot = b.enabled && over;
            int accent = 0xFF000000 | b.accent;
            // Fill is chosen in order: disabled gets a faint dark fill, lit gets a translucent
            // accent, hovered and enabled a faint white, and all other buttons dark.
            int fill = !b.enabled ? 0x30000000 : b.lit ? (0x50000000 | b.accent)
                    : hot ? 0x26FFFFFF : 0x50000000;
            g.m_280509_(b.x, b.y, b.x + b.w, b.y + b.h, fill);
            outline(g, b.x, b.y, b.w, b.h, !b.enabled ? 0xFF3A322C : b.lit || hot ? accent : 0xFF5A4A40);
            if (b.lit) {
                g.m_280509_(b.x + 1, b.y + b.h - 2, b.x + b.w - 1, b.y + b.h - 1, accent);
            }
            int labelColor = !b.enabled ? DIM : b.lit ? 0xFFFFFFFF : TEXT;
            int w = f_96547_.m_92852_(b.label);
            // Labels wider than the button minus 6 pixels are shrunk to fit. An 80-pixel label on
            // a 41-wide button gets k = 35/80 ≈ 0.44, left-aligned at x + 3 and centred vertically
            // using a glyph height of 8·k.
            if (w > b.w - 6) {
                float k = (b.w - 6) / (float) w;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(b.x + 3, b.y + (b.h - 8 * k) / 2f, 0);
                g.m_280168_().m_85841_(k, k, 1f);
                g.m_280614_(f_96547_, b.label, 0, 0, labelColor, false);
                g.m_280168_().m_85849_();
            } else {
                g.m_280614_(f_96547_, b.label, b.x + (b.w - w) / 2, b.y + (b.h - 8) / 2, labelColor, false);
            }
        }

        small(g, t("footer"), col, VH - 9, DIM);
        return hovered;
    }

    /**
     * Draws text at three-quarter size by scaling around (x, y), so x and y stay in panel units.
     */
    private void small(GuiGraphics g, Component text, int x, int y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * The room never drops below 20 pixels.
     */
    private String clip(String name, int room) {
        return f_96547_.m_92834_(name, Math.max(20, room));
    }

    /**
     * Takes a width and height and draws four 1-pixel edges inside that rectangle, converting them
     * to the corner coordinates that m_280509_ is given everywhere in this class.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean m_6375_(double sx, double sy, int button) {
        // Uses the same reverse mapping as render, so clicks hit the rectangles built in panel
        // space.
        double mx = Math.round((sx - ox) / scale);
        double my = Math.round((sy - oy) / scale);
        // Only button 0 triggers panel buttons. The first enabled match in list order plays the
        // click sound, runs its action, and stops further handling by returning true.
        if (button == 0) {
            // Snapshot first: an action may rebuild the frame, which clears the buttons
            // and would otherwise throw under our loop.
            for (Button b : List.copyOf(buttons)) {
                if (b.enabled && b.over(mx, my)) {
                    if (f_96541_ != null) {
                        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
                    }
                    b.action.run();
                    return true;
                }
            }
        }
        return super.m_6375_(sx, sy, button);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // F7 closes the panel.
        if (key == 296) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

}
