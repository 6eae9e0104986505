/*
 * Draws the end-of-engagement statistics sheet each frame from the latest stats and state packets.
 * Every animation is timed from the first frame that found both packets. render sums each side's
 * rows, with the side number taken modulo 2, and sorts each side's rows by damage dealt. It then
 * draws the backdrop, header, comparison lanes, two columns and, late in the sheet, the trend
 * page, all inside a 640 by 360 canvas scaled to fit the screen. Static fields carry the open
 * time, the number of row ticks played and the user's forced visibility from frame to frame.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The engagement summary: a header naming the winner, a comparison block for both sides,
 * and two columns whose damage bars grow in staggered waves while their tallies count up.
 */
final class ArenaSummary {

    /**
     * Holds only static members and is never instantiated.
     */
    private ArenaSummary() {
    }

    /** Visible length of a solo engagement's sheet, in real milliseconds. */
    static final long SHOW = 16_000L;
    /** Visible length of a sheet during a series, in real milliseconds. */
    static final long SHOW_SERIES = 15_500L;
    /** How long the trend page holds at the end of the sheet. */
    static final long TREND_MS = 6_000L;

    /** This sheet's visible length, in real milliseconds; shorter while a series is running. */
    static long show() {
        // During a series the sheet closes 500 ms sooner, and the trend page starts 500 ms sooner
        // with it.
        return ArenaSeries.active() ? SHOW_SERIES : SHOW;
    }

    /**
     * Virtual canvas size. Every coordinate in header, compare and column is in this space and is
     * mapped to the screen by the scale and offset computed in render.
     */
    private static final float VW = 640f;
    private static final float VH = 360f;
    /**
     * Delay between successive rows landing. Row i of a column appears at 450 + i * 90 ms.
     */
    private static final long ROW_GAP = 90L;
    /**
     * Time a row's bar and numbers take to count up from zero to their full value.
     */
    private static final long COUNT_UP = 750L;

    /** {@code null} for automatic timing, otherwise the user's forced visibility. */
    static Boolean forced;

    /**
     * Zero means not yet opened. The next render stamps it, resets the tick count and plays the
     * fanfare.
     */
    private static long openedAt;
    /**
     * Number of row ticks played so far. It also raises each tick's pitch.
     */
    private static int ticked;
    /**
     * Only spaces ticks at least 55 ms apart. reset and toggle leave it alone.
     */
    private static long lastTick;

    /**
     * Returns to automatic timing and makes the next render restart the animation and replay the
     * fanfare.
     */
    static void reset() {
        forced = null;
        openedAt = 0L;
        ticked = 0;
    }

    /**
     * Flip the sheet against the visibility actually on screen rather than the held
     * decision. Forcing it open restarts its animation.
     */
    static void toggle(boolean visibleNow) {
        // The new forced value is the opposite of what is shown. Hiding a visible sheet keeps its
        // timing, but opening a hidden one clears openedAt so the animation replays.
        forced = !visibleNow;
        if (forced) {
            openedAt = 0L;
            ticked = 0;
        }
    }

    /**
     * One drawn row: the packet row, its resolved display name, its side, and whether it carries
     * the MVP marker.
     */
    private record Line(EmberArenaStatsPacket.RowView row, Component name,
                        EmberArenaKinds.Side side, boolean mvp) {
    }

    static void render(GuiGraphics g, int screenW, int screenH) {
        EmberArenaStatsPacket sheet = EmberArenaStatsView.stats();
        EmberArenaStatePacket s = EmberArenaClient.state;
        // With either packet missing nothing is drawn and openedAt stays unset, so the animation
        // only starts once both have arrived.
        if (sheet == null || s == null) {
            return;
        }

        long now = Util.m_137550_();
        if (openedAt == 0L) {
            openedAt = now;
            ticked = 0;
            // Fanfare when the sheet first opens.
            ArenaBroadcast.play(ArenaSounds.STATS_OPEN.get(), 1.0f, 0.8f);
        }

        long age = now - openedAt;
        // Fade-in over the first 450 ms. At age 225 the eased value is 1 - 0.5³ = 0.875.
        float in = ease(age / 450f);

        List<Line> left = new ArrayList<>();
        List<Line> right = new ArrayList<>();
        float[] total = new float[2];
        float[] taken = new float[2];
        int[] kills = new int[2];
        int[] standing = new int[2];
        int[] members = new int[2];

        // Bar widths are relative to the highest damage dealt by any row of this sheet.
        EmberArenaStatsPacket.RowView mvp = ArenaResult.mvp(s, sheet);
        // Starting at 1 keeps the later divisions by best finite even when every row dealt zero.
        float best = 1f;
        for (EmberArenaStatsPacket.RowView row : sheet.rows()) {
            best = Math.max(best, row.dealt());
        }

        for (EmberArenaStatsPacket.RowView row : sheet.rows()) {
            // Any side number folds onto 0 (left) or 1 (right). For example, 2 becomes 0 and -1
            // becomes 1.
            int side = Math.floorMod(row.side(), 2);
            total[side] += row.dealt();
            taken[side] += row.taken();
            kills[side] += row.kills();
            standing[side] += row.standing();
            members[side] += row.members();

            // The MVP marker also requires positive damage, so a zero-damage MVP row shows no gold
            // underline or label.
            Line line = new Line(row, EmberArenaStatsView.unitName(row),
                    EmberArenaKinds.Side.values()[side], row == mvp && row.dealt() > 0f);
            (side == 0 ? left : right).add(line);
        }
        // Highest damage first, so row 0 of each column is its top dealer and gets the stronger
        // tint.
        Comparator<Line> byDamage = Comparator.comparingDouble(
                (Line l) -> l.row.dealt()).reversed();
        left.sort(byDamage);
        right.sort(byDamage);

        // Uniform fit with letterboxing. For 1280x1024, scale = min(2, 2.84) = 2, ox = 0 and oy =
        // (1024 - 720) / 2 = 152.
        float scale = Math.min(screenW / VW, screenH / VH);
        float ox = (screenW - VW * scale) / 2f;
        float oy = (screenH - VH * scale) / 2f;

        // The backdrop is drawn in screen coordinates before the canvas transform, so it covers
        // the full screen and not only the letterboxed canvas.
        HudPainter back = HudPainter.begin(g, false);
        // Dim the whole screen, then tint each half toward its side's colour.
        back.rect(0, 0, screenW, screenH, 0x050404, 0.94f * in);
        back.rectH(0, 0, screenW * 0.5f, screenH, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 0.55f * in,
                0x050404, 0f);
        back.rectH(screenW * 0.5f, 0, screenW, screenH, 0x050404, 0f,
                ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0.55f * in);
        back.end();

        // From here on, drawing is offset by (ox, oy) and scaled by scale, so canvas coordinates
        // land on screen. The last call in render pairs with this first one.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);

        // Winner 0 is left and 1 is right. Any other value gives no WIN badge and marks no column
        // as won.
        EmberArenaKinds.Side winner = s.winner() == 0 ? EmberArenaKinds.Side.LEFT
                : s.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
        header(g, winner, in, scale);

        // The trend page takes over for the last stretch of the sheet; when forced open,
        // the sheet alternates between the columns and the trend page.
        long pageAt = show() - TREND_MS;
        // With no trend data the page never shows. Automatically it takes over after pageAt, which
        // is 16000 - 6000 = 10000 ms for a solo sheet. When forced open, time runs in 7000 ms
        // periods and every odd period, such as 7000 to 13999 ms, shows the trend page.
        boolean trend = ArenaTrend.has() && (Boolean.TRUE.equals(forced) ? (age / 7000L) % 2L == 1L : age > pageAt);
        // When forced, trendAge restarts each period so the swap animates again. Otherwise it
        // counts from pageAt and is only used once trend is true.
        long trendAge = Boolean.TRUE.equals(forced) ? age % 7000L : age - pageAt;
        // Crossfade over 350 ms. Columns and lanes fade with in * (1 - swap), the trend page with
        // in * swap, and once swap reaches 1 the columns are skipped entirely.
        float swap = trend ? ease(trendAge / 350f) : 0f;

        if (swap < 1f) {
            compare(g, total, kills, standing, members, in * (1f - swap), age, scale);
        }

        int rows = Math.max(left.size(), right.size());
        // Rows share the space below the compare block, within a minimum and maximum height.
        float rowH = Mth.m_14036_(206f / Math.max(1, rows), 16f, 27f);

        if (swap < 1f) {
            // Columns start at x 14 and 330 and are each 296 wide, leaving a gap at the canvas
            // centre.
            column(g, left, EmberArenaKinds.Side.LEFT, 14f, best, total[0], rowH, age,
                    winner == EmberArenaKinds.Side.LEFT, scale);
            column(g, right, EmberArenaKinds.Side.RIGHT, 330f, best, total[1], rowH, age,
                    winner == EmberArenaKinds.Side.RIGHT, scale);
        }

        if (trend) {
            ArenaTrend.render(g, in * swap, trendAge, scale);
        }

        // One escalating tick per row as it lands - the sheet speaks while it writes
        int landed = (int) Math.min(rows, Math.max(0L, (age - 450L) / ROW_GAP + 1L));
        // At most one tick per frame and at least 55 ms apart, so ticks can trail the landings but
        // catch up one at a time. Pitch rises 0.04 per tick; the fifth tick plays at 1.1.
        if (landed > ticked && now - lastTick > 55L) {
            ticked++;
            lastTick = now;
            ArenaBroadcast.play(ArenaSounds.STATS_TICK.get(), 0.9f + ticked * 0.04f, 0.45f);
        }

        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.keys"),
                320f, 348f, 0.72f, 0x9A8E7E, in, 0, false);

        // Undoes the canvas transform set up before the header.
        g.m_280168_().m_85849_();
    }

    /**
     * Draws the title band, subtitle with broadcast clock, each side's name with its army beneath,
     * and a WIN badge beside the winner's name.
     */
    private static void header(GuiGraphics g, EmberArenaKinds.Side winner, float in, float scale) {
        HudPainter p = HudPainter.begin(g, false, scale);
        // Two gradients meet at canvas centre 320, dark in the middle and fading to nothing at 120
        // and 520. A thin gold rule beneath them fades the same way.
        p.rectH(120, 10, 320, 46, 0x0D0B0A, 0f, 0x0D0B0A, 0.85f * in);
        p.rectH(320, 10, 520, 46, 0x0D0B0A, 0.85f * in, 0x0D0B0A, 0f);
        p.rectH(120, 45, 320, 46.5f, 0xE8C27A, 0f, 0xE8C27A, in);
        p.rectH(320, 45, 520, 46.5f, 0xE8C27A, in, 0xE8C27A, 0f);
        p.end();

        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.title"),
                320f, 13f, 2f, 0xE8C27A, 0x120A06, in, 0);
        // Subtitle carrying the broadcast clock.
        Component sub = Component.m_237110_("gui.fantasyweapons.ember_arena.summary.sub",
                ArenaInk.clock(ArenaBroadcast.clock(0f)));
        ArenaInk.text(g, sub, 320f, 33f, 0.8f, 0xF1E6D2, in, 0, false);

        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            boolean left = side == EmberArenaKinds.Side.LEFT;
            // Each side's name is anchored 24 units in from its edge, with the alignment flag
            // mirrored between -1 on the left and 1 on the right.
            float x = left ? 24f : VW - 24f;

            float w = ArenaInk.outlined(g, ArenaBroadcast.sideName(side), x, 14f, 2f,
                    ArenaInk.bright(side), 0x120A06, in, left ? -1 : 1);
            Component army = EmberArenaClient.sideName(side);
            ArenaInk.text(g, army, x, 34f, 0.75f, 0x9A8E7E, in, left ? -1 : 1, false);

            if (winner == side) {
                // The badge is placed from the name width the call returned: 8 units past the name
                // on the left, or 8 units plus its 26-unit width before it on the right. For x 616
                // and w 60, bx = 522.
                float bx = left ? x + w + 8f : x - w - 8f - 26f;
                HudPainter p2 = HudPainter.begin(g, false, scale);
                p2.rect(bx, 15f, bx + 26f, 29f, side.color, in);
                p2.end();
                // Centred at bx + 13, the middle of the 26-wide badge.
                ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.win"),
                        bx + 13f, 18f, 0.85f, 0xFFFFFF, in, 0, false);
            }
        }
    }

    /** Three comparison lanes: damage, kills, and standing swept out toward their ratio. */
    private static void compare(GuiGraphics g, float[] total, int[] kills, int[] standing,
                                int[] members, float in, long age, float scale) {
        // The lanes start sweeping 250 ms after opening and finish at 1000 ms. Before that, k is
        // 0, every divider sits at the centre and every number reads 0.
        float k = ease((age - 250L) / 750f);
        String[] labels = {"damage", "kills", "standing"};
        float[][] values = {{total[0], total[1]}, {kills[0], kills[1]}, {standing[0], standing[1]}};

        for (int i = 0; i < 3; i++) {
            float y = 54f + i * 13f;
            float a = values[i][0], b = values[i][1];
            // Left side's fraction of the lane. 300 against 100 gives 0.75; both zero gives an
            // even 0.5.
            float share = (a + b <= 0f) ? 0.5f : a / (a + b);

            HudPainter p = HudPainter.begin(g, false, scale);
            float x0 = 200f, x1 = 440f;
            // The divider moves from the centre toward the share as k grows. With share 0.75 and k
            // 1 it sits at 200 + 240 * 0.75 = 380.
            float mid = x0 + (x1 - x0) * (0.5f + (share - 0.5f) * k);
            p.rect(x0, y + 8.5f, x1, y + 11f, 0x000000, 0.6f * in);
            p.rectH(x0, y + 8.5f, mid, y + 11f, ArenaInk.bright(EmberArenaKinds.Side.LEFT), in,
                    EmberArenaKinds.Side.LEFT.color, in);
            p.rectH(mid, y + 8.5f, x1, y + 11f, EmberArenaKinds.Side.RIGHT.color, in,
                    ArenaInk.bright(EmberArenaKinds.Side.RIGHT), in);
            p.rect(mid - 0.6f, y + 7f, mid + 0.6f, y + 12.5f, 0xFFFFFF, in);
            p.end();

            // The standing lane shows survivors over members, such as 3/5, counting up. The other
            // lanes go through number().
            String la = (i == 2) ? Math.round(a * k) + "/" + members[0] : number(a * k);
            String lb = (i == 2) ? Math.round(b * k) + "/" + members[1] : number(b * k);
            ArenaInk.text(g, Component.m_237113_(la), x0 - 6f, y + 4.5f, 0.85f,
                    ArenaInk.bright(EmberArenaKinds.Side.LEFT), in, 1, true);
            ArenaInk.text(g, Component.m_237113_(lb), x1 + 6f, y + 4.5f, 0.85f,
                    ArenaInk.bright(EmberArenaKinds.Side.RIGHT), in, -1, true);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary." + labels[i]),
                    VW / 2f, y - 0.5f, 0.7f, 0xF1E6D2, in, 0, false);
        }
    }

    private static void column(GuiGraphics g, List<Line> lines, EmberArenaKinds.Side side, float x0,
                               float best, float sideTotal, float rowH, long age, boolean won, float scale) {
        // Column layout, relative to x0: name at 22, a 64-wide damage bar from 118 to 182, then
        // the dealt, share, kills and taken columns, with taken right-aligned to the column's
        // edge.
        float w = 296f;
        float top = 108f;
        float in = ease(age / 450f);

        float nameX = x0 + 22f;
        float barX0 = x0 + 118f, barX1 = x0 + 182f;
        float dmgX = x0 + 220f;
        float shareX = x0 + 246f;
        float killX = x0 + 266f;
        float takenX = x0 + w - 4f;

        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.dealt"),
                dmgX, top - 9f, 0.68f, 0x9A8E7E, in, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.share"),
                shareX, top - 9f, 0.68f, 0x9A8E7E, in, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.kills"),
                killX, top - 9f, 0.68f, 0x9A8E7E, in, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.taken"),
                takenX, top - 9f, 0.68f, 0x9A8E7E, in, 1, false);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // Each row waits 450 ms plus 90 ms per place in the sorted order, so row 3 first
            // appears at 720 ms.
            long rowAge = age - 450L - i * ROW_GAP;
            if (rowAge < 0L) {
                continue;
            }

            // land (260 ms) drives alpha and the slide-in. count (750 ms) scales the bars and
            // every number on the row.
            float land = ease(rowAge / 260f);
            float count = ease(rowAge / (float) COUNT_UP);
            // Each row slides in from its column's outer edge; the numbers travel with the bar.
            float slide = (1f - land) * (side == EmberArenaKinds.Side.LEFT ? -30f : 30f);
            float y = top + i * rowH;
            // A row whose standing is zero is drawn greyed: a grey accent strip, glyph and name.
            boolean down = line.row.standing() == 0;
            // floorMod keeps any unit number inside the Unit values, wrapping out-of-range values.
            EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[Math.floorMod(line.row.unit(),
                    EmberArenaKinds.Unit.values().length)];

            // Relative to the best row across both sides, so bar lengths compare between columns.
            // The best row fills all 64 units.
            float frac = line.row.dealt() / best;

            HudPainter p = HudPainter.begin(g, false, scale);
            float rx0 = x0 + slide, rx1 = x0 + w + slide;
            // The top damage dealer's row gets a stronger side tint (0.85 against 0.65).
            p.rectH(rx0, y, rx1, y + rowH - 2f, ArenaInk.deep(side), (i == 0 ? 0.85f : 0.65f) * land,
                    0x0D0B0A, 0.55f * land);
            p.rect(rx0, y, rx0 + 2.5f, y + rowH - 2f, down ? 0x4A3E36 : side.color, land);
            if (line.mvp) {
                // Fading gold underline for the MVP's row
                p.rectH(rx0, y + rowH - 2.8f, rx1, y + rowH - 2f, 0xE8C27A, land, 0xE8C27A, 0f);
            }

            ArenaInk.glyph(p, unit, rx0 + 12f, y + rowH / 2f - 1f, 3.4f,
                    down ? 0x5A4E46 : ArenaInk.bright(side), land);

            float by = y + rowH / 2f - 3.5f;
            p.rect(barX0 + slide, by, barX1 + slide, by + 5f, 0x000000, 0.55f * land);
            p.rectH(barX0 + slide, by, barX0 + slide + (barX1 - barX0) * frac * count, by + 5f,
                    ArenaInk.bright(side), land, side.color, land);

            // Healing as a thin line above the damage bar, on the same scale
            float mended = Math.min(1f, line.row.healed() / best);
            if (mended > 0f) {
                p.rect(barX0 + slide, by - 2.2f, barX0 + slide + (barX1 - barX0) * mended * count, by - 0.4f,
                        0x6EDC7C, land);
            }
            p.end();

            // Tall rows put the name in the upper band to leave room for the skill line;
            // short rows centre it
            float nameY = (rowH >= 22f) ? y + 3.5f : y + rowH / 2f - 4.5f;
            float nw = ArenaInk.text(g, line.name, nameX + slide, nameY, 0.8f,
                    down ? 0x8A7E70 : 0xF1E6D2, land, -1, false);
            if (line.mvp) {
                ArenaInk.outlined(g, Component.m_237113_("MVP"), nameX + slide + nw + 5f, nameY,
                        0.7f, 0xE8C27A, 0x120A06, land, -1);
            }

            // The skill line needs rowH of at least 22, which happens with nine or fewer rows
            // (nine give 22.9, ten give 20.6).
            if (rowH >= 22f && !line.row.skills().isEmpty()) {
                // Up to two skills with their share of the row's damage, then healing
                Component artLine = Component.m_237119_();
                int n = 0;
                for (EmberArenaStatsPacket.SkillView skill : line.row.skills()) {
                    if (n == 2) {
                        break;
                    }
                    if (n > 0) {
                        artLine = Component.m_237119_().m_7220_(artLine).m_130946_("  ");
                    }
                    // A skill's share of the row's own damage: 250 of 1000 gives 25. A row with no
                    // damage shows 0% and never divides.
                    int pct = line.row.dealt() <= 0f ? 0
                            : Math.round(skill.amount() / line.row.dealt() * 100f);
                    // Each step builds a fresh component holding the line so far plus the next
                    // skill name and percentage.
                    artLine = Component.m_237119_().m_7220_(artLine)
                            .m_7220_(ArenaInk.skillName(skill.key()))
                            .m_130946_(" " + pct + "%");
                    n++;
                }
                // Healing under 1 is left off the line. Otherwise it counts up in green with the
                // rest of the row.
                if (line.row.healed() >= 1f) {
                    artLine = Component.m_237119_().m_7220_(artLine)
                            .m_7220_(Component.m_237113_("  +" + number(line.row.healed() * count))
                                    .m_130938_(s -> s.m_178520_(0x7EDC8A)));
                }
                ArenaInk.text(g, artLine, nameX + slide, y + 13.5f, 0.66f, 0xE8C27A, land * 0.9f, -1, false);
            }

            float numY = y + rowH / 2f - 4f;
            ArenaInk.text(g, Component.m_237113_(number(line.row.dealt() * count)), dmgX + slide, numY, 0.85f,
                    ArenaInk.bright(side), land, 1, true);
            // The row's share of its side's damage, counting up. 400 of 1600 reads 25% once count
            // reaches 1.
            int share = sideTotal <= 0f ? 0 : Math.round(line.row.dealt() / sideTotal * 100f * count);
            ArenaInk.text(g, Component.m_237113_(share + "%"), shareX + slide, numY + 0.5f, 0.7f, 0xF1E6D2, land, 1, false);
            ArenaInk.text(g, Component.m_237113_(String.valueOf(Math.round(line.row.kills() * count))),
                    killX + slide, numY + 0.5f, 0.7f, 0xF1E6D2, land, 1, false);
            ArenaInk.text(g, Component.m_237113_(number(line.row.taken() * count)), takenX + slide, numY + 0.5f, 0.7f, 0x9A8E7E, land, 1, false);
        }
    }

    /**
     * Rounded value with thousands separators; from 100,000 up it switches to kilo
     * notation with one decimal.
     */
    private static String number(float v) {
        // 1234.6 gives "1,235". 99,999 stays "99,999". 123,456 gives "123.5k". Locale.ROOT fixes
        // the comma and the decimal point whatever the user's locale.
        int n = Math.round(v);
        return n >= 100_000 ? String.format(Locale.ROOT, "%.1fk", n / 1000f)
                : String.format(Locale.ROOT, "%,d", n);
    }

    /**
     * Cubic ease-out clamped to 0..1. An input of 0.5 gives 0.875, and anything past 1 stays 1.
     */
    private static float ease(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }
}
