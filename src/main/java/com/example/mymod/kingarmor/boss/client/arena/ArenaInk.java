package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Palette, text helpers and the unit glyphs shared by every broadcast panel.
 */
final class ArenaInk {

    static final int GOLD = 0xE8C27A;
    static final int GOLD_DEEP = 0x9A7434;
    static final int PAPER = 0xF1E6D2;
    static final int DIM = 0x9A8E7E;
    static final int PANEL = 0x0D0B0A;

    private ArenaInk() {
    }

    static int color(EmberArenaKinds.Side side) {
        return side.color;
    }

    /** Brighter than {@link #color(EmberArenaKinds.Side)}, for numbers and glyph cores. */
    static int bright(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? 0xFF8C6E : 0x93BCFF;
    }

    /** Deeper, for the slab behind the text. */
    static int deep(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? 0x3A0F0A : 0x0B1A36;
    }

    static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255 before it goes into the top byte, and any high byte in rgb is
        // masked off. Example: alpha 0.5 gives (int) 127.5 = 127 = 0x7F.
        return Mth.m_14045_((int) (alpha * 255.0F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Draws {@code text} at {@code scale}, left-aligned at {@code (x, y)} for a
     * negative {@code align}, centred for {@code 0}, right-aligned otherwise.
     *
     * @return the scaled width
     */
    static float text(GuiGraphics g, Component text, float x, float y, float scale, int rgb, float alpha, int align,
                      boolean shadow) {
        // Near-invisible text is skipped and reports width 0, so callers that lay out by the
        // returned width see nothing there.
        if (alpha <= 0.02F) {
            return 0.0F;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        float w = font.m_92852_(text) * scale;
        // With x = 100 and w = 40, the left edge is 100 for left-aligned, 80 for centred and 60
        // for right-aligned.
        float left = align < 0 ? x : align == 0 ? x - w / 2.0F : x - w;
        // Translate before scale, so the text is drawn at the origin in scaled space. Every push
        // here must be matched by the pop below.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(font, text, 0, 0, argb(rgb, alpha), shadow);
        g.m_280168_().m_85849_();
        return w;
    }

    /**
     * Text with an outline in {@code edge}, drawn through the font's outline
     * renderer at full brightness. Alignment works as in {@link #text}.
     */
    static float outlined(GuiGraphics g, Component text, float x, float y, float scale, int rgb, int edge, float alpha, int align) {
        if (alpha <= 0.02F) {
            return 0.0F;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        FormattedCharSequence line = text.m_7532_();
        float w = font.m_92724_(line) * scale;
        float left = align < 0 ? x : align == 0 ? x - w / 2.0F : x - w;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // 15728880 is the packed full block and sky light value, which gives the full brightness
        // the doc promises.
        font.m_168645_(line, 0.0F, 0.0F, argb(rgb, alpha), argb(edge, alpha), g.m_280168_().m_85850_().m_252922_(), g.m_280091_(),
                15728880);
        g.m_280262_();
        g.m_280168_().m_85849_();
        return w;
    }

    /** Scaled width of {@code text}, for laying out a line before drawing it. */
    static float width(Component text, float scale) {
        return Minecraft.m_91087_().f_91062_.m_92852_(text) * scale;
    }

    /** Battle clock as {@code MM:SS} from a tick count. */
    static String clock(double ticks) {
        // There are 20 ticks per second and partial seconds are floored. 1250 ticks is 62 s, shown
        // as "01:02". Minutes do not wrap, so 6000 s shows "100:00".
        int seconds = (int) Math.floor(ticks / 20.0);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Translated skill title. */
    static Component skillName(String key) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.skill." + key);
    }

    /** True for a skill key other than the basic melee and arrow attacks. */
    static boolean named(String key) {
        // A null or empty key counts as not named.
        return key != null && !key.isEmpty() && !key.equals("melee") && !key.equals("arrow");
    }

    /**
     * A class glyph scaled to a unit card, with a tally line under ordinary
     * soldiers.
     */
    static void glyph(HudPainter p, EmberArenaKinds.Unit unit, float cx, float cy, float r, int rgb, float alpha) {
        switch (unit) {
            case KING -> {
                float[] xs = {cx - r, cx - r, cx - r * 0.5F, cx, cx + r * 0.5F, cx + r, cx + r};
                float[] ys = {cy + r * 0.7F, cy - r * 0.55F, cy, cy - r, cy, cy - r * 0.55F, cy + r * 0.7F};
                p.polygon(xs, ys, xs.length, rgb, alpha);
            }
            case YUESHEN, YUESHEN_SOLDIER -> {
                // Ordinary soldiers draw their glyph at 80% of a unique unit's size.
                float scale = unit.unique ? 1.0F : 0.8F;
                p.ring(cx, cy, r * 0.72F * scale, r * 0.42F * scale, Math.toRadians(40.0), Math.toRadians(320.0), rgb, alpha);
            }
            case HUGUAN, HUGUAN_SOLDIER -> {
                float s = unit.unique ? r : r * 0.8F;
                float[] xs = {cx - s, cx - s * 0.45F, cx, cx + s * 0.45F, cx + s, cx};
                float[] ys = {cy - s, cy - s * 0.35F, cy - s * 0.5F, cy - s * 0.35F, cy - s, cy + s};
                p.polygon(xs, ys, xs.length, rgb, alpha);
            }
            case JINJUN, JINJUN_SOLDIER -> {
                float s = unit.unique ? r : r * 0.8F;
                float[] xs = {cx - s * 0.85F, cx + s * 0.85F, cx + s * 0.85F, cx, cx - s * 0.85F};
                float[] ys = {cy - s, cy - s, cy + s * 0.15F, cy + s, cy + s * 0.15F};
                p.polygon(xs, ys, xs.length, rgb, alpha);
            }
            case KNIGHT -> {
                for (int i = 0; i < 5; i++) {
                    // Starting at -π/2 puts the first disc straight up on screen, since screen y
                    // grows downward. The five discs sit 72° apart.
                    double a = -Math.PI / 2.0 + i * Math.PI * 2.0 / 5.0;
                    p.disc(cx + (float) Math.cos(a) * r * 0.5F, cy + (float) Math.sin(a) * r * 0.5F, r * 0.42F, rgb, alpha);
                }
                p.disc(cx, cy, r * 0.3F, rgb, alpha);
            }
            default -> {
            }
        }
        // Any non-unique unit gets the tally line, including kinds that fall to the empty default
        // case. Its thickness is never below one painter pixel.
        if (!unit.unique) {
            p.line(cx - r * 0.9F, cy + r * 1.05F, cx + r * 0.9F, cy + r * 1.05F, Math.max(p.px, r * 0.18F), rgb, alpha * 0.8F);
        }
    }
}
