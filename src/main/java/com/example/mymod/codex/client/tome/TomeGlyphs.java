package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

/**
 * Small vector sigils of the tome, each centred on (cx, cy) with size r.
 */
final class TomeGlyphs {
    private TomeGlyphs() {
    }

    /** A hanging banner with a swallowtail. */
    static void banner(HudPainter p, float cx, float cy, float r, int rgb, float alpha) {
        float w = Math.max(0.5f, r * 0.14f);
        p.line(cx - r * 0.6f, cy - r, cx + r * 0.6f, cy - r, w * 1.4f, rgb, alpha);
        p.polygon(new float[] {cx - r * 0.5f, cx + r * 0.5f, cx + r * 0.5f, cx, cx - r * 0.5f},
                new float[] {cy - r * 0.9f, cy - r * 0.9f, cy + r, cy + r * 0.55f, cy + r}, 5, rgb, alpha);
    }

    /** A padlock: shackle over a body; an open lock lifts its shackle. */
    static void padlock(HudPainter p, float cx, float cy, float r, boolean locked, int rgb, float alpha) {
        float w = Math.max(0.5f, r * 0.22f);
        float lift = locked ? 0.0f : r * 0.35f;
        p.ring(cx, cy - r * 0.15f - lift, r * 0.45f, w, Math.PI, Math.PI * 2, rgb, alpha);
        p.line(cx - r * 0.45f, cy - r * 0.15f - lift, cx - r * 0.45f, cy, w, rgb, alpha);
        p.line(cx + r * 0.45f, cy - r * 0.15f, cx + r * 0.45f, cy, w, rgb, alpha);
        p.rect(cx - r * 0.7f, cy, cx + r * 0.7f, cy + r, rgb, alpha);
    }
}
