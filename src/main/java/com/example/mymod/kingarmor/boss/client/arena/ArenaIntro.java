/*
 * Draws the matchup intro over the whole screen, rebuilding everything each frame from the arena
 * state in EmberArenaClient with no cached data. render is the only drawing entry point, and it
 * draws in a fixed order: a dark backdrop, two diagonal half-sheets with additive light bands,
 * each side's figures, the gold seam, then the per-side text, nameplates and the VS crest. Every
 * element is timed from one age value. slam eases the two halves in from their corners over the
 * first 9 units, and leave pushes them back out over the last 14 of 110. lineup turns the state's
 * unit list into placed figures and runs twice per frame, once for the figures and once for their
 * nameplates.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The matchup card shown at the start of a match: the screen split along its
 * diagonal, each side's army on its own half with nameplates and a muster
 * line, and a VS crest on the seam.
 */
final class ArenaIntro {

    /** Leader slots as {x, foot, height} screen fractions, indexed by how many leaders stand. */
    private static final float[][][] LEADERS = {
            new float[0][],
            {{0.31F, 0.945F, 0.52F}},
            {{0.25F, 0.945F, 0.47F}, {0.39F, 0.945F, 0.47F}},
            {{0.31F, 0.945F, 0.50F}, {0.19F, 0.945F, 0.41F}, {0.43F, 0.945F, 0.41F}},
            {{0.30F, 0.945F, 0.50F}, {0.185F, 0.945F, 0.41F}, {0.415F, 0.945F, 0.41F}, {0.525F, 0.945F, 0.36F}},
    };

    /**
     * Slots for up to three soldier kinds, as {x, foot, height} screen fractions like LEADERS: one
     * at the far left edge and two past the leaders toward the middle. place mirrors them for the
     * right side.
     */
    private static final float[][] SOLDIERS = {
            {0.070F, 0.945F, 0.30F},
            {0.625F, 0.945F, 0.27F},
            {0.705F, 0.945F, 0.22F},
    };

    /** Body turn of each figure, mirrored per side. */
    private static final float TURN = 32.0F;

    /**
     * x, foot and h are pixels before the side offset is added. count is every unit of that kind
     * on the side, while entity is only the first one found alive. order staggers when the figure
     * and its nameplate appear, and lead is set only for leader slot 0.
     */
    private record Figure(LivingEntity entity, EmberArenaKinds.Unit unit, int count, float x, float foot, float h, int order, boolean lead) {
    }

    private ArenaIntro() {
    }

    /** Nothing to prepare: everything is read from the state each frame. */
    static void begin() {
    }

    /** Builds {@code side}'s figures in screen coordinates: up to four leaders, then up to three soldier kinds. */
    private static List<Figure> lineup(EmberArenaStatePacket s, EmberArenaKinds.Side side, int width, int height) {
        // The level is read without a null check here; render returns early when it is null, so
        // lineup must only be called from there.
        Minecraft mc = Minecraft.m_91087_();
        // first keeps only live entities, but counts includes every unit view of the side, so a
        // kind with no live entity is counted in no figure at all.
        Map<EmberArenaKinds.Unit, LivingEntity> first = new EnumMap<>(EmberArenaKinds.Unit.class);
        Map<EmberArenaKinds.Unit, Integer> counts = new EnumMap<>(EmberArenaKinds.Unit.class);
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            if (v.side() != side.ordinal()) {
                continue;
            }
            EmberArenaKinds.Unit u = ArenaBroadcast.unit(v);
            counts.merge(u, 1, Integer::sum);
            Entity raw = mc.f_91073_.m_6815_(v.entityId());
            // Only the first live entity of each kind is kept; later units of the same kind just
            // raise its count.
            if (!first.containsKey(u) && raw instanceof LivingEntity living && living.m_6084_()) {
                first.put(u, living);
            }
        }
        List<EmberArenaKinds.Unit> leaders = new ArrayList<>();
        List<EmberArenaKinds.Unit> soldiers = new ArrayList<>();
        // Walking the enum rather than the packet makes slot order follow the Unit declaration
        // order.
        for (EmberArenaKinds.Unit u : EmberArenaKinds.Unit.values()) {
            if (first.containsKey(u)) {
                (u.unique ? leaders : soldiers).add(u);
            }
        }
        if (leaders.isEmpty()) { // no leader alive, so the first soldier kinds take the leader slots
            // At most three soldier kinds are promoted and the rest are cleared, so with five
            // soldier kinds and no leader, three fill LEADERS[3] and two are not shown.
            leaders.addAll(soldiers.subList(0, Math.min(soldiers.size(), 3)));
            soldiers.clear();
        }
        List<Figure> figures = new ArrayList<>();
        // LEADERS rows cover 0 to 4 leaders, so a fifth leader is dropped; with none, the empty
        // row is used and the loop does not run.
        float[][] slots = LEADERS[Math.min(leaders.size(), 4)];
        int order = 0;
        for (int i = 0; i < Math.min(leaders.size(), 4); i++) {
            EmberArenaKinds.Unit u = leaders.get(i);
            float[] slot = place(side, slots[i]);
            // counts.get(u) is never null here, because every kind in first was also counted.
            // order keeps rising into the soldier loop, so soldiers appear after all leaders.
            figures.add(new Figure(first.get(u), u, counts.get(u), slot[0] * width, slot[1] * height, slot[2] * height, order++, i == 0));
        }
        for (int i = 0; i < Math.min(soldiers.size(), 3); i++) {
            EmberArenaKinds.Unit u = soldiers.get(i);
            float[] slot = place(side, SOLDIERS[i]);
            figures.add(new Figure(first.get(u), u, counts.get(u), slot[0] * width, slot[1] * height, slot[2] * height, order++, false));
        }
        return figures;
    }

    /** Mirrors a left-side slot onto the right half for the right side. */
    private static float[] place(EmberArenaKinds.Side side, float[] slot) {
        // Slot heights are cut by 10% on both sides.
        float h = slot[2] * 0.9F;
        if (side == EmberArenaKinds.Side.LEFT) {
            return new float[]{slot[0], slot[1], h};
        }
        // Mirrored across the screen, with the foot kept above the diagonal.
        float x = 1.0F - slot[0];
        // For leader slot {0.31, 0.945, 0.52}: h = 0.468, x = 0.69, foot = 1 − 0.711 + 0.234 +
        // 0.045 = 0.568, which stays under x − 0.025 = 0.665, so the figure stands on the
        // upper-right half.
        float foot = 1.0F - (slot[1] - h / 2.0F) + h / 2.0F + 0.045F;
        return new float[]{x, Math.min(foot, x - 0.025F), h};
    }

    /**
     * age drives every timing below, all in the same units, with the card lasting 110 of them.
     */
    static void render(GuiGraphics g, int width, int height, double age) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (s == null || mc.f_91073_ == null) {
            return;
        }
        float t = (float) age;
        int end = 110;
        // ease reaches 1 at t = 9, so slam fully closes the halves by then.
        float slam = ease(t / 9.0F);
        float leave = t > end - 14 ? ease((t - (end - 14)) / 14.0F) : 0.0F;
        // leave hits 0.999 once (1 − x)³ ≤ 0.001, that is x ≥ 0.9, or about t = 108.6, and from
        // then on nothing is drawn.
        if (leave >= 0.999F) {
            return;
        }
        // This push wraps the depth translation before the seam, and the pop at the end undoes
        // both.
        g.m_280168_().m_85836_();

        // ---- the sheet ----
        HudPainter p = HudPainter.begin(g, false);
        // A full-screen black wash at 55%, fading out with leave.
        p.rect(0.0F, 0.0F, width, height, 0, 0.55F * (1.0F - leave));
        triangle(p, EmberArenaKinds.Side.LEFT, width, height, t, slam, leave);
        triangle(p, EmberArenaKinds.Side.RIGHT, width, height, t, slam, leave);
        p.end();

        // Light bands along the cut, in a separate additive pass.
        HudPainter light = HudPainter.begin(g, true);
        triangleLight(light, EmberArenaKinds.Side.LEFT, width, height, t, slam, leave);
        triangleLight(light, EmberArenaKinds.Side.RIGHT, width, height, t, slam, leave);
        light.end();

        // ---- the armies: a glow under each figure, then the figures ----
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            // Figures are rebuilt from the same state at the nameplate loop, so both loops see the
            // same list.
            List<Figure> figures = lineup(s, side, width, height);
            float[] off = offset(side, width, height, slam, leave);
            HudPainter stage = HudPainter.begin(g, true);
            for (Figure f : figures) {
                float in = appear(t, f.order);
                if (in <= 0.0F) {
                    continue;
                }
                float x = f.x + off[0];
                float foot = f.foot + off[1];
                // One soft glow fills the figure's body area in the side colour, and a flat bright
                // pool lies at its feet.
                stage.glow(x, foot - f.h * 0.45F, f.h * 0.42F, f.h * 0.55F, side.color, 0.16F * in, 0.0F);
                stage.glow(x, foot, f.h * 0.30F, f.h * 0.05F, ArenaInk.bright(side), 0.35F * in, 0.0F);
            }
            stage.end();
            for (int i = figures.size() - 1; i >= 0; i--) { // rear first, so leaders draw on top
                Figure f = figures.get(i);
                if (f.lead) {
                    continue;
                }
                drawFigure(g, side, f, off, t);
            }
            // Only leader slot 0 is flagged lead, so it is drawn after every other figure.
            for (Figure f : figures) {
                if (f.lead) {
                    drawFigure(g, side, f, off, t);
                }
            }
        }

        // ---- the gold seam ----
        g.m_280168_().m_252880_(0.0F, 0.0F, 450.0F);
        // The depth translation just above lifts the seam, and everything drawn after it, in front
        // of the figures.
        HudPainter seam = HudPainter.begin(g, true);
        seam(seam, width, height, t, slam, leave);
        seam.end();

        // ---- text, per side ----
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            float[] off = offset(side, width, height, slam, leave);
            armyText(g, s, side, width, height, off, t);
            // Nameplates use appear with order + 2, so each one trails its figure by 6 units.
            for (Figure f : lineup(s, side, width, height)) {
                nameplate(g, side, f, off, t);
            }
        }
        vs(g, width, height, t, leave);
        g.m_280168_().m_85849_();
    }

    /**
     * A cubic ease-out on a clamped input: 0 → 0, 0.5 → 0.875, 1 → 1.
     */
    private static float ease(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x);
    }

    private static float appear(float t, int order) {
        // Order 0 fades in over t 7–14, and each later order starts 3 units after the one before,
        // so order 2 runs over 13–20.
        return ease((t - 7.0F - order * 3.0F) / 7.0F);
    }

    /** Each camp is dragged to its own corner during the slam and pushed off again on leaving. */
    private static float[] offset(EmberArenaKinds.Side side, int width, int height, float slam, float leave) {
        // Left is pushed toward the lower-left and right toward the upper-right.
        float dx = side == EmberArenaKinds.Side.LEFT ? -1.0F : 1.0F;
        float dy = side == EmberArenaKinds.Side.LEFT ? 1.0F : -1.0F;
        // k is 0.55 at slam 0, 0 once slam is 1 with no leave, and 1.30 at leave 1; on a 1000 px
        // wide screen the left half therefore starts 550 px off to the left.
        float k = (1.0F - slam) * 0.55F + leave * 0.75F;
        return new float[]{dx * k * width, dy * k * height};
    }

    // ---- the sheet ---------------------------------------------------------

    /** The side's half of the screen, split along the diagonal, with faint rays drifting across it. */
    private static void triangle(HudPainter p, EmberArenaKinds.Side side, int width, int height, float t,
                                 float slam, float leave) {
        // a is the top-left corner and b the bottom-right, so a–b is the cut. c is the side's own
        // corner (bottom-left or top-right), where the fill fades to near-black.
        float[] o = offset(side, width, height, slam, leave);
        float ax = o[0], ay = o[1];
        float bx = width + o[0], by = height + o[1];
        float cx = (side == EmberArenaKinds.Side.LEFT ? 0 : width) + o[0];
        float cy = (side == EmberArenaKinds.Side.LEFT ? height : 0) + o[1];
        int deep = ArenaInk.deep(side);
        p.tri(ax, ay, deep, 0.97F, bx, by, deep, 0.97F, cx, cy, 0x050404, 0.97F);

        // Faint rays drifting along the cut.
        float len = (float) Math.sqrt((double) width * width + (double) height * height);
        float nx = -height / len, ny = width / len; // unit normal pointing into the triangle
        if (side == EmberArenaKinds.Side.RIGHT) {
            nx = -nx;
            ny = -ny;
        }
        // The distance from the side's corner to the diagonal: on 1920×1080 this is about
        // 1920·1080/2203 ≈ 941 px.
        float reach = width * height / len;
        for (int i = 0; i < 9; i++) {
            // d drifts from the cut out to the corner and wraps around, and the ray's alpha drops
            // to zero as it nears the corner. Each ray starts within the first 80% of the cut and
            // spans 18% of it.
            float d = (i * 0.137F + t * 0.006F) % 1.0F * reach;
            float along0 = (i * 0.31F + t * 0.02F) % 1.0F * 0.8F;
            float x0 = ax + (bx - ax) * along0 + nx * d;
            float y0 = ay + (by - ay) * along0 + ny * d;
            float x1 = x0 + (bx - ax) * 0.18F, y1 = y0 + (by - ay) * 0.18F;
            p.line(x0, y0, x1, y1, 1.0F, side.color, 0.09F * (1.0F - d / reach));
        }
    }

    /**
     * A fading band of the side's colour along the cut, plus a faint crest
     * glyph on the side's half.
     */
    private static void triangleLight(HudPainter p, EmberArenaKinds.Side side, int width, int height, float t,
                                      float slam, float leave) {
        // The band uses the same offset as the sheet, so it moves with its half.
        float[] o = offset(side, width, height, slam, leave);
        float len = (float) Math.sqrt((double) width * width + (double) height * height);
        // A band 18 px wide along the cut.
        float nx = -height / len * 18.0F, ny = width / len * 18.0F;
        if (side == EmberArenaKinds.Side.RIGHT) {
            nx = -nx;
            ny = -ny;
        }
        float ax = o[0], ay = o[1];
        float bx = width + o[0], by = height + o[1];
        // The quad is 55% opaque on the cut and fully transparent 18 px inward, giving a one-sided
        // gradient.
        p.quad(ax, ay, side.color, 0.55F, bx, by, side.color, 0.55F,
                bx + nx, by + ny, side.color, 0.0F, ax + nx, ay + ny, side.color, 0.0F);
        // Faint crest glyph where the side's army stands.
        float ex = side == EmberArenaKinds.Side.LEFT ? width * 0.13F : width * 0.87F;
        float ey = side == EmberArenaKinds.Side.LEFT ? height * 0.72F : height * 0.28F;
        // The left crest uses the KING glyph and the right the JINJUN glyph, at 7% alpha with a
        // radius of 16% of the screen height.
        ArenaInk.glyph(p, side == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Unit.KING : EmberArenaKinds.Unit.JINJUN,
                ex + o[0], ey + o[1], height * 0.16F, side.color, 0.07F);
    }

    /** The gold seam: a hard line, a wide glow, and a bright spark running corner to corner. */
    private static void seam(HudPainter p, int width, int height, float t, float slam, float leave) {
        // The seam follows the sheets: it is invisible before the slam and after leaving.
        float a = slam * (1.0F - leave);
        if (a <= 0.01F) {
            return;
        }
        p.line(0.0F, 0.0F, width, height, 2.2F, ArenaInk.GOLD, 0.9F * a);
        p.line(0.0F, 0.0F, width, height, 7.0F, 0xFFB060, 0.18F * a);
        // The spark runs corner to corner over t 6–14, then holds at the bottom-right while its
        // alpha factor 1 − 5·(run − 1) falls to zero as run reaches 1.2.
        float run = Mth.m_14036_((t - 6.0F) / 8.0F, 0.0F, 1.2F);
        if (run > 0.0F && run < 1.2F) {
            float k = Math.min(run, 1.0F);
            float x = width * k, y = height * k;
            p.glow(x, y, 40.0F, 0xFFF0D0, 0.55F * (1.0F - Math.max(0.0F, run - 1.0F) * 5.0F));
        }
    }

    // ---- figures -----------------------------------------------------------

    private static void drawFigure(GuiGraphics g, EmberArenaKinds.Side side, Figure f, float[] off, float t) {
        // This uses the same appear value as the figure's glow, so the two fade in together.
        float in = appear(t, f.order);
        if (in <= 0.0F) {
            return;
        }
        // Slide in from off-stage, and shade the rear rank behind the leader.
        float dir = side == EmberArenaKinds.Side.LEFT ? -1.0F : 1.0F;
        // Each figure slides 36 px in from its own outer side as it appears.
        float slide = (1.0F - in) * 36.0F * dir;
        // Scales the entity's own height to the slot height in pixels.
        float scale = f.h / ArenaFigure.height(f.entity);
        // The leader is drawn at full brightness, other unique units at 0.90 and soldiers at 0.72.
        float shade = f.lead ? 1.0F : f.unit.unique ? 0.90F : 0.72F;
        ArenaPoses.Role role = ArenaFigure.role(f.entity);
        // The pose is staged every frame, before drawing, with the side index and role.
        ArenaPoses.stage(f.entity, side.ordinal(), role, t);
        ArenaFigure.draw(g, f.entity, f.x + off[0] + slide, f.foot + off[1], scale,
                side == EmberArenaKinds.Side.LEFT ? -TURN : TURN, 6.0F, shade, in);
    }

    /** The card under each figure: unit name and, for several, the number fielded. */
    private static void nameplate(GuiGraphics g, EmberArenaKinds.Side side, Figure f, float[] off, float t) {
        float in = appear(t, f.order + 2);
        if (in <= 0.0F) {
            return;
        }
        Component name = Component.m_237115_(f.unit.key());
        // A multiplier such as " ×3" is added only when more than one of that kind is fielded.
        if (f.count > 1) {
            name = Component.m_237119_().m_7220_(name).m_130946_(" ×" + f.count);
        }
        float x = f.x + off[0], y = f.foot + off[1] + 3.0F;
        float size = f.lead ? 1.0F : 0.8F;
        float w = ArenaInk.width(name, size);
        HudPainter p = HudPainter.begin(g, false);
        // The first two strips are a dark panel, opaque at the centre and fading out 10 px past
        // each end of the text. The last two are a side-coloured underline that fades out 6 px
        // past each end.
        p.rectH(x - w / 2.0F - 10.0F, y - 1.0F, x, y + 9.0F * size + 1.0F, ArenaInk.PANEL, 0.0F, ArenaInk.PANEL, 0.75F * in);
        p.rectH(x, y - 1.0F, x + w / 2.0F + 10.0F, y + 9.0F * size + 1.0F, ArenaInk.PANEL, 0.75F * in, ArenaInk.PANEL, 0.0F);
        p.rectH(x - w / 2.0F - 6.0F, y + 9.0F * size + 0.5F, x, y + 9.0F * size + 1.5F, side.color, 0.0F, side.color, in);
        p.rectH(x, y + 9.0F * size + 0.5F, x + w / 2.0F + 6.0F, y + 9.0F * size + 1.5F, side.color, in, side.color, 0.0F);
        p.end();
        ArenaInk.text(g, name, x, y + 0.5F, size, f.lead ? ArenaInk.PAPER : 0xD8CCBA, in, 0, true);
    }

    // ---- text --------------------------------------------------------------

    private static void armyText(GuiGraphics g, EmberArenaStatePacket s, EmberArenaKinds.Side side,
                                 int width, int height, float[] off, float t) {
        // The army text fades in over t 12–20 while sliding 20 px in from its outer edge.
        float in = ease((t - 12.0F) / 8.0F);
        if (in <= 0.0F) {
            return;
        }
        boolean left = side == EmberArenaKinds.Side.LEFT;
        float x = (left ? width * 0.035F : width * 0.965F) + off[0] + (1.0F - in) * (left ? -20 : 20);
        float y = (left ? height * 0.34F : height * 0.54F) + off[1];
        int align = left ? -1 : 1;
        // The heading scale is at least 2 and grows with the screen: height 1080 gives about 12.7.
        float big = Math.max(2.0F, height / 85.0F);

        ArenaInk.outlined(g, ArenaBroadcast.sideName(side), x, y, big, ArenaInk.bright(side), 0x120A06, in, align);
        Component look = EmberArenaClient.sideName(side);
        ArenaInk.text(g, look, x, y + 9.0F * big + 2.0F, Math.max(0.9F, big * 0.4F), ArenaInk.GOLD, in, align, true);

        // Kings and soldiers are counted, but a knight only sets a flag, and any other unique unit
        // counts as a champion.
        int kings = 0, champions = 0, soldiers = 0;
        boolean knight = false;
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            if (v.side() != side.ordinal()) {
                continue;
            }
            EmberArenaKinds.Unit u = ArenaBroadcast.unit(v);
            if (u == EmberArenaKinds.Unit.KING) {
                kings++;
            } else if (u == EmberArenaKinds.Unit.KNIGHT) {
                knight = true;
            } else if (u.unique) {
                champions++;
            } else {
                soldiers++;
            }
        }
        Component muster = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.muster", kings, champions, soldiers);
        // With a knight present, the muster line is wrapped as the argument of a second
        // translation key.
        if (knight) {
            muster = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.muster_knight", muster);
        }
        ArenaInk.text(g, muster, x, y + 9.0F * big + 4.0F + 9.0F * Math.max(0.9F, big * 0.4F),
                Math.max(0.75F, big * 0.33F), 0xCFC3B2, in, align, true);
    }

    /** The crest on the seam: a heavy VS in a gold diamond, then the title. */
    private static void vs(GuiGraphics g, int width, int height, float t, float leave) {
        // The crest fades in over t 9–14.
        float in = Mth.m_14036_((t - 9.0F) / 5.0F, 0.0F, 1.0F);
        if (in <= 0.0F) {
            return;
        }
        float alpha = in * (1.0F - leave);
        float punch = Mth.m_14179_(ease(in), 2.2F, 1.0F) + leave * 0.6F; // stamped in, held, thrown back
        float cx = width / 2.0F, cy = height / 2.0F;
        // The crest radius has an 18 px floor and is scaled by punch, which grows further while
        // leaving.
        float r = Math.max(18.0F, height * 0.075F) * punch;
        HudPainter p = HudPainter.begin(g, false);
        p.diamond(cx, cy, r * 1.15F, r * 1.15F, 0.0, 0x0A0806, 0.92F * alpha);
        p.diamondOutline(cx, cy, r * 1.15F, 0.0, 1.6F, ArenaInk.GOLD, 0.95F * alpha);
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, cy, r * 2.2F, 0xFFB060, 0.25F * alpha);
        // An expanding ring grows from 1.2r to 3.2r over t 9–19, thinning and fading as it goes.
        float ring = Mth.m_14036_((t - 9.0F) / 10.0F, 0.0F, 1.0F);
        glow.circle(cx, cy, r * (1.2F + ring * 2.0F), 2.0F * (1.0F - ring), ArenaInk.GOLD, 0.7F * (1.0F - ring) * alpha);
        glow.end();

        // The text scale follows the crest radius, and the 4·size lift centres the letters near
        // cy.
        float size = r / 9.0F;
        ArenaInk.outlined(g, Component.m_237113_("VS"), cx, cy - 4.0F * size, size, ArenaInk.GOLD, 0x1A0E06, alpha, 0);

        // The title fades in after the crest.
        float head = ease((t - 16.0F) / 8.0F) * (1.0F - leave);
        // The title sits under the crest and fades in over t 16–24, fading out again with leave.
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"), cx,
                cy + r * 1.4F + 4.0F, Math.max(0.8F, height / 300.0F), ArenaInk.GOLD, head, 0, true);
    }
}
