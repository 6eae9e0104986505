package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.victory.client.VictoryBrush;

import net.minecraft.util.Mth;

/*
 * HUD for the rift sword: the hold stance, the arc of fracture slots around the
 * centre, and the cast in flight, plus the shared shapes they are drawn with.
 */
final class RiftHud {
    /**
     * Holds only static helpers and nested types; it is never instantiated.
     */
    private RiftHud() {}

    // A way of drawing the HUD.
    interface Look {
        void gauge(HudPainter p, State s);

        void stance(HudPainter p, State s, Stance stance);

        void cast(HudPainter p, State s, Cast cast);

        default boolean additive() {
            return true;
        }
    }

    // -- the instrument's own state, threaded in ----------------------------
    record State(
        float cx, float cy,
        double now,
        // the run
        int capacity,
        float[] lit,                // 0..1 per fracture slot
        double[] litAt,             // time each slot was lit
        // the gather
        boolean full,
        double fullAt,
        float gaugeAlpha,
        double hold,                // hold clock; negative when not holding
        // the cast in flight
        Cast cast
    ) {
        /**
         * The stance shows only while holding and while no cast is in flight.
         */
        boolean stance() { return hold >= 0 && cast == null; }

        // The slot `i` of the run, centred on the lower arc.
        double slotAngle(int i) {
            // Slots are centred on pi/2; screen y grows downward, so that is below the centre.
            // With capacity 5 they span pi/2 - 0.4 to pi/2 + 0.4.
            return Math.PI * 0.5 + (i - (capacity - 1) * 0.5) * SLOT_STEP;
        }
        float slotX(int i) { return cx + GAUGE_R * (float) Math.cos(slotAngle(i)); }
        float slotY(int i) { return cy + GAUGE_R * (float) Math.sin(slotAngle(i)); }

        /**
         * The rail runs 0.15 rad past the outer slot on each side.
         */
        double railFrom() { return slotAngle(0) - 0.15f; }
        double railTo()   { return slotAngle(capacity - 1) + 0.15f; }

        // >0 within 8 ticks of being lit.
        float gained(int i) {
            double dt = now - litAt[i];
            // A litAt in the future gives 0; a dt of 2 gives 0.75.
            return (dt < 0 || dt > 8) ? 0f : 1f - (float) (dt / 8.0);
        }
        float filled() {
            float sum = 0; for (int i = 0; i < capacity; i++) sum += lit[i];
            // Capacity 0 returns 0 rather than dividing by zero; lit needs at least capacity
            // entries.
            return capacity == 0 ? 0f : sum / capacity;
        }
    }

    // The cast in flight.
    record Cast(
        double age,                 // time since the cast began
        int landed,
        int total,
        int resolveAt,              // age at which the cast resolves
        boolean perfect,
        int spent,
        long seed,
        // per-cut age; missing entries count as 99
        float[] cutAges
    ) {
        boolean clicked() { return age >= resolveAt; }
        double since() { return age - resolveAt; }
        /**
         * Stays at 0 until resolveAt, then rises over 7 ticks.
         */
        float broken() { return clicked() ? span(since(), 0, 7) : 0f; }
        /**
         * The value 99 lies far past pop's 4-tick window, so a missing cut draws as long faded.
         */
        float cutAge(int i) { return i < cutAges.length ? cutAges[i] : 99f; }
    }

    // The hold stance: a ring closing in from INNER + REACH to INNER as the hold
    // gathers, with the window band open between 13 and 21.99.
    record Stance(double hold, float k, float r, boolean open, boolean late, float alpha, float windowR) {
        static Stance of(double hold) {
            // The stance ring finishes closing at hold 17, inside the 13 to 21.99 window.
            float k = Mth.m_14036_((float) (hold / 17.0), 0f, 1f);
            boolean open = hold >= 13 && hold <= 21.99;
            boolean late = hold > 21.99;
            // fades when held too long, but never below 0.3
            float lateFade = late ? Math.max(0.3f, 1f - (float) (hold - 21.0) / 10f) : 1f;
            // Fades in over the first 3 ticks; a negative hold gives 0.
            float appear = Mth.m_14036_((float) hold / 3f, 0f, 1f);
            // windowR is where the ring stands when the window opens, about 11.08; the ring starts
            // at 30 and ends at 8.
            return new Stance(hold, smooth(k), radius(hold), open, late, appear * lateFade, radius(13.0));
        }

        static float radius(double hold) {
            float k = Mth.m_14036_((float) (hold / 17.0), 0f, 1f);
            return INNER + REACH * (1f - smooth(k));
        }

        // the band between INNER and the window radius, bright while the window is open
        void band(HudPainter p, State s, int rgb, float quiet, float lit) {
            float mid = (windowR + INNER) * 0.5f;
            // The band covers INNER to windowR, plus 1.2; with windowR near 11.08, its middle is
            // about 9.54 and its width about 4.28.
            float width = windowR - INNER + 1.2f;
            // A little past a full turn (2 pi is about 6.2832), so the ends overlap without a
            // seam.
            p.ring(s.cx(), s.cy(), mid, width, 0.0, 6.303185307179586, rgb, (open ? lit : quiet) * alpha);
        }
    }

    static final float INNER = 8f;      // radius the stance ring closes to
    static final float REACH = 22f;     // how far beyond INNER the stance ring starts
    static final float GAUGE_R = 34f;   // radius of the arc of fracture slots
    // Angle between neighbouring slots, in radians.
    static final float SLOT_STEP = 0.2f;

    // Seeded angle and radius of a notch; notches drift outward as the cast breaks.
    static float notchAngle(long seed, int i)  { return (float) (VictoryBrush.hash(seed, i) * Math.PI * 2.0); }
    static float notchRadius(long seed, int i, Cast c) {
        // The base radius is 14 to 20, pushed up to 22 further out as the cast breaks.
        return 14f + VictoryBrush.hash(seed, i + 97) * 6f
             + REACH * VictoryBrush.easeOut(c.broken());
    }
    // 1 when cut `i` is fresh, fading to 0 over 4 ticks.
    static float pop(Cast c, int i) { return 1f - span(c.cutAge(i), 0, 4.0); }

    // Motes leaving each spent slot one after another and flying in to the centre.
    static void outflow(HudPainter p, State s, Cast c, int rgb) {
        // Each slot leaves 0.4 ticks after the one before and takes 4.5 ticks to reach the centre.
        int n = Math.min(c.spent(), s.capacity());
        if (c.age() >= (n - 1) * 0.4 + 4.5) return;
        for (int i = 0; i < n; i++) {
            float m = VictoryBrush.easeIn(span(c.age() - i * 0.4, 0, 4.5));
            // Motes that have arrived are not drawn.
            if (m >= 1f) continue;
            float x = Mth.m_14179_(m, s.slotX(i), s.cx());
            float y = Mth.m_14179_(m, s.slotY(i), s.cy());
            p.glow(x, y, 3f, rgb, 0.7f * (1 - m * 0.6f));
            p.disc(x, y, 0.9f, 0xFFFFFF, 0.8f * (1 - m));
        }
    }

    // The cast progress ring: fills clockwise from the top as landed approaches total,
    // and fades out after the cast resolves.
    static void progress(HudPainter p, State s, Cast c, int rgb, float alpha) {
        // Stays at full strength until the cast resolves, then fades out over 6 ticks.
        float fade = c.clicked() ? Math.max(0f, 1f - (float) c.since() / 6f) : 1f;
        if (fade <= 0f) return;
        double got = c.landed();
        // A total of 0 is treated as 1 to avoid dividing by zero.
        double need = Math.max(1, c.total());
        double frac = Math.min(1.0, got / need);
        float r = 10f;
        // -pi/2 points up on screen, where y grows downward, so positive angles run clockwise.
        double from = -Math.PI * 0.5;
        double to = from + Math.PI * 2 * frac;
        p.ring(s.cx(), s.cy(), r, 0.6f, from, to, rgb, alpha * fade);
    }

    // A lens: a pointed shape of the given half-length and width, rotated by `angle`.
    static void lens(HudPainter p, float cx, float cy, double angle,
                     float half, float width, int color, float alpha) {
        if (alpha <= 0.003f) return;
        int n = 7;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // Seven points along one side and five back along the other make 12 vertices; the tips are
        // not repeated.
        float[] xs = new float[n * 2 - 2], ys = new float[n * 2 - 2];
        int k = 0;
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1) * 2 - 1;
            // w is zero at t of -1 and 1, giving the pointed ends.
            float w = width * (1 - t * t);
            xs[k] = cx + c * t * half - s * w;
            ys[k++] = cy + s * t * half + c * w;
        }
        // Walks back in reverse order so the outline goes round without crossing.
        for (int i = n - 2; i > 0; i--) {
            float t = i / (float) (n - 1) * 2 - 1;
            float w = width * (1 - t * t);
            xs[k] = cx + c * t * half + s * w;
            ys[k++] = cy + s * t * half - c * w;
        }
        p.polygon(xs, ys, k, color, alpha);
    }

    // A pointed almond outline; the lower lid is flatter and fainter than the upper.
    static void almond(HudPainter p, float cx, float cy,
                       float halfWidth, float halfHeight,
                       int color, float alpha, float width) {
        int n = 15;
        float[] xs = new float[n], up = new float[n], dn = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1) * 2 - 1;
            xs[i] = cx + halfWidth * u;
            up[i] = cy - halfHeight * (1 - u * u);
            // The lower lid is 0.8 as tall as the upper; its stroke is 0.85 as wide and 0.7 as
            // bright.
            dn[i] = cy + halfHeight * 0.8f * (1 - u * u);
        }
        p.stroke(xs, up, HudPainter.fill(n, width), HudPainter.fill(n, color),
                 HudPainter.fill(n, alpha), n);
        p.stroke(xs, dn, HudPainter.fill(n, width * 0.85f), HudPainter.fill(n, color),
                 HudPainter.fill(n, alpha * 0.7f), n);
    }

    /**
     * Smoothstep, 3v^2 - 2v^3, applied after clamping v to 0..1.
     */
    static float smooth(float v) { v = Mth.m_14036_(v, 0f, 1f); return v * v * (3 - 2 * v); }
    static float span(double t, double a, double len) { return VictoryBrush.span(t, a, len); }
    static float hash(long seed, int i) { return VictoryBrush.hash(seed, i); }
}
