/*
 * Draws the concept chapter as a two-page spread. On a CONCEPT_SHELF route, both halves list the
 * ids of tome.definitions whose prerequisite is not missing, fifteen per page, and each row pushes
 * that entry's concept route. On other routes the left page shows the entry's level pips, carried
 * ingredients and fuse button, and the right page shows one row per attunement from 1 to MAX with
 * an on/off toggle for each reached one. Levels, ingredients and toggles are asked of tome.host on
 * every draw. Clicks reach tome.host.conceptAction through the callbacks registered in tome.hits.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The concept chapter: its shelf (the found entries that have a concept, with
 * their levels) and one entry's concept: its level, the ingredients carried and
 * the fuse on the left; its six attunements, each reached one switched on or
 * off, on the right.
 */
final class ConceptPage extends TomePage {
    /**
     * Pitch of a shelf row; each row's box is ROW - 2 tall, so a 2-pixel gap separates neighbours.
     */
    private static final float ROW = 15.0f;
    /**
     * Pitch of an attunement row; its box ends 4 pixels early, and its toggle sits from 7 below
     * the top to 11 above the next row.
     */
    private static final float ATTUNEMENT_ROW = 34.0f;
    private static final int MAX = ConceptDeconstructionDefinition.MAX_LEVEL;

    ConceptPage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.CONCEPT));
    }

    @Override
    Component headRight() {
        return route.kind() == Route.Kind.CONCEPT ? IndexPage.name(route.entryId()) : tome.chapterName(Route.Tab.CONCEPT);
    }

    /**
     * First definition whose entry id matches the route's; when none matches, drawLeft draws
     * nothing for the entry.
     */
    private Optional<ConceptDeconstructionDefinition> definition() {
        return tome.definitions.stream().filter(definition -> definition.entryId().equals(route.entryId())).findFirst();
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        if (route.kind() == Route.Kind.CONCEPT_SHELF) {
            shelf(graphics, 0, 62, 302);
            return;
        }
        Optional<ConceptDeconstructionDefinition> definition = definition();
        if (definition.isEmpty()) return;
        String id = route.entryId();
        // Level, carried ingredients and the prerequisite flag are read fresh each frame, so the
        // page follows the host's state without being rebuilt.
        int level = tome.host.conceptLevel(id);
        int carried = tome.host.conceptIngredients(definition.get());
        boolean missing = tome.host.conceptPrerequisiteMissing(id);
        centeredBold(graphics, IndexPage.name(id), 182, 70, 1.5f, chapter().ink, 1);
        WarpDraw.item(graphics, CodexArchive.stack(id), 182, 124, 40, 0);
        HudPainter p = paint(graphics);
        // Pips are spaced 18 apart around x = 182, and the 3.5 offset centres the row when MAX is
        // 6: pip 1 lands at 137 and pip 6 at 227. Pips up to the current level glow; the rest are
        // dark.
        for (int pip = 1; pip <= MAX; pip++) {
            p.diamond(182 + (pip - 3.5f) * 18, 172, 4, pip <= level ? chapter().glow : 0x3A3846, 1);
        }
        end(p);
        centered(graphics, Component.m_237110_("codex.fantasyweapons.tome.concept.level", level, MAX), 182, 186, 1, TomeInk.TEXT, 1);
        centered(graphics, Component.m_237110_("codex.fantasyweapons.tome.concept.ingredients", carried), 182, 202,
                TomeDraw.small, TomeInk.MUTED, 1);
        if (missing) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.concept.unfound"), 182, 268, TomeDraw.small, 0xE58C6E, 1);
        }
        // Fuse is enabled only if the prerequisite is found, at least one ingredient is carried
        // and the level is below MAX. At MAX the label reads complete. The action asks the host to
        // fuse toward level + 1.
        button(graphics, "concept:fuse", 62, 288, 302, 306,
                Component.m_237115_(level >= MAX ? "codex.fantasyweapons.tome.concept.complete" : "codex.fantasyweapons.tome.concept.fuse"),
                ButtonStyle.PRIMARY, !missing && carried > 0 && level < MAX,
                () -> tome.host.conceptAction(id, ConceptDeconstructionService.Action.FUSE, level + 1), List.of());
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        if (route.kind() == Route.Kind.CONCEPT_SHELF) {
            shelf(graphics, 1, 338, 578);
            return;
        }
        // Unlike drawLeft, this half does not look up a definition; it draws the rows for whatever
        // entry id the route carries.
        String id = route.entryId();
        int level = tome.host.conceptLevel(id);
        float y = 58;
        // Row tops step from 58 by ATTUNEMENT_ROW, so attunement 3 starts at 58 + 2 * 34 = 126.
        for (int attunement = 1; attunement <= MAX; attunement++) {
            boolean reached = attunement <= level;
            boolean on = tome.host.conceptEnabled(id, attunement);
            HudPainter p = paint(graphics);
            // A switched-on row mixes 60% of the chapter wash into the dark base, an off row only
            // 20%.
            TomeDraw.roundedRect(p, 338, y, 578, y + ATTUNEMENT_ROW - 4, 4, TomeDraw.mix(0x17161C, chapter().wash, on ? 0.6f : 0.2f), 0.95f);
            if (!reached) TomeGlyphs.padlock(p, 560, y + 15, 4, true, 0x5F5A53, 1);
            end(p);
            text(graphics, Component.m_237110_("codex.fantasyweapons.tome.concept.attunement", attunement), 346, y + 4,
                    TomeDraw.small, TomeInk.MUTED, 1);
            // The label key is built from the entry id with ':' turned into '.', so "ns:blade" at
            // attunement 2 reads "codex.ns.blade.attunement.2".
            text(graphics, fit(Component.m_237115_("codex." + id.replace(':', '.') + ".attunement." + attunement), 170, 1),
                    346, y + 15, 1, reached ? TomeInk.TEXT : 0x5F5A53, 1);
            if (reached) {
                // Copies the loop counter into an effectively final local so the toggle lambda can
                // capture it.
                int index = attunement;
                button(graphics, "concept:toggle:" + attunement, 526, y + 7, 572, y + ATTUNEMENT_ROW - 11,
                        Component.m_237115_(on ? "codex.fantasyweapons.tome.concept.on" : "codex.fantasyweapons.tome.concept.off"),
                        on ? ButtonStyle.PRIMARY : ButtonStyle.OUTLINE, true,
                        () -> tome.host.conceptAction(id, ConceptDeconstructionService.Action.TOGGLE, index), List.of());
            }
            y += ATTUNEMENT_ROW;
        }
    }

    /** One half of the shelf: the concepts the codex has opened, in the definitions' order, over two pages. */
    private void shelf(GuiGraphics graphics, int half, float x0, float x1) {
        // Only entries whose prerequisite the host reports as found make the shelf, kept in the
        // definitions' order.
        List<String> ids = tome.definitions.stream().map(ConceptDeconstructionDefinition::entryId)
                .filter(id -> !tome.host.conceptPrerequisiteMissing(id)).toList();
        // The empty-shelf notice is drawn once, on the left half, centred on that page.
        if (ids.isEmpty() && half == 0) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.concept.none"), 182, 170, TomeDraw.small, TomeInk.MUTED, 1);
        }
        int perPage = 15;
        float y = 58;
        // Half 0 covers indices 0–14 and half 1 covers 15–29; entries past the thirtieth are not
        // drawn.
        for (int i = half * perPage; i < Math.min(ids.size(), (half + 1) * perPage); i++) {
            String id = ids.get(i);
            String hit = "concept:" + id;
            float hover = tome.hits.hover(hit);
            HudPainter p = paint(graphics);
            // Hover brightens the row: the wash share rises from 0.3 to 0.8 as hover goes from 0
            // to 1.
            TomeDraw.roundedRect(p, x0, y, x1, y + ROW - 2, 3, TomeDraw.mix(0x17161C, chapter().wash, 0.3f + 0.5f * hover), 0.95f);
            p.diamond(x0 + 8, y + (ROW - 2) * 0.5f, 2.2f, chapter().ink, 1);
            end(p);
            // The name is fitted to the row width less 64, leaving room for the right-aligned
            // level text.
            text(graphics, fit(IndexPage.name(id), x1 - x0 - 64, 0.85f), x0 + 16, y + 3, 0.85f, TomeInk.TEXT, 1);
            right(graphics, Component.m_237110_("codex.fantasyweapons.tome.concept.level", tome.host.conceptLevel(id), MAX),
                    x1 - 6, y + 3, 0.85f, TomeInk.MUTED, 1);
            // The click region is registered again on every draw, at the same rectangle as the row
            // box.
            tome.hits.add(hit, x0, y, x1, y + ROW - 2, () -> tome.push(Route.concept(id)));
            y += ROW;
        }
    }
}
