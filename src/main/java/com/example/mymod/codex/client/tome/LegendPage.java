/*
 * Draws the legends chapter. A route without a LEGEND kind shows the index, where route.index()
 * picks page 0 or 1. A LEGEND route treats route.index() as a spread: 0 is identity and arms, 1 to
 * chronicle are chronicle leaves two per spread, and the rest are skills. Legends the host reports
 * as unmet show a lock instead of their content and take no arrow keys. Paging goes through
 * tome.show, both from the prev/next buttons drawn on the right page and from the arrow keys. The
 * turn field links keyPressed to drawLeft: a key sets an angle that drawLeft fades out as a brief
 * white shade.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The legends chapter. The index lists the legends (page 0 the sovereigns,
 * page 1 the champions), sealed until the player has met them. A legend's own
 * spreads are: 0 its identity and arms, then its chronicle, then its skills,
 * four to a spread.
 */
final class LegendPage extends TomePage {
    /** Degrees of page still turning; eases back to flat. */
    private float turn;

    LegendPage(Tome tome, Route route) {
        super(tome, route);
    }

    /** Starts a page turn of the given angle, as when the reader flicks the page. */
    void turn(float degrees) {
        // Setting turn restarts the fade that drawLeft plays; tome.click() is called with it.
        turn = degrees;
        tome.click();
    }

    @Nullable
    private Legends.Legend legend() {
        // Null on index routes, and also when Legends.get finds nothing for the id.
        return route.kind() == Route.Kind.LEGEND ? Legends.get(route.entryId()) : null;
    }

    private boolean met(Legends.Legend legend) {
        return tome.host.legendMet(legend.advancement());
    }

    private List<Legends.Legend> indexed() {
        // Index page 1 lists legends whose modes() is true; page 0 lists the rest.
        return Legends.ALL.stream().filter(legend -> legend.modes() == (route.index() == 1)).toList();
    }

    private int chronicle(Legends.Legend legend) {
        // Lays out the whole chronicle with the current font on every call, so the count follows
        // wrapping.
        return LegendChronicle.spreads(font, legend);
    }

    private int spreads(Legends.Legend legend) {
        // One identity spread, then chronicle spreads, then skill spreads. For example, 3 and 2
        // give 6, numbered 0–5.
        return 1 + chronicle(legend) + legend.skillSpreads();
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.LEGENDS));
    }

    @Override
    Component headRight() {
        Legends.Legend legend = legend();
        // The legend's name goes in the header only once met, so a sealed legend is not named
        // there.
        return legend != null && met(legend) ? legend.name() : tome.chapterName(Route.Tab.LEGENDS);
    }

    @Override
    Component footLeft() {
        Legends.Legend legend = legend();
        // Legend spreads show a 1-based counter: index 2 of 6 spreads reads "3 / 6". The index
        // shows nothing.
        return legend == null ? Component.m_237119_()
                : Component.m_237113_((route.index() + 1) + " / " + spreads(legend));
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        // Turn decays by a fifth per left-page draw (140, 112, 89.6, …). The shade's alpha is 0.15
        // * |turn| / 180, about 0.117 at 140, and it is dropped once |turn| is 0.5 or less.
        turn *= 0.8f;
        if (Math.abs(turn) > 0.5f) {
            HudPainter shade = light(graphics);
            shade.rectH(62, 50, 302, 310, 0xFFFFFF, 0, 0xFFFFFF, 0.15f * Math.abs(turn) / 180f);
            end(shade);
        }
        Legends.Legend legend = legend();
        if (legend == null) {
            List<Legends.Legend> legends = indexed();
            // Even positions fill the left page and odd ones the right. With i / 2 as integer
            // division, cards stack at 58, 178, … in 120-pixel steps.
            for (int i = 0; i < legends.size(); i += 2) card(graphics, legends.get(i), 62, 58 + i / 2 * 120f, 302);
            return;
        }
        // An unmet legend is sealed on both halves, whatever spread the route asks for.
        if (!met(legend)) {
            sealed(graphics, 182);
            return;
        }
        int spread = route.index();
        int chronicle = chronicle(legend);
        // The left page takes the even leaf of a chronicle spread: spread 2 shows leaf 2 here and
        // leaf 3 on the right. On skill spreads the right page starts 2 later; if
        // SKILLS_PER_SPREAD is 4, spread chronicle + 2 shows skills 4–5 left and 6–7 right.
        if (spread == 0) identity(graphics, legend);
        else if (spread <= chronicle) leaf(graphics, legend, (spread - 1) * 2, 62);
        else skills(graphics, legend, (spread - 1 - chronicle) * Legends.SKILLS_PER_SPREAD, 62);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        Legends.Legend legend = legend();
        if (legend == null) {
            List<Legends.Legend> legends = indexed();
            for (int i = 1; i < legends.size(); i += 2) card(graphics, legends.get(i), 338, 58 + i / 2 * 120f, 578);
            // Back is live only on index page 1 and forward only on page 0.
            nav(graphics, route.index() > 0, route.index() < 1,
                    () -> tome.show(Route.legends(route.index() - 1), Route.home()),
                    () -> tome.show(Route.legends(route.index() + 1), Route.home()));
            return;
        }
        if (!met(legend)) {
            sealed(graphics, 458);
            return;
        }
        int spread = route.index();
        int chronicle = chronicle(legend);
        if (spread == 0) arms(graphics, legend);
        else if (spread <= chronicle) leaf(graphics, legend, (spread - 1) * 2 + 1, 338);
        else skills(graphics, legend, (spread - 1 - chronicle) * Legends.SKILLS_PER_SPREAD + 2, 338);
        // Buttons clamp to spreads 0 to last. Each move shows the new spread along with the home
        // route and the legend's own index page.
        int last = spreads(legend) - 1;
        nav(graphics, spread > 0, spread < last,
                () -> tome.show(Route.legend(legend.id(), spread - 1), Route.home(), Route.legends(legend.modes() ? 1 : 0)),
                () -> tome.show(Route.legend(legend.id(), spread + 1), Route.home(), Route.legends(legend.modes() ? 1 : 0)));
    }

    /**
     * Both buttons sit on the right page; a false flag disables its button.
     */
    private void nav(GuiGraphics graphics, boolean back, boolean forward, Runnable previous, Runnable next) {
        button(graphics, "legend:prev", 338, 292, 452, 308, Component.m_237115_("codex.fantasyweapons.tome.prev"),
                ButtonStyle.OUTLINE, back, previous, List.of());
        button(graphics, "legend:next", 464, 292, 578, 308, Component.m_237115_("codex.fantasyweapons.tome.next"),
                ButtonStyle.OUTLINE, forward, next, List.of());
    }

    private void sealed(GuiGraphics graphics, float cx) {
        HudPainter p = paint(graphics);
        TomeGlyphs.padlock(p, cx, 150, 12, true, 0x5F5A53, 1);
        end(p);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.legend.sealed"), cx, 175, TomeDraw.small, TomeInk.MUTED, 1);
    }

    /** One legend on the index: its seal, name and epithet, or a lock before it is met. */
    private void card(GuiGraphics graphics, Legends.Legend legend, float x0, float y0, float x1) {
        boolean met = met(legend);
        String hit = "legend:" + legend.id();
        // Unmet cards never brighten and register no hit, so they cannot be opened.
        float hover = met ? tome.hits.hover(hit) : 0;
        float y1 = y0 + 108;
        HudPainter p = paint(graphics);
        // The background takes 8% of the legend's ink, rising to 20% at full hover.
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 6, TomeDraw.mix(0x17161C, legend.ink(), 0.08f + 0.12f * hover), 0.95f);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 6, 0.6f, met ? legend.ink() : 0x4A4453, 0.9f);
        if (met) Legends.glyph(p, Legends.Glyph.CROWN, x0 + 28, y0 + 30, 12, legend.ember(), 1);
        else TomeGlyphs.padlock(p, x0 + 28, y0 + 30, 9, true, 0x5F5A53, 1);
        end(p);
        if (!met) {
            text(graphics, Component.m_237113_("???"), x0 + 52, y0 + 24, 1.2f, 0x5F5A53, 1);
            return;
        }
        bold(graphics, fit(legend.name(), x1 - x0 - 60, 1.2f), x0 + 52, y0 + 20, 1.2f, legend.ink(), 1);
        text(graphics, fit(legend.epithet(), x1 - x0 - 60, TomeDraw.small), x0 + 52, y0 + 36, TomeDraw.small, TomeInk.MUTED, 1);
        tome.hits.add(hit, x0, y0, x1, y1, () -> tome.push(Route.legend(legend.id(), 0)));
    }

    private void identity(GuiGraphics graphics, Legends.Legend legend) {
        centeredBold(graphics, legend.name(), 182, 70, 2.0f, legend.ink(), 1);
        centered(graphics, legend.epithet(), 182, 94, 1, TomeInk.MUTED, 1);
        float y = 130;
        // The quote is wrapped to 220 pixels, and each line is centred on 182 by its measured
        // width, 11 pixels apart.
        for (var line : TomeDraw.wrap(font, Component.m_237115_(legend.quote()), 220, 1)) {
            float w = font.m_92724_(line);
            TomeDraw.text(graphics, font, line, 182 - w * 0.5f, y, 1, TomeDraw.argb(legend.hand(), 1), false);
            y += 11;
        }
    }

    private void arms(GuiGraphics graphics, Legends.Legend legend) {
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.legend.arms"), 338, 578, 58, legend.ink());
        float y = 74;
        for (Legends.Arm arm : legend.arms()) {
            // An arm with an item shows its stack; otherwise it shows its glyph, or a diamond when
            // it has none. Rows are 28 apart.
            if (arm.item() != null) {
                WarpDraw.item(graphics, arm.stack(), 354, y + 9, 16, 0);
            } else {
                HudPainter p = paint(graphics);
                if (arm.glyph() != null) Legends.glyph(p, arm.glyph(), 354, y + 9, 7, legend.ember(), 1);
                else p.diamond(354, y + 9, 4, legend.ember(), 1);
                end(p);
            }
            text(graphics, fit(legend.armName(arm), 200, 1), 370, y + 2, 1, TomeInk.TEXT, 1);
            text(graphics, fit(legend.armRole(arm), 200, TomeDraw.small), 370, y + 13, TomeDraw.small, TomeInk.MUTED, 1);
            y += 28;
        }
    }

    private void leaf(GuiGraphics graphics, Legends.Legend legend, int index, float x0) {
        List<LegendChronicle.Leaf> leaves = LegendChronicle.leaves(font, legend);
        // The right page of the last chronicle spread may have no leaf: 5 leaves make 3 spreads,
        // and leaf 5 does not exist, so the page stays blank.
        if (index >= leaves.size()) return;
        float y = 58;
        for (LegendChronicle.Line line : leaves.get(index).lines()) {
            switch (line.kind()) {
                // A title takes 6 extra pixels, so the first text line falls 19 below it.
                case TITLE -> {
                    bold(graphics, Component.m_237113_(line.text()), x0 + 4, y, 1.2f, legend.ink(), 1);
                    y += 6;
                }
                case BREAK -> {
                    HudPainter p = paint(graphics);
                    p.diamond(x0 + 120, y + 5, 2.5f, legend.ember(), 1);
                    end(p);
                }
                case TEXT -> text(graphics, Component.m_237113_(line.text()), x0 + 4, y, 1, TomeInk.TEXT, 1);
            }
            // Every line, breaks included, advances 13, so a full leaf of 18 lines ends near 58 +
            // 17 * 13 + 6 = 285.
            y += 13;
        }
    }

    /** Two skills of the spread, from the given index, one above the other. */
    private void skills(GuiGraphics graphics, Legends.Legend legend, int from, float x0) {
        // When from is past the visible skills, the loop draws nothing and the page stays empty.
        List<Legends.Skill> skills = legend.visibleSkills();
        float y = 58;
        for (int i = from; i < Math.min(skills.size(), from + 2); i++) {
            Legends.Skill skill = skills.get(i);
            HudPainter p = paint(graphics);
            TomeDraw.roundedRect(p, x0, y, x0 + 240, y + 112, 5, 0x15141A, 0.9f);
            Legends.glyph(p, skill.glyph(), x0 + 18, y + 18, 10, skill.ultimate() ? legend.ember() : legend.ink(), 1);
            end(p);
            bold(graphics, fit(legend.skillName(skill), 190, 1), x0 + 36, y + 8, 1, skill.ultimate() ? legend.ember() : TomeInk.TEXT, 1);
            text(graphics, fit(legend.skillTag(skill), 190, TomeDraw.small), x0 + 36, y + 20, TomeDraw.small, TomeInk.MUTED, 1);
            float ty = y + 36;
            for (var line : TomeDraw.wrap(font, legend.skillText(skill), 224, TomeDraw.small)) {
                // Text stops once a line would start below y + 100, keeping it inside the 112-tall
                // box.
                if (ty > y + 100) break;
                TomeDraw.text(graphics, font, line, x0 + 8, ty, TomeDraw.small, TomeDraw.argb(0xC5BDAC, 1), false);
                ty += 9;
            }
            // The second skill's box starts 120 lower, leaving an 8-pixel gap.
            y += 120;
        }
    }

    @Override
    boolean keyPressed(int keyCode) {
        Legends.Legend legend = legend();
        // Index pages and sealed legends leave arrow keys to other handlers.
        if (legend == null || !met(legend)) return false;
        // Right arrow steps forward, left back, and any other key gives 0. The target is clamped
        // to the legend's spreads.
        int step = keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 0;
        int next = Mth.m_14045_(route.index() + step, 0, spreads(legend) - 1);
        // An unrelated key, or a step past either end, returns false without changing the route.
        if (step == 0 || next == route.index()) return false;
        tome.show(Route.legend(legend.id(), next), Route.home(), Route.legends(legend.modes() ? 1 : 0));
        // The turn angle takes the step's sign: +140 forward, -140 back.
        turn(140.0f * step);
        return true;
    }
}
