/*
 * Maps insignia source ids to nameplate styles and defines the one style here, for the Ember
 * Throne source. get looks the id up in an immutable map and returns null for a source with no
 * style. The Ember style takes every colour from the rank clamped into three tiers. It switches
 * shape details (chamfer size, side points, outline width, name glint, bold name) at ranks 2 and
 * 3. Its describe method builds tooltip lines from the insignia's rank, clear count and solo flag.
 */
package com.example.mymod.client.party;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The nameplate style of each insignia source, by source id. A source without a
 * style shows no frame, sigil or badge.
 */
public final class InsigniaStyles {
    /** The Ember Throne's insignia: cleared raids, ranked by how far the run went. */
    public static final String EMBER_THRONE = "ember_throne";

    /**
     * Map.of builds an immutable map, so a new source needs its own entry here rather than being
     * registered at runtime.
     */
    private static final Map<String, InsigniaStyle> STYLES = Map.of(EMBER_THRONE, new Ember());

    private InsigniaStyles() {
    }

    @Nullable
    public static InsigniaStyle get(String source) {
        // Callers must handle a null result for any source that has no entry.
        return STYLES.get(source);
    }

    /**
     * Ember iron that warms with rank: dull iron at rank 1, ember red at 2, gold
     * from rank 3, when the plate grows side points and the name glints.
     */
    private static final class Ember implements InsigniaStyle {
        /**
         * Each colour table holds one entry per tier, indexed by tier(rank): index 0 for rank 1 or
         * below, 1 for rank 2, 2 for rank 3 and above.
         */
        private static final int[] ACCENT = {0x8A7A72, 0xC0453A, 0xE9B94A};
        private static final int[] BODY_TOP = {0x2A2222, 0x3A1E1A, 0x3E2A14};
        private static final int[] NAME = {0xE6DDD0, 0xF2D6C8, 0xFFE8B0};

        private static int tier(int rank) {
            // Clamps rank minus one into 0..2 so any rank can index the tables: rank 0 gives
            // max(0, -1) = 0, and rank 7 gives min(2, 6) = 2.
            return Math.max(0, Math.min(2, rank - 1));
        }

        @Override
        public float chamfer(int rank, float h) {
            // The cut scales with plate height: at h = 20 a rank-1 plate cuts 2.0 and a plate of
            // rank 2 or more cuts 3.6.
            return h * (rank >= 2 ? 0.18f : 0.10f);
        }

        @Override
        public float point(int rank, float h) {
            // Side points exist only from rank 3; below that the depth is zero.
            return rank >= 3 ? h * 0.16f : 0f;
        }

        @Override
        public float sigilAspect(int rank) {
            return 1f;
        }

        @Override
        public void body(HudPainter p, int rank, float[][] path, float x0, float y0, float x1, float y1, float hover) {
            // The blend weight toward the lighter shade is hover times 0.3, so a full hover of 1
            // passes 0.3.
            int top = WarpDraw.mix(BODY_TOP[tier(rank)], 0x4A3E3A, hover * 0.3f);
            // path holds the outline as parallel arrays, x in path[0] and y in path[1], so both
            // must have the same length.
            p.polygon(path[0], path[1], path[0].length, top, 0.96f);
            // Shades the lower half: the rect runs from the vertical midpoint to one unit above
            // the bottom, inset two units on each side.
            p.rect(x0 + 2f, (y0 + y1) * 0.5f, x1 - 2f, y1 - 1f, 0x140F10, 0.35f);
        }

        @Override
        public void frame(HudPainter p, int rank, float[][] path, float x0, float y0, float x1, float y1,
                          float chamfer, float point, float now, int seed) {
            // From rank 3 the outline is drawn at 1.2 instead of 0.9, always in the tier's accent
            // colour.
            WarpDraw.closedStroke(p, path[0], path[1], path[0].length, rank >= 3 ? 1.2f : 0.9f, accent(rank), 1f);
        }

        @Override
        public void light(HudPainter glow, int rank, float[][] path, float x0, float y0, float x1, float y1,
                          float now, int seed) {
            // A warm band drifts along the top edge, one pass every five seconds.
            float t = (now / 5f + WarpDraw.hash(seed)) % 1f;
            // t is the fraction of the current pass; with now = 7.5 and no seed offset, t = 0.5
            // and the band sits halfway between x0 and x1.
            float x = x0 + (x1 - x0) * t;
            glow.glow(x, y0 + 1f, 18f, 3f, accent(rank), 0.25f, 0f);
        }

        @Override
        public void sigil(@Nullable HudPainter p, @Nullable HudPainter glow, int rank, float cx, float cy, float r,
                          float now, int seed, float alpha) {
            int accent = accent(rank);
            // Either painter may be null, so the shape pass and the glow pass can be drawn
            // separately.
            if (p != null) {
                p.diamond(cx, cy, r, 0x1A1213, alpha);
                // The accent diamond at 72% of the radius sits inside the dark one and leaves a
                // dark rim around it.
                p.diamond(cx, cy, r * 0.72f, accent, alpha);
                // Only ranks 3 and above get the pale star over the centre.
                if (rank >= 3) p.star(cx, cy, 4, r * 0.45f, r * 0.15f, 0, 0xFFF0B8, alpha);
            }
            if (glow != null) {
                // sin runs from -1 to 1, so pulse swings between 0.5 and 1.0; the seed shifts each
                // plate's phase.
                float pulse = 0.75f + 0.25f * (float) Math.sin(now * 2.0 + seed);
                glow.glow(cx, cy, r * 1.6f, accent, 0.3f * pulse * alpha);
            }
        }

        @Override
        public int accent(int rank) {
            return ACCENT[tier(rank)];
        }

        @Override
        public int nameColor(int rank) {
            return NAME[tier(rank)];
        }

        @Override
        public float nameGlintPeriod(int rank) {
            // Zero stands for no glint; only ranks 3 and above return a period.
            return rank >= 3 ? 6f : 0f;
        }

        @Override
        public int nameGlintColor(int rank) {
            return 0xFFF0B8;
        }

        @Override
        public boolean boldName(int rank) {
            return rank >= 2;
        }

        @Override
        public List<Component> describe(PartyInsignia insignia) {
            List<Component> lines = new ArrayList<>();
            // The rank number is appended to the translation key, so every rank that can occur
            // needs its own key in the language file.
            lines.add(Component.translatable("gui.fantasyweapons.insignia.ember_throne.rank." + insignia.rank())
                    .withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("gui.fantasyweapons.insignia.ember_throne.clears", insignia.clears())
                    .withStyle(ChatFormatting.GRAY));
            // The solo line is added only for solo insignia, so the list has two or three lines.
            if (insignia.solo()) {
                lines.add(Component.translatable("gui.fantasyweapons.insignia.ember_throne.solo")
                        .withStyle(ChatFormatting.GRAY));
            }
            return lines;
        }
    }
}
