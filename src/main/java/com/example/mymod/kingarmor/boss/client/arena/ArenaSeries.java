/*
 * Holds the most recent series packet on the client and turns it into timed overlays, sounds and
 * caster lines. receive() stores each packet, and only when the stage or round changes does it
 * restart the stage clock (stageAt), reset the per-stage reveal state and play the sounds for the
 * new stage. render(), band() and the plate hooks then read the stored packet each frame. The
 * stage animations are timed by age(), the time since that change; the drawing code compares it
 * with ms-style constants or divides it by 50 to get ticks. All state is static, so there is one
 * series per client and each active packet replaces the previous one.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Client side of an arena series: keeps the latest series packet and draws the overlay for each
 * stage (opening, draw, intermission, closing, and the coach plates after a bout).
 */
public final class ArenaSeries {
    private ArenaSeries() {}

    /**
     * The latest active packet, or null once an inactive packet or forget() clears it. The drawing
     * methods only run after active() has confirmed it is set.
     */
    private static EmberTournamentPacket series;
    /**
     * The value of Util.m_137550_ at the last stage or round change. age() subtracts it, so it is
     * the zero point of every stage animation.
     */
    private static long stageAt;
    /**
     * Stage of the last packet that counted as a change. Null here, like -1 for the round, means
     * none, so the next active packet is always treated as moved.
     */
    private static EmberArenaKinds.Stage lastStage;
    private static int lastRound = -1;
    /**
     * Number of draw lots revealed so far this stage. draw() plays a tick only when the visible
     * count grows past it; receive() sets it back to 0 on each change.
     */
    private static int revealed;
    /**
     * Per side, indexed by Side ordinal: whether the crowd gasp for that side's sponsor card has
     * already played this stage.
     */
    private static final boolean[] sponsorHeard = new boolean[2];

    /**
     * End of the closing stage's champion moments, in the same units as age(). After it the stats
     * sheet takes over.
     */
    static final long CHAMPION_MS = 14_000;
    /**
     * Length of the full-screen champion card at the start of closing. The smaller champion plate
     * fills the time from here to CHAMPION_MS, which is 14000 - 4500 = 9500.
     */
    static final long CARD_MS = 4_500;

    // ---- 收包 ----------------------------------------------------------------------------------

    public static void receive(EmberTournamentPacket packet) {
        // An inactive packet ends the series. The caster's end line and the screen refresh happen
        // only if a series was actually stored, so repeated inactive packets do nothing audible.
        if (!packet.active()) {
            boolean was = series != null;
            if (was) ArenaCast.ended();
            series = null;
            if (was && Minecraft.m_91087_().f_91080_ instanceof EmberArenaScreen screen) screen.refresh();
            // Clearing these makes the next active packet count as both began and moved, so its
            // stage plays from the start.
            lastStage = null;
            lastRound = -1;
            return;
        }
        // A packet counts as moved when its stage or round differs from the last change. A repeat
        // of the same stage and round only replaces the stored data.
        boolean moved = packet.stage() != lastStage || packet.round() != lastRound;
        boolean began = series == null;
        // Overtime just started: gong, the crowd, and the caster's line.
        if (series != null && packet.overtime() && !series.overtime()) {
            ArenaCrowdAudio.gong();
            ArenaCrowdAudio.ooh(0.7f);
            ArenaCast.overtime();
        }
        // Overwritten only after the overtime check above, which compares against the previous
        // packet. The first packet of a series therefore never triggers the overtime cues.
        series = packet;
        // The arena screen, if open, rebuilds only on a new series or a stage/round change, not on
        // every update.
        if ((began || moved) && Minecraft.m_91087_().f_91080_ instanceof EmberArenaScreen screen) {
            screen.refresh();
        }
        // Same stage and round: stop here, so stageAt keeps running and the current animation and
        // its sounds are not restarted.
        if (!moved) return;

        // Restart the stage clock and the per-stage reveal state. draw() relies on revealed being
        // 0 and both sponsorHeard flags being false at the start of each stage.
        stageAt = Util.m_137550_();
        lastStage = packet.stage();
        lastRound = packet.round();
        revealed = 0;
        sponsorHeard[0] = sponsorHeard[1] = false;
        ArenaCast.stage(packet, began);

        if (ArenaBroadcast.CHECK || ArenaSeriesCheck.running()) {
            // The round is logged 1-based. Packets carry it 0-based, and ordinal() adds 1 the same
            // way.
            LogUtils.getLogger().info("ARENA SERIES client stage {} round {} score {}:{}",
                packet.stage(), packet.round() + 1, packet.winsLeft(), packet.winsRight());
        }

        // Stage-entry sounds. BOUT and any stage not listed play none here.
        switch (packet.stage()) {
            case OPENING -> {
                ArenaBroadcast.play(ArenaSounds.INTRO.get(), 1f, 1f);
                ArenaCrowdAudio.horn(true);
            }
            case DRAW -> ArenaBroadcast.play(ArenaSounds.STATS_OPEN.get(), 1f, 1f);
            case CLOSING -> {
                ArenaBroadcast.play(ArenaSounds.RESULT.get(), 1f, 1f);
                ArenaCrowdAudio.roar(0.8f);
                ArenaCrowdAudio.horn(false);
                ArenaCrowdAudio.surge();
            }
            case INTERMISSION -> {
                ArenaBroadcast.play(ArenaSounds.STATS_OPEN.get(), 1f, 1f);
            }
            case AFTER -> {
                ArenaReel.boutOver();
                // A gong for any finish other than a knockout.
                if (!packet.records().isEmpty()) {
                    // The last record is the round just finished. A KNOCKOUT finish stays quiet,
                    // and any other finish rings the gong.
                    EmberArenaKinds.Finish finish = packet.records().get(packet.records().size() - 1).finish();
                    if (finish != EmberArenaKinds.Finish.KNOCKOUT) ArenaCrowdAudio.gong();
                }
            }
            default -> {}
        }
    }

    /**
     * Clears the stored series and the change markers without the end-of-series caster line or
     * screen refresh that receive() performs. The next active packet then starts fresh.
     */
    static void forget() { series = null; lastStage = null; lastRound = -1; }

    /**
     * True only while a series is stored and EmberArenaClient.inArena() holds. The HUD hooks below
     * return early, false or null when this is false.
     */
    public static boolean active() { return series != null && EmberArenaClient.inArena(); }
    static EmberTournamentPacket state() { return series; }

    /**
     * Whether a series overlay covers the field: every stage but the bout, and the after-bout
     * stage once the coach interviews begin.
     */
    static boolean coversField() {
        if (!active()) return false;
        if (series.stage() == EmberArenaKinds.Stage.AFTER) {
            // age()/50 gives ticks. The overlay covers the field from tick 495 (age 24750) of the
            // after-bout stage, the same moment render() starts the first coach plate, and only
            // when the last round had a winner.
            return age() / 50.0 >= 495.0 && interviewing();
        }
        // Any other stage except BOUT covers the field for its whole length.
        return series.stage() != EmberArenaKinds.Stage.BOUT;
    }

    /**
     * The last round had a winner, so there are coaches to interview. A draw has none.
     */
    private static boolean interviewing() {
        // No record yet means no finished round, so there is nobody to interview.
        if (series.records().isEmpty()) return false;
        int winner = series.records().get(series.records().size() - 1).winner();
        // Winner 0 is the left side and 1 the right. Any other value means no winner, as
        // intermission() and sheet() also read it.
        return winner == 0 || winner == 1;
    }

    /**
     * Time since the last stage change, in Util.m_137550_ units; callers divide it by 50 to get
     * ticks.
     */
    private static long age() { return Util.m_137550_() - stageAt; }

    static long stageAt() { return stageAt; }

    /**
     * The draw ceremony's timeline for the current round; an empty one before the first packet.
     */
    static ArenaDrawTimeline plan() {
        // Read once into a local so the null check and the lookups below use the same packet.
        EmberTournamentPacket s = series;
        if (s == null) return new ArenaDrawTimeline(0, 0, false, false);
        // A sponsor flag is true only when that side holds a sponsor (index >= 0) and its draw is
        // scheduled for the current round; otherwise the timeline is built without it.
        return new ArenaDrawTimeline(
            s.left().size(), s.right().size(),
            s.sponsorLeft() >= 0 && s.sponsorRoundLeft() == s.round(),
            s.sponsorRight() >= 0 && s.sponsorRoundRight() == s.round());
    }

    // ---- 文本 ----------------------------------------------------------------------------------

    static Component ordinal(int round) {
        // The round is 0-based. The numeral key is round + 1 capped at 10, so round 0 reads n.1
        // and rounds 9 and up all use n.10.
        return Component.m_237110_("gui.fantasyweapons.ember_arena.series.round",
            Component.m_237115_("gui.fantasyweapons.ember_arena.series.n." + Math.min(round + 1, 10)));
    }

    static EmberTournamentPacket.RoundRule rule(EmberTournamentPacket s, int round) {
        // With no rules sent, fall back to size 1, damage 1 and 0 seconds.
        if (s.rules().isEmpty()) return new EmberTournamentPacket.RoundRule(1, 1, 0);
        // Rounds past the end of the list reuse the last rule. With 3 rules, round 5 reads index
        // 2.
        return s.rules().get(Math.min(round, s.rules().size() - 1));
    }

    static Component ruleText(EmberTournamentPacket.RoundRule rule) {
        // Only size and damage go into this text; the rule's seconds are shown separately by
        // opening().
        return Component.m_237110_("gui.fantasyweapons.ember_arena.series.rule",
            rule.size(), rule.damage());
    }

    static Component roundLine(EmberTournamentPacket s, int round) {
        // Joins the round's ordinal and its rule with a centred dot, using the same fallback as
        // rule() when the round is past the list.
        return Component.m_237119_().m_7220_(ordinal(round))
            .m_130946_("  ·  ").m_7220_(ruleText(rule(s, round)));
    }

    private static Component unitName(int unit, int index) {
        // floorMod keeps any unit id inside the enum, so -1 maps to the last unit instead of
        // throwing.
        EmberArenaKinds.Unit u = EmberArenaKinds.Unit.values()[
            Math.floorMod(unit, EmberArenaKinds.Unit.values().length)];
        Component base = Component.m_237115_(u.key());
        // An index above 1 appends a number, so index 2 gives the name plus " #2". An index of 0
        // or 1 shows the bare name.
        return index > 1 ? Component.m_237119_().m_7220_(base).m_130946_(" #" + index) : base;
    }

    // ---- HUD 钩子 ------------------------------------------------------------------------------

    /**
     * The bout's time limit as the plate should count it down, during the bout and after it.
     *
     * @return the ticks left, or null when there is no limit to show
     */
    static Double plateClock(double clock) {
        // Only during or after a bout, and only with a positive limit. The AFTER stage keeps
        // counting from the same clock value passed in.
        if (!active() || (series.stage() != EmberArenaKinds.Stage.BOUT && series.stage() != EmberArenaKinds.Stage.AFTER)
            || series.limitTicks() <= 0) return null;
        // Never negative. With limitTicks 2400 and clock 2500 this returns 0.0, not -100.
        return Math.max(0.0, series.limitTicks() - clock);
    }

    static Component plateLabel(double clock) {
        if (!active()) return null;
        // Overtime replaces the rule text on the plate.
        if (overtime()) return Component.m_237115_("gui.fantasyweapons.ember_arena.series.overtime");
        return ruleText(rule(series, series.round()));
    }

    /**
     * Overtime only counts in the BOUT stage; the packet flag is ignored in every other stage.
     */
    static boolean overtime() { return active() && series.stage() == EmberArenaKinds.Stage.BOUT && series.overtime(); }

    // ---- 渲染:逐阶段 ---------------------------------------------------------------------------

    static void render(GuiGraphics g, int width, int height) {
        if (!active()) return;
        // BOUT draws nothing here; band() supplies the in-bout line instead.
        switch (series.stage()) {
            case OPENING -> opening(g, width, height, age());
            case DRAW -> draw(g, width, height, age());
            case INTERMISSION -> intermission(g, width, height, age());
            case CLOSING -> closing(g, width, height, age());
            // After the bout: the winner's coach plate, then the other side's.
            case AFTER -> {
                // t is in ticks. The winner's plate runs from tick 495 to 605 (age 24750 to 30250,
                // the 5500 length passed). The other side's plate then starts at age 30250 and
                // fades out by 33750.
                double t = age() / 50.0;
                if (t >= 495.0 && interviewing()) {
                    // interviewing() has already limited the winner to 0 or 1, so anything not 0
                    // here is the right side.
                    EmberArenaKinds.Side won = series.records().get(series.records().size() - 1)
                        .winner() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
                    if (t < 605.0)
                        plate(g, width, height, won, age() - 24750L, 5500L);
                    else {
                        plate(g, width, height,
                            won == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT,
                            age() - 30250L, 3500L);
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * The round, its rule and both sides' win pips under the scoreboard during and after a bout,
     * with each side's sponsor chip beside it.
     */
    static void band(GuiGraphics g, int width) {
        if (!active()) return;
        if (series.stage() != EmberArenaKinds.Stage.BOUT && series.stage() != EmberArenaKinds.Stage.AFTER) return;
        // Hidden while the client arena state is missing or in EDIT.
        if (EmberArenaClient.state == null || EmberArenaClient.state.state() == EmberArenaKinds.State.EDIT) return;

        float cx = width / 2f;
        float y = ArenaScoreboard.bottom + 3;
        Component line = roundLine(series, series.round());
        float tw = ArenaInk.width(line, 0.72f);
        float pip = 7f;
        // Each side's pip strip is winsNeeded pips 7 wide plus 8 padding. With winsNeeded 2 that
        // is 22, so the band is tw + 44 + 20 wide.
        float side = series.winsNeeded() * pip + 8f;
        float w = tw + side * 2 + 20;

        HudPainter p = HudPainter.begin(g, false);
        // Thin band under the scoreboard.
        p.rectH(cx - w / 2, y, cx, y + 13, 0x0D0B0A, 0f, 0x0D0B0A, 0.85f);
        p.rectH(cx, y, cx + w / 2, y + 13, 0x0D0B0A, 0.85f, 0x0D0B0A, 0f);
        p.rectH(cx - w / 2, y + 12.2f, cx, y + 13, 0x9A7434, 0f, 0x9A7434, 0.9f);
        p.rectH(cx, y + 12.2f, cx + w / 2, y + 13, 0x9A7434, 0.9f, 0x9A7434, 0f);
        // Pips start 10 past each edge of the round text and run outward, away from the text; see
        // pips().
        pips(p, EmberArenaKinds.Side.LEFT, series.winsLeft(), cx - tw / 2 - 10, y + 6.5f, pip);
        pips(p, EmberArenaKinds.Side.RIGHT, series.winsRight(), cx + tw / 2 + 10, y + 6.5f, pip);
        p.end();

        ArenaInk.text(g, line, cx, y + 3, 0.72f, 0xF1E6D2, 1f, 0, false);

        // 一次性的赞助牌;用掉之后变暗。
        for (EmberArenaKinds.Side holder : EmberArenaKinds.Side.values()) {
            int god = holder == EmberArenaKinds.Side.LEFT ? series.sponsorLeft() : series.sponsorRight();
            // A negative sponsor index means that side holds none, so it gets no chip.
            if (god < 0) continue;
            // used() is indexed by side ordinal. A spent chip takes the fixed 0x9A8E7E ink and a
            // half-alpha top line instead of the sponsor's ink.
            boolean spent = series.used(holder.ordinal());
            Component chip = Component.m_237110_(spent
                    ? "gui.fantasyweapons.ember_arena.sponsor.spent"
                    : "gui.fantasyweapons.ember_arena.sponsor.held",
                Component.m_237115_(EmberArenaKinds.Sponsor.values()[
                    Math.floorMod(god, EmberArenaKinds.Sponsor.values().length)].key()));
            float chipW = ArenaInk.width(chip, 0.66f) + 10;
            // The left chip ends 4 left of the band's left edge, and the right chip starts 4 right
            // of its right edge.
            float x = holder == EmberArenaKinds.Side.LEFT ? cx - w / 2 - chipW - 4 : cx + w / 2 + 4;
            int ink = spent ? 0x9A8E7E
                : ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[
                    Math.floorMod(god, EmberArenaKinds.Sponsor.values().length)]);
            HudPainter c = HudPainter.begin(g, false);
            c.rect(x, y + 1, x + chipW, y + 12, 0x1A140A, 0.85f);
            c.line(x, y + 1.5f, x + chipW, y + 1.5f, 0.8f, ink, spent ? 0.5f : 1f);
            c.end();
            ArenaInk.text(g, chip, x + chipW / 2, y + 3.5f, 0.66f, ink, 1f, 0, false);
        }
    }

    private static void pips(HudPainter p, EmberArenaKinds.Side side, int wins, float x, float y, float step) {
        // dir makes the pips grow away from the text. With step 7, pip i sits at x minus (left) or
        // plus (right) 7i + 3.5, so at 3.5, 10.5, 17.5 and so on from the start.
        int dir = side == EmberArenaKinds.Side.LEFT ? -1 : 1;
        for (int i = 0; i < series.winsNeeded(); i++) {
            float px = x + dir * (i * step + step / 2);
            // The first wins pips are filled in the side's colour; the rest, up to winsNeeded, are
            // drawn as outlines.
            if (i < wins) p.diamond(px, y, 2.8f, side.color, 1f);
            else p.diamondOutline(px, y, 2.4f, 0, 0.8f, 0x9A8E7E, 0.9f);
        }
    }

    // ---- 开场:标题 + 规则卡 --------------------------------------------------------------------

    private static void opening(GuiGraphics g, int width, int height, long age) {
        // The title card lasts the first 8000 of the opening. The coach plates below are timed
        // separately and keep drawing after it.
        long card = 8000L;

        // The coach plates, one after another, later in the opening.
        double t = age / 50.0;
        // The windows are in ticks. Each plate's age is shifted by its window start times 50, and
        // its length equals the window: 820 to 1060 ticks is age 41000 plus 12000. The last plate
        // opens at tick 1440 and fades out by age 84000.
        if (t >= 820.0 && t < 1060.0) {
            plate(g, width, height, EmberArenaKinds.Side.LEFT, age - 41000L, 12000L);
        } else if (t >= 1060.0 && t < 1320.0) {
            plate(g, width, height, EmberArenaKinds.Side.RIGHT, age - 53000L, 13000L);
        } else if (t >= 1320.0 && t < 1440.0) {
            plate(g, width, height, EmberArenaKinds.Side.LEFT, age - 66000L, 6000L);
        } else if (t >= 1440.0) {
            plate(g, width, height, EmberArenaKinds.Side.RIGHT, age - 72000L, 12000L);
        }

        // Past the card, only the plates above are drawn.
        if (age >= card) return;
        long total = card;
        // Fades in over the first 600 and out over the last 600; at age 7700, out is (8000 -
        // 7700)/600 = 0.5.
        float in = ease(age / 600f);
        float out = age > total - 600 ? Mth.m_14036_((total - age) / 600f, 0, 1) : 1;
        float a = in * out;
        float cx = width / 2f;
        float cy = height * 0.46f;

        // A dark band that opens like curtains.
        float big = Mth.m_14036_(height / 90f, 2.2f, 4.4f);
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, 0x050403, 0.28f * a);
        float bandH = big * 30;
        // half follows the fade-in ease, so the band reaches its full half-width by age 600.
        float half = width / 2f * in;
        p.rectH(cx - half, cy - bandH / 2, cx, cy + bandH / 2, ArenaInk.deep(
            EmberArenaKinds.Side.LEFT), 0f, 0x14100C, 0.95f * a);
        p.rectH(cx, cy - bandH / 2, cx + half, cy + bandH / 2, 0x14100C, 0.95f * a,
            ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0f);
        p.rectH(cx - half, cy - bandH / 2, cx, cy - bandH / 2 + 1.5f, 0xE8C27A, 0f, 0xE8C27A, a);
        p.rectH(cx, cy - bandH / 2, cx + half, cy - bandH / 2 + 1.5f, 0xE8C27A, a, 0xE8C27A, 0f);
        p.rectH(cx - half, cy + bandH / 2 - 1.5f, cx, cy + bandH / 2, 0xE8C27A, 0f, 0xE8C27A, a);
        p.rectH(cx, cy + bandH / 2 - 1.5f, cx + half, cy + bandH / 2, 0xE8C27A, a, 0xE8C27A, 0f);
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, cy, width * 0.3f, bandH * 0.9f, 0xE8C27A, 0.12f * a, 0);
        glow.end();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.title"),
            cx, cy - bandH / 2 + big * 3, big, 0xE8C27A, 0x120A06, a, 0);
        ArenaInk.text(g, Component.m_237115_(series.format()), cx, cy - bandH / 2 + big * 13,
            1.0f, 0xF1E6D2, a, 0, true);

        // The two team names.
        float ty = cy + big * 2;
        // The team names start fading in at age 900, are full by 1400, and share the card's
        // fade-out.
        float teamIn = ease((age - 900) / 500f) * out;
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT), cx - 18, ty,
            big * 0.62f, ArenaInk.bright(EmberArenaKinds.Side.LEFT), 0x120A06, teamIn, 1);
        ArenaInk.outlined(g, Component.m_237113_("VS"), cx, ty + big * 0.6f, big * 0.45f,
            0xE8C27A, 0x120A06, teamIn, 0);
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT), cx + 18, ty,
            big * 0.62f, ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 0x120A06, teamIn, -1);
        g.m_280168_().m_85849_();

        // 规则卡,逐张翻开。
        float ry = cy + bandH / 2 + 10;
        int n = series.rules().size();
        float cw = 96, gap = 6;
        // The rule cards are centred as a row. With 3 rules the row is 3*96 + 2*6 = 300 wide, so
        // x0 = cx - 150.
        float x0 = cx - (n * cw + (n - 1) * gap) / 2;
        for (int i = 0; i < n; i++) {
            // Card i starts at 1500 + 250*i and takes 400 to appear, so the third card begins at
            // 2000.
            float ra = ease((age - 1500 - i * 250) / 400f) * out;
            float x = x0 + i * (cw + gap);
            HudPainter q = HudPainter.begin(g, false);
            q.rect(x, ry, x + cw, ry + 36, 0x0D0B0A, 0.85f * ra);
            q.line(x, ry + 0.5f, x + cw, ry + 0.5f, 1, 0x9A7434, ra);
            q.end();
            ArenaInk.text(g, ordinal(i), x + cw / 2, ry + 4, 0.8f, 0xE8C27A, ra, 0, false);
            ArenaInk.text(g, ruleText(series.rules().get(i)), x + cw / 2, ry + 15, 0.72f, 0xF1E6D2, ra, 0, false);
            // Seconds are converted to ticks (times 20) before ArenaInk.clock formats them.
            ArenaInk.text(g, Component.m_237113_(ArenaInk.clock(series.rules().get(i).seconds() * 20.0)),
                x + cw / 2, ry + 25, 0.66f, 0x9A8E7E, ra, 0, false);
        }
    }

    /**
     * A coach's lower-third plate, sliding in at the bottom left and fading over {@code length} ms.
     */
    private static void plate(GuiGraphics g, int width, int height, EmberArenaKinds.Side side,
                              long age, long length) {
        // A negative age means this plate's window has not started yet.
        if (age < 0) return;
        // Fades in over 300 and out over the last 300 of length. Once age reaches length the
        // product is at or below 0.01, so nothing is drawn past the window.
        float a = ease(age / 300f) * (age > length - 300 ? Mth.m_14036_((length - age) / 300f, 0, 1) : 1);
        if (a <= 0.01f) return;

        Component role = Component.m_237110_("gui.fantasyweapons.ember_arena.series.coach_role",
            ArenaBroadcast.sideName(side));
        Component name = Component.m_237115_("gui.fantasyweapons.ember_arena.series.coach."
            + side.name().toLowerCase(java.util.Locale.ROOT));
        float x0 = 24;
        float y = height - 74;
        // Wide enough for the larger of the name at scale 2 and the role at 0.9, plus 40 padding.
        float w = Math.max(ArenaInk.width(name, 2f), ArenaInk.width(role, 0.9f)) + 40;
        // Slides from 40 left of x0 to x0 over the first 350.
        float slide = (1 - ease(age / 350f)) * -40;

        HudPainter p = HudPainter.begin(g, false);
        p.rectH(x0 + slide, y, x0 + slide + w, y + 44, ArenaInk.deep(side), 0.95f * a, 0x0D0B0A, 0f);
        p.rect(x0 + slide, y, x0 + slide + 3, y + 44, side.color, a);
        p.rectH(x0 + slide, y + 43, x0 + slide + w, y + 44, 0xE8C27A, a, 0xE8C27A, 0f);
        p.end();
        ArenaInk.text(g, role, x0 + slide + 12, y + 6, 0.9f, ArenaInk.bright(side), a, -1, true);
        ArenaInk.outlined(g, name, x0 + slide + 12, y + 18, 2f, 0xF1E6D2, 0x120A06, a, -1);

    }

    // ---- 抽签:逐张落地 -------------------------------------------------------------------------

    private static void draw(GuiGraphics g, int width, int height, long age) {
        // The draw stage's length comes from the packet's stageTicks, converted at 50 per tick.
        long total = series.stageTicks() * 50L;
        float in = ease(age / 400f);
        float out = age > total - 400 ? Mth.m_14036_((total - age) / 400f, 0, 1) : 1;
        float a = in * out;
        float cx = width / 2f;

        // Title band under the scoreboard.
        float bandY = Math.max(ArenaScoreboard.bottom, 10) + 4;
        Component title = Component.m_237110_("gui.fantasyweapons.ember_arena.series.draw_title",
            ordinal(series.round()));
        float tw = Math.max(ArenaInk.width(title, 1.5f),
            ArenaInk.width(ruleText(rule(series, series.round())), 0.8f)) + 60;
        HudPainter band = HudPainter.begin(g, false);
        band.rectH(cx - tw / 2, bandY, cx, bandY + 30, 0x0D0B0A, 0f, 0x0D0B0A, 0.88f * a);
        band.rectH(cx, bandY, cx + tw / 2, bandY + 30, 0x0D0B0A, 0.88f * a, 0x0D0B0A, 0f);
        band.rectH(cx - tw / 2, bandY + 29, cx, bandY + 30, 0xE8C27A, 0f, 0xE8C27A, a);
        band.rectH(cx, bandY + 29, cx + tw / 2, bandY + 30, 0xE8C27A, a, 0xE8C27A, 0f);
        band.end();
        ArenaInk.outlined(g, title, cx, bandY + 3, 1.5f, 0xE8C27A, 0x120A06, a, 0);
        ArenaInk.text(g, ruleText(rule(series, series.round())), cx, bandY + 18, 0.8f, 0xF1E6D2, a, 0, false);

        // Each side's drawn units, revealed lot by lot, with the sponsor card above when it lands
        // this round.
        int shown = 0;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> picks = side == EmberArenaKinds.Side.LEFT ? series.left() : series.right();
            int n = picks.size();
            // Rows are tighter with more than 4 units. For 5 units the rows are 14 each, so top =
            // bottom - (70 + 22) = height - 118.
            float rowH = n > 4 ? 14 : 18;
            float colW = Math.min(150, width * 0.24f);
            // Anchored at the bottom edge and growing upward.
            float bottom = height - 26;
            float top = bottom - (n * rowH + 22);
            boolean left = side == EmberArenaKinds.Side.LEFT;
            float x0 = left ? 14 : width - 14 - colW;
            float x1 = x0 + colW;

            // The timeline gives each side's start, every lot and the sponsor card in ticks; times
            // 50 brings them into age units.
            ArenaDrawTimeline plan = plan();
            long turn = plan.sideStart(side.ordinal()) * 50L;
            float ca = ease((age - turn) / 400f) * out;
            // A side not yet faded in is skipped whole, so none of its lots count toward shown
            // this frame.
            if (ca <= 0.01f) continue;

            HudPainter q = HudPainter.begin(g, false);
            q.rectH(x0, top, x1, bottom, left ? ArenaInk.deep(side) : 0x0D0B0A, (left ? 0.92f : 0.6f) * ca,
                left ? 0x0D0B0A : ArenaInk.deep(side), (left ? 0.6f : 0.92f) * ca);
            q.rect(left ? x0 : x1 - 2, top, left ? x0 + 2 : x1, bottom, side.color, ca);
            q.end();
            int align = left ? -1 : 1;
            float tx = left ? x0 + 10 : x1 - 10;
            ArenaInk.text(g, ArenaBroadcast.sideName(side), tx, top + 6, 0.95f,
                ArenaInk.bright(side), ca, align, true);

            for (int i = 0; i < n; i++) {
                long at = plan.lot(side.ordinal(), i) * 50L;
                // Lots not yet reached are skipped; shown counts only landed lots, across both
                // sides.
                if (age < at) continue;
                shown++;
                float ra = ease((age - at) / 260f) * out;
                float y = top + 22 + i * rowH;
                EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[
                    Math.floorMod(picks.get(i), EmberArenaKinds.Unit.values().length)];
                float gx = left ? x0 + 16 : x1 - 16;
                HudPainter r = HudPainter.begin(g, false);
                ArenaInk.glyph(r, unit, gx, y + rowH / 2 - 3, 4.2f, ArenaInk.bright(side), ra);
                r.end();
                // A brief burn where the lot lands.
                float burn = 1 - Mth.m_14036_((age - at) / 380f, 0, 1);
                if (burn > 0) {
                    HudPainter fire = HudPainter.begin(g, true);
                    fire.glow(gx, y + rowH / 2 - 3, 16 * (1 - burn) + 6, 0xFFB050, 0.65f * burn);
                    fire.end();
                }
                ArenaInk.text(g, Component.m_237115_(unit.key()), left ? gx + 12 : gx - 12,
                    y + rowH / 2 - 7, 0.92f, 0xF1E6D2, ra, align, true);
            }

            // The sponsor's card, when it is drawn for this round.
            int sponsor = left ? series.sponsorLeft() : series.sponsorRight();
            int when = left ? series.sponsorRoundLeft() : series.sponsorRoundRight();
            // A side with no picks gets Long.MAX_VALUE, so its sponsor card never appears.
            long spAt = n > 0 ? plan.sponsor(side.ordinal()) * 50L : Long.MAX_VALUE;
            if (sponsor >= 0 && when == series.round() && age >= spAt) {
                // The gasp plays once per side per stage; receive() clears these flags on each
                // change.
                if (!sponsorHeard[side.ordinal()]) {
                    sponsorHeard[side.ordinal()] = true;
                    ArenaCrowdAudio.gasp();
                }
                float sa = ease((age - spAt) / 400f) * out;
                Component label = Component.m_237110_("gui.fantasyweapons.ember_arena.series.sponsor_drawn",
                    Component.m_237115_(EmberArenaKinds.Sponsor.values()[sponsor].key()));
                float lw = ArenaInk.width(label, 0.85f) + 14;
                float y = top - 20;
                float lx = left ? x0 : x1 - lw;
                HudPainter b = HudPainter.begin(g, false);
                b.rect(lx, y, lx + lw, y + 14, 0x2A1E08, 0.95f * sa);
                b.line(lx, y + 0.5f, lx + lw, y + 0.5f, 1, 0xE8C27A, sa);
                b.line(lx, y + 13.5f, lx + lw, y + 13.5f, 1, 0xE8C27A, sa);
                b.end();
                // A flash as the card lands.
                HudPainter glow = HudPainter.begin(g, true);
                // The landing flash fades over 700, while the card's own fade-in takes 400.
                float flash = 1 - Mth.m_14036_((age - spAt) / 700f, 0, 1);
                glow.glow(lx + lw / 2, y + 7, lw * 0.7f, 16 + 20 * flash, 0xE8C27A, 0.25f * sa + 0.4f * flash, 0);
                glow.end();
                ArenaInk.text(g, label, lx + lw / 2, y + 3.5f, 0.85f, 0xE8C27A, sa, 0, true);
            }
        }
        // One tick per newly revealed lot.
        if (shown > revealed) {
            // Several lots landing in one frame still give one tick. The pitch rises with the
            // count: the third lot plays at 0.9 + 0.04*3 = 1.02.
            revealed = shown;
            ArenaBroadcast.play(ArenaSounds.STATS_TICK.get(), 0.9f + 0.04f * shown, 0.9f);
        }
    }

    // ---- 幕间:比分 + 战绩 ----------------------------------------------------------------------

    private static void intermission(GuiGraphics g, int width, int height, long age) {
        // Fades in and out over 450 at each end of the packet's stageTicks.
        long total = series.stageTicks() * 50L;
        float in = ease(age / 450f);
        float out = age > total - 450 ? Mth.m_14036_((total - age) / 450f, 0, 1) : 1;
        float a = in * out;
        float cx = width / 2f;
        float cy = height * 0.42f;

        // Scale from height/70 through Mth.m_14036_ with 3.0 and 6.0. At height 280, big is 4 and
        // the band is 88 tall.
        float big = Mth.m_14036_(height / 70f, 3.0f, 6.0f);
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, 0x050403, 0.6f * a);
        float h = big * 22;
        p.rectH(cx - width * 0.4f, cy - h / 2, cx, cy + h / 2, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 0f,
            0x0D0B0A, 0.92f * a);
        p.rectH(cx, cy - h / 2, cx + width * 0.4f, cy + h / 2, 0x0D0B0A, 0.92f * a,
            ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0f);
        p.end();

        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.score"),
            cx, cy - h / 2 + 5, 0.8f, 0x9A8E7E, a, 0, false);
        Component score = Component.m_237113_(series.winsLeft() + "  :  " + series.winsRight());
        // outlined() returns the drawn width, which places the team names just outside the score.
        float sw = ArenaInk.outlined(g, score, cx, cy - big * 4, big, 0xE8C27A, 0x120A06, a, 0);
        // Team names, small and colour-matched, outside the figures.
        float nameScale = big * 0.36f;
        // With big 4, the names use scale 1.44 and sit at cy - 16 + 18 - 6.48 = cy - 4.48.
        float nameY = cy - big * 4 + big * 4.5f - nameScale * 4.5f;
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT),
            cx - sw / 2 - big * 2.5f, nameY, nameScale, ArenaInk.bright(EmberArenaKinds.Side.LEFT), 0x120A06, a, 1);
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT),
            cx + sw / 2 + big * 2.5f, nameY, nameScale, ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 0x120A06, a, -1);

        // The records so far.
        List<EmberTournamentPacket.RoundView> records = series.records();
        // The record chips are 74 wide with gaps of 4, centred. 3 records span 3*78 - 4 = 230, so
        // x0 = cx - 115.
        float chipW = 74, x0 = cx - (records.size() * (chipW + 4) - 4) / 2;
        float y = cy + h / 2 + 8;
        for (int i = 0; i < records.size(); i++) {
            EmberTournamentPacket.RoundView r = records.get(i);
            float x = x0 + i * (chipW + 4);
            // The bottom stripe takes the left or right side colour for winner 0 or 1, and the
            // fixed 0x9A8E7E for any other value.
            int c = r.winner() == 0 ? EmberArenaKinds.Side.LEFT.color
                : r.winner() == 1 ? EmberArenaKinds.Side.RIGHT.color : 0x9A8E7E;
            HudPainter q = HudPainter.begin(g, false);
            q.rect(x, y, x + chipW, y + 22, 0x0D0B0A, 0.88f * a);
            q.rect(x, y + 20, x + chipW, y + 22, c, a);
            q.end();
            ArenaInk.text(g, ordinal(r.round()), x + chipW / 2, y + 3, 0.7f, 0xF1E6D2, a, 0, false);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.finish."
                + r.finish().name().toLowerCase(java.util.Locale.ROOT)), x + chipW / 2, y + 12,
                0.62f, 0x9A8E7E, a, 0, false);
        }

        // The coming round and its rule.
        Component next = Component.m_237110_("gui.fantasyweapons.ember_arena.series.next",
            roundLine(series, series.round()));
        // The next-round line appears 700 after the stage starts, on top of the stage fade.
        ArenaInk.text(g, next, cx, y + 32, 0.95f, 0xE8C27A, a * ease((age - 700) / 400f), 0, true);
    }

    // ---- 闭幕:冠军时刻 + 数据卡 ----------------------------------------------------------------

    private static void closing(GuiGraphics g, int width, int height, long age) {
        // Three phases by age: the champion card until 4500; then the champion plate until 14000,
        // with its own age starting at 0; then the stats sheet for the rest of stageTicks.
        if (age < CARD_MS) champion(g, width, height, age);
        else if (age < CHAMPION_MS) {
            championPlate(g, width, height, age - CARD_MS, CHAMPION_MS - CARD_MS);
        }
        else sheet(g, width, height, age - CHAMPION_MS, series.stageTicks() * 50L - CHAMPION_MS);
    }

    private static void championPlate(GuiGraphics g, int width, int height, long age, long length) {
        // champion() of 1 is the right side; any other value shows the left.
        EmberArenaKinds.Side side = series.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        float a = ease(age / 300f) * (age > length - 300 ? Mth.m_14036_((length - age) / 300f, 0, 1) : 1);
        if (a <= 0.01f) return;
        Component title = Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion",
            ArenaBroadcast.sideName(side));
        Component score = Component.m_237113_(series.winsLeft() + " : " + series.winsRight());
        // The plate's top is at 9% of the height, but never less than 18.
        float cx = width / 2f, y = Math.max(18, height * 0.09f);
        float w = ArenaInk.width(title, 2f) + 80;
        HudPainter p = HudPainter.begin(g, false);
        p.rectH(cx - w / 2, y, cx, y + 46, 0x0D0B0A, 0f, ArenaInk.deep(side), 0.95f * a);
        p.rectH(cx, y, cx + w / 2, y + 46, ArenaInk.deep(side), 0.95f * a, 0x0D0B0A, 0f);
        p.rectH(cx - w / 2, y, cx, y + 1.5f, 0xE8C27A, 0f, 0xE8C27A, a);
        p.rectH(cx, y, cx + w / 2, y + 1.5f, 0xE8C27A, a, 0xE8C27A, 0f);
        p.end();
        ArenaInk.outlined(g, title, cx, y + 6, 2f, ArenaInk.bright(side), 0x120A06, a, 0);
        ArenaInk.text(g, score, cx, y + 32, 0.9f, 0xE8C27A, a, 0, true);
    }

    private static void champion(GuiGraphics g, int width, int height, long age) {
        int winner = series.champion();
        EmberArenaKinds.Side side = winner == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        // The card fades in over 500 and out over its last 500 before CARD_MS.
        float in = ease(age / 500f);
        float out = age > CARD_MS - 500 ? Mth.m_14036_((CARD_MS - age) / 500f, 0, 1) : 1;
        float a = in * out;
        float cx = width / 2f, cy = height * 0.45f;
        float big = Mth.m_14036_(height / 70f, 3.0f, 6.5f);

        // A band in the champion's colour, opening from the centre.
        float h = big * 30;
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, 0x050403, 0.55f * a);
        float half = width / 2f * in;
        p.rectH(cx - half, cy - h / 2, cx, cy + h / 2, ArenaInk.deep(side), 0f, ArenaInk.deep(side), 0.95f * a);
        p.rectH(cx, cy - h / 2, cx + half, cy + h / 2, ArenaInk.deep(side), 0.95f * a, ArenaInk.deep(side), 0f);
        p.rectH(cx - half, cy - h / 2, cx, cy - h / 2 + 2, 0xE8C27A, 0f, 0xE8C27A, a);
        p.rectH(cx, cy - h / 2, cx + half, cy - h / 2 + 2, 0xE8C27A, a, 0xE8C27A, 0f);
        p.rectH(cx - half, cy + h / 2 - 2, cx, cy + h / 2, 0xE8C27A, 0f, 0xE8C27A, a);
        p.rectH(cx, cy + h / 2 - 2, cx + half, cy + h / 2, 0xE8C27A, a, 0xE8C27A, 0f);
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, cy, width * 0.35f, h, 0xE8C27A, 0.16f * a, 0);
        // Rising sparks, scattered by a hash of their index.
        float t = age / 1000f;
        // There are 46 sparks. Each one's column and speed come from a fixed function of its
        // index, so they are the same every frame. Every third spark (16 in all) uses the side
        // colour.
        for (int i = 0; i < 46; i++) {
            float seed = i * 12.9898f;
            float fx = cx + (Mth.m_14187_(Mth.m_14031_(seed) * 43758.5f) - 0.5f) * width * 0.8f;
            float speed = 18 + 30 * Mth.m_14187_(Mth.m_14031_(seed * 1.7f) * 2131.3f);
            // Height rises from the band's bottom with t*speed. The fade below makes a spark
            // brightest at the band centre and gone 0.8h away from it.
            float fy = cy + h / 2 - Mth.m_14187_(t * speed / h + Mth.m_14187_(seed)) * h * 1.4f;
            float fade = Mth.m_14036_(1 - Math.abs(fy - cy) / (h * 0.8f), 0, 1);
            glow.glow(fx, fy, 2.2f, i % 3 == 0 ? side.color : 0xE8C27A, 0.7f * a * fade);
        }
        glow.end();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion_of",
            Component.m_237115_(series.format())), cx, cy - h / 2 + 8, 0.9f, 0xF1E6D2, a, 0, true);
        ArenaInk.outlined(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion",
            ArenaBroadcast.sideName(side)), cx, cy - big * 5, big, ArenaInk.bright(side), 0x120A06, a, 0);
        // The final score fades in starting 800 after the card starts.
        ArenaInk.outlined(g, Component.m_237113_(series.winsLeft() + " : " + series.winsRight()),
            cx, cy + big * 7, big * 0.55f, 0xE8C27A, 0x120A06, a * ease((age - 800) / 500f), 0);
        g.m_280168_().m_85849_();

    }

    /**
     * age and total are measured from CHAMPION_MS, so the sheet fades out over the last 600 of the
     * closing stage.
     */
    private static void sheet(GuiGraphics g, int width, int height, long age, long total) {
        float in = ease(age / 500f);
        float out = age > total - 600 ? Mth.m_14036_((total - age) / 600f, 0, 1) : 1;
        float a = in * out;
        List<EmberTournamentPacket.RoundView> records = series.records();
        // The sheet is at most 520 wide. Its height fits the header, one 16-high row per record
        // and the MVP line: 3 records give 70 + 48 + 40 = 158.
        float w = Math.min(width - 24, 520), x0 = (width - w) / 2, rowH = 16;
        float h = 70 + records.size() * rowH + 40;
        float y0 = Math.max(16, (height - h) / 2);

        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, 0x050403, 0.6f * a);
        p.rect(x0, y0, x0 + w, y0 + h, 0x0D0B0A, 0.93f * a);
        p.line(x0, y0 + 0.5f, x0 + w, y0 + 0.5f, 1, 0xE8C27A, a);
        p.line(x0, y0 + h - 0.5f, x0 + w, y0 + h - 0.5f, 1, 0x9A7434, a);
        p.end();

        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.sheet"),
            x0 + w / 2, y0 + 8, 1.4f, 0xE8C27A, 0x120A06, a, 0);
        ArenaInk.text(g, Component.m_237119_().m_7220_(ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT))
            .m_130946_("  " + series.winsLeft() + " : " + series.winsRight() + "  ")
            .m_7220_(ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT)), x0 + w / 2, y0 + 24,
            0.85f, 0xF1E6D2, a, 0, false);

        // 表头。
        float[] col = {0.02f, 0.15f, 0.30f, 0.42f, 0.54f, 0.64f, 0.78f};
        String[] heads = {"round", "rule", "winner", "finish", "time", "damage", "mvp"};
        float hy = y0 + 40;
        for (int c = 0; c < heads.length; c++)
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.col." + heads[c]),
                x0 + w * col[c], hy, 0.66f, 0x9A8E7E, a, -1, false);
        HudPainter rule = HudPainter.begin(g, false);
        rule.line(x0 + 8, hy + 10, x0 + w - 8, hy + 10, 0.6f, 0x9A7434, 0.8f * a);
        rule.end();

        for (int i = 0; i < records.size(); i++) {
            EmberTournamentPacket.RoundView r = records.get(i);
            // Row i starts 300 + 180*i into the sheet; with 3 records, the last row starts at 660.
            float ra = ease((age - 300 - i * 180) / 300f) * out;
            float y = hy + 15 + i * rowH;
            // The row of the series MVP's round is highlighted.
            boolean best = i == series.seriesMvp();
            if (best) {
                HudPainter q = HudPainter.begin(g, false);
                q.rect(x0 + 4, y - 3, x0 + w - 4, y + rowH - 4, 0x2A1E08, 0.8f * ra);
                q.end();
            }
            EmberArenaKinds.Side winner = r.winner() == 0 ? EmberArenaKinds.Side.LEFT
                : r.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
            ArenaInk.text(g, ordinal(r.round()), x0 + w * col[0], y, 0.72f, 0xF1E6D2, ra, -1, false);
            ArenaInk.text(g, ruleText(new EmberTournamentPacket.RoundRule(r.size(), r.damage(), 0)),
                x0 + w * col[1], y, 0.72f, 0xF1E6D2, ra, -1, false);
            ArenaInk.text(g, winner == null ? Component.m_237115_("gui.fantasyweapons.ember_arena.series.no_winner")
                    : ArenaBroadcast.sideName(winner), x0 + w * col[2], y, 0.72f,
                winner == null ? 0x9A8E7E : ArenaInk.bright(winner), ra, -1, false);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.finish."
                + r.finish().name().toLowerCase(java.util.Locale.ROOT)), x0 + w * col[3], y, 0.72f, 0xF1E6D2, ra, -1, false);
            ArenaInk.text(g, Component.m_237113_(ArenaInk.clock(r.ticks())), x0 + w * col[4], y, 0.72f, 0xF1E6D2, ra, -1, false);
            ArenaInk.text(g, Component.m_237113_(Math.round(r.dealtLeft()) + " / " + Math.round(r.dealtRight())),
                x0 + w * col[5], y, 0.72f, 0xF1E6D2, ra, -1, false);
            if (r.mvpSide() >= 0) {
                // floorMod 2 maps the side value to LEFT or RIGHT. A negative mvpSide is excluded
                // above, and that row shows no MVP.
                EmberArenaKinds.Side ms = EmberArenaKinds.Side.values()[Math.floorMod(r.mvpSide(), 2)];
                ArenaInk.text(g, unitName(r.mvpUnit(), r.mvpIndex()), x0 + w * col[6], y, 0.72f,
                    ArenaInk.bright(ms), ra, -1, false);
            }
        }

        // The series MVP line.
        int mvp = series.seriesMvp();
        // Drawn only when seriesMvp points inside the record list; otherwise there is no MVP line.
        if (mvp >= 0 && mvp < records.size()) {
            EmberTournamentPacket.RoundView r = records.get(mvp);
            // Starts 400 after the last row's start; with 3 records that is 300 + 540 + 400 =
            // 1240.
            float ma = ease((age - 300 - records.size() * 180 - 400) / 400f) * out;
            EmberArenaKinds.Side ms = EmberArenaKinds.Side.values()[Math.floorMod(r.mvpSide(), 2)];
            float y = y0 + h - 26;
            ArenaInk.outlined(g, Component.m_237113_("MVP"), x0 + w / 2 - 6, y,
                1.2f, 0xE8C27A, 0x120A06, ma, 1);
            ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.mvp_line",
                unitName(r.mvpUnit(), r.mvpIndex()), ordinal(r.round()), Math.round(r.mvpDealt()), r.mvpKills()),
                x0 + w / 2 + 4, y + 2, 0.85f, ArenaInk.bright(ms), ma, -1, true);
        }
    }

    /**
     * Cubic ease-out applied after Mth.m_14036_ with 0 and 1. For example, 0.5 gives 1 - 0.125 =
     * 0.875, while 0 and 1 map to themselves.
     */
    private static float ease(float x) { x = Mth.m_14036_(x, 0, 1); return 1 - (1 - x) * (1 - x) * (1 - x); }
}
