/*
 * Draws the title catalogue page of the tome: a scrolling list of title entries on the right and a
 * detail panel for the focused entry on the left. All data comes from the catalogue snapshot held
 * on the tome; shown() asks the host for it and both sides render from whatever snapshot is
 * present each frame. The focused id and focusAt are shared across both sides: clicks on list rows
 * and up/down keys change focus through focus(), and the left panel animates from focusAt. Equip,
 * auto and hide buttons send title actions to the host rather than changing local state.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.TitleCatalogPacket.Entry;
import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/** Catalogue on the right, title preview on the left. */
final class TitlePage extends TomePage {
    /**
     * List row geometry: each row takes ROW_H + ROW_GAP = 27 units, so the 200-unit list area
     * between LIST_TOP and LIST_BOTTOM shows about 7.4 rows.
     */
    private static final float ROW_H = 24.0f;
    private static final float ROW_GAP = 3.0f;
    private static final float LIST_TOP = 86.0f;
    private static final float LIST_BOTTOM = 286.0f;

    /**
     * The list and the detail text scroll independently; detailScroll is reset whenever focus
     * changes.
     */
    private final Scroll listScroll = new Scroll();
    private final Scroll detailScroll = new Scroll();
    /**
     * Id of the focused entry; empty until focusedEntry() picks a default or a row is clicked.
     */
    private String focused = "";
    /**
     * Time of the last catalogue request, used to tell "still loading" apart from "empty".
     */
    private float requestedAt;
    /**
     * Start of the focus animation; it starts far in the past so the elapsed time is already large
     * before any focus change.
     */
    private float focusAt = -100.0f;

    TitlePage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    void shown() {
        // Record the request time before asking the host, so drawLeft can show the loading message
        // for the first 40 time units.
        requestedAt = tome.time;
        tome.host.titleAction(TitleScreenAction.OPEN, "");
    }

    private @Nullable TitleCatalogPacket snapshot() {
        return tome.titles;
    }

    /**
     * Linear search by id; a blank id or a missing snapshot gives null without scanning.
     */
    private @Nullable Entry entry(String id) {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null || id.isBlank()) {
            return null;
        }
        for (Entry entry : snapshot.entries()) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Resolves the focused entry and, as a side effect during drawing, picks and stores a default
     * when the stored id no longer matches any entry.
     */
    private @Nullable Entry focusedEntry() {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null) {
            return null;
        }
        Entry focused = entry(this.focused);
        if (focused != null) {
            return focused;
        }
        // A blank effective title id becomes "", which entry() rejects, so the fallback below
        // takes over.
        String initial = !snapshot.effectiveTitleId().isBlank()
                ? snapshot.effectiveTitleId()
                : "";
        focused = entry(initial);
        if (focused == null) {
            // Fallback order: first unlocked entry, else the first entry, else null for an empty
            // list.
            focused = snapshot.entries().stream()
                    .filter(Entry::unlocked)
                    .findFirst()
                    .orElse(snapshot.entries().isEmpty() ? null : snapshot.entries().get(0));
        }
        // Storing the chosen id and restarting focusAt makes the default focus play the same entry
        // animation as a click.
        if (focused != null) {
            this.focused = focused.id();
            this.focusAt = time();
        }
        return focused;
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                new Object[]{Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.TITLES)});
    }

    @Override
    Component headRight() {
        return Component.m_237115_("gui.fantasyweapons.title_catalog.title");
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        Entry entry = focusedEntry();
        if (entry == null) {
            // Without a snapshot the loading text shows only within 40 time units of shown();
            // after that, or when the list is empty, the empty message is shown instead.
            boolean loading = snapshot() == null && time() - requestedAt < 40.0f;
            centered(graphics, Component.m_237115_(loading
                            ? "codex.fantasyweapons.tome.titles.loading"
                            : "gui.fantasyweapons.title_catalog.empty"), 91.0f + 91.0f, 170.0f,
                    TomeDraw.small, 0x928B7D, 1.0f);
            return;
        }

        drawNameplate(graphics, entry, 58.0f);

        float y = 148.0f;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.description"),
                62.0f, 302.0f, y, chapter().ink);
        List<FormattedCharSequence> description = TomeDraw.wrap(font,
                entry.description(), 232.0f, 1.0f);
        List<FormattedCharSequence> hint = TomeDraw.wrap(font, entry.unlockHint(), 232.0f, 1.0f);
        float size = 11.0f;
        // Content height matches the drawing below: 11 per line plus 26 for the gap and unlock
        // label. For example, 3 description lines and 2 hint lines give 33 + 26 + 22 = 81.
        float content = description.size() * size + 26.0f + hint.size() * size;
        detailScroll.begin(graphics, 70.0f, y + 14.0f, 302.0f, 280.0f, content);
        // Text is drawn at positions shifted up by the scroll offset; begin/end of detailScroll
        // bound the visible area.
        float cursor = y + 14.0f - detailScroll.offset;
        for (FormattedCharSequence line : description) {
            TomeDraw.text(graphics, font, line, 70.0f, cursor, 1.0f,
                    TomeDraw.argb(entry.unlocked() ? 0xECE5D4 : 0x928B7D, 1.0f), false);
            cursor += size;
        }
        cursor += 8.0f;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.unlock_condition"),
                70.0f, 302.0f, cursor, 0x928B7D);
        cursor += 14.0f;
        for (FormattedCharSequence line : hint) {
            TomeDraw.text(graphics, font, line, 70.0f, cursor, 1.0f,
                    TomeDraw.argb(0xC5BDAC, 1.0f), false);
            cursor += size;
        }
        detailScroll.end(graphics);

        // A non-null entry means the snapshot was non-null when it was resolved.
        TitleCatalogPacket snapshot = snapshot();
        // In auto mode nothing counts as worn, so an unlocked entry keeps an enabled equip button
        // even if it is the one currently shown.
        boolean wearing = !snapshot.autoMode() && entry.id().equals(snapshot.selectedTitleId());
        boolean enabled = entry.unlocked() && !wearing;
        Component label = Component.m_237115_(wearing
                ? "codex.fantasyweapons.tome.titles.wearing"
                : entry.unlocked() ? "gui.fantasyweapons.title_catalog.equip"
                : "gui.fantasyweapons.title_catalog.locked");
        button(graphics, "title:equip", 62.0f, 290.0f, 302.0f, 308.0f,
                label, ButtonStyle.PRIMARY, enabled,
                () -> tome.host.titleAction(TitleScreenAction.EQUIP,
                        entry.id()), List.of());
    }

    private void drawNameplate(GuiGraphics graphics,
                               Entry entry,
                               float top) {
        TomeInk.Chapter chapter = chapter();
        float left = 62.0f;
        float right = 302.0f;
        float bottom = top + 80.0f;
        // Masking with 0xFFFFFF drops any alpha byte from the entry colour; locked entries use the
        // grey instead.
        int accent = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;
        // The focus factor eases in over 8 time units after focusAt; it scales the glow and slides
        // the name.
        float focus = TomeDraw.easeOut((time() - focusAt) / 8.0f);

        // Glow is painted on the light layer before the card body goes on the ink layer.
        HudPainter light = light(graphics);
        light.glow(left + (right - left) * 0.5f, top + 30.0f, 90.0f, 26.0f, accent,
                0.16f * focus, 0.0f);
        end(light);
        HudPainter ink = paint(graphics);
        TomeDraw.roundedRect(ink, left, top, right, bottom, 6.0f,
                0x131219, 0.95f, 0x0D0C11, 0.95f);
        TomeDraw.roundedOutline(ink, left, top, right, bottom, 6.0f, 0.6f,
                TomeDraw.mix(0x4A4453, chapter.ink, 0.4f), 1.0f);
        TomeDraw.brackets(ink, left + 5.0f, top + 5.0f, right - 5.0f, bottom - 5.0f, 7.0f,
                0.6f, chapter.ink, 0.6f);
        ink.line(left + 16.0f, bottom - 18.0f, right - 16.0f, bottom - 18.0f, 0.5f, 0x4A4453, 0.8f);
        TomeDraw.roundedRect(ink, left + (right - left) * 0.5f - 26.0f, top + 43.0f,
                left + (right - left) * 0.5f + 26.0f, top + 55.0f, 2.0f, 0x000000, 0.35f);

        // Unlocked entries get a seal in the top-right corner, locked ones a padlock at the same
        // place.
        if (entry.unlocked()) {
            float seal = right - 20.0f;
            float center = top + 20.0f;
            ink.disc(seal, center, 9.0f, chapter.wash, 1.0f);
            ink.circle(seal, center, 9.0f, 0.8f, chapter.ink, 0.9f);
            ink.circle(seal, center, 6.5f, 0.5f, chapter.ink, 0.6f);
            ink.diamond(seal, center, 2.5f, chapter.glow, 1.0f);
        } else {
            TomeGlyphs.padlock(ink, right - 20.0f, top + 19.0f, 5.0f, true, 0x5F5A53, 1.0f);
        }
        end(ink);

        text(graphics, Component.m_237115_("gui.fantasyweapons.title_catalog.preview"),
                left + 10.0f, top + 8.0f, TomeDraw.small, 0x928B7D, 1.0f);
        float cx = left + (right - left) * 0.5f;
        boolean author = isAuthor(entry) && entry.unlocked();
        // The author title uses its own styling; every other name is wrapped in the bracket
        // characters.
        Component name = author
                ? AuthorTitleStyle.decorateResolved(TomeDraw.plain(entry.name()).getString())
                : Component.m_237113_("\u3010").m_7220_(TomeDraw.plain(entry.name())).m_130946_("\u3011");
        // Names wider than 220 at scale 1.5 drop to scale 1.0 rather than being cut.
        float scale = width(name, 1.5f) > 220.0f ? 1.0f : 1.5f;
        // While focus rises toward 1 the name moves up from 3 units below its resting line.
        float nameY = top + 28.0f - (1.0f - focus) * 3.0f;
        if (author) {
            drawAuthorInk(graphics, TomeDraw.plain(entry.name()).getString(),
                    cx, nameY, scale, focus);
        } else if (entry.bold()) {
            centeredBold(graphics, name, cx, nameY, scale, accent, focus);
        } else {
            centered(graphics, name, cx, nameY, scale, accent, focus);
        }
        // Falls back to the literal "Player" when the lookup returns null.
        String playerName = tome.minecraft.m_91094_() == null
                ? "Player"
                : tome.minecraft.m_91094_().m_92546_();
        centered(graphics, Component.m_237113_(playerName), cx, top + 45.5f,
                1.0f, 0xFFFFFF, 0.9f);
        Component state = Component.m_237115_(entry.unlocked()
                ? entry.active() ? "gui.fantasyweapons.title_catalog.active"
                : "gui.fantasyweapons.title_catalog.unlocked"
                : "gui.fantasyweapons.title_catalog.locked");
        centered(graphics, state, cx, bottom - 13.0f, TomeDraw.small,
                entry.active() ? 0x8FD6A6
                        : entry.unlocked() ? chapter.ink : 0x5F5A53, 1.0f);
    }

    /**
     * Only the entry with id "author" gets the handwriting treatment.
     */
    private static boolean isAuthor(Entry entry) {
        return "author".equals(entry.id());
    }

    /**
     * The centred author handwriting. The nib travels through the glyphs' own
     * column positions, and every per-glyph color is taken at that glyph's own
     * center.
     */
    private void drawAuthorInk(GuiGraphics graphics, String name, float cx, float top,
                               float scale, float visibility) {
        // Animation age is measured in units of 20 time units since focus; the frame is sampled at
        // age - 0.2 and age + 6.0.
        double age = (time() - focusAt) / 20.0;
        AuthorRevision.Frame frame = AuthorRevision.at(age - 0.2, age + 9.0 - 3.0);

        // Working in code points keeps characters outside the basic plane whole when each is
        // measured and drawn alone.
        int[] points = name.codePoints().toArray();
        Component sign = Component.m_237119_().m_7220_(AuthorTitleStyle.nib()).m_130946_(" ");
        float signWidth = width(sign, scale);
        float[] advances = new float[points.length];
        float nameWidth = 0.0f;
        for (int index = 0; index < points.length; index++) {
            // Each glyph advances by its own width plus 0.5 * scale; at scale 1.5 a glyph 9 wide
            // advances 9.75.
            advances[index] = width(Component.m_237113_(new String(points, index, 1)), scale) + 0.5f * scale;
            nameWidth += advances[index];
        }
        float total = signWidth + nameWidth;
        // The sign and name are centred together on cx, with the name starting right after the
        // sign.
        float startX = cx - total * 0.5f;
        float nameX = startX + signWidth;
        float baseline = top + 10.0f * scale;

        HudPainter ink = paint(graphics);
        // The underline grows from the left edge across the full sign-plus-name width by the
        // frame's underline fraction.
        ink.line(startX, baseline, startX + total * frame.underline(), baseline,
                0.6f, 0xF1D59A, 0.6f * visibility);
        end(ink);

        text(graphics, sign, startX, top, scale, 0xFFFFFF, visibility);

        // Letters: each one's brightness comes from the frame sampled at this
        // glyph's own center along the name.
        float x = nameX;
        for (int index = 0; index < points.length; index++) {
            float letterCenter = x + advances[index] * 0.5f;
            // The sample position is the glyph centre as a fraction of the name width; Math.max
            // guards against dividing by zero for an empty name.
            float progress = frame.letter((letterCenter - nameX) / Math.max(1.0f, nameWidth));
            // Colour runs from the dark base at 45% of the glyph's ink colour up to the full ink
            // colour as progress goes from 0 to 1.
            int color = TomeDraw.mix(0x2A2118,
                    AuthorTitleStyle.inkAt(index, points.length),
                    0.45f + 0.55f * progress);
            bold(graphics, Component.m_237113_(new String(points, index, 1)), x, top, scale,
                    color, visibility);
            x += advances[index];
        }

        ink = paint(graphics);
        // Strike-through over the span being rewritten.
        if (frame.strikeTo() > 0.0f) {
            // Strike ends are fractions of the name width only, not the sign, and nothing is drawn
            // unless the end lies past the start.
            float from = nameX + nameWidth * frame.rewrite();
            float to = nameX + nameWidth * frame.strikeTo();
            if (to > from) {
                ink.line(from, top + 3.9f * scale, to, top + 3.9f * scale,
                        0.9f * scale, 0xC4503A, 0.92f * visibility);
            }
        }
        end(ink);

        // The pen tip glows only while the frame places the nib somewhere.
        if (frame.nib() >= 0.0f) {
            boolean rewriting = frame.strikeTo() > 0.0f;
            // While rewriting, the tip follows the strike line over the name; otherwise it follows
            // the underline across the whole width.
            float tipX = rewriting ? nameX + nameWidth * frame.nib()
                    : startX + total * frame.nib();
            float tipY = rewriting ? top + 3.9f * scale : baseline;
            HudPainter light = light(graphics);
            light.glow(tipX, tipY, 6.0f, 0xF1D59A, 0.55f * visibility);
            light.disc(tipX, tipY, 0.8f, 0xFFF3D6, 0.9f * visibility);
            end(light);
        }
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        TitleCatalogPacket snapshot = snapshot();
        TomeInk.Chapter chapter = chapter();
        if (snapshot == null) {
            drawSkeleton(graphics);
            return;
        }

        // Progress counts only entries that count toward the collection, so entries outside it
        // appear in the list but not in the totals.
        long unlocked = snapshot.entries().stream()
                .filter(Entry::countsTowardCollection)
                .filter(Entry::unlocked)
                .count();
        long total = snapshot.entries().stream()
                .filter(Entry::countsTowardCollection)
                .count();
        float left = 338.0f;
        float edge = 574.0f;
        float ringX = left + 14.0f;
        float ringY = 69.0f;

        HudPainter ring = paint(graphics);
        ring.circle(ringX, ringY, 12.0f, 1.6f, 0x2A2832, 1.0f);
        // The arc starts at the top (-π/2) and sweeps 2π·unlocked/total; 3 of 12 draws a quarter
        // ring. The guard avoids dividing by zero.
        if (total > 0L) {
            ring.ring(ringX, ringY, 12.0f, 1.8f,
                    -Math.PI * 0.5, -Math.PI * 0.5 + Math.PI * 2.0 * unlocked / total,
                    chapter.ink, 1.0f);
        }
        TomeGlyphs.banner(ring, ringX, ringY, 5.5f, chapter.glow, 1.0f);
        end(ring);
        bold(graphics, Component.m_237110_("gui.fantasyweapons.title_catalog.progress",
                        new Object[]{unlocked, total}), left + 32.0f, 60.0f, 1.0f, 0xECE5D4, 1.0f);

        // Three modes: auto, hidden when no title is in effect, otherwise manual.
        Component mode = Component.m_237115_(snapshot.autoMode()
                ? "gui.fantasyweapons.title_catalog.mode.auto"
                : snapshot.effectiveTitleId().isBlank()
                ? "gui.fantasyweapons.title_catalog.mode.hidden"
                : "gui.fantasyweapons.title_catalog.mode.manual");
        chip(graphics, mode, left + 32.0f, 71.0f,
                snapshot.autoMode() ? 0x8FD6A6 : chapter.ink, snapshot.autoMode());

        List<Entry> entries = snapshot.entries();
        listScroll.begin(graphics, left, LIST_TOP, edge, LIST_BOTTOM,
                entries.size() * (ROW_H + ROW_GAP));
        for (int index = 0; index < entries.size(); index++) {
            // Rows are laid out in content space and shifted by the scroll offset.
            float top = LIST_TOP + index * (ROW_H + ROW_GAP) - listScroll.offset;
            // Rows wholly outside the list area, with a 2-unit margin, are skipped.
            if (top + ROW_H < LIST_TOP - 2.0f || top > LIST_BOTTOM + 2.0f) {
                continue;
            }
            // Only rows lying within 4 units of the area are clickable, so mostly clipped rows at
            // either edge never register hits.
            boolean interactive = top >= LIST_TOP - 4.0f && top + ROW_H <= LIST_BOTTOM + 4.0f;
            row(graphics, snapshot, entries.get(index), left, top, edge, top + ROW_H, interactive);
        }
        listScroll.end(graphics);

        float bottom = LIST_BOTTOM + 6.0f;
        float half = 117.0f;
        // Auto is offered only when not already in auto mode.
        button(graphics, "title:auto", left, bottom, left + half, bottom + 16.0f,
                Component.m_237115_("gui.fantasyweapons.title_catalog.auto"),
                ButtonStyle.OUTLINE, !snapshot.autoMode(),
                () -> tome.host.titleAction(TitleScreenAction.ENABLE_AUTO, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.auto.tooltip")));
        button(graphics, "title:hide", left + half + 6.0f, bottom, 578.0f, bottom + 16.0f,
                Component.m_237115_("gui.fantasyweapons.title_catalog.hide"),
                ButtonStyle.OUTLINE, snapshot.autoMode() || !snapshot.selectedTitleId().isBlank(),
                () -> tome.host.titleAction(TitleScreenAction.HIDE, ""),
                List.of(Component.m_237115_("gui.fantasyweapons.title_catalog.hide.tooltip")));
    }

    private void row(GuiGraphics graphics,
                     TitleCatalogPacket snapshot,
                     Entry entry,
                     float left,
                     float top,
                     float right,
                     float bottom,
                     boolean interactive) {
        TomeInk.Chapter chapter = chapter();
        // The hit id is built the same way each frame, so hover state for a row carries across
        // frames.
        String hitId = "title:" + entry.id();
        // Rows that are not interactive never read hover, so partly hidden rows do not highlight.
        float hover = interactive ? tome.hits.hover(hitId) : 0.0f;
        boolean focused = entry.id().equals(this.focused);
        // The equipped marker follows the effective title, which can be set by auto mode, while
        // the equip button in drawLeft checks the manual selection.
        boolean equipped = entry.id().equals(snapshot.effectiveTitleId());
        int accent = entry.unlocked() ? entry.color() & 0xFFFFFF : 0x928B7D;

        HudPainter ink = paint(graphics);
        TomeDraw.roundedRect(ink, left, top, right, bottom, 4.0f,
                focused ? TomeDraw.mix(0x1C1A22, chapter.wash, 0.9f)
                        : TomeDraw.mix(0x17161C, chapter.wash, 0.5f * hover), 0.95f);
        if (focused) {
            TomeDraw.roundedOutline(ink, left, top, right, bottom, 4.0f, 0.6f, chapter.ink, 0.8f);
            ink.line(left + 1.0f, top + 4.0f, left + 1.0f, bottom - 4.0f, 1.6f, chapter.ink, 1.0f);
        }
        if (entry.unlocked()) {
            ink.diamond(left + 9.0f, (top + bottom) * 0.5f, 2.4f, accent, 1.0f);
        } else {
            TomeGlyphs.padlock(ink, left + 9.0f, (top + bottom) * 0.5f - 0.5f,
                    3.0f, true, 0x5F5A53, 1.0f);
        }
        if (equipped) {
            // The marker's alpha pulses between 0.2 and 1.0 around 0.6 over time.
            float pulse = 0.6f + 0.4f * Mth.m_14031_(time() * 0.12f);
            ink.disc(right - 9.0f, (top + bottom) * 0.5f, 2.4f, 0x8FD6A6, pulse);
        }
        end(ink);

        Component name = TomeDraw.plain(entry.name());
        if (isAuthor(entry) && entry.unlocked()) {
            text(graphics, AuthorTitleStyle.gradient(name.getString()),
                    left + 17.0f, top + 4.0f, 1.0f, 0xFFFFFF, 1.0f);
        } else if (entry.bold() && entry.unlocked()) {
            // Names other than the author's are fitted to the row width minus 80; in the 236-wide
            // list that leaves 156.
            bold(graphics, fit(name, right - left - 80.0f, 1.0f),
                    left + 17.0f, top + 4.0f, 1.0f, accent, 1.0f);
        } else {
            text(graphics, fit(name, right - left - 80.0f, 1.0f),
                    left + 17.0f, top + 4.0f, 1.0f, accent, 1.0f);
        }
        Component state = Component.m_237115_(entry.unlocked()
                ? entry.active() ? "gui.fantasyweapons.title_catalog.active"
                : "gui.fantasyweapons.title_catalog.unlocked"
                : "gui.fantasyweapons.title_catalog.locked");
        text(graphics, state, left + 17.0f, top + 14.5f, TomeDraw.small,
                entry.active() ? 0x8FD6A6 : entry.unlocked() ? 0x928B7D : 0x5F5A53, 1.0f);

        if (interactive) {
            // The hit is registered only for interactive rows; clicking moves focus without
            // equipping.
            tome.hits.add(hitId, left, top, right, bottom, () -> focus(entry.id()));
        }
    }

    /**
     * Placeholder rows shown while no snapshot has arrived.
     */
    private void drawSkeleton(GuiGraphics graphics) {
        HudPainter ink = paint(graphics);
        for (int index = 0; index < 7; index++) {
            float top = LIST_TOP + index * (ROW_H + ROW_GAP);
            TomeDraw.roundedRect(ink, 338.0f, top, 574.0f, top + ROW_H,
                    4.0f, 0x15141A, 0.9f);
            // Each band repeats every 36 time units, with rows staggered by 3 so the shimmer
            // ripples downward.
            float sweep = ((time() + index * 3.0f) % 36.0f) / 36.0f;
            float x = 338.0f + 240.0f * sweep;
            // The 40-wide band is clamped to the row's horizontal edges.
            ink.rectH(Math.max(338.0f, x - 40.0f), top + 1.0f,
                    Math.min(574.0f, x), top + ROW_H - 1.0f,
                    chapter().ink, 0.0f, chapter().ink, 0.06f);
        }
        end(ink);
    }

    private void focus(String id) {
        // Refocusing the same entry does nothing, so there is no click sound, animation restart or
        // scroll reset.
        if (id.equals(focused)) {
            return;
        }
        tome.click();
        focused = id;
        focusAt = time();
        // Clears the detail scroll so a new entry's text starts at its top.
        detailScroll.reset();
    }

    @Override
    boolean scrolled(float mouseX, float mouseY, double delta) {
        // The list gets first chance at the wheel; the detail panel only sees it when the list
        // does not consume it.
        return listScroll.scrolled(mouseX, mouseY, delta)
                || detailScroll.scrolled(mouseX, mouseY, delta);
    }

    @Override
    boolean keyPressed(int keyCode) {
        TitleCatalogPacket snapshot = snapshot();
        if (snapshot == null || snapshot.entries().isEmpty()) {
            return false;
        }
        // Only up and down are handled; any other key returns false so it can be handled
        // elsewhere.
        int direction = keyCode == GLFW.GLFW_KEY_UP ? -1
                : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (direction == 0) {
            return false;
        }
        List<Entry> entries = snapshot.entries();
        // If the focused id is not found, navigation starts from index 0.
        int current = 0;
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(focused)) {
                current = index;
            }
        }
        // The step is passed with bounds 0 and size - 1, and focus() handles the click and
        // animation.
        int next = Mth.m_14045_(current + direction, 0, entries.size() - 1);
        focus(entries.get(next).id());
        // rowTop is in content coordinates, without LIST_TOP, which matches the scroll target.
        float rowTop = next * (ROW_H + ROW_GAP);
        float visible = LIST_BOTTOM - LIST_TOP;
        // Scroll up to show a row above the view, or down so a row below ends at the bottom. For
        // example, with next = 8, rowTop is 216 and 216 + 24 > 0 + 200, so a target of 0 becomes
        // 40.
        if (rowTop < listScroll.target) {
            listScroll.target = rowTop;
        }
        if (rowTop + ROW_H > listScroll.target + visible) {
            listScroll.target = rowTop + ROW_H - visible;
        }
        return true;
    }
}
