package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.util.Mth;

/**
 * The six HUD looks. Each one draws the same {@link RiftHud.State}, {@link RiftHud.Stance} and
 * {@link RiftHud.Cast} in its own style; {@link #of(int)} picks one by family number.
 */
final class RiftHudLooks {

    private RiftHudLooks() {}

    private static final double TAU = Math.PI * 2.0;

    /** Maps a family number to its look; unknown numbers fall back to {@link Boundary}. */
    static RiftHud.Look of(int family) {
        return switch (family) {
            case 1 -> Silk.INSTANCE;
            case 2 -> Prism.INSTANCE;
            case 3 -> Astral.INSTANCE;
            case 4 -> Heaven.INSTANCE;
            case 5 -> Abyss.INSTANCE;
            // This also covers family 0 and negative numbers.
            default -> Boundary.INSTANCE;
        };
    }

    // =====================================================================
    // Boundary
    // =====================================================================

    static final class Boundary implements RiftHud.Look {

        static final Boundary INSTANCE = new Boundary();

        static final int PALE = 0xCFE6FF;
        static final int BLUE = 0x6E9CFF;
        static final int DEEP = 0x3A5BB8;

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx(), cy = s.cy();
            // One shell ring, with straight radial rails at both ends of the gap.
            p.ring(cx, cy, 34.0F, 0.5F, s.railFrom(), s.railTo(), BLUE, 0.40F * a);
            p.radial(cx, cy, s.railFrom(), 31.8F, 36.2F, 0.6F, BLUE, 0.55F * a);
            p.radial(cx, cy, s.railTo(), 31.8F, 36.2F, 0.6F, BLUE, 0.55F * a);

            for (int i = 0; i < s.capacity(); i++) {
                double ang = s.slotAngle(i);
                float x = s.slotX(i), y = s.slotY(i), lit = s.lit()[i];
                // Off is a dim lens; on is the same lens drawn larger and brighter over it.
                RiftHud.lens(p, x, y, ang, 3.8F, 1.25F, DEEP, 0.45F * a);
                // The lit lens scales from 0.4 to 1 of the full length and from 0 to full width.
                // At lit 0 both its width and alpha are 0, so only the dim lens shows. At lit 0.5
                // it is 2.66 long and 0.625 wide.
                RiftHud.lens(p, x, y, ang, 3.8F * (0.4F + 0.6F * lit), 1.25F * lit, PALE, 0.95F * lit * a);
                if (lit > 0.01F) p.glow(x, y, 5.0F, BLUE, 0.28F * lit * a);
                // A single expanding ring when a slot is gained.
                float g = s.gained(i);
                // The radius is 3 at g = 1 and grows to 9 as g falls to 0, while the alpha falls
                // with g.
                if (g > 0.0F) p.circle(x, y, 3.0F + 6.0F * (1.0F - g), 0.7F, PALE, 0.8F * g * a);
            }

            if (s.full()) {
                // Four small stars run along the rail, alternating just outside and inside it.
                double from = s.railFrom(), to = s.railTo();
                for (int j = 0; j < 4; j++) {
                    // Each star takes 1 / 0.012, about 83 ticks, to run the rail, and the four are
                    // spaced a quarter apart.
                    double u = (s.now() * 0.012 + j / 4.0) % 1.0;
                    double ang = from + (to - from) * u;
                    float r = 34.0F + (j % 2 == 0 ? 3.2F : -3.2F);
                    // sin(pi * u) is 0 at both rail ends, so each star fades in at the start of
                    // the rail and out at its end before wrapping.
                    p.star(cx + r * (float) Math.cos(ang), cy + r * (float) Math.sin(ang), 4, 1.6F, 0.35F, s.now() * 0.05, PALE, (float) (Math.sin(Math.PI * u) * 0.85 * a));
                }
            }
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            int c = t.late() ? DEEP : PALE;
            t.band(p, s, PALE, 0.07F, 0.20F);
            p.circle(cx, cy, t.r(), 0.65F, c, 0.80F * a);
            // A slowly turning tick ring with a major tick every sixth; it fades as k grows.
            float ticks = 0.25F + 0.75F * (1.0F - t.k());
            for (int i = 0; i < 24; i++) {
                double ang = s.now() * 0.010 + TAU * i / 24.0;
                boolean major = i % 6 == 0;
                // Major ticks reach 2.5 inside the radius and 3.5 outside it; minor ticks only go
                // 1.6 outward.
                p.radial(cx, cy, ang, t.r() + (major ? -2.5F : 0.0F), t.r() + (major ? 3.5F : 1.6F), major ? 0.80F : 0.5F, c, (major ? 0.85F : 0.5F) * a * ticks);
            }
            // The horizontal lens widens with k and is fully open once the stance opens.
            float open = t.open() ? 1F : t.k() * 0.7F;
            RiftHud.lens(p, cx, cy, 0.0, 15.2F, 0.4F + 1.9F * open, c, (0.25F + 0.55F * open) * a);
            p.line(cx - 15.2F, cy, cx + 15.2F, cy, 0.5F, 0xFFFFFF, (t.open() ? 0.9F : 0.3F) * a);
            if (t.open()) {
                p.glow(cx, cy, 16.0F, BLUE, 0.2F);
                p.star(cx - 15.2F, cy, 4, 3F, 0.5F, 0.0, 0xFFFFFF, 0.9F);
                p.star(cx + 15.2F, cy, 4, 3F, 0.5F, 0.0, 0xFFFFFF, 0.9F);
            }
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy();
            RiftHud.outflow(p, s, c, BLUE);
            // Broken runs the other way to the fade: at broken 1 the notches are invisible.
            float fade = 1.0F - c.broken();

            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float x = cx + r * Mth.m_14089_(ang), y = cy + r * Mth.m_14031_(ang);
                // Tangent to the ring, with a small fixed yaw per notch taken from the seed hash.
                double dir = ang + Math.PI / 2 + (RiftHud.hash(c.seed(), i + 31) - 0.5) * 0.9;
                RiftHud.lens(p, x, y, dir, 3.2F + 1.5F * pop, 0.9F, PALE, (0.75F + 0.25F * pop) * fade);
                if (pop > 0.0F) p.glow(x, y, 4.0F, BLUE, 0.4F * pop);
            }
            RiftHud.progress(p, s, c, BLUE, 0.55F);

            if (c.perfect() && c.age() < 9.0) {
                // f fades from 1 to 0 over 9 ticks. The width grows from 18 to 68 over the first 2
                // ticks and then holds; at age 1 it is 43.
                float f = 1.0F - (float) c.age() / 9.0F, w = 18.0F + 50.0F * (float) Math.min(1.0, c.age() / 2.0);
                RiftHud.lens(p, cx, cy, 0.0, w, 1.6F * f, 0xFFFFFF, 0.9F * f);            // one bar across
                p.circle(cx, cy, 8.0F + (float) c.age() * 4.0F, 1.4F * f + 0.3F, PALE, 0.8F * f); // one contained ring
            }
            if (c.clicked() && c.since() < 7.0) {
                float f = 1.0F - (float) c.since() / 7.0F;
                p.circle(cx, cy, 11.0F + (float) c.since() * 1.5F, 2.0F * f, 0xFFFFFF, 0.8F * f);
                // The lens grows from 15.6 at since 0 to 26 as f reaches 0, while its width and
                // alpha shrink.
                RiftHud.lens(p, cx, cy, 0.0, 26.0F * (1.0F - f * 0.4F), 1.2F * f, PALE, 0.8F * f);
            }
        }
    }

    // =====================================================================
    // Silk
    // The gauge is one ink string along the rail; progress is the wet part of it.
    // =====================================================================

    static final class Silk implements RiftHud.Look {

        static final Silk INSTANCE = new Silk();

        static final int INK = 0x0C0B10;
        static final int PAPER = 0xF3EDE0;
        static final int SEAL = 0xC8322A;
        static final int DRY = 0x55525A;   // faded ink for the unfilled part

        @Override public boolean additive() { return false; }   // drawn as ink on paper, not as light

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx(), cy = s.cy();
            double from = s.railFrom(), to = s.railTo();
            float fill = s.filled();   // 0..1 along the rail

            // Faint paper patches under each slot.
            for (int i = 0; i < s.capacity(); i++)
                p.softDisc(s.slotX(i), s.slotY(i), 0.5F, 4.8F, PAPER, 0.20F * a);

            // The string: one polyline along the rail, wet ink up to the fill and broken dry ink after it.
            int n = 28;
            float[] xs = new float[n], ys = new float[n], hw = new float[n], al = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                float u = i / (float) (n - 1);
                double ang = from + (to - from) * u;
                float sag = 0.6F * Mth.m_14031_(u * 7.0F);   // slight wobble in the radius
                float r = 34.0F + sag;
                xs[i] = cx + r * (float) Math.cos(ang);
                ys[i] = cy + r * (float) Math.sin(ang);
                // The 0.02 margin is less than the node spacing of 1/27, about 0.037. It only lets
                // a node just past the fill read as wet; at fill 0, only node 0 is wet.
                boolean wet = u <= fill + 0.02F;
                // Width swells and tapers like a brush stroke.
                hw[i] = (wet ? (0.5F + 1.3F * Mth.m_14031_((float) Math.PI * Math.min(1F, u * 1.1F))) : 0.35F)
                        * (1F - 0.4F * u);
                // Dry nodes drop out at hashed positions so the dry part reads as broken.
                al[i] = wet ? 0.9F * a
                        : (RiftHud.hash(7L, i) > 0.35F ? 0.30F * a : 0.0F);
                col[i] = wet ? INK : DRY;
            }
            p.stroke(xs, ys, hw, col, al, n);

            // A bead at every slot: solid when lit, an outline otherwise.
            for (int i = 0; i < s.capacity(); i++) {
                float x = s.slotX(i), y = s.slotY(i), lit = s.lit()[i];
                // The bead switches between solid and outline at lit 0.5 rather than fading, and
                // grows by up to 0.4 while the slot is freshly gained.
                if (lit > 0.5F) p.disc(x, y, 1.6F + 0.4F * s.gained(i), INK, 0.95F * a);
                else p.circle(x, y, 1.6F, 0.5F, INK, 0.55F * a);
                float g = s.gained(i);
                // The droplet starts 2.4 above the bead's level and sinks to it as g falls.
                if (g > 0.0F) p.disc(x + 2.4F, y - 2.4F * g, 0.7F, INK, 0.8F * g * a); // droplet at the bead
            }

            // A seal beside the last slot while full.
            if (s.full())
                seal(p, s.slotX(s.capacity() - 1) + 6.0F, s.slotY(s.capacity() - 1) - 4.5F, 2.6F, a);
        }

        /**
         * One seal: a red square with three paper strokes of unequal length, the vertical one
         * slightly tilted.
         */
        static void seal(HudPainter p, float x, float y, float half, float alpha) {
            p.rect(x - half, y - half, x + half, y + half, SEAL, 0.95F * alpha);
            // The stroke width is tied to the seal size; half 2.6 gives about 0.83.
            float w = half * 0.32F;
            p.line(x - half * 0.6F, y - half * 0.45F, x + half * 0.6F, y - half * 0.45F, w, PAPER, 0.9F * alpha);  // top arm
            p.line(x - half * 0.5F, y + half * 0.15F, x + half * 0.55F, y + half * 0.15F, w, PAPER, 0.9F * alpha); // middle, slightly off
            p.line(x, y - half * 0.75F, x - half * 0.1F, y + half * 0.75F, w, PAPER, 0.9F * alpha); // vertical, tilted
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            int ink = t.late() ? DRY : INK;
            p.softDisc(cx, cy, 10.0F, 24.0F, PAPER, 0.26F * a);
            t.band(p, s, DRY, 0.10F, 0.22F);
            // A brush stroke that sweeps around the centre as the hold builds, reaching a little over
            // one full turn at 17 ticks so its ends overlap.
            int n = 44;
            // Hold is capped at 17, so the sweep stops growing after 17 ticks.
            float sweep = (float) (6.440264939859075 * Math.min(1.0, t.hold() / 17.0));
            float[] xs = new float[n], ys = new float[n], hw = new float[n], al = new float[n];
            final float R = 14F;
            for (int i = 0; i < n; i++) {
                float u = i / (float) (n - 1);
                // The start angle is fixed, so the stroke always begins at the same point and only
                // its head advances.
                double ang = -1.8849555921538759 + sweep * u;
                float sag = 0.5F * Mth.m_14031_(u * 9.0F);
                float r = R + sag;
                xs[i] = cx + r * (float) Math.cos(ang);
                ys[i] = cy + r * (float) Math.sin(ang);
                // Swells early and thins toward the tail.
                hw[i] = 0.5F + 1.7F * Mth.m_14031_((float) Math.PI * Math.min(1F, u * 1.15F)) * (1F - 0.5F * u);
                // u > 0.85 holds only for the last seven of the 44 nodes (i >= 37). Only those can
                // thin to 0.45; the hash seed is fixed, so the same ones do.
                al[i] = (u > 0.85F && RiftHud.hash(3L, i) < 0.4F ? 0.45F : 0.92F)   // breaks at the dry end
                        * a;
            }
            p.stroke(xs, ys, hw, HudPainter.fill(n, ink), al, n);
            // The pool's radius follows the last node's half-width, so it stays on the stroke's
            // head as the sweep grows.
            p.disc(xs[n - 1], ys[n - 1], hw[n - 1] + 0.7F, ink, 0.9F * a);   // ink pooled at the stroke's end
            p.circle(cx, cy, t.r(), 0.6F, DRY, 0.35F * a);
            if (t.open()) seal(p, cx + 8F + 11F, cy - 8F - 9F, 2.8F, 1.0F);
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy(), fade = 1.0F - c.broken();
            // A soft paper wash under everything once anything has landed.
            if (c.landed() > 0) p.softDisc(cx, cy, 12.0F, 30.0F, PAPER, 0.22F * fade);
            RiftHud.outflow(p, s, c, INK);
            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float x = cx + r * Mth.m_14089_(ang), y = cy + r * Mth.m_14031_(ang);
                double dir = ang + Math.PI / 2 + (RiftHud.hash(c.seed(), i + 31) - 0.5) * 1.1;
                float len = 3.0F + 1.2F * pop;
                float dx = (float) Math.cos(dir) * len, dy = (float) Math.sin(dir) * len;
                // A brush mark, pressed and lifted.
                p.stroke(new float[] {x - dx, x, x + dx}, new float[] {y - dy, y, y + dy}, new float[] {0.2F, 0.9F, 0.15F}, HudPainter.fill(3, INK), HudPainter.fill(3, 0.9F * fade), 3);
                // The offset (dy, -dx) * 0.5 is perpendicular to the mark, half its length off to
                // one side.
                p.disc(x + dy * 0.5F, y - dx * 0.5F, 0.5F, INK, 0.8F * fade);              // ink bead beside the mark
            }
            RiftHud.progress(p, s, c, INK, 0.60F);

            if (c.perfect() && c.age() < 10.0) {
                // One brush stroke drawn across the centre, rising slightly to the right.
                float f = 1.0F - (float) c.age() / 10.0F, run = Math.min(1F, (float) c.age() / 2F);
                int n = 16;
                float[] xs = new float[n], ys = new float[n], hw = new float[n];
                for (int i = 0; i < n; i++) {
                    float u = i / (float) (n - 1);
                    // Run stretches only the x extent over the first 2 ticks while y still drops
                    // the full 5. At run 0.5 the stroke climbs 5 over 34 units, not 68, so it is
                    // steeper while it draws in.
                    xs[i] = cx - 34F + 68F * u * run;
                    ys[i] = cy + 3F - 5F * u;
                    hw[i] = 0.4F + 1.6F * Mth.m_14031_((float) Math.PI * u);
                }
                p.stroke(xs, ys, hw, HudPainter.fill(n, INK), HudPainter.fill(n, 0.85F * f), n);
            }
            if (c.clicked() && c.since() < 9.0) {
                // One seal stamps and fades.
                float f = 1.0F - (float) c.since() / 9.0F;
                seal(p, cx + 8F + 10F, cy + 8F + 6F, 3.2F, f);
            }
        }
    }

    // =====================================================================
    // Prism
    // Every symbol is drawn as a cyan and a magenta copy; their separation carries the reading.
    // =====================================================================

    static final class Prism implements RiftHud.Look {

        static final Prism INSTANCE = new Prism();

        static final int CYAN = 0x48F0FF;
        static final int MAGENTA = 0xFF4FD8;
        static final int VIOLET = 0x8C6BFF;

        /** Occasionally, per three-tick beat, returns a small horizontal jitter; otherwise zero. */
        private static float slip(double now, int salt) {
            // Floor keeps the beat index the same for three ticks, so a jitter holds for the whole
            // beat instead of changing every frame.
            long beat = (long) Math.floor(now / 3.0);
            // The offset is (hash - 0.5) * 3, only on beats whose first hash falls under 0.12.
            return RiftHud.hash(beat * 31L + salt, 5) < 0.12F ? (RiftHud.hash(beat, salt) - 0.5F) * 3.0F : 0F;
        }

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            // Jitter only while full; dx moves the rail centre and every slot together.
            float dx = s.full() ? slip(s.now(), 1) : 0F;
            float cx = s.cx() + dx, cy = s.cy();
            // The rail is drawn twice, offset apart in the two colours.
            float split = 0.7F;
            p.ring(cx - split, cy, 34.0F, 0.5F, s.railFrom(), s.railTo(), CYAN, 0.35F * a);
            p.ring(cx + split, cy, 34.0F, 0.5F, s.railFrom(), s.railTo(), MAGENTA, 0.35F * a);

            // One shard pair per slot; the two copies close in as the slot lights, and a white core
            // appears when it is nearly lit.
            for (int i = 0; i < s.capacity(); i++) {
                double ang = s.slotAngle(i);
                float x = s.slotX(i) + dx, y = s.slotY(i);
                float lit = s.lit()[i];
                // The unit tangent is the radial direction turned a quarter turn; the shards part
                // along the rail, not across it.
                float tx = -(float) Math.sin(ang), ty = (float) Math.cos(ang);   // tangent to the rail
                // The separation is 2.2 when unlit and 0.4 when fully lit, so the two copies never
                // fully overlap.
                float off = 1.8F * (1F - lit) + 0.4F;
                p.diamond(x - tx * off, y - ty * off, 1.5F, 3.4F, ang - Math.PI / 2 + 0.25, CYAN, (0.30F + 0.50F * lit) * a);
                p.diamond(x + tx * off, y + ty * off, 1.5F, 3.4F, ang - Math.PI / 2 + 0.25, MAGENTA, (0.30F + 0.50F * lit) * a);
                // The core only appears once the copies are within about 0.67 of each other.
                if (lit > 0.85F) p.diamond(x, y, 0.8F, 2.4F, ang - Math.PI / 2 + 0.25, 0xFFFFFF, 0.95F * a);
                float g = s.gained(i);
                if (g > 0.0F) { p.line(x - 6.0F, y, x + 6.0F, y, 0.6F, CYAN, 0.7F * g * a); p.line(x - 6.0F, y + 1.2F, x + 6.0F, y + 1.2F, 0.6F, MAGENTA, 0.7F * g * a); }
            }
            // The bars appear only on beats where slip returned a nonzero offset.
            if (s.full() && (dx != 0F)) {
                // Glitch bars across the first slot while the gauge is jittering.
                float y0 = s.slotY(0);
                // The bars use cx, which already includes dx, so they shift with the jitter.
                p.rect(cx - 22F, y0 - 1.5F, cx + 22F, y0 - 0.9F, CYAN, 0.35F * a);
                p.rect(cx - 18F, y0 + 2.2F, cx + 20F, y0 + 2.8F, MAGENTA, 0.35F * a);
            }
        }

        /**
         * Two offset rings that close in as k grows, with short arc shards reshuffled every three
         * ticks; late stances draw both copies in violet.
         */
        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            int c1 = t.late() ? VIOLET : CYAN;
            int c2 = t.late() ? VIOLET : MAGENTA;
            t.band(p, s, VIOLET, 0.08F, 0.22F);
            // The offset is 5.6 at k = 0 and 0.6 at k = 1, so the two rings never fully overlap.
            float off = (1.0F - t.k()) * 5.0F + 0.6F;
            p.circle(cx - off, cy, t.r(), 0.8F, c1, 0.75F * a);
            p.circle(cx + off, cy, t.r(), 0.8F, c2, 0.75F * a);
            long beat = (long) Math.floor(s.now() / 3.0);
            for (int i = 0; i < 6; i++) {
                double at = RiftHud.hash(beat, i) * TAU;
                float rr = t.r() + (RiftHud.hash(beat, i + 20) - 0.5F) * 5.0F;
                // Hash indices i, i + 20 and i + 40 keep the angle, radius and length of one shard
                // from sharing a value. Each arc spans 0.25 radians plus up to 0.3 more, and the
                // set is redrawn each beat.
                p.ring(cx, cy, rr, 0.6F, at, at + 0.25 + RiftHud.hash(beat, i + 40) * 0.3, i % 2 == 0 ? c1 : c2, 0.55F * a);
            }
            p.circle(cx, cy, 8F, 0.5F, 0xFFFFFF, 0.4F * a);
            if (t.open()) {
                p.circle(cx - 0.9F, cy, 8F, 1.0F, CYAN, 0.7F);
                p.circle(cx + 0.9F, cy, 8F, 1.0F, MAGENTA, 0.7F);
                p.circle(cx, cy, 8F, 1.3F, 0xFFFFFF, 0.95F);
                p.glow(cx, cy, 16.0F, VIOLET, 0.18F);
            }
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy();
            RiftHud.outflow(p, s, c, VIOLET);
            float fade = 1.0F - c.broken();

            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float x = cx + r * Mth.m_14089_(ang), y = cy + r * Mth.m_14031_(ang);
                double dir = ang + Math.PI / 2 + (RiftHud.hash(c.seed(), i + 31) - 0.5) * 0.9;
                // The two coloured copies part further as the notch pops and as the cast breaks.
                float split = 0.8F + 1.6F * pop + 3.0F * c.broken();
                p.diamond(x - split, y, 0.9F, 3.2F, dir, CYAN, 0.7F * fade);
                p.diamond(x + split, y, 0.9F, 3.2F, dir, MAGENTA, 0.7F * fade);
                p.diamond(x, y, 0.5F, 2.4F, dir, 0xFFFFFF, 0.85F * fade);
            }
            RiftHud.progress(p, s, c, VIOLET, 0.55F);

            if (c.perfect() && c.age() < 9.0) {
                // Three expanding rings: cyan, magenta and white.
                float f = 1.0F - (float) c.age() / 9.0F, r = 8.0F + (float) c.age() * 4.0F;
                p.circle(cx - 1.5F, cy, r, 1.2F * f + 0.3F, CYAN, 0.8F * f);
                p.circle(cx + 1.5F, cy, r, 1.2F * f + 0.3F, MAGENTA, 0.8F * f);
                p.circle(cx, cy, r, 0.8F * f + 0.3F, 0xFFFFFF, 0.8F * f);
            }
            if (c.clicked() && c.since() < 7.0) {
                float f = 1.0F - (float) c.since() / 7.0F;
                for (int b = 0; b < 4; b++) {
                    float y = cy + (RiftHud.hash(c.seed(), b + 70) - 0.5F) * 22F;
                    float len = 18.0F + RiftHud.hash(c.seed(), b + 80) * 22.0F;
                    // The bands come from the cast seed, so each cast keeps the same bands; their
                    // sideways shift grows from 0 as f falls.
                    float shift = (RiftHud.hash(c.seed(), b + 90) - 0.5F) * 10F * (1F - f);   // band offsets
                    p.rect(cx - len + shift, y, cx + len + shift, y + 1.1F, b % 2 == 0 ? CYAN : MAGENTA, 0.55F * f);
                }
                p.circle(cx, cy, 11.0F, 2.0F * f, 0xFFFFFF, 0.8F * f);
            }
        }
    }

    // =====================================================================
    // Astral
    // Stars, the constellation lines between them, and glow.
    // =====================================================================

    static final class Astral implements RiftHud.Look {

        static final Astral INSTANCE = new Astral();

        static final int STAR = 0xE2ECFF;
        static final int BLUE = 0x8FB6FF;
        static final int VIOLET = 0x6A3FC4;
        static final int GOLD = 0xFFE7A8;

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            int n = s.capacity();
            // Each slot is a star; the line between two neighbours brightens when both are lit.
            for (int i = 0; i < n; i++)
                p.glow(s.slotX(i), s.slotY(i), 7.0F, VIOLET, 0.12F * a * (0.4F + 0.6F * s.lit()[i]));
            for (int i = 1; i < n; i++) {
                // A line is only as bright as its dimmer end.
                float both = Math.min(s.lit()[i - 1], s.lit()[i]);
                p.line(s.slotX(i - 1), s.slotY(i - 1), s.slotX(i), s.slotY(i), 0.5F, BLUE, (0.15F + 0.5F * both) * a);
            }
            for (int i = 0; i < n; i++) {
                float x = s.slotX(i), y = s.slotY(i), lit = s.lit()[i];
                if (lit > 0.01F) p.glow(x, y, 4.5F, VIOLET, 0.35F * lit * a);
                p.star(x, y, 4, 1.8F + 1.8F * lit, 0.6F, s.now() * 0.02 + i, lit > 0.5F ? STAR : BLUE, (0.45F + 0.5F * lit) * a);
                float g = s.gained(i);
                if (g > 0.0F) p.star(x, y, 8, 3.0F + 6.0F * (1.0F - g), 0.4F, 0.0, STAR, 0.8F * g * a);
            }
            if (s.full() && n > 1) {
                // One comet travels the path, slot to slot, while full.
                float u = (float) (s.now() * 0.04 % 1.0) * (n - 1);
                // The n > 1 guard above keeps n - 2 at zero or more. The clamp keeps seg + 1 a
                // valid slot even if the float u reaches n - 1. For example, with n = 5 and now =
                // 10, u = 0.4 * 4 = 1.6, giving seg 1 and f 0.6. One pass takes 25 ticks.
                int seg = Math.min(n - 2, (int) u);
                float f = u - seg;
                float x = Mth.m_14179_(f, s.slotX(seg), s.slotX(seg + 1)), y = Mth.m_14179_(f, s.slotY(seg), s.slotY(seg + 1));
                p.glow(x, y, 3.0F, STAR, 0.7F * a);
                p.disc(x, y, 0.7F, 0xFFFFFF, 0.9F * a);
            }
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            t.band(p, s, VIOLET, 0.10F, 0.25F);
            // A ring of 12 star sites; k decides how many are lit, and the path joins the lit ones.
            // Once open, the whole ring is joined in gold.
            int lit = Math.round(t.k() * 12);
            int col = t.open() ? GOLD : STAR;
            float rr = 12.0F;
            for (int i = 0; i < 12; i++) {
                double ang = -Math.PI / 2 + TAU * i / 12.0, nx = -Math.PI / 2 + TAU * (i + 1) / 12.0;
                float x = cx + rr * (float) Math.cos(ang), y = cy + rr * (float) Math.sin(ang);
                // Segment i joins site i to i + 1, so lit = 6 draws the five segments among sites
                // 0 to 5. Once open, all 12 are drawn, including the one from site 11 back to site
                // 0, which closes the ring.
                if (i + 1 < lit || (t.open() && i < 12))
                    p.line(x, y, cx + rr * (float) Math.cos(nx), cy + rr * (float) Math.sin(nx), 0.45F, col, 0.55F * a);
                boolean on = i < lit;
                p.star(x, y, 4, on ? 2.6F : 1.3F, 0.6F, s.now() * 0.03, on ? col : BLUE, (on ? 0.95F : 0.35F) * a);
            }
            // A comet circling on the stance radius, with a fading tail of six arc pieces.
            double head = -Math.PI / 2 + s.now() * 0.09;
            for (int k = 0; k < 6; k++)
                p.ring(cx, cy, t.r(), 0.9F - k * 0.12F, head - 0.14 * (k + 1), head - 0.14 * k, BLUE, 0.6F * (1F - k / 6F) * a);
            p.glow(cx + t.r() * (float) Math.cos(head), cy + t.r() * (float) Math.sin(head), 2.5F, STAR, 0.9F * a);
            p.circle(cx, cy, t.r(), 0.35F, BLUE, 0.30F * a);
            if (t.open()) p.glow(cx, cy, 18.0F, GOLD, 0.16F);
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy();
            RiftHud.outflow(p, s, c, VIOLET);
            float fade = 1.0F - c.broken();
            float px = 0.0F, py = 0.0F;

            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float x = cx + r * Mth.m_14089_(ang), y = cy + r * Mth.m_14031_(ang);
                // The i > 0 check skips the first notch, which has no predecessor, so px and py
                // are never read at their starting 0. Notches from index 40 on are still drawn but
                // are not joined.
                if (i > 0 && i < 40) p.line(px, py, x, y, 0.4F, BLUE, 0.35F * fade);   // joins each notch to the previous one
                p.star(x, y, 4, 2.0F + 2.5F * pop + 2.5F * c.broken(), 0.5F, i, c.clicked() ? GOLD : STAR, 0.9F * fade);
                if (pop > 0.0F) p.glow(x, y, 4.0F, VIOLET, 0.45F * pop);
                px = x;
                py = y;
            }
            RiftHud.progress(p, s, c, BLUE, 0.50F);

            if (c.perfect() && c.age() < 10.0) {
                // A growing eight-pointed gold star over a violet glow.
                float f = 1.0F - (float) c.age() / 10.0F;
                p.star(cx, cy, 8, 8.0F + 10.0F * (1F - f), 1.0F, Math.PI / 8, GOLD, 0.85F * f);
                p.glow(cx, cy, 10.0F, VIOLET, 0.3F * f);
            }
            if (c.clicked() && c.since() < 7.0) {
                // An expanding gold ring, thinning as it goes.
                float f = 1.0F - (float) c.since() / 7.0F;
                p.circle(cx, cy, 11.0F + (float) c.since() * 2.0F, 1.8F * f, GOLD, 0.8F * f);
            }
        }
    }

    // =====================================================================
    // Heaven
    // A gilded dial: two rails with ticks, diamond seats, and a tilting ellipse in the stance.
    // =====================================================================

    static final class Heaven implements RiftHud.Look {

        static final Heaven INSTANCE = new Heaven();

        static final int GOLD = 0xFFCF73;
        static final int PALE = 0xFFF1CF;
        static final int AMBER = 0xE39A3B;

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx(), cy = s.cy();
            double from = s.railFrom(), to = s.railTo();
            p.ring(cx, cy, 37.4F, 0.5F, from, to, GOLD, 0.45F * a);    // outer rail
            p.ring(cx, cy, 30.6F, 0.4F, from, to, GOLD, 0.30F * a);    // inner rail

            // One tick per 0.05 radians of rail, rounded. For example, a span of 1.5 gives 30, and
            // the <= below draws 31 ticks so both rail ends get one.
            int ticks = (int) Math.round((to - from) / 0.05);
            // Minus one means no sweep. Otherwise the light runs the rail once every 50 ticks.
            double sweep = s.full() ? (s.now() * 0.02 % 1.0) : -1.0;   // while full, one light runs over the ticks
            for (int i = 0; i <= ticks; i++) {
                double u = i / (double) ticks;
                double ang = from + (to - from) * u;
                // Brightness is 1 at the sweep point and falls to 0 within 1/8 of the rail on
                // either side.
                float bright = sweep >= 0 ? (float) Math.max(0.0, 1.0 - Math.abs(u - sweep) * 8.0) : 0F;
                // Every fourth tick ends at radius 35.2 instead of 36.3, making it twice as long.
                p.radial(cx, cy, ang, 37.4F, 34.0F + (i % 4 == 0 ? 1.2F : 2.3F), 0.45F, bright > 0 ? PALE : GOLD, (0.45F + 0.5F * bright) * a);
            }

            for (int i = 0; i < s.capacity(); i++) {
                float x = s.slotX(i), y = s.slotY(i), lit = s.lit()[i];
                // Each slot is a diamond seat; lit ones get a glow, a star and a filled diamond.
                p.diamondOutline(x, y, 2.9F, 0.0, 0.55F, GOLD, 0.8F * a);
                if (lit > 0.01F) {
                    p.glow(x, y, 5.0F, AMBER, 0.25F * lit * a);
                    p.star(x, y, 4, 4.5F * lit, 0.60F, Math.PI / 4, GOLD, 0.55F * lit * a);
                    p.diamond(x, y, 1.6F * lit, PALE, 0.95F * a);
                }
                float g = s.gained(i);
                if (g > 0.0F) p.star(x, y, 4, 4.0F + 7.0F * (1.0F - g), 0.5F, 0.0, PALE, 0.8F * g * a);
            }
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            t.band(p, s, GOLD, 0.08F, 0.22F);
            // The dial is turned away from rest and turns back as k grows.
            double turn = (1.0F - t.k()) * Math.PI * 1.3;
            p.circle(cx, cy, 15.0F, 0.6F, GOLD, 0.6F * a);
            p.circle(cx, cy, 10.0F, 0.5F, PALE, 0.4F * a);
            for (int i = 0; i < 24; i++) {
                double ang = -Math.PI / 2 + turn + TAU * i / 24.0;
                p.radial(cx, cy, ang, 15.0F, 8.0F + (i % 6 == 0 ? 11 : 9), 0.6F, GOLD, 0.7F * a);
            }
            p.radial(cx, cy, -Math.PI / 2 + turn, 15.0F, 22.0F, 1.4F, PALE, 0.95F * a);   // turning hand
            p.radial(cx, cy, -Math.PI / 2, 7.0F, 12.0F, 1.4F, PALE, 0.95F * a);          // fixed top marker

            // A spinning ellipse that tilts flatter the further k is from 1.
            double tilt = 0.41 + (1.0F - t.k()) * 1.1;
            double spin = turn * 0.7;
            float ex = 12.5F, ey = ex * (float) Math.cos(tilt);
            float c = (float) Math.cos(spin), sn = (float) Math.sin(spin);
            int seg = 40;
            for (int i = 0; i < seg; i++) {
                double a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
                float x0 = ex * (float) Math.cos(a0), y0 = ey * (float) Math.sin(a0);
                float x1 = ex * (float) Math.cos(a1), y1 = ey * (float) Math.sin(a1);
                // Each ellipse point is rotated by spin about the centre before drawing.
                p.line(cx + x0 * c - y0 * sn, cy + x0 * sn + y0 * c, cx + x1 * c - y1 * sn, cy + x1 * sn + y1 * c, 0.45F, GOLD, 0.45F * a);
            }
            p.circle(cx, cy, t.r(), 0.5F, t.late() ? AMBER : GOLD, 0.45F * a);
            if (t.open()) {
                p.glow(cx, cy, 18.0F, GOLD, 0.18F);
                p.star(cx, cy - 8.0F - 14.0F, 4, 4.5F, 0.8F, s.now() * 0.02, PALE, 0.9F * a);
            }
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy();
            RiftHud.outflow(p, s, c, GOLD);
            float fade = 1.0F - c.broken();
            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float x = cx + r * Mth.m_14089_(ang), y = cy + r * Mth.m_14031_(ang);
                double dir = ang + Math.PI / 2 + (RiftHud.hash(c.seed(), i + 31) - 0.5) * 0.9;
                float len = 3.5F + 1.5F * pop;
                float dx = (float) Math.cos(dir) * len, dy = (float) Math.sin(dir) * len;
                p.line(x - dx, y - dy, x + dx, y + dy, 0.5F, PALE, 0.9F * fade);
                p.circle(x, y, 1.6F, 0.35F, GOLD, 0.6F * fade);
                if (pop > 0) p.star(x, y, 4, 3.0F * pop + 1.0F, 0.5F, 0.0, PALE, 0.7F * pop);
            }
            RiftHud.progress(p, s, c, GOLD, 0.50F);

            if (c.perfect() && c.age() < 10.0) {
                float f = 1.0F - (float) c.age() / 10.0F;
                // Eight rays out, with an expanding ring behind them.
                p.star(cx, cy, 8, 7.0F + 10.0F * (1F - f), 0.8F, Math.PI / 8, PALE, 0.85F * f);
                p.circle(cx, cy, 8.0F + (float) c.age() * 3.5F, 1.2F * f + 0.3F, GOLD, 0.8F * f);
            }
            if (c.clicked() && c.since() < 8.0) {
                // Eight short rays moving outward, and a ring that thins away.
                float f = 1.0F - (float) c.since() / 8.0F;
                for (int k = 0; k < 8; k++) {
                    double ang = TAU * k / 8.0 + Math.PI / 8;
                    p.radial(cx, cy, ang, 10.0F + (float) c.since() * 2.0F, 16.0F + (float) c.since() * 3.0F, 0.8F, PALE, 0.8F * f);
                }
                p.circle(cx, cy, 11.0F, 1.8F * f, GOLD, 0.8F * f);
            }
        }
    }

    // =====================================================================
    // Abyss
    // Chevrons on a steel rail, ripples, and an eye that opens.
    // =====================================================================

    static final class Abyss implements RiftHud.Look {

        static final Abyss INSTANCE = new Abyss();

        static final int SILVER = 0xD6DEE8;
        static final int STEEL = 0x5A6A80;
        static final int CYAN = 0x46E6FF;
        static final int EYE = 0xB4F7FF;
        static final int TIDE = 0x3FA6C8;

        @Override
        public void gauge(HudPainter p, RiftHud.State s) {
            float a = s.gaugeAlpha();
            float cx = s.cx(), cy = s.cy();
            p.ring(cx, cy, 30.8F, 0.45F, s.railFrom(), s.railTo(), STEEL, 0.5F * a);
            for (int i = 0; i < s.capacity(); i++) {
                double ang = s.slotAngle(i);
                float x = s.slotX(i), y = s.slotY(i), lit = s.lit()[i];
                float ox = (float) Math.cos(ang), oy = (float) Math.sin(ang);
                float tx = -oy, ty = ox;
                // An outward-pointing chevron; lit slots are filled with a gradient toward the tip.
                float tipX = x + ox * 2.6F, tipY = y + oy * 2.6F;
                float lx = x - ox * 1.8F + tx * 3.0F, ly = y - oy * 1.8F + ty * 3.0F;
                float rx = x - ox * 1.8F - tx * 3.0F, ry = y - oy * 1.8F - ty * 3.0F;
                int rim = lit > 0.5F ? SILVER : STEEL;
                p.line(lx, ly, tipX, tipY, 0.7F, rim, 0.85F * a);
                p.line(rx, ry, tipX, tipY, 0.7F, rim, 0.85F * a);
                if (lit > 0.01F) {
                    // The base corners have zero alpha, so the fill fades in toward the tip.
                    p.tri(lx, ly, CYAN, 0.0F, tipX, tipY, EYE, 0.8F * lit * a, rx, ry, CYAN, 0.0F);
                    p.glow(x, y, 4.5F, CYAN, 0.2F * lit * a);
                }
                float g = s.gained(i);
                if (g > 0.0F) p.circle(x, y, 2.5F + 6.0F * (1.0F - g), 0.6F, TIDE, 0.7F * g * a);
            }
            if (s.full()) {
                // An eye below the gauge that blinks once every 90 ticks.
                double blink = s.now() % 90.0;
                // Over the first 4 ticks of each 90, lid goes 1 at tick 0, 0 at tick 2 and back to
                // 1 at tick 4, falling and rising in a straight line.
                float lid = blink < 4.0 ? (float) Math.abs(blink - 2.0) / 2.0F : 1.0F;
                float ex = cx, ey = cy + 34.0F + 8.0F;
                RiftHud.almond(p, ex, ey, 6.0F, 2.6F * lid, SILVER, 0.85F * a, 0.4F);
                // The pupils are left out while the lid is mostly closed.
                if (lid > 0.3F) {
                    p.glow(ex - 1.2F, ey, 1.5F * lid, EYE, 0.95F * a);
                    p.glow(ex + 1.2F, ey, 1.5F * lid, EYE, 0.95F * a);
                    p.glow(ex, ey, 7.0F, CYAN, 0.15F * a);
                }
            }
        }

        @Override
        public void stance(HudPainter p, RiftHud.State s, RiftHud.Stance t) {
            float cx = s.cx(), cy = s.cy(), a = t.alpha();
            t.band(p, s, TIDE, 0.08F, 0.22F);
            p.circle(cx, cy, t.r(), 0.7F, t.late() ? STEEL : SILVER, 0.7F * a);
            // Three ripples contracting toward the centre.
            for (int i = 0; i < 3; i++) {
                // As u rises the radius shrinks from 40 to 12 and the alpha grows. At u = 1 it
                // wraps back to the outside.
                float u = (float) ((s.now() * 0.05 + i / 3.0) % 1.0);
                p.circle(cx, cy, 12.0F + 28.0F * (1.0F - u), 0.5F, TIDE, 0.45F * a * u);
            }
            // The eye stays shut until k passes 0.6, opens a crack after that, and fully once open.
            float lid = t.open() ? 1.0F : 0.3F * RiftHud.smooth(Mth.m_14036_((t.k() - 0.6F) / 0.4F, 0.0F, 1.0F));
            if (lid > 0.02F) {
                RiftHud.almond(p, cx, cy, 18.0F, 7.56F * lid, SILVER, 0.85F * a, 0.4F);
                if (t.open()) {
                    p.glow(cx, cy, 20.0F, CYAN, 0.14F);
                    p.glow(cx - 3.6F, cy, 3.0F, EYE, 0.8F * a);
                    p.glow(cx + 3.6F, cy, 3.0F, EYE, 0.8F * a);
                }
            }
        }

        @Override
        public void cast(HudPainter p, RiftHud.State s, RiftHud.Cast c) {
            float cx = s.cx(), cy = s.cy();
            RiftHud.outflow(p, s, c, CYAN);
            float fade = 1.0F - c.broken();

            for (int i = 0; i < c.landed(); i++) {
                float ang = RiftHud.notchAngle(c.seed(), i), r = RiftHud.notchRadius(c.seed(), i, c), pop = RiftHud.pop(c, i);
                float ox = Mth.m_14089_(ang), oy = Mth.m_14031_(ang);
                float tx = -oy, ty = ox;
                float x = cx + r * ox, y = cy + r * oy;
                // A fang pointing inward, longer while it pops.
                float len = 3.4F + 1.4F * pop;
                float tipX = x - ox * len, tipY = y - oy * len;
                p.tri(x + tx * 1.2F, y + ty * 1.2F, SILVER, 0.8F * fade, tipX, tipY, EYE, 0.9F * fade, x - tx * 1.2F, y - ty * 1.2F, SILVER, 0.8F * fade);
                if (pop > 0.0F) p.glow(tipX, tipY, 3.0F, CYAN, 0.5F * pop);
            }
            RiftHud.progress(p, s, c, TIDE, 0.55F);

            if (c.perfect() && c.age() < 10.0) {
                // A large eye opening over two ticks.
                float f = 1.0F - (float) c.age() / 10.0F;
                // The eye is fully open from age 2 onward, while f keeps fading it over 10 ticks.
                float lid = Math.min(1.0F, (float) c.age() / 2.0F);
                RiftHud.almond(p, cx, cy, 22.0F, 8.8F * lid, SILVER, 0.9F * f, 0.5F);
                p.glow(cx - 4.0F, cy, 3.5F, EYE, 0.85F * f);
                p.glow(cx + 4.0F, cy, 3.5F, EYE, 0.85F * f);
            }
            if (c.clicked() && c.since() < 8.0) {
                // Two jaws snapping shut over two ticks.
                float f = 1.0F - (float) c.since() / 8.0F;
                float close = Math.min(1.0F, (float) c.since() / 2.0F);
                // The gap is 11.5 at since 0 and stays at 1.5 from since 2 on.
                float gap = 10.0F * (1.0F - close) + 1.5F;
                jaw(p, cx, cy - gap, 1, f);
                jaw(p, cx, cy + gap, -1, f);
            }
        }

        /** One curved jaw with five teeth; {@code down} is 1 for the upper jaw and -1 for the lower. */
        private static void jaw(HudPainter p, float cx, float cy, int down, float alpha) {
            int n = 13;
            float[] xs = new float[n], ys = new float[n];
            for (int i = 0; i < n; i++) {
                float t = i / (n - 1.0F) * 2.0F - 1.0F;
                xs[i] = cx + t * 14.0F;
                // The jaw bows by 4 at its middle (t = 0) and by 0 at its ends; down picks the
                // side.
                ys[i] = cy - down * (1.0F - t * t) * 4.0F;
            }
            p.stroke(xs, ys, HudPainter.fill(n, 0.5F), HudPainter.fill(n, SILVER), HudPainter.fill(n, 0.85F * alpha), n);
            // The lower jaw's teeth are shifted so they sit between the upper ones.
            for (int tooth = 0; tooth < 5; tooth++) {
                // Upper teeth sit at t = -0.8, -0.4, 0, 0.4 and 0.8; the lower jaw's shift of 0.2
                // gives -0.6 to 1.0, and the check below drops the one at 1.0, so the lower jaw
                // has four teeth.
                float t = -0.8F + 0.4F * tooth + (down > 0 ? 0.0F : 0.2F);
                if (!(t > 0.85F)) {
                    float x = cx + t * 14.0F;
                    float y = cy - down * (1.0F - t * t) * 4.0F;
                    // The tooth tip points along down, toward the other jaw.
                    p.tri(x - 1.1F, y, SILVER, 0.85F * alpha, x, y + down * 3.6F, EYE, 0.9F * alpha, x + 1.1F, y, SILVER, 0.85F * alpha);
                }
            }
        }
    }

}
