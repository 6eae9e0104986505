/*
 * Draws the end-of-match result on the HUD, in phases set by the time since
 * ArenaBroadcast.endedAt. Up to CARD, a ribbon opens from the centre with the winner heading, the
 * match time, the MVP figure and MVP stats. Over the next 500 the card fades out. After that it
 * shows either the summary panel or a small strip under ArenaScoreboard.bottom. best finds the MVP
 * row through mvp, works out its share of its side's damage, and looks up its body among the state
 * packet's units for the figure and name.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The result card shown after a match ends: a ribbon naming the winner (or a
 * draw), the match time, the MVP figure with its stats, and afterwards either
 * the summary panel or a small strip under the scoreboard.
 */
final class ArenaResult {

    /** After this the result card starts fading out. */
    private static final long CARD = 8_500L;
    /**
     * Set on the first check log and never cleared here, so that log line prints only once.
     */
    private static boolean logged;

    private ArenaResult() {}

    static void render(GuiGraphics g, int w, int h, float partial) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        // Time since the match ended, in the same units as CARD; if negative, nothing is drawn.
        long t = Util.m_137550_() - ArenaBroadcast.endedAt;
        if (t < 0) return;
        // Past CARD + 500 the card's fade-out has finished.
        if (t > CARD + 500) {
            // Once the card has faded: the summary panel if it is up, else the
            // strip (outside a series).
            if (summaryShowing(t)) { ArenaSummary.render(g, w, h); return; }
            if (!ArenaSeries.active()) strip(g, s, w);
            return;
        }
        // k opens the card over the first 320 with a cubic ease-out; e.g. t = 160 gives v = 0.5
        // and k = 1 - 0.125 = 0.875.
        float k = ease(t / 320.0f);
        // fade stays 1 until CARD, then falls linearly to 0 at CARD + 500; e.g. t = 8750 gives
        // 0.5.
        float fade = t > CARD ? 1 - (t - CARD) / 500.0f : 1;
        // Winner code 0 is LEFT and 1 is RIGHT; any other value is a draw, drawn in gold instead
        // of a side colour.
        EmberArenaKinds.Side winner = s.winner() == 0 ? EmberArenaKinds.Side.LEFT
                : s.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;

        float cy = h * 0.56f;
        float ribH = Math.max(86, h * 0.26f);
        // The half-width grows with k, so the ribbon spreads outward from the centre line.
        float half = w / 2.0f * k;
        float cx = w / 2.0f;
        int col = winner == null ? 0xE8C27A : winner.color;
        int deep = winner == null ? 0x1A140E : ArenaInk.deep(winner);

        HudPainter p = HudPainter.begin(g, false);
        // Each row is drawn as two mirrored halves whose gradients fade toward the outer ends: the
        // body runs dark to the deep colour, the top band uses the side colour and the bottom band
        // uses gold.
        p.rectH(cx - half, cy - ribH / 2, cx, cy + ribH / 2, 0x0D0B0A, 0, deep, 0.92f * fade);
        p.rectH(cx, cy - ribH / 2, cx + half, cy + ribH / 2, deep, 0.92f * fade, 0x0D0B0A, 0);
        p.rectH(cx - half, cy - ribH / 2, cx, cy - ribH / 2 + 1.5f, col, 0, col, fade);
        p.rectH(cx, cy - ribH / 2, cx + half, cy - ribH / 2 + 1.5f, col, fade, col, 0);
        p.rectH(cx - half, cy + ribH / 2 - 1.5f, cx, cy + ribH / 2, 0xE8C27A, 0, 0xE8C27A, 0.85f * fade);
        p.rectH(cx, cy + ribH / 2 - 1.5f, cx + half, cy + ribH / 2, 0xE8C27A, 0.85f * fade, 0xE8C27A, 0);
        p.end();

        Best best = best(s);
        // The MVP figure stands on the winner's side of the ribbon, in its
        // victory pose, with the MVP labels beside it.
        boolean rightWon = winner == EmberArenaKinds.Side.RIGHT;
        // A draw uses the left-hand spot, the same as a LEFT win.
        float figX = rightWon ? w * 0.76f : w * 0.24f;
        float figH = h * 0.34f;
        // best sets entity only when the body it found is alive, so a dead or missing MVP gets
        // labels but no figure.
        if (best != null && best.entity != null) {
            float tt = (float) (t / 50.0);
            HudPainter hp = HudPainter.begin(g, true);
            hp.glow(figX, cy + ribH / 2 - figH * 0.45f, figH * 0.45f, figH * 0.6f,
                    0xE8C27A, 0.18f * fade * k, 0);
            hp.end();
            // The pose is staged again every frame.
            ArenaPoses.stageVictory(best.entity, tt);
            // The feet rest just above the ribbon's bottom edge, and the scale figH / height makes
            // every figure figH tall; the ±24 argument flips with the winning side.
            ArenaFigure.draw(g, best.entity, figX, cy + ribH / 2 - 2,
                    figH / ArenaFigure.height(best.entity), rightWon ? 24 : -24,
                    4, 1, fade * k);
        }

        // The matching pop is after the series tail, so all text here is raised by the z offset.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 450);   // text above the figure
        Component head = winner == null ? Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.draw")
                : Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.wins", ArenaBroadcast.sideName(winner));
        // Heading scale follows the screen height within 2..4; e.g. h = 250 gives 2.5 and h = 480
        // gives 4.
        float hs = Mth.m_14036_(h / 100.0f, 2, 4);
        ArenaInk.outlined(g, head, cx, cy - ribH / 2 + 7, hs,
                winner == null ? 0xE8C27A : ArenaInk.bright(winner), 0x120A06, fade * k, 0);
        Component time = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.time",
                ArenaInk.clock(ArenaBroadcast.clock(partial)));
        // The time line sits below the heading, offset by 9 × hs for the heading's scaled height.
        float tYear = cy - ribH / 2 + 10 + 9 * hs;
        ArenaInk.text(g, time, cx, tYear, 0.85f, 0xF1E6D2, fade * k, 0, true);

        if (best != null) {
            // Labels sit 0.32 × figH from the figure toward the screen centre, and align flips
            // with the side.
            float bx = rightWon ? figX - figH * 0.32f : figX + figH * 0.32f;
            int align = rightWon ? 1 : -1;
            // At least 14 below the time line, otherwise 36 above the ribbon's bottom edge.
            float bTop = Math.max(tYear + 14, cy + ribH / 2 - 36);
            float lw = ArenaInk.outlined(g, Component.m_237113_("MVP"), bx, bTop, 1.15f,
                    0xE8C27A, 0x120A06, fade * k, align);
            // The name is placed beside the MVP label, using the label's returned width plus a 6
            // gap, on the side chosen by align.
            ArenaInk.text(g, best.name, bx + (align < 0 ? lw + 6 : -lw - 6), bTop + 1,
                    1, ArenaInk.bright(best.side), fade * k, align, true);
            Component line = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.mvp_line",
                    Math.round(best.row.dealt()), best.share, best.row.kills());
            ArenaInk.text(g, line, bx, bTop + 12, 0.75f, 0xF1E6D2, fade * k, align, false);
            // Only the first skill row is named.
            if (!best.row.skills().isEmpty()) {
                Component art = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.mvp_art",
                        ArenaInk.skillName(best.row.skills().get(0).key()));
                ArenaInk.text(g, art, bx, bTop + 21, 0.75f, 0xE8C27A, fade * k, align, false);
            }
        }

        if (!ArenaSeries.active()) {
            // The hint fades in between t = 1500 and 2100, then follows the card's fade.
            float aFade = Mth.m_14036_((t - 1500) / 600.0f, 0, 1);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.after"),
                    cx, cy + ribH / 2 + 5, 0.75f, 0x9A8E7E, aFade * fade, 0, true);
        } else {
            // In a series: how the last round finished and the series score.
            EmberTournamentPacket series = ArenaSeries.state();
            if (series != null && !series.records().isEmpty()) {
                // Only the newest round record is described; its finish name is lower-cased with
                // Locale.ROOT so the key stays the same whatever the user's locale.
                EmberTournamentPacket.RoundView last = series.records().get(series.records().size() - 1);
                Component tail = Component.m_237110_("gui.fantasyweapons.ember_arena.series.after",
                        Component.m_237115_("gui.fantasyweapons.ember_arena.series.finish."
                                + last.finish().name().toLowerCase(Locale.ROOT)),
                        series.winsLeft(), series.winsRight());
                // The series line fades in sooner, between t = 900 and 1400.
                float aFade = Mth.m_14036_((t - 900) / 500.0f, 0, 1);
                ArenaInk.text(g, tail, cx, cy + ribH / 2 + 5, 0.8f,
                        0xE8C27A, aFade * fade, 0, true);
            }
        }
        g.m_280168_().m_85849_();
        if (ArenaBroadcast.CHECK && !logged) {
            logged = true;
            LogUtils.getLogger()
                    .info("ARENA BROADCAST mvp {} entity={}", best == null ? "-" : best.name.getString(),
                            best == null ? "-" : best.entity);
        }
    }

    /**
     * The summary panel shows after the card has faded, for as long as
     * {@link ArenaSummary#show()} says (or as forced), but only once a stats
     * sheet is available.
     */
    static boolean summaryShowing(long t) {
        // Never shown before the card has faded or without a stats sheet; forced overrides the
        // timing, otherwise the panel stays for ArenaSummary.show() after CARD + 500.
        if (t <= CARD + 500 || EmberArenaStatsView.stats() == null) return false;
        if (ArenaSummary.forced != null) return ArenaSummary.forced;
        return t < CARD + 500 + ArenaSummary.show();
    }

    static boolean summaryShowing() {
        // The same test, at the current time.
        return summaryShowing(Util.m_137550_() - ArenaBroadcast.endedAt);
    }

    /** The quiet residue once the ribbon's gone. */
    private static void strip(GuiGraphics g, EmberArenaStatePacket s, int w) {
        EmberArenaKinds.Side winner = s.winner() == 0 ? EmberArenaKinds.Side.LEFT
                : s.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
        Component head = winner == null ? Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.draw")
                : Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.wins", ArenaBroadcast.sideName(winner));
        Component line = Component.m_237119_().m_7220_(head).m_130946_("   ")
                .m_7220_(Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.after"));
        // Text width at scale 0.8 plus 16 padding; the 12-high bar fades toward both ends, with a
        // 1-high underline in the winner's colour.
        float lw = ArenaInk.width(line, 0.8f) + 16;
        float y = ArenaScoreboard.bottom + 4;
        float cx = w / 2.0f;
        HudPainter p = HudPainter.begin(g, false);
        p.rectH(cx - lw / 2, y, cx, y + 12, 0x0D0B0A, 0, 0x0D0B0A, 0.8f);
        p.rectH(cx, y, cx + lw / 2, y + 12, 0x0D0B0A, 0.8f, 0x0D0B0A, 0);
        int col = winner == null ? 0xE8C27A : winner.color;
        p.rectH(cx - lw / 2, y + 11, cx, y + 12, col, 0, col, 0.9f);
        p.rectH(cx, y + 11, cx + lw / 2, y + 12, col, 0.9f, col, 0);
        p.end();
        ArenaInk.text(g, line, cx, y + 2.5f, 0.8f, 0xF1E6D2, 1, 0, false);
    }

    /**
     * entity is null unless alive; share is a whole percent of the side's damage.
     */
    private record Best(EmberArenaStatsPacket.RowView row,
            LivingEntity entity, Component name,
            EmberArenaKinds.Side side, int share) {}

    /**
     * MVP = the winning side's most-damaging unique unit, else its
     * most-damaging soldier row. On a draw both sides are considered.
     */
    static EmberArenaStatsPacket.RowView mvp(EmberArenaStatePacket s, EmberArenaStatsPacket sheet) {
        if (sheet == null) return null;
        // A null state becomes code 2, which is treated as a draw, so rows from both sides
        // compete.
        int wSide = s == null ? 2 : s.winner();
        EmberArenaStatsPacket.RowView mvp = null, bestSoldier = null;
        for (EmberArenaStatsPacket.RowView r : sheet.rows()) {
            if ((wSide == 0 || wSide == 1) && r.side() != wSide) continue;
            // floorMod keeps any unit code in range; e.g. -1 maps to the last unit kind.
            boolean unique = EmberArenaKinds.Unit.values()[Math.floorMod(r.unit(),
                    EmberArenaKinds.Unit.values().length)].unique;
            // The strict > keeps the earlier row when two rows dealt the same damage.
            if (unique && (mvp == null || r.dealt() > mvp.dealt())) mvp = r;
            if (!unique && (bestSoldier == null || r.dealt() > bestSoldier.dealt())) bestSoldier = r;
        }
        // Any unique unit beats every soldier row, whatever the damage.
        return mvp != null ? mvp : bestSoldier;
    }

    private static Best best(EmberArenaStatePacket s) {
        EmberArenaStatsPacket sheet = EmberArenaStatsView.stats();
        if (sheet == null || sheet.rows().isEmpty()) return null;
        EmberArenaStatsPacket.RowView mvp = mvp(s, sheet);
        // No MVP when nobody on the chosen side dealt damage.
        if (mvp == null || mvp.dealt() <= 0) return null;
        // The MVP's own damage is part of this total, so the share is at most 100 unless some rows
        // have negative damage.
        float sideDealt = 0;
        for (EmberArenaStatsPacket.RowView r : sheet.rows())
            if (r.side() == mvp.side()) sideDealt += r.dealt();
        EmberArenaKinds.Unit u = EmberArenaKinds.Unit.values()[Math.floorMod(mvp.unit(),
                EmberArenaKinds.Unit.values().length)];
        EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[Math.floorMod(mvp.side(), 2)];
        // Find the MVP's body in the level for the figure and its name.
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity entity = null;
        // Prefer the first living match, else the first one found.
        EmberArenaStatePacket.UnitView named = null;
        int seen = 0;
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            if (v.side() != mvp.side() || v.unit() != mvp.unit()) continue;
            // For a unique unit only the mvp.index()-th matching view is tried (minimum 1); e.g.
            // index 2 skips the first match.
            if (u.unique && ++seen != Math.max(1, mvp.index())) continue;
            Entity live =
                    mc.f_91073_.m_6815_(v.entityId());
            if (live instanceof LivingEntity li) {
                // Keeps the first body found, replaces it with a living one, and stops at the
                // first living match.
                if (entity == null || li.m_6084_()) { entity = li; named = v; }
                if (li.m_6084_()) break;
            }
            // A unique unit stops after its indexed view, whether that view resolved or not.
            if (u.unique) break;   // a unique unit has only its own indexed body
        }
        // With no body found, the unit kind's translation key is used as the name.
        Component name = named != null ? ArenaBroadcast.name(named) : Component.m_237115_(u.key());
        // Soldier rows add their member count, e.g. " ×5".
        if (!u.unique) name = Component.m_237119_().m_7220_(name).m_130946_(" ×" + mvp.members());
        // Rounded percent; e.g. 300 dealt out of 1200 for the side gives 25.
        int pct = sideDealt <= 0 ? 0 : Math.round(mvp.dealt() / sideDealt * 100);
        return new Best(mvp, entity != null && entity.m_6084_() ? entity : null, name, side, pct);
    }

    private static float ease(float v) {
        v = Mth.m_14036_(v, 0, 1);
        // Cubic ease-out on the clamped value: v = 0.5 gives 0.875 and v = 1 gives 1.
        return 1 - (1 - v) * (1 - v) * (1 - v);
    }
}
