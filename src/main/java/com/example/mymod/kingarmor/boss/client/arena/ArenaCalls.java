package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The arena calls drawn over the HUD. A countdown is drawn per beat: each digit rings in with a snap, holds, and fades.
 * FIGHT opens outward from the centre in two mirrored rakes, and while time is slowed the edges of the frame are darkened
 * by the slow-time depth.
 */
final class ArenaCalls {
    private static final long FIGHT_LIFE = 1500L;
    private ArenaCalls() {}

    private static int lastCount;

    /**
     * Zero is never a digit that count() produces, so after a reset the first digit always plays
     * its sound.
     */
    static void reset() {
        lastCount = 0;
    }

    static void render(GuiGraphics g, int width, int height, float partial) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null) {
            return;
        }
        // The edges are drawn first, so the count and FIGHT are painted over the darkening.
        slowEdges(g, width, height);

        float cx = width / 2f;
        /* The call sits above the centre of the screen. */
        float cy = height * 0.42f;
        if (s.state() == EmberArenaKinds.State.COUNTDOWN && ArenaBroadcast.introAge(partial) < 110) {
            double left = ArenaBroadcast.countdownLeft(partial);
            // This range keeps the digit between 1 and 3: left 60 gives 3, 40 gives 2, and 0.5
            // gives 1.
            if (left <= 60 && left > 0) {
                count(g, cx, cy, left);
            }
        }
        if (s.state() == EmberArenaKinds.State.FIGHT) {
            // The age can be negative if fightAt lies ahead of the clock; nothing is drawn until
            // it reaches zero.
            long age = Util.m_137550_() - ArenaBroadcast.fightAt;
            if (age >= 0 && age < FIGHT_LIFE) {
                fight(g, width, cx, cy, age);
            }
        }
    }

    private static void count(GuiGraphics g, float cx, float cy, double left) {
        // For example, left 47 gives ceil(2.35) = 3.
        int n = (int) Math.ceil(left / 20.0);
        // The sound plays once per digit change, not every frame.
        if (n != lastCount) {
            lastCount = n;
            // The pitch rises as the count falls: 3 plays at 0.9, 2 at 1.0 and 1 at 1.12.
            ArenaBroadcast.play(ArenaSounds.COUNT.get(), n == 1 ? 1.12f : n == 2 ? 1.0f : 0.9f,
                    1.0f);
        }
        // For example, left 47 with n 3 gives into = 20 - 7 = 13.
        double into = 20.0 - (left - (n - 1) * 20.0); // 0 at the instant the digit appears, 20 just before the next.
        float k = (float) Mth.m_14008_(into / 20.0, 0.0, 1.0);
        /* Snap: a short in-curve so the number arrives, a long hold so it can be read, a soft fade at the end. */
        float strike = (float) Mth.m_14008_(into / 4.0, 0.0, 1.0);
        // The squared ease-out is fast at first: into 2 gives strike 0.5, eased to 0.75.
        float size = Mth.m_14179_(1.0f - (1.0f - strike) * (1.0f - strike), 7.0f, 4.6f);
        // Alpha stays full for three quarters of the beat, then falls linearly; k 0.875 gives 0.5.
        float alpha = k < 0.75f ? 1.0f : 1.0f - (k - 0.75f) / 0.25f;

        HudPainter p = HudPainter.begin(g, true);
        /* The count's shockwave: one ring opening and fading every beat. */
        p.circle(cx, cy, 22 + k * 46, 0.5f + 2.0f * (1.0f - k), 0xE8C27A, 0.6f * (1.0f - k));
        p.glow(cx, cy, 34, 0xFFB060, 0.18f * alpha);
        p.end();
        ArenaInk.outlined(g, Component.m_237113_(String.valueOf(n)), cx, cy - 4 * size, size, 0xE8C27A, 0x1A0E06, alpha, 0);
    }

    private static void fight(GuiGraphics g, int width, float cx, float cy, long age) {
        float t = age / (float) FIGHT_LIFE;
        /* 140 ms to open, eased; held; fading out over the last three tenths. */
        float in = Mth.m_14036_(age / 140f, 0.0f, 1.0f);
        // The fade starts at 1050 ms; age 1275 gives t 0.85 and alpha 0.5.
        float alpha = t < 0.7f ? 1.0f : 1.0f - (t - 0.7f) / 0.3f;
        float size = Mth.m_14179_(1.0f - (1.0f - in) * (1.0f - in), 7.5f, 5.0f);

        HudPainter p = HudPainter.begin(g, false);
        /* Two rakes in the sides' colours racing out from the centre, mirrored. */
        float reach = width * 0.42f * in;
        float h = 4.0f;
        for (EmberArenaKinds.Side sd : EmberArenaKinds.Side.values()) {
            // s mirrors the right rake: it flips the inner x offset and the slant.
            float s = sd == EmberArenaKinds.Side.LEFT ? 1 : -1;
            float x0 = sd == EmberArenaKinds.Side.LEFT ? cx - reach - 30 : cx + reach + 30;
            float x1 = cx + s * 14;
            float y = cy + (sd == EmberArenaKinds.Side.LEFT ? 18 : -22);
            // Each rake's alpha is 0 at the outer end and 0.9 * alpha at the inner end.
            p.quad(x0, y, sd.color, 0.0f, x1, y - s * 3, sd.color, 0.9f * alpha,
                    x1, y - s * 3 + h, sd.color, 0.9f * alpha, x0, y + h, sd.color, 0.0f);
        }
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, cy, 70, 26, 0xFFC070, 0.3f * alpha, 0.0f);
        glow.end();
        ArenaInk.outlined(g, Component.m_237115_("message.fantasyweapons.ember_arena.fight"), cx, cy - 4 * size, size, 0xE8C27A,
                0x1A0E06, alpha, 0);
    }

    /** Darkens the screen edges in proportion to the slow-time depth. */
    private static void slowEdges(GuiGraphics g, int width, int height) {
        float d = ArenaTimeClient.depth();
        // Below 0.01 the layers would be all but invisible, so they are skipped.
        if (d <= 0.01f) {
            return;
        }
        HudPainter p = HudPainter.begin(g, false);
        // For example, a 1920 by 1080 screen gives a band of 237.6.
        float band = Math.min(width, height) * 0.22f;
        p.rectH(0, 0, band, height, 0x000000, 0.55f * d, 0x000000, 0.0f);
        p.rectH(width - band, 0, width, height, 0x000000, 0.0f, 0x000000, 0.55f * d);
        p.quad(0, 0, 0x000000, 0.45f * d, width, 0, 0x000000, 0.45f * d, width, band * 0.6f, 0x000000, 0.0f,
                0, band * 0.6f, 0x000000, 0.0f);
        p.quad(0, height - band * 0.6f, 0x000000, 0.0f, width, height - band * 0.6f, 0x000000, 0.0f,
                width, height, 0x000000, 0.45f * d, 0, height, 0x000000, 0.45f * d);
        p.end();
    }
}
