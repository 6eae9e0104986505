/*
 * Draws the archive chapter for the HOME, SHELF and ENTRY route kinds, with other kinds falling
 * back to the chapter name. Found or unfound status comes from matching an id against
 * tome.discoveries; the expected ids and tome.category decide what each shelf holds. Rows share
 * one drawer: found rows register a click in tome.hits that pushes the entry route, while unfound
 * rows are drawn sealed and cannot be clicked. shown() runs separately from drawing and is where
 * an unread entry is reported read to the host.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The archive's spreads: home (how much is found and the latest finds), a
 * shelf (every entry of a category, unfound ones sealed) and an entry (where
 * and how it was found; opening it reads it, and the King's set page holds
 * the switch of the Lone King's aura).
 */
final class IndexPage extends TomePage {
    /**
     * Pitch of a list row; each row box is ROW - 2 tall.
     */
    private static final float ROW = 15.0f;

    IndexPage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(route.tab()));
    }

    @Override
    Component headRight() {
        return route.kind() == Route.Kind.ENTRY ? name(route.entryId()) : tome.chapterName(route.tab());
    }

    /** An entry's name: its item's name, or the codex name of a set. */
    static Component name(String entryId) {
        // If the id yields no item, the name falls back to the translation key
        // "codex.<namespace>.<path>.name", with ':' turned into '.'.
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item != null) return item.m_41466_();
        return Component.m_237115_("codex." + entryId.replace(':', '.') + ".name");
    }

    /**
     * Linear search of the discoveries; an id never found gives an empty Optional.
     */
    private Optional<CodexDiscovery> discovery(String entryId) {
        return tome.discoveries.stream().filter(d -> d.entryId().equals(entryId)).findFirst();
    }

    /** A found entry's page, opened unread, is read from now on. */
    @Override
    void shown() {
        // Marks an entry read only when the route is an entry and its discovery exists unread.
        // Unfound entries and already-read ones cause no host call.
        if (route.kind() == Route.Kind.ENTRY && discovery(route.entryId()).filter(d -> !d.read()).isPresent()) {
            tome.host.markRead(route.entryId());
        }
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        switch (route.kind()) {
            case HOME -> {
                // Only discoveries of expected ids count toward progress; a discovery of any other
                // id is left out of the total.
                long found = tome.expected.stream().filter(id -> discovery(id).isPresent()).count();
                centeredBold(graphics, Component.m_237115_("item.fantasyweapons.codex"), 182, 80, 2.0f, chapter().ink, 1);
                centered(graphics, Component.m_237110_("codex.fantasyweapons.tome.home.progress", found, tome.expected.size()),
                        182, 120, 1.0f, TomeInk.TEXT, 1);
                HudPainter p = paint(graphics);
                // The empty check keeps 0 / 0 from producing NaN. For example, 12 found of 48
                // gives 0.25, so the fill runs from 92 to 92 + 45 = 137.
                float share = tome.expected.isEmpty() ? 0 : found / (float) tome.expected.size();
                TomeDraw.roundedRect(p, 92, 140, 272, 146, 3, 0x1A1419, 0.95f);
                // The fill is skipped at zero so no zero-width rounded rectangle is drawn.
                if (share > 0) TomeDraw.roundedRect(p, 92, 140, 92 + 180 * share, 146, 3, chapter().glow, 1, chapter().ink, 1);
                end(p);
            }
            case SHELF -> shelf(graphics, 0, 62, 302);
            case ENTRY -> {
                // Mythic entries swap the chapter ink for the red-orange used by mythic diamonds
                // in rows, and gain a mythic caption.
                boolean mythic = tome.mythic.test(route.entryId());
                WarpDraw.item(graphics, CodexArchive.stack(route.entryId()), 182, 160, 48, 0);
                centeredBold(graphics, name(route.entryId()), 182, 90, 1.5f, mythic ? 0xFF7A5C : chapter().ink, 1);
                if (mythic) centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.mythic"), 182, 112, TomeDraw.small, 0xFF7A5C, 1);
            }
            // Route kinds this page has no layout for show just the chapter name.
            default -> centeredBold(graphics, tome.chapterName(route.tab()), 182, 150, 1.5f, chapter().ink, 1);
        }
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        switch (route.kind()) {
            case HOME -> {
                sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.home.latest"), 338, 578, 58, chapter().ink);
                // Sorts a copy so tome.discoveries keeps its order. Newest day comes first, and
                // equal days keep their list order because List.sort is stable.
                List<CodexDiscovery> latest = new ArrayList<>(tome.discoveries);
                latest.sort(Comparator.comparingInt(CodexDiscovery::day).reversed());
                float y = 74;
                // At most 12 latest finds are listed, at y = 74 to 74 + 11 * 15 = 239. All are
                // drawn as found, so each is clickable.
                for (CodexDiscovery found : latest.subList(0, Math.min(12, latest.size()))) {
                    row(graphics, found.entryId(), 338, y, 578, true);
                    y += ROW;
                }
            }
            case SHELF -> shelf(graphics, 1, 338, 578);
            case ENTRY -> {
                Optional<CodexDiscovery> found = discovery(route.entryId());
                sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.entry.found"), 338, 578, 58, chapter().ink);
                // An unfound entry stops after the notice, so the King's aura switch is never
                // offered on an unfound page.
                if (found.isEmpty()) {
                    text(graphics, Component.m_237115_("codex.fantasyweapons.tome.entry.unfound"), 346, 74, 1, TomeInk.MUTED, 1);
                    return;
                }
                CodexDiscovery d = found.get();
                text(graphics, Component.m_237110_("codex.fantasyweapons.tome.entry.day", d.day()), 346, 74, 1, TomeInk.TEXT, 1);
                text(graphics, Component.m_237110_("codex.fantasyweapons.tome.entry.where", d.dimension(), d.biome()), 346, 88, 1, TomeInk.TEXT, 1);
                // The source enum name is lower-cased with Locale.ROOT so the translation key does
                // not vary with the player's default locale.
                text(graphics, Component.m_237115_("codex.fantasyweapons.tome.source." + d.source().name().toLowerCase(java.util.Locale.ROOT)),
                        346, 102, 1, TomeInk.TEXT, 1);
                // The "new" chip shows while the discovery record still says unread.
                if (!d.read()) chip(graphics, Component.m_237115_("codex.fantasyweapons.tome.entry.new"), 346, 118, chapter().glow, true);
                // The King's set page holds the switch of the Lone King's aura, once the player has earned it.
                if (route.entryId().equals(CodexEntries.KINGS_SET.entryId()) && tome.host.loneKingAuraUnlocked()) {
                    boolean shown = tome.host.loneKingAuraShown();
                    sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.tome.lone_king_aura"), 338, 578, 270, chapter().ink);
                    // The label and style mirror the host's current aura state. The button simply
                    // calls the host toggle, and the next frame redraws from the new state.
                    button(graphics, "entry:lone_king_aura", 338, 288, 578, 306, Component.m_237115_(shown
                                    ? "codex.fantasyweapons.tome.lone_king_aura.shown" : "codex.fantasyweapons.tome.lone_king_aura.hidden"),
                            shown ? ButtonStyle.PRIMARY : ButtonStyle.OUTLINE, true, tome.host::toggleLoneKingAura, List.of());
                }
            }
            default -> {
            }
        }
    }

    /** One half of a shelf: the category's entries split over two pages, in id order. */
    private void shelf(GuiGraphics graphics, int half, float x0, float x1) {
        // Shelf contents are the expected ids whose category matches the route's, sorted by id
        // string, fifteen per half.
        CodexCategory shelf = route.category();
        List<String> ids = tome.expected.stream().filter(id -> tome.category.apply(id) == shelf).sorted().toList();
        int perPage = 15;
        float y = 58;
        for (int i = half * perPage; i < Math.min(ids.size(), (half + 1) * perPage); i++) {
            // Unfound ids still take a row, so the shelf shows how many remain sealed.
            row(graphics, ids.get(i), x0, y, x1, discovery(ids.get(i)).isPresent());
            y += ROW;
        }
    }

    private void row(GuiGraphics graphics, String entryId, float x0, float y, float x1, boolean found) {
        String hit = "entry:" + entryId;
        // Unfound rows never brighten on hover, since they register no hit.
        float hover = found ? tome.hits.hover(hit) : 0;
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, x0, y, x1, y + ROW - 2, 3, TomeDraw.mix(0x17161C, chapter().wash, 0.3f + 0.5f * hover), 0.95f);
        // Found rows get a diamond (red-orange if mythic); unfound rows get a padlock nudged half
        // a pixel up.
        if (found) p.diamond(x0 + 8, y + (ROW - 2) * 0.5f, 2.2f, tome.mythic.test(entryId) ? 0xFF7A5C : chapter().ink, 1);
        else TomeGlyphs.padlock(p, x0 + 8, y + (ROW - 2) * 0.5f - 0.5f, 2.6f, true, 0x5F5A53, 1);
        end(p);
        // The name of an unfound entry is hidden behind "???", so it cannot be read off the shelf.
        Component label = found ? fit(name(entryId), x1 - x0 - 24, 0.85f) : Component.m_237113_("???");
        text(graphics, label, x0 + 16, y + 3, 0.85f, found ? TomeInk.TEXT : 0x5F5A53, 1);
        // Only found rows register a click. It opens the entry with its category and index 0.
        if (found) {
            tome.hits.add(hit, x0, y, x1, y + ROW - 2,
                    () -> tome.push(Route.entry(entryId, tome.category.apply(entryId), 0)));
        }
    }
}
