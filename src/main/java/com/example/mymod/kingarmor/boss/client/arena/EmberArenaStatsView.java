package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds the latest arena report and draws it in one of two sizes: a slim strip along the
 * screen's edge, or a full table.
 */
public final class EmberArenaStatsView {

    enum Mode { OFF, SLIM, TABLE }

    private static EmberArenaStatsPacket stats;

    static Mode mode = Mode.OFF;

    /** Cycles the three sizes: hidden, slim strip, full table. */
    static void cycle() {
        // The order runs OFF, SLIM, TABLE, then wraps back to OFF.
        mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
    }

    private EmberArenaStatsView() {
        // Client store and renderer.
    }

    /** Stores a report received from the server. */
    public static void receive(EmberArenaStatsPacket packet) {
        stats = packet;
    }

    static boolean has() {
        // A report with no rows counts as nothing to show, so render draws nothing for it.
        return stats != null && !stats.rows().isEmpty();
    }

    /** Drops the stored report and hides the view. */
    static void forget() {
        stats = null;
        mode = Mode.OFF;
    }

    static EmberArenaStatsPacket stats() {
        return stats;
    }

    /**
     * The unit name, with <b>#n</b> appended when the row's index is above one, otherwise
     * <b>×n</b> when it has several members.
     */
    static Component unitName(EmberArenaStatsPacket.RowView row) {
        // floorMod wraps an out-of-range or negative unit id into the table instead of throwing;
        // -1 maps to the last kind.
        Component name = Component.m_237115_(EmberArenaKinds.Unit.values()[Math.floorMod(
                row.unit(), EmberArenaKinds.Unit.values().length)].key());
        // The index takes priority: a row with index 2 and three members shows only " #2".
        if (row.index() > 1) {
            return Component.m_237119_().m_7220_(name).m_130946_(" #" + row.index());
        }
        if (row.members() > 1) {
            return Component.m_237119_().m_7220_(name).m_130946_(" ×" + row.members());
        }
        return name;
    }

    /** The translated name of a skill. */
    static Component skillName(String key) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.skill." + key);
    }

    private static String number(float v) {
        // At 10000 and above the value shows in thousands with one decimal, so 12345 gives
        // "12.3k". Below that it is rounded, so 9999.6 gives "10000". The separator follows the
        // default locale.
        return v >= 10000f ? String.format("%.1fk", v / 1000f) : String.valueOf(Math.round(v));
    }

    /** Draws the report for the current mode. */
    static void render(GuiGraphics g, Font font, int width, int height) {
        if (!has() || mode == Mode.OFF) {
            return;
        }
        if (mode == Mode.SLIM) {
            slim(g, font, width, height);
            return;
        }
        table(g, font, width, height);
    }

    /**
     * The slim strip: for each side a total line, then its units with damage drawn as bars,
     * healing as a thin bar beneath, and the damage share as a number at the end of each bar.
     * Each side is capped at a quarter of the screen's height.
     */
    private static void slim(GuiGraphics g, Font font, int width, int height) {
        // best is the top damage across both sides, so bars compare between sides. Rows whose side
        // is not 0 or 1 are skipped and left out of every total.
        float best = 0f;
        float all = 0f;
        float[] dealt = new float[2];
        List<List<EmberArenaStatsPacket.RowView>> bySide = List.of(new ArrayList<>(), new ArrayList<>());
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            if (row.side() < 0 || row.side() > 1) {
                continue;
            }
            bySide.get(row.side()).add(row);
            best = Math.max(best, row.dealt());
            dealt[row.side()] += row.dealt();
            all += row.dealt();
        }
        int lineH = 8;
        int w = 84;
        // Each side gets about a quarter of the screen height in 8-pixel lines: height 240 gives
        // 240/2/8/2 = 7 units. Every side shows at least one.
        int perSide = Math.max(1, height / 2 / lineH / 2);
        int rows = 0;
        for (List<EmberArenaStatsPacket.RowView> list : bySide) {
            // The extra 1 is the side's total line.
            rows += 1 + Math.min(list.size(), perSide);
        }
        int h = rows * lineH + 10;
        int x = width - w - 2;
        // The strip is centred vertically, but its top never goes above y = 30.
        int y = Math.max(30, height / 2 - h / 2);
        g.m_280509_(x, y, x + w, y + h, 0x60100A08);
        int cy = y + 3;
        for (int s = 0; s < 2; s++) {
            EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[s];
            int color = 0xFF000000 | side.color;
            g.m_280509_(x, cy + 1, x + w, cy + 2, color);
            // The percentage is left out when nothing was dealt, since dividing by zero would give
            // NaN.
            String total = number(dealt[s]) + (all > 0f ? " " + Math.round(dealt[s] / all * 100f) + "%" : "");
            tiny(g, font, EmberArenaClient.sideName(side), x + 2, cy + 3, color);
            tinyRight(g, font, Component.m_237113_(total), x + w - 2, cy + 3, 0xFFEDE3D2);
            cy += lineH + 1;
            List<EmberArenaStatsPacket.RowView> list = bySide.get(s);
            for (int i = 0; i < list.size() && i < perSide; i++) {
                EmberArenaStatsPacket.RowView row = list.get(i);
                // A unit whose standing is zero or less is drawn greyed.
                boolean down = row.standing() <= 0;
                // The best unit fills all 82 pixels; one with half of best's damage fills 41.
                int filled = best <= 0f ? 0 : Math.round((w - 2) * row.dealt() / best);
                g.m_280509_(x + 1, cy, x + 1 + filled, cy + lineH - 1,
                        down ? 0x30807060 : (color & 0x00FFFFFF) | 0x48000000);
                // Healing as a thin bar along the bottom of the row, on the same scale as damage.
                int mended = best <= 0f ? 0 : Math.min(w - 2, Math.round((w - 2) * row.healed() / best));
                if (mended > 0) {
                    g.m_280509_(x + 1, cy + lineH - 3, x + 1 + mended, cy + lineH - 1, 0xC060D070);
                }
                int tone = down ? 0xFF7A6E64 : 0xFFE6DAC6;
                tiny(g, font, unitName(row), x + 3, cy + 1, tone);
                String value = number(row.dealt()) + (all > 0f
                        ? " " + Math.round(row.dealt() / all * 100f) + "%" : "");
                tinyRight(g, font, Component.m_237113_(value), x + w - 2, cy + 1, tone);
                cy += lineH;
            }
            cy += 2;
        }
    }

    /** Draws {@code text} at 0.6 scale with shadow, with its position in full-size pixels. */
    private static void tiny(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        // Push and pop keep the scale and translation from leaking into later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
        g.m_280614_(font, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    private static void tinyRight(GuiGraphics g, Font font, Component text, int edge, int y, int color) {
        // The width is measured at 0.6 scale and rounded up, so the text ends at or before the
        // edge.
        tiny(g, font, text, edge - (int) Math.ceil(font.m_92852_(text) * 0.6f), y, color);
    }

    /**
     * The full table. One fixed column grid shared by both sides, so the numbers line up down
     * both columns and the eye reads across.
     */
    private static void table(GuiGraphics g, Font font, int width, int height) {
        // The table is at most 236 wide and never more than half the screen minus 8.
        int w = Math.min(236, width / 2 - 8);
        int x = width - w - 6;
        int y = 30;

        // One pass for the grid's own totals: the damage shares and the bar scale.
        float best = 0f;
        float all = 0f;
        float[] dealt = new float[2];
        float[] taken = new float[2];
        int[] kills = new int[2];
        List<List<EmberArenaStatsPacket.RowView>> bySide = List.of(new ArrayList<>(), new ArrayList<>());
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            if (row.side() < 0 || row.side() > 1) {
                continue; // rows with an unknown side are skipped
            }
            bySide.get(row.side()).add(row);
            best = Math.max(best, row.dealt());
            dealt[row.side()] += row.dealt();
            taken[row.side()] += row.taken();
            kills[row.side()] += row.kills();
            all += row.dealt();
        }

        // Column anchors, right edges except the unit name: numbers align on digits, and a
        // right edge does that without a monospace font.
        final int kx, tx, sx, dx;
        kx = x + w - 8;
        tx = x + w - 34;
        sx = x + w - 72;
        dx = x + w - 104;

        int rowH = 24; // two lines per unit: the numbers, and the skill mix beneath
        int bandH = 14;
        // The 30-pixel top, 40 for header and margin, and two bands are taken off first. Height
        // 360 gives (360-30-40-28)/24/2 = 5 units per side.
        int perSide = (height - y - 40 - 2 * bandH) / rowH / 2;
        perSide = Math.max(1, perSide);

        int h = 30;
        for (List<EmberArenaStatsPacket.RowView> list : bySide) {
            // Each side adds its band, a 2-pixel gap, its shown rows, and 10 for the "more" line
            // when rows are hidden. These must match the cy steps in the loop below.
            h += bandH + 2 + Math.min(list.size(), perSide) * rowH
                    + (list.size() > perSide ? 10 : 0);
        }
        g.m_280509_(x, y, x + w, y + h, 0xC0100A08); // panel
        g.m_280509_(x, y, x + w, y + 1, 0xFFE0A040); // brass rule

        // Headline: a live report or the last one.
        EmberArenaKinds.State state = EmberArenaClient.state == null
                ? EmberArenaKinds.State.EDIT : EmberArenaClient.state.state();
        Component title = Component.m_237115_(state == EmberArenaKinds.State.FIGHT
                ? "gui.fantasyweapons.ember_arena.stats.live" : "gui.fantasyweapons.ember_arena.stats.last");
        g.m_280614_(font, title, x + 6, y + 4, 0xFFF1E3C8, false);
        Component hint = Component.m_237115_("gui.fantasyweapons.ember_arena.stats.close");
        small(g, font, hint, x + w - 6 - (int) (font.m_92852_(hint) * 0.75F), y + 6, 0xFF8E8274);

        int hy = y + 18;
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.dealt"), dx, hy, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.share"), sx, hy, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.taken"), tx, hy, 0xFF9A8E7E);
        smallRight(g, font, Component.m_237115_("gui.fantasyweapons.ember_arena.stats.col.kills"), kx, hy, 0xFF9A8E7E);
        g.m_280509_(x + 4, y + 27, x + w - 4, y + 28, 0x40FFFFFF);

        int cy = y + 30;
        for (int s = 0; s < 2; s++) {
            EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[s];
            int color = 0xFF000000 | side.color;

            // Side band: badge, name, and the side's totals in one line.
            g.m_280509_(x + 3, cy, x + w - 3, cy + bandH, (side.color & 0x00FFFFFF) | 0x50000000);
            g.m_280509_(x + 3, cy, x + 6, cy + bandH, color);
            g.m_280614_(font, EmberArenaClient.sideName(side), x + 10, cy + 3, 0xFFFFFFFF, true);
            right(g, font, number(dealt[s]), dx, cy + 3, 0xFFFFFFFF);
            right(g, font, all > 0f ? Math.round(dealt[s] / all * 100f) + "%" : "-", sx, cy + 3, 0xFFFFFFFF);
            right(g, font, number(taken[s]), tx, cy + 3, 0xFFE6DAC6);
            right(g, font, String.valueOf(kills[s]), kx, cy + 3, 0xFFE6DAC6);
            cy += bandH + 2;

            List<EmberArenaStatsPacket.RowView> list = bySide.get(s);
            for (int i = 0; i < list.size() && i < perSide; i++) {
                row(g, font, list.get(i), new Columns(x, w, kx, tx, sx, dx),
                        cy, best, all, color, i);
                cy += rowH;
            }
            if (list.size() > perSide) {
                small(g, font, Component.m_237110_("gui.fantasyweapons.ember_arena.stats.more",
                        new Object[]{list.size() - perSide}), x + 10, cy, 0xFF8E8274);
                cy += 10;
            }
        }
    }

    /** Right-aligned column anchors, shared by every line of the table. */
    private record Columns(int x, int w, int kills, int taken, int share, int dealt) {}

    /** One unit's line: a damage bar, the numbers, and its skill mix beneath. */
    private static void row(GuiGraphics g, Font font, EmberArenaStatsPacket.RowView row,
            Columns c, int y, float best, float all, int color, int i) {
        boolean down = row.standing() <= 0;
        int left = c.x() + 5;
        int rightEdge = c.x() + c.w() - 5;

        // The stripe shading alternates by position within the side and restarts at each side.
        g.m_280509_(left, y, rightEdge, y + 22, i % 2 == 0 ? 0x38FFFFFF : 0x24FFFFFF);

        // Damage dealt, scaled to the best unit.
        int filled = best <= 0f ? 0 : Math.round((rightEdge - left) * row.dealt() / best);
        g.m_280509_(left, y, left + filled, y + 12,
                down ? 0x40908070 : (color & 0x00FFFFFF) | 0x60000000);
        // Healing as a thin sliver along the bottom of the damage bar, on the same scale.
        int mended = best <= 0f ? 0 : Math.min(rightEdge - left,
                Math.round((rightEdge - left) * row.healed() / best));
        if (mended > 0) {
            g.m_280509_(left, y + 10, left + mended, y + 12, 0xD060D070);
        }
        g.m_280509_(left, y, left + 2, y + 22, down ? 0xFF5A4E46 : color); // standing rail

        int tone = down ? 0xFF8A7E72 : 0xFFF4EADA;
        g.m_280614_(font, unitName(row), left + 5, y + 2, tone, true); // numbered if repeated

        // Healed reads as a green note after the name rather than a column of its own.
        if (row.healed() >= 1f) {
            // The note starts 4 pixels past the end of the name.
            g.m_280056_(font, "+" + number(row.healed()), left + 9 + font.m_92852_(unitName(row)), y + 2, 0xFF7EDC8A, true);
        }
        right(g, font, number(row.dealt()), c.dealt(), y + 2, tone);
        // Share of all damage dealt by both sides.
        right(g, font, all > 0f ? Math.round(row.dealt() / all * 100f) + "%" : "-", c.share(), y + 2, tone);
        right(g, font, number(row.taken()), c.taken(), y + 2, down ? 0xFF8A7E72 : 0xFFC8BCAA);
        right(g, font, String.valueOf(row.kills()), c.kills(),
                y + 2, row.kills() > 0 ? 0xFFF0C060 : 0xFF8A7E72);

        // Skill mix: up to four skills, each as a percentage of the unit's damage, in the order
        // the report lists them. Room is measured at the small scale the line is drawn at.
        int room = (int) ((rightEdge - left - 10) / 0.75F);
        Component line = Component.m_237119_();
        int listed = 0;
        for (EmberArenaStatsPacket.SkillView skill : row.skills()) {
            // A unit that dealt nothing lists no skills, which avoids dividing by zero below.
            if (listed == 4 || row.dealt() <= 0f) {
                break;
            }
            Component next = Component.m_237119_().m_7220_(line)
                    .m_130946_(listed > 0 ? "   " : "")
                    .m_7220_(skillName(skill.key()))
                    .m_130946_(" " + Math.round(skill.amount() / row.dealt() * 100f) + "%");
            // Stop at what fits rather than run past the panel edge.
            if (font.m_92852_(next) > room) {
                break;
            }
            line = next;
            listed++;
        }
        small(g, font, line, left + 7, y + 13, down ? 0xFF7A6E64 : 0xFFB8AC9C);
    }

    /** Right-aligned text in the full-size font. */
    private static void right(GuiGraphics g, Font font, String text, int edge, int y, int color) {
        g.m_280056_(font, text, edge - font.m_92895_(text), y, color, true);
    }

    private static void smallRight(GuiGraphics g, Font font, Component text, int edge, int y, int color) {
        small(g, font, text, edge - (int) (font.m_92852_(text) * 0.75F), y, color);
    }

    /** Draws {@code text} at 0.75 scale with its position expressed in full-size pixels. */
    private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        // Unlike tiny, small text is drawn without shadow.
        g.m_280614_(font, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }
}
