/*
 * Runs the codex book: it owns the route trail, the page on show, the pointer's hit areas and the
 * latest server snapshots, and the holding screen drives it through tick, render and the input
 * methods. Each render sets the clock, lays out the canvas, centres the book core and starts a new
 * hit frame, then draws the book, tabs, heads, both page sides and any tooltip. The hit areas
 * added while drawing are the ones the next click and the next frame's hover test use. Route
 * changes go through show, push and back, and all three end in turnTo, which builds a fresh page
 * and calls its shown(). Snapshots are kept on the tome so pages built later can read them, and an
 * appearance snapshot can also move the route.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * The codex as an open book: a 640 by 360 spread with chapter tabs down its
 * right edge. It keeps the route history (the trail of spreads turned through),
 * the page on show, the pointer's hit areas and the server snapshots the pages
 * draw from. The screen that holds it is its {@link TomeHost}.
 */
public final class Tome {
    /** Book edges, in book units. */
    static final float BOOK_X0 = 28, BOOK_Y0 = 22, BOOK_X1 = 612, BOOK_Y1 = 338, SPINE = 320;
    /**
     * Tab n's top is at 40 + 30n and each tab is 26 tall, leaving a 4 unit gap; the tab with
     * ordinal 2 spans 100 to 126.
     */
    static final float TAB_X0 = 604, TAB_X1 = 632, TAB_H = 26, TAB_PITCH = 30, TAB_TOP = 40;
    /** Ticks the opening takes. */
    private static final float OPENING_TICKS = 16;

    /**
     * Source of player state and the target of every page action.
     */
    final TomeHost host;
    final Minecraft minecraft;
    final WarpCanvas canvas = new WarpCanvas();
    /**
     * Rebuilt during each frame's drawing and read by clicks and hover.
     */
    final Hits hits = new Hits();
    final Set<String> expected;
    final List<CodexDiscovery> discoveries;
    final List<ConceptDeconstructionDefinition> definitions;
    final Function<String, CodexCategory> category;
    final Predicate<String> mythic;

    /** The tome's clock: ticks plus the partial tick of the frame being drawn. */
    float time;
    /** The latest title catalog, null until the server answers. */
    @Nullable TitleCatalogPacket titles;
    /** The latest appearance snapshot, null until the server answers. */
    @Nullable WeaponAppearanceSnapshotPacket reforge;

    /**
     * Routes to return to, most recent on top; push adds the current route and back pops one.
     */
    private final Deque<Route> trail = new ArrayDeque<>();
    private Route route = Route.home();
    private TomePage page;
    /**
     * Whole ticks counted by tick(); render adds the partial tick to make time.
     */
    private int ticks;
    /**
     * At 0 the opening plays from the first tick; skipOpening moves it back by the full opening.
     */
    private float openedAt;
    private boolean muted;
    /**
     * Offset that centres the book core in the canvas, recomputed each render and used by every
     * GUI/book conversion.
     */
    private float ox, oy;
    private List<Component> tooltip = List.of();

    private Tome(TomeHost host, Minecraft minecraft, Set<String> expected, List<CodexDiscovery> discoveries,
                 List<ConceptDeconstructionDefinition> definitions, Function<String, CodexCategory> category,
                 Predicate<String> mythic) {
        this.host = host;
        this.minecraft = minecraft;
        // Immutable copies, so later changes to the caller's collections do not reach the tome.
        this.expected = Set.copyOf(expected);
        this.discoveries = List.copyOf(discoveries);
        this.definitions = List.copyOf(definitions);
        this.category = category;
        this.mythic = mythic;
        // The page is built here, but its shown() is left to open().
        this.page = pageFor(route);
    }

    /** Opens the tome on its home spread; the opening plays unless skipped. */
    public static Tome open(TomeHost host, Minecraft minecraft, Set<String> expected, List<CodexDiscovery> discoveries,
                            List<ConceptDeconstructionDefinition> definitions, Function<String, CodexCategory> category,
                            Predicate<String> mythic) {
        Tome tome = new Tome(host, minecraft, expected, discoveries, definitions, category, mythic);
        tome.page.shown();
        return tome;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void skipOpening() {
        // With openedAt at -16, (time - openedAt) / 16 is already 1 at time 0, so the opening is
        // finished from the first frame.
        openedAt = -OPENING_TICKS;
    }

    // -- Routes -------------------------------------------------------------------

    /** Turns straight to a route, with the given trail behind it for back(). */
    void show(Route route, Route... trail) {
        // Each step is pushed in turn, so the last argument ends on top; show(reforge, home,
        // appearance) goes back to appearance first, then home.
        this.trail.clear();
        for (Route step : trail) this.trail.push(step);
        turnTo(route);
    }

    /** Turns to a route, remembering the current one. */
    void push(Route route) {
        // The current route is saved before turnTo replaces it.
        trail.push(this.route);
        turnTo(route);
    }

    /** Turns back to the previous route; false at the start of the trail. */
    boolean back() {
        // Returns false on an empty trail so keyPressed can report backspace as unhandled.
        if (trail.isEmpty()) return false;
        turnTo(trail.pop());
        return true;
    }

    TomePage page() {
        return page;
    }

    Route route() {
        return route;
    }

    /**
     * Each turn builds a new page, so page-local state such as the reforge flash starts fresh. The
     * route and page are set before shown() runs, so shown() sees the new route.
     */
    private void turnTo(Route route) {
        this.route = route;
        this.page = pageFor(route);
        click();
        page.shown();
    }

    private TomePage pageFor(Route route) {
        // Any kind not listed here, the home route among them, gets an IndexPage.
        return switch (route.kind()) {
            case MALL -> new MallPage(this, route);
            case TITLES -> new TitlePage(this, route);
            case APPEARANCE, REFORGE -> new ReforgePage(this, route);
            case LEGENDS, LEGEND -> new LegendPage(this, route);
            case CONCEPT_SHELF, CONCEPT -> new ConceptPage(this, route);
            default -> new IndexPage(this, route);
        };
    }

    // -- Snapshots ----------------------------------------------------------------

    public void applyTitles(TitleCatalogPacket snapshot) {
        titles = snapshot;
    }

    /**
     * Keeps the snapshot and shows it: the weapon list on the appearance
     * spread, one weapon on the reforge spread.
     */
    public void applyAppearance(WeaponAppearanceSnapshotPacket snapshot) {
        reforge = snapshot;
        // Mode 0 means the weapon list and anything else one weapon.
        boolean selection = snapshot.mode() == 0;
        Route.Kind wanted = selection ? Route.Kind.APPEARANCE : Route.Kind.REFORGE;
        // The route moves when its kind is wrong, or in reforge mode when it is on a different
        // weapon's entry. The trail is rebuilt so back leads to the list and then home.
        if (route.kind() != wanted || !selection && !route.entryId().equals(snapshot.entryId())) {
            if (selection) show(Route.appearance(""), Route.home());
            else show(Route.reforge(snapshot.entryId()), Route.home(), Route.appearance(""));
        }
        // reforge is set before show, so a freshly built page can already take the snapshot in its
        // constructor; this call still restarts its flash timer.
        if (page instanceof ReforgePage reforgePage) reforgePage.snapshotArrived(snapshot);
    }

    // -- Chapters -----------------------------------------------------------------

    Component chapterName(Route.Tab tab) {
        return Component.m_237115_(tab.labelKey);
    }

    /** The top edge of a chapter tab, in book units. */
    static float tabY(Route.Tab tab) {
        // The tab's ordinal times the pitch, below the first tab's top.
        return TAB_TOP + tab.ordinal() * TAB_PITCH;
    }

    /** The page-turn tick of a button or tab. */
    void click() {
        if (!muted) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0f, 0.25f));
        }
    }

    /** Lines to show by the pointer this frame. */
    void tooltip(List<Component> lines) {
        // Overwrites any earlier call, so the last page or tab to ask in a frame wins; render
        // clears it each frame.
        tooltip = lines;
    }

    // -- Ticking, drawing and input -------------------------------------------------

    public void tick() {
        ticks++;
    }

    /** A book x in GUI pixels, for the pointer. */
    public double guiX(float x) {
        // The inverse of bookX: add the core offset, then multiply by the canvas scale.
        return (x + ox) * canvas.scale;
    }

    public double guiY(float y) {
        return (y + oy) * canvas.scale;
    }

    private float bookX(double guiX) {
        // canvas.x gives canvas units, and removing the offset gives book units.
        return canvas.x(guiX) - ox;
    }

    private float bookY(double guiY) {
        return canvas.y(guiY) - oy;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        time = ticks + partialTick;
        // Laid out every frame, so a resized window is picked up on the next draw.
        canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        // Half the spare canvas goes on each side; a canvas 60 units wider than the core gives ox
        // 30.
        ox = (canvas.width - WarpCanvas.CORE_W) * 0.5f;
        oy = (canvas.height - WarpCanvas.CORE_H) * 0.5f;
        // The pointer is converted with this frame's offsets before the hover test.
        float mx = bookX(mouseX), my = bookY(mouseY);
        // The hover test runs against the previous frame's areas, and then they are cleared for
        // the drawing below to re-add.
        hits.beginFrame(mx, my);
        tooltip = List.of();
        // The opening fraction is the time since openedAt over 16 ticks, eased; it fades in the
        // backdrop and book.
        float open = WarpDraw.easeOut((time - openedAt) / OPENING_TICKS);

        canvas.push(graphics);
        // From here on everything is drawn in book units.
        graphics.m_280168_().m_252880_(ox, oy, 0);
        drawBook(graphics, open);
        drawTabs(graphics);
        TomePage shown = page;
        drawHeads(graphics, shown);
        shown.drawLeft(graphics);
        shown.drawRight(graphics);
        // The tooltip is drawn after the page so it sits on top, starting 10 units right of and
        // below the pointer, 9 units per line.
        if (!tooltip.isEmpty()) {
            float y = my + 10;
            for (Component line : tooltip) {
                WarpDraw.text(graphics, minecraft.f_91062_, line, mx + 10, y, TomeDraw.small, HudPainter.argb(TomeInk.TEXT, 1), true, 200);
                y += 9;
            }
        }
        canvas.pop(graphics);
    }

    private void drawBook(GuiGraphics graphics, float open) {
        HudPainter p = HudPainter.begin(graphics, false, canvas.scale);
        // The dimming backdrop covers the whole screen; the offset is subtracted because the pose
        // is already translated.
        p.rect(canvas.screenLeft - ox, canvas.screenTop - oy, canvas.screenRight - ox, canvas.screenBottom - oy, 0x000000, 0.55f * open);
        TomeDraw.shadow(p, BOOK_X0, BOOK_Y0, BOOK_X1, BOOK_Y1, 10, 8, 0.5f * open);
        TomeDraw.roundedRect(p, BOOK_X0, BOOK_Y0, BOOK_X1, BOOK_Y1, 10, TomeInk.LEATHER, open);
        // The left page runs up to 2 units short of the spine, and the next line mirrors it on the
        // right.
        TomeDraw.roundedRect(p, BOOK_X0 + 12, BOOK_Y0 + 8, SPINE - 2, BOOK_Y1 - 8, 4, TomeInk.PAPER, open, 0x141219, open);
        TomeDraw.roundedRect(p, SPINE + 2, BOOK_Y0 + 8, BOOK_X1 - 12, BOOK_Y1 - 8, 4, TomeInk.PAPER, open, 0x141219, open);
        // Shadows fade toward the spine from both sides, each 10 units wide.
        p.rectH(SPINE - 10, BOOK_Y0 + 8, SPINE, BOOK_Y1 - 8, 0x000000, 0, 0x000000, 0.4f * open);
        p.rectH(SPINE, BOOK_Y0 + 8, SPINE + 10, BOOK_Y1 - 8, 0x000000, 0.4f * open, 0x000000, 0);
        p.end();
    }

    private void drawTabs(GuiGraphics graphics) {
        Route.Tab current = route.tab();
        HudPainter p = HudPainter.begin(graphics, false, canvas.scale);
        for (Route.Tab tab : Route.Tab.values()) {
            float y = tabY(tab);
            String id = "tab:" + tab.name();
            float hover = hits.hover(id);
            int ink = tab.chapter.ink;
            boolean on = tab == current;
            // The current tab sticks out 4 units, and a hovered one up to 2.
            TomeDraw.roundedRect(p, TAB_X0, y, TAB_X1 + (on ? 4 : hover * 2), y + TAB_H, 4,
                    TomeDraw.mix(tab.chapter.wash, ink, on ? 0.45f : 0.15f + 0.2f * hover), 1);
            p.disc((TAB_X0 + TAB_X1) * 0.5f + 2, y + TAB_H * 0.5f, 3.2f, on ? tab.chapter.glow : ink, 1);
            hits.add(id, TAB_X0, y, TAB_X1, y + TAB_H, () -> {
                // A tab is pushed only when it is not the current chapter, so clicking the current
                // tab does not add to the trail.
                if (tab != route.tab()) push(tab.route());
            });
            if (hover > 0.5f) tooltip(List.of(chapterName(tab)));
        }
        p.end();
    }

    private void drawHeads(GuiGraphics graphics, TomePage shown) {
        int ink = HudPainter.argb(shown.chapter().ink, 1);
        int muted = HudPainter.argb(TomeInk.MUTED, 1);
        WarpDraw.text(graphics, minecraft.f_91062_, shown.headLeft(), 62, 38, TomeDraw.small, muted, false, 0);
        WarpDraw.text(graphics, minecraft.f_91062_, shown.headRight(), 338, 38, TomeDraw.small, ink, false, 0);
        WarpDraw.text(graphics, minecraft.f_91062_, shown.footLeft(), 62, 318, TomeDraw.small, muted, false, 0);
    }

    public boolean mouseClicked(double guiX, double guiY, int button) {
        // Only the left button acts; others are reported unhandled.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        // The topmost area under the pointer wins, and a click on empty paper returns false.
        Runnable action = hits.at(bookX(guiX), bookY(guiY));
        if (action == null) return false;
        action.run();
        return true;
    }

    public boolean mouseScrolled(double guiX, double guiY, double delta) {
        return page.scrolled(bookX(guiX), bookY(guiY), delta);
    }

    /** Backspace turns back; other keys go to the page. */
    public boolean keyPressed(int keyCode) {
        // Backspace always goes to back() and never reaches the page.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) return back();
        return page.keyPressed(keyCode);
    }

    /**
     * The areas the pointer can press this frame. Hover eases in and out per
     * area id; the last area added is on top.
     */
    static final class Hits {
        private record Area(String id, float x0, float y0, float x1, float y1, Runnable action) {}

        private final List<Area> areas = new ArrayList<>();
        private final Map<String, Float> hover = new HashMap<>();
        private String hovered = "";

        /**
         * Hover values move 40% of the way to 1 for the hovered id and to 0 for every other id
         * each frame. A newly hovered id starts at 0.4, then goes 0.64, 0.784, and so on. Ids are
         * never removed and simply decay toward 0.
         */
        void beginFrame(float mouseX, float mouseY) {
            Area top = topAt(mouseX, mouseY);
            hovered = top == null ? "" : top.id();
            hover.replaceAll((id, value) -> value + ((id.equals(hovered) ? 1.0f : 0.0f) - value) * 0.4f);
            if (!hovered.isEmpty()) hover.putIfAbsent(hovered, 0.4f);
            areas.clear();
        }

        void add(String id, float x0, float y0, float x1, float y1, Runnable action) {
            areas.add(new Area(id, x0, y0, x1, y1, action));
        }

        float hover(String id) {
            return hover.getOrDefault(id, 0.0f);
        }

        @Nullable
        Runnable at(float x, float y) {
            Area top = topAt(x, y);
            return top == null ? null : top.action();
        }

        @Nullable
        private Area topAt(float x, float y) {
            // The search runs from the last area added, so later areas cover earlier ones; the
            // edges count as inside.
            for (int i = areas.size() - 1; i >= 0; i--) {
                Area area = areas.get(i);
                if (x >= area.x0() && x <= area.x1() && y >= area.y0() && y <= area.y1()) return area;
            }
            return null;
        }
    }
}
