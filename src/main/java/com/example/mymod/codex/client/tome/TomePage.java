/*
 * Gives each tome spread a shared base. Subclasses supply the headings and draw the left and right
 * pages, while this class wraps WarpDraw text calls, turning an RGB colour and alpha into ARGB
 * through HudPainter. Shape drawing opens a HudPainter at the tome canvas's scale and closes it
 * with end before any text is drawn over it, as sectionLabel, chip and button all do. Buttons read
 * their hover from the tome's hit tracker by id and then register their click area there, so an id
 * should name one button.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * One spread of the tome: a left page (x 62 to 302) and a right page (x 338 to
 * 578), in the book's 640 by 360 units. Subclasses draw both pages; this class
 * holds the shared text, painter and button helpers.
 */
abstract class TomePage {
    final Tome tome;
    final Route route;
    final Font font;

    TomePage(Tome tome, Route route) {
        this.tome = tome;
        this.route = route;
        // The font is read once, when the spread is built, from the tome's client.
        this.font = tome.minecraft.f_91062_;
    }

    /** Called when the spread is turned to. */
    void shown() {
    }

    abstract Component headLeft();

    abstract Component headRight();

    Component footLeft() {
        return Component.m_237119_();
    }

    abstract void drawLeft(GuiGraphics graphics);

    abstract void drawRight(GuiGraphics graphics);

    boolean scrolled(float mouseX, float mouseY, double delta) {
        return false;
    }

    boolean keyPressed(int keyCode) {
        return false;
    }

    TomeInk.Chapter chapter() {
        return route.chapter();
    }

    /** The tome's clock in ticks, with the partial tick. */
    float time() {
        return tome.time;
    }

    // -- Painters ---------------------------------------------------------------

    HudPainter paint(GuiGraphics graphics) {
        // Differs from light only in the flag handed to HudPainter.begin.
        return HudPainter.begin(graphics, false, tome.canvas.scale);
    }

    HudPainter light(GuiGraphics graphics) {
        return HudPainter.begin(graphics, true, tome.canvas.scale);
    }

    void end(HudPainter painter) {
        painter.end();
    }

    // -- Text -------------------------------------------------------------------

    float width(Component text, float scale) {
        return WarpDraw.width(font, text, scale);
    }

    Component fit(Component text, float maxWidth, float scale) {
        return WarpDraw.fit(font, text, maxWidth, scale);
    }

    void text(GuiGraphics graphics, Component text, float x, float y, float scale, int rgb, float alpha) {
        WarpDraw.text(graphics, font, text, x, y, scale, HudPainter.argb(rgb, alpha), false, 0);
    }

    void bold(GuiGraphics graphics, Component text, float x, float y, float scale, int rgb, float alpha) {
        WarpDraw.bold(graphics, font, text, x, y, scale, HudPainter.argb(rgb, alpha), false, 0);
    }

    void centered(GuiGraphics graphics, Component text, float cx, float y, float scale, int rgb, float alpha) {
        WarpDraw.centered(graphics, font, text, cx, y, scale, HudPainter.argb(rgb, alpha), false, 0);
    }

    void centeredBold(GuiGraphics graphics, Component text, float cx, float y, float scale, int rgb, float alpha) {
        // Shifts the start left by half the measured width so bold text centres on cx; a label 40
        // wide at cx 100 starts at x 80.
        bold(graphics, text, cx - width(text, scale) * 0.5f, y, scale, rgb, alpha);
    }

    void right(GuiGraphics graphics, Component text, float rightX, float y, float scale, int rgb, float alpha) {
        WarpDraw.right(graphics, font, text, rightX, y, scale, HudPainter.argb(rgb, alpha), false, 0);
    }

    /** A small-caps section label with a rule running to x1. */
    void sectionLabel(GuiGraphics graphics, Component label, float x0, float x1, float y, int rgb) {
        text(graphics, label, x0, y, TomeDraw.small, rgb, 1.0f);
        // The rule begins 6 units past the label and is skipped when the label already reaches x1.
        float start = x0 + width(label, TomeDraw.small) + 6.0f;
        if (start < x1) {
            HudPainter p = paint(graphics);
            // A half-unit-high rule at y + 3 whose alpha fades from 0.6 at its start to 0 at x1.
            p.rectH(start, y + 3.0f, x1, y + 3.5f, rgb, 0.6f, rgb, 0.0f);
            end(p);
        }
    }

    /** A rounded chip holding a short label; filled chips are solid, others outlined. */
    void chip(GuiGraphics graphics, Component label, float x, float y, int rgb, boolean filled) {
        // Ten units wider than the label, giving 5 units of padding on each side, which matches
        // the text drawn at x + 5.
        float w = width(label, TomeDraw.small) + 10.0f;
        HudPainter p = paint(graphics);
        // The fill mixes a dark base toward the ink: 35% for a filled chip, 12% for an outlined
        // one.
        TomeDraw.roundedRect(p, x, y, x + w, y + 11.0f, 5.0f, TomeDraw.mix(0x111016, rgb, filled ? 0.35f : 0.12f), 1.0f);
        TomeDraw.roundedOutline(p, x, y, x + w, y + 11.0f, 5.0f, 0.6f, rgb, 0.9f);
        end(p);
        text(graphics, label, x + 5.0f, y + 2.0f, TomeDraw.small, rgb, 1.0f);
    }

    /**
     * A button: drawn in its style, brighter under the pointer; only an enabled
     * button takes clicks. The tooltip shows while hovered.
     */
    void button(GuiGraphics graphics, String id, float x0, float y0, float x1, float y1, Component label,
                ButtonStyle style, boolean enabled, Runnable action, List<Component> tooltip) {
        // A disabled button always counts as unhovered, so it never brightens and never shows its
        // tooltip.
        float hover = enabled ? tome.hits.hover(id) : 0.0f;
        int ink = switch (style) {
            case PRIMARY, OUTLINE -> chapter().ink;
            case WARNING -> 0xE58C6E;
        };
        HudPainter p = paint(graphics);
        if (style == ButtonStyle.OUTLINE) {
            // An outline button is tinted only by hover, reaching a 12% mix toward the ink at full
            // hover.
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 4.0f, TomeDraw.mix(0x141318, ink, 0.12f * hover), 0.95f);
        } else {
            // Other styles start at a 35% mix and gain up to 25% more toward the ink as hover
            // rises; a disabled button is filled at alpha 0.4.
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 4.0f,
                    TomeDraw.mix(TomeDraw.mix(0x141318, ink, 0.35f), ink, 0.25f * hover), enabled ? 1.0f : 0.4f);
        }
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 4.0f, 0.7f, ink, enabled ? 0.9f : 0.35f);
        end(p);
        float scale = 0.85f;
        // The label is trimmed to the width less 4 units per side and raised 3.5 units so it sits
        // across the vertical midline.
        centered(graphics, fit(label, x1 - x0 - 8.0f, scale), (x0 + x1) * 0.5f, (y0 + y1) * 0.5f - 3.5f, scale,
                enabled ? TomeInk.TEXT : 0x5F5A53, 1.0f);
        if (enabled) {
            // Only an enabled button registers a click area, and its tooltip shows once hover
            // passes 0.5 and the list is not empty.
            tome.hits.add(id, x0, y0, x1, y1, action);
            if (hover > 0.5f && !tooltip.isEmpty()) tome.tooltip(tooltip);
        }
    }
}
