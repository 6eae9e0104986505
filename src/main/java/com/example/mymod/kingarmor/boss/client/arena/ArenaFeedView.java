/*
 * Keeps a short-lived kill feed and a single fall banner for the arena HUD, both built from
 * unit-fall events. fall() resolves the victim and killer through ArenaBroadcast, pushes a Fall
 * record onto the front of the shared static list, and, for a unique victim, makes it the banner
 * and plays the kill sound. render() is called each frame: it drops expired entries, then draws
 * the feed stacked under the scoreboard and, while still young, the banner. All state is static,
 * and clear() resets it together with the scoreboard.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The kill feed down the right edge, and the full-width banner shown when a unique
 *  unit falls. Those falls also play the kill sound. */
final class ArenaFeedView {
    /**
     * One feed line's data, captured when the fall arrives; killer and killerSide may be null, and
     * at is the Util clock reading used for every age calculation below.
     */
    private record Fall(Component killer, EmberArenaKinds.Side killerSide, Component victim,
                        EmberArenaKinds.Side victimSide, String skill, boolean knight, long at) {}

    private static final List<Fall> FEED = new ArrayList<>();
    /**
     * The current banner entry; it is replaced by the next unique fall, and render() simply stops
     * drawing it once it is BAND_LIFE old.
     */
    private static Fall band;
    private static final long FEED_LIFE = 7000;
    private static final long BAND_LIFE = 2800;
    private static final int FEED_MAX = 6;

    private ArenaFeedView() {}

    static void clear() {
        FEED.clear();
        band = null;
        ArenaScoreboard.clear();
    }

    /**
     * A victim the broadcast cannot resolve is ignored outright. The killer side comes from the
     * resolved killer unit when there is one; otherwise killerSide is masked to its low bit and
     * used as a Side ordinal, and a negative value leaves the side unknown (null).
     */
    static void fall(int victimId, int killerId, int killerSide, String skill) {
        EmberArenaStatePacket.UnitView victim = ArenaBroadcast.view(victimId);
        if (victim == null) return;
        EmberArenaStatePacket.UnitView killer = ArenaBroadcast.view(killerId);
        EmberArenaKinds.Side vs = ArenaBroadcast.side(victim);
        EmberArenaKinds.Side ks = killer != null ? ArenaBroadcast.side(killer)
                : killerSide >= 0 ? EmberArenaKinds.Side.values()[killerSide & 1] : null;
        boolean knight = ArenaBroadcast.unit(victim).unique;
        Fall f = new Fall(killer == null ? null : ArenaBroadcast.name(killer), ks,
                ArenaBroadcast.name(victim), vs, skill, knight, Util.m_137550_());
        // Newest entries go to index 0, so they draw at the top; the loop trims from the end, so a
        // seventh fall drops the oldest.
        FEED.add(0, f);
        while (FEED.size() > FEED_MAX) FEED.remove(FEED.size() - 1);
        ArenaTrend.fall(vs, knight);
        if (knight) {
            band = f;
            ArenaBroadcast.play(ArenaSounds.KILL.get(), 1.0f, 1.0f);
        }
    }

    static void render(GuiGraphics g, int width, int height) {
        long now = Util.m_137550_();
        // Pruning happens here, once per frame, so entries older than FEED_LIFE disappear even if
        // no new fall arrives.
        FEED.removeIf(f -> now - f.at > FEED_LIFE);
        feed(g, width, now);
        if (band != null) {
            if (now - band.at < BAND_LIFE) band(g, width, height, now);
        }
    }

    // ---- the kill feed, stacked from under the scoreboard ----

    private static void feed(GuiGraphics g, int width, long now) {
        if (FEED.isEmpty()) return;
        // The stack starts 6 below the scoreboard's bottom edge but never above y=30.
        float y = Math.max(ArenaScoreboard.bottom + 6, 30);
        float right = width - 6;
        float h = 12;
        for (Fall f : FEED) {
            long age = now - f.at;
            // Fade in over the first 180 of age and out over the last 600. For example, at age 90,
            // in is 0.5, so the line is half-transparent and shifted 12 right; at age 6700, out is
            // 0.5.
            float in = Mth.m_14036_(age / 180f, 0, 1);
            float out = age > FEED_LIFE - 600 ? (FEED_LIFE - age) / 600f : 1;
            float alpha = Math.min(in, out);
            float slide = (1 - in) * 24; // slides in from the right

            // Measure the line: killer, skill, arrow, victim.
            Component skill = ArenaInk.named(f.skill) ? ArenaInk.skillName(f.skill) : null;
            float kw = f.killer == null ? 0 : ArenaInk.width(f.killer, 0.75f);
            float sw = skill == null ? 0 : ArenaInk.width(skill, 0.62f);
            float vw = ArenaInk.width(f.victim, 0.75f);
            float gap = 6, pad = 10;
            // Total line width: padding, killer, skill and victim, with a gap only after parts
            // that are present, plus 8 each side of the victim. Example: kw=40, no skill, vw=30
            // gives 10+40+6+8+30+8 = 102.
            float w = pad + kw + (kw > 0 ? gap : 0) + sw + (sw > 0 ? gap : 0) + 8 + vw + 8;
            float x0 = right - w + slide;
            float x1 = right + slide;

            HudPainter p = HudPainter.begin(g, false);
            p.quad(x0 + 4, y, 0x0D0B0A, 0.78f * alpha, x1, y, 0x0D0B0A, 0.78f * alpha,
                    x1, y + h, 0x0D0B0A, 0.78f * alpha, x0, y + h, 0x0D0B0A, 0.78f * alpha);
            // Side stripe on the left: who did this.
            int accent = f.killerSide == null ? 0x8A7E70 : f.killerSide.color;
            p.quad(x0 + 4, y, accent, alpha, x0 + 6, y, accent, alpha,
                    x0 + 2, y + h, accent, alpha, x0, y + h, accent, alpha);
            if (f.knight) p.line(x0 + 4, y + h - 0.5f, x1, y + h - 0.5f, 1.0f, 0xE8C27A, 0.7f * alpha);
            // The kill mark: an arrow pointing at the victim's name.
            float sx = x1 - 8 - vw - 6;
            p.line(sx - 3, y + h / 2f, sx + 2, y + h / 2f, 1.2f, 0xE6DACA, 0.85f * alpha);
            p.tri(sx + 2, y + h / 2f - 2.2f, 0xE6DACA, 0.85f * alpha,
                    sx + 4.5f, y + h / 2f, 0xE6DACA, 0.85f * alpha,
                    sx + 2, y + h / 2f + 2.2f, 0xE6DACA, 0.85f * alpha);
            p.end();

            float tx = x0 + pad;
            if (f.killer != null) {
                ArenaInk.text(g, f.killer, tx, y + 2.6f, 0.75f,
                        ArenaInk.bright(f.killerSide), alpha, -1, false);
                tx += kw + gap;
            }
            if (skill != null) {
                ArenaInk.text(g, skill, tx, y + 3.6f, 0.62f, 0xE8C27A, alpha, -1, false);
            }
            // Victim name, right-aligned.
            ArenaInk.text(g, f.victim, x1 - 8, y + 2.6f, 0.75f,
                    ArenaInk.bright(f.victimSide), alpha * 0.9f, 1, false);
            // Rows are 14 apart, which is the 12-high row plus a 2 gap.
            y += h + 2;
        }
    }

    // ---- the leader band: a sweep across the screen, then the names ----

    private static void band(GuiGraphics g, int width, int height, long now) {
        Fall f = band;
        long age = now - f.at;
        // Cubic ease-out over 220: the band moves fast at first and slows as in nears 1.
        float in = Mth.m_14036_(age / 220f, 0, 1);
        in = 1 - (1 - in) * (1 - in) * (1 - in);
        float out = age > BAND_LIFE - 400 ? (BAND_LIFE - age) / 400f : 1;
        // Opacity depends only on the fade-out in the last 400; in drives the slide, not the
        // alpha.
        float alpha = Math.min(1, out);
        // Without a killer side, the band enters from the side opposite the victim's.
        EmberArenaKinds.Side from = f.killerSide != null ? f.killerSide : f.victimSide.other();
        float dir = from == EmberArenaKinds.Side.LEFT ? -1 : 1;
        float cy = height * 0.7f;
        float h = 26;
        // Example: with width 400 and a LEFT killer, the band starts at shift -240 when in=0 and
        // reaches 0 when in=1.
        float shift = dir * (1 - in) * width * 0.6f; // enters from the killer's side, settles centred

        HudPainter p = HudPainter.begin(g, false);
        int c = from.color;
        // The sweep: the killer side's tint across the band, fading out to both edges.
        p.rectH(shift, cy - h / 2, width / 2f + shift, cy + h / 2, 0x0D0B0A, 0,
                ArenaInk.deep(from), 0.88f * alpha);
        p.rectH(width / 2f + shift, cy - h / 2, width + shift, cy + h / 2,
                ArenaInk.deep(from), 0.88f * alpha, 0x0D0B0A, 0);
        p.rectH(shift, cy - h / 2, width / 2f + shift, cy - h / 2 + 1.2f, c, 0, c, alpha);
        p.rectH(width / 2f + shift, cy - h / 2, width + shift, cy - h / 2 + 1.2f, c, alpha, c, 0);
        p.rectH(shift, cy + h / 2 - 1.2f, width / 2f + shift, cy + h / 2, 0xE8C27A, 0, 0xE8C27A, 0.8f * alpha);
        p.rectH(width / 2f + shift, cy + h / 2 - 1.2f, width + shift, cy + h / 2, 0xE8C27A, 0.8f * alpha, 0xE8C27A, 0);
        p.end();

        Component verb = Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.felled");
        // The skill sits between the killer and the verb, so the band reports how the unit fell.
        Component skill = ArenaInk.named(f.skill) ? ArenaInk.skillName(f.skill) : null;
        float big = 1.25f;
        float mid = 0.9f;
        float kw = f.killer == null ? 0 : ArenaInk.width(f.killer, big);
        float sw = skill == null ? 0 : ArenaInk.width(skill, mid);
        float vbw = ArenaInk.width(verb, mid);
        float vw = ArenaInk.width(f.victim, big);
        float total = kw + (kw > 0 ? 10 : 0) + sw + (sw > 0 ? 10 : 0) + vbw + 10 + vw;
        float x = width / 2f - total / 2 + shift;
        float ty = cy - 5;
        if (f.killer != null) {
            ArenaInk.outlined(g, f.killer, x, ty - 1, big, ArenaInk.bright(f.killerSide), 0x120A06, alpha, -1);
            x += kw + 10;
        }
        if (skill != null) {
            ArenaInk.outlined(g, skill, x, ty + 1.5f, mid, 0xE8C27A, 0x120A06, alpha, -1);
            x += sw + 10;
        }
        ArenaInk.outlined(g, verb, x, ty + 1.5f, mid, 0xE6DACA, 0x120A06, alpha, -1);
        x += vbw + 10;
        ArenaInk.outlined(g, f.victim, x, ty - 1, big, ArenaInk.bright(f.victimSide), 0x120A06, alpha, -1);
    }
}
