package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Name plate: the two sides' fixed platoons. */
final class ArenaScoreboard {
    private static final float CENTER_W = 62f, PANEL_H = 31f, TOP = 4f;
    private static final float ROW_H = 9.5f;
    private static final int ONE_BY_ONE = 4;
    /** Bottom edge (y, screen pixels) of the scoreboard, recomputed every frame by render(). */
    static float bottom = 40f;
    /** entityId -> ms at which it was last struck (strike flash). */
    private static final Map<Integer, Long> STRUCK = new HashMap<>();
    /** entityId -> ms at which its health first read 0 (death dissolve). */
    private static final Map<Integer, Long> FELL = new HashMap<>();
    /** entityId -> last max health seen (denominator for unloaded units). */
    private static final Map<Integer, Float> MAX_SEEN = new HashMap<>();
    /** row key -> smoothed drop-away trail fraction (see {@link #trail}). */
    private static final Map<String, Trail> TRAILS = new HashMap<>();
    /** entityId -> last ward amount. */
    private static final Map<Integer, Float> SHIELD = new HashMap<>();
    /** bar key -> heal state (see {@link #heal}). */
    private static final Map<String, Heal> HEALS = new HashMap<>();

    /** Ward amount for a unit; near-zero amounts clear it. */
    static void shield(int entityId, float amount) {
        // Amounts of 0.05 or less count as no ward, so a dead or spent ward leaves no sliver on
        // the bar.
        if (amount <= 0.05f) SHIELD.remove(entityId);
        else SHIELD.put(entityId, amount);
    }

    private static final int HEAL = 0x5CE07A, HEAL_TIP = 0xC8FFD0;
    private static final int WARD = 0xF2C94C, WARD_TIP = 0xFFF0B0;

    /**
     * Heal memory per bar: where the current heal wave started and how much
     * health recent heals restored.
     */
    private static final class Heal {
        float last = -1f;   // last frac seen
        float lastHealth;   // health that frac was derived from
        float from;         // start of the current heal wave
        float amount;       // health gained while heals keep arriving
        long at;            // last time the frac grew
        long amountAt;      // last time the amount grew

        void update(float frac, float health, long now) {
            // Rises under 0.0015 of the bar are treated as noise, not heals. The first call only
            // records a baseline, because last starts at -1.
            if (last >= 0f && frac > last + 0.0015f) {
                // A heal after a pause starts a new wave; the amount counts
                // health, not fraction.
                if (now - at > 1_300) from = last;
                at = now;
                // The amount restarts after 1.5 s without growth, so the floating "+N" sums only
                // heals close together in time.
                if (now - amountAt > 1_500) amount = 0f;
                // Counted from health, not frac, because the row's max can change between frames.
                amount += Math.max(0f, health - lastHealth);
                amountAt = now;
            }
            if (frac < from) from = frac; // a loss pulls the wave start down
            last = frac;
            lastHealth = health;
        }

        /**
         * Full for 500 ms after the last rise, then a linear fade over 800 ms. For example, dt 900
         * gives 1 - 400/800 = 0.5.
         */
        float alpha(long now) {
            if (amount < 3f) return 0; // small heals are not shown
            long dt = now - at;
            return dt < 500 ? 1f : dt < 1_300 ? 1f - (dt - 500) / 800f : 0f;
        }
    }

    private static Heal heal(String key, float frac, float health) {
        Heal h = HEALS.computeIfAbsent(key, k -> new Heal());
        h.update(frac, health, Util.m_137550_());
        return h;
    }

    /** Recent heal wave in green over the fill, then the ward on top. */
    private static void vitals(HudPainter p, Heal h, float x0, float dir, float len,
                               float y0, float y1, float frac, float shieldFrac, long now) {
        float a = h.alpha(now);
        // The green shows only the part of the fill gained since the wave began.
        if (a > 0.01f && frac > h.from) {
            float s0 = x0 + dir * len * h.from;
            float l = len * (frac - h.from);
            ArenaScoreboard.fill(p, s0, dir, l, y0, y1, HEAL, 0.9f * a, HEAL_TIP, a);
        }
        if (shieldFrac > 0.002f) {
            float w = Math.min(1f, shieldFrac);
            // The ward is pushed back from the bar's end so it always fits. For example, frac 0.9
            // with ward 0.3 starts at 0.7 and overlaps the fill.
            float start = Math.min(frac, 1f - w); // ward sits at the end of the health, inside the bar
            fill(p, x0 + dir * len * start, dir, len * w, y0, y1,
                    WARD, 0.92f, WARD_TIP, 0.92f);
            // Highlight along the top of the ward
            fill(p, x0 + dir * len * start, dir, len * w, y0, y0 + Math.max(0.8f, (y1 - y0) * 0.25f),
                    0xFFFFFF, 0.45f, 0xFFFFFF, 0.20f);
        }
    }

    private ArenaScoreboard() {}

    /** Event (packet handler): this unit was struck. */
    static void struck(int entityId) { STRUCK.put(entityId, Util.m_137550_()); }

    /**
     * MAX_SEEN is not cleared here, so the last max health seen for each unit survives a clear.
     */
    static void clear() { STRUCK.clear(); FELL.clear(); TRAILS.clear(); SHIELD.clear(); HEALS.clear(); }

    /**
     * Drop-away trail for the bars: it rises with the fill at once, holds
     * after every drop, then slides down toward the fill.
     */
    private static final class Trail {
        float trail = -1f;
        float last = -1f;
        long heldSince;
        long lastMs;

        float update(float frac, long now) {
            // The first update has no step. Gaps are capped at 0.1 s, so a long pause between
            // frames cannot drop the trail all at once.
            float dt = lastMs == 0 ? 0f : Math.min(0.1f, (now - lastMs) / 1000f);
            lastMs = now;
            // The trail never sits below the fill: a rise moves it up at once.
            if (trail < 0f || frac > trail) trail = frac;
            if (last >= 0f && frac < last - 1e-4f) heldSince = now; // a dip re-anchors the hold
            last = frac;
            // After a 420 ms hold it slides at 0.55 of the bar per second, so a full-bar loss
            // takes about 1.8 s to catch up.
            if (now - heldSince > 420) trail = Math.max(frac, trail - 0.55f * dt);
            return trail;
        }
    }

    /** Drop-away trail for one plate bar. */
    private static float trail(String key, float frac) {
        return TRAILS.computeIfAbsent(key, k -> new Trail()).update(frac, Util.m_137550_());
    }

    /** One plate row: a single unit, or pooled soldiers. */
    private static final class Row {
        final EmberArenaKinds.Unit unit;
        final java.util.List<Integer> ids = new java.util.ArrayList<>();
        net.minecraft.network.chat.Component label;
        float health, max, shield;
        int members, standing;
        /** Stable across frames: entity id for single units, "soldiers" for
         *  the soldiers row, the unit kind when leaders are gathered. */
        final String key;

        Row(EmberArenaKinds.Unit unit, String key) { this.unit = unit; this.key = key; }
    }

    /** One side's roster: rows in unit order, soldiers last. */
    private static final class Army {
        final EmberArenaKinds.Side side;
        final java.util.List<Row> rows = new java.util.ArrayList<>();
        float health, max, shield;
        int members, standing;

        Army(EmberArenaKinds.Side side) { this.side = side; }
    }

    /**
     * Builds one side's roster in unit order. Unique units get a row each
     * with their own name, or one row per kind when a side fields more than
     * {@link #ONE_BY_ONE} of them; all soldiers pool into one last
     * "Soldiers ×N" row.
     */
    private static Army gather(EmberArenaStatePacket s, EmberArenaKinds.Side side) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        Army army = new Army(side);
        java.util.List<Row> soldiers = new java.util.ArrayList<>();
        // Past ONE_BY_ONE leaders, leaders pool into one row per kind.
        java.util.Map<EmberArenaKinds.Unit, Row> gathered = null;
        Row pooled = null;
        {
            int leaders = 0;
            // Leaders are counted before any row is built, because whether they pool by kind must
            // be decided up front.
            for (var v : s.units()) if (v.side() == side.ordinal() && ArenaBroadcast.unit(v).unique) leaders++;
            boolean many = leaders > ONE_BY_ONE;
            if (many) gathered = new java.util.EnumMap<>(EmberArenaKinds.Unit.class);
            // The outer loop over Unit.values() fixes row order by unit kind, whatever order the
            // packet lists units in.
            for (EmberArenaKinds.Unit order : EmberArenaKinds.Unit.values()) {
                for (var v : s.units()) {
                    if (v.side() != side.ordinal() || ArenaBroadcast.unit(v) != order) continue;
                    // Unloaded units keep the last max health seen.
                    float hp = 0f, max = MAX_SEEN.getOrDefault(v.entityId(), 1f);
                    if (mc.f_91073_.m_6815_(v.entityId()) instanceof net.minecraft.world.entity.LivingEntity living) {
                        max = living.m_21233_();
                        MAX_SEEN.put(v.entityId(), max);
                        // A unit that is present but not alive counts as 0 health, so it is down.
                        hp = living.m_6084_() ? living.m_21223_() : 0f;
                    }
                    // Remember when a unit was first seen dead during the
                    // fight (the dissolve keys off this); live health clears it.
                    if (hp <= 0f && !FELL.containsKey(v.entityId())
                            && s.state() == EmberArenaKinds.State.FIGHT)
                        FELL.put(v.entityId(), Util.m_137550_());
                    if (hp > 0f) FELL.remove(v.entityId());
                    // Dead units contribute no ward.
                    float w = hp > 0f ? SHIELD.getOrDefault(v.entityId(), 0f) : 0f;
                    army.health += hp;
                    army.shield += w;
                    army.max += max;
                    army.members++;
                    if (hp > 0f) army.standing++;
                    Row row;
                    if (!order.unique) {
                        if (pooled == null) {
                            pooled = new Row(order, side + ":soldiers");
                            pooled.label = net.minecraft.network.chat.Component.m_237115_(
                                    "gui.fantasyweapons.ember_arena.broadcast.soldiers");
                        }
                        row = pooled;
                    } else if (gathered != null) {
                        // A gathered row is added to the roster the first time its kind appears.
                        // Because the loop runs in unit order, the roster stays in unit order too.
                        row = gathered.computeIfAbsent(order, u -> {
                            Row r = new Row(u, side + ":" + u);
                            army.rows.add(r); // unit order
                            return r;
                        });
                    } else {
                        // Keyed by entity id, so the trail and heal state follow the unit across
                        // frames.
                        row = new Row(order, side + ":" + v.entityId());
                        row.label = ArenaBroadcast.name(v);
                        army.rows.add(row);
                    }
                    row.ids.add(v.entityId());
                    row.health += hp;
                    row.shield += w;
                    row.max += max;
                    row.members++;
                    if (hp > 0f) row.standing++;
                }
            }
        }
        // Gathered kinds show the kind's name, with ×N when more than one.
        if (gathered != null) {
            for (Row row : gathered.values()) {
                net.minecraft.network.chat.Component base =
                        net.minecraft.network.chat.Component.m_237115_(row.unit.key());
                row.label = row.members > 1
                        ? net.minecraft.network.chat.Component.m_237119_().m_7220_(base)
                                .m_130946_(" ×" + row.members)
                        : base;
            }
        }
        if (pooled != null) {
            // Runs after the loop, so the ×N count includes every soldier.
            pooled.label = net.minecraft.network.chat.Component.m_237119_().m_7220_(pooled.label)
                    .m_130946_(" ×" + pooled.members);
            army.rows.add(pooled); // soldiers row, last
        }
        return army;
    }

    static void render(GuiGraphics g, int width, int height, float partial) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null || net.minecraft.client.Minecraft.m_91087_().f_91073_ == null) return;

        Army left = gather(s, EmberArenaKinds.Side.LEFT);
        Army right = gather(s, EmberArenaKinds.Side.RIGHT);
        // Narrow screens scale the whole board down, to no less than half size.
        float want = Math.min(width - 16f, 470f);
        // Below 330 px of usable width, the 330-wide board is scaled down, but not below half
        // size. For example, width 300 gives 284/330 ≈ 0.86, and width 150 clamps to 0.5.
        float scale = want < 330f
                ? Math.max(0.5f, (width - 16f) / 330f) : 1f;
        // When scaled, the board is laid out at 330 in scaled units, so on screen it spans width -
        // 16. Otherwise it spans up to 470.
        float total = scale < 1f ? 330f : want;
        // Screen width in scaled units, so cx is the true centre after pose scaling.
        float vw = width / scale;
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85841_(scale, scale, 1f);
        float cx = vw / 2f;
        // Each side panel gets half of what the centre plate leaves, minus a 3 px gap. For
        // example, total 470 gives (470 - 62)/2 - 3 = 201.
        float panelW = (total - CENTER_W) / 2 - 3;
        // The longer roster sets how far the board reaches down.
        int rows = Math.max(left.rows.size(), right.rows.size());

        // Shapes first, then the glow pass, then all text on top.
        long now = Util.m_137550_();
        // Each painter pass is ended before the next starts. Text goes through GuiGraphics after
        // both, so it lands on top of shapes and glow.
        HudPainter p = HudPainter.begin(g, false, scale);
        plate(p, cx);
        panel(p, left, cx, panelW, now);
        panel(p, right, cx, panelW, now);
        rows(p, left, cx, panelW, now);
        rows(p, right, cx, panelW, now);
        p.end();
        HudPainter glow = HudPainter.begin(g, true, scale);
        panelGlow(glow, left, cx, panelW, now);
        panelGlow(glow, right, cx, panelW, now);
        glow.end();
        plateText(g, s, cx, partial);
        panelText(g, left, cx, panelW);
        panelText(g, right, cx, panelW);
        rowsText(g, left, cx, panelW);
        rowsText(g, right, cx, panelW);
        // Must pop before bottom is computed, which is in unscaled screen pixels.
        pose.m_85849_();
        // Rows start 4 below the panels; scaled back to screen pixels
        bottom = (TOP + PANEL_H + 4 + rows * ROW_H) * scale;
    }

    /** Centre plate behind the clock. */
    private static void plate(HudPainter p, float cx) {
        float x0 = cx - CENTER_W / 2, x1 = cx + CENTER_W / 2;
        float y0 = TOP, y1 = y0 + PANEL_H;
        p.quad(x0, y0, 0x0D0B0A, 0.92f, x1, y0, 0x0D0B0A, 0.92f,
                x1 - 7, y1, 0x1A140E, 0.92f, x0 + 7, y1, 0x1A140E, 0.92f);
        p.line(x0, y0 + 0.5f, x1, y0 + 0.5f, 1f, 0xE8C27A, 0.85f); // lit top edge
        p.line(x0 + 7, y1 - 0.5f, x1 - 7, y1 - 0.5f, 1f, 0x9A7434, 0.9f);
        p.line(x0, y0, x0 + 7, y1, 1f, 0x9A7434, 0.7f);
        p.line(x1, y0, x1 - 7, y1, 1f, 0x9A7434, 0.7f);
    }

    /** Clock and state label on the centre plate. */
    private static void plateText(GuiGraphics g, EmberArenaStatePacket s, float cx, float partial) {
        double clock = ArenaBroadcast.clock(partial);
        // The series may take over the plate with its own clock and label.
        Double bell = ArenaSeries.plateClock(clock);
        // The clock blinks only in the fight, once the series clock is under 600 or in overtime.
        boolean late = bell != null && s.state() == EmberArenaKinds.State.FIGHT
                && (bell < 600 || ArenaSeries.overtime());
        // Late in the fight the clock blinks.
        int clockTone = late && Util.m_137550_() / 500 % 2 == 0 ? 0xFF6A4A : 0xE8C27A;
        // The series clock is shown rounded up to a multiple of 20.
        ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_(ArenaInk.clock(
                bell != null ? Math.ceil(bell / 20) * 20 : clock)), cx, 9f, 1.35f,
                clockTone, 1f, 0, true);
        // While time is slowed the label says so and fades with the slow-down depth.
        float slow = ArenaTimeClient.depth();
        int tone = 0x9A8E7E;
        net.minecraft.network.chat.Component seriesLabel = ArenaSeries.plateLabel(clock);
        net.minecraft.network.chat.Component label;
        // A slow-down above 0.05 overrides the series label.
        if (seriesLabel != null && slow <= 0.05f) {
            label = seriesLabel;
            tone = ArenaSeries.overtime() ? 0xFF6A4A : 0xE8C27A;
        } else {
            label = slow > 0.05f
                    ? net.minecraft.network.chat.Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.slow")
                    : net.minecraft.network.chat.Component.m_237115_(
                            "gui.fantasyweapons.ember_arena.broadcast.state." + s.state().name().toLowerCase(
                                    java.util.Locale.ROOT));
            tone = slow > 0.05f ? 0xE8C27A : tone;
        }
        // While slowed, the label's alpha runs from 0.6 to 1.0 with the slow-down depth.
        ArenaInk.text(g, label, cx, 24f, 0.62f, tone, slow > 0.05f ? (0.6f + 0.4f * slow) : 0.95f, 0, false);
    }

    /** Panel corners: outer edge, inner top edge, inner bottom edge; mirrored for the right side. */
    private static float[] corners(EmberArenaKinds.Side side, float cx, float panelW) {
        // Panels start 3 px clear of the centre plate's half width, so 34 px from cx.
        float inset = CENTER_W / 2 + 3f;
        return side == EmberArenaKinds.Side.LEFT
                ? new float[]{cx - inset - panelW, cx - inset, cx - inset - 7}
                : new float[]{cx + inset + panelW, cx + inset, cx + inset + 7};
    }

    /** The panel's bar span, from the outer end to the inner end. */
    private static float[] bar(EmberArenaKinds.Side side, float cx, float panelW) {
        float[] c = corners(side, cx, panelW);
        float dir = side == EmberArenaKinds.Side.LEFT ? 1f : -1f;
        // The bar starts 6 px inside the outer edge and stops 32 px short of the inner bottom
        // corner, leaving room for the percent text.
        return new float[]{c[0] + dir * 6, c[2] - dir * 32};
    }

    private static void panel(HudPainter p, Army a, float cx, float panelW, long now) {
        float[] c = corners(a.side, cx, panelW);
        float y0 = TOP, y1 = y0 + PANEL_H;
        int deep = ArenaInk.deep(a.side);
        p.quad(c[0], y0, 0x0D0B0A, 0.86f, c[1], y0, deep, 0.92f,
                c[2], y1, deep, 0.92f, c[0], y1, 0x0D0B0A, 0.86f);
        p.line(c[0], y1 - 0.75f, c[2], y1 - 0.75f, 1.5f, a.side.color, 0.95f);
        p.line(c[0], y0 + 0.5f, c[1], y0 + 0.5f, 1f, a.side.color, 0.35f);
        // Solid colour cap at the outer edge
        float dir = a.side == EmberArenaKinds.Side.LEFT ? 1f : -1f;
        p.rect(Math.min(c[0], c[0] + dir * 2.5f), y0,
               Math.max(c[0], c[0] + dir * 2.5f), y1, a.side.color, 0.95f);
        // Side-wide health bar
        float[] b = bar(a.side, cx, panelW);
        float by0 = y0 + 16, by1 = y0 + 24;
        // A side with no max health shows an empty bar instead of dividing by zero.
        float frac = a.max <= 0 ? 0f : Mth.m_14036_(a.health / a.max, 0f, 1f);
        // Trail and heal use the same ":army" key, but in separate maps, so they do not clash.
        float trail = trail(a.side + ":army", frac);
        float len = Math.abs(b[1] - b[0]);
        p.rect(Math.min(b[0], b[1]) - 1, by0 - 1, Math.max(b[0], b[1]) + 1, by1 + 1, 0x000000, 0.7f);
        // Drop-away trail first (behind the fill), then the fill —
        // pulsing when a side is below a quarter
        float dip = frac < 0.25f && frac > 0f ? 0.75f + 0.25f * net.minecraft.util.Mth.m_14031_(now / 140f) : 1f;
        fill(p, b[0], dir, len * trail, by0, by1, 0xFFF4E4, 0.85f, 0xFFF4E4, 0.85f);
        fill(p, b[0], dir, len * frac, by0, by1, ArenaInk.bright(a.side), dip, a.side.color, dip);
        // The ward is measured as a share of max health, so ward plus health can reach past 1.
        vitals(p, heal(a.side + ":army", frac, a.health), b[0], dir, len, by0, by1, frac,
                a.max <= 0 ? 0f : a.shield / a.max, now);
        // Lit top edge on the fill + tenth ticks below
        fill(p, b[0], dir, len * frac, by0, by0 + 1.2f, 0xFFFFFF, 0.30f, 0xFFFFFF, 0.12f);
        for (int i = 1; i < 10; i++) {
            float x = b[0] + dir * len * i / 10;
            p.line(x, by1 - 2, x, by1, 0.8f, 0x000000, 0.45f);
        }
    }

    /** Two-stop horizontal ramp, flipped for bars growing to the left. */
    private static void fill(HudPainter p, float x0, float dir, float len,
                             float y0, float y1, int inner, float ia, int outer, float oa) {
        // Lengths of 0.05 px or less are skipped, so empty bars draw nothing.
        if (len <= 0.05f) return;
        float x1 = x0 + dir * len;
        if (dir > 0) p.rectH(x0, y0, x1, y1, inner, ia, outer, oa);
        else p.rectH(x1, y0, x0, y1, outer, oa, inner, ia);
    }

    /** Glow pass: a short flash at the bar's edge when any unit of the side was struck. */
    private static void panelGlow(HudPainter p, Army a, float cx, float panelW, long now) {
        // Holds the smallest elapsed time, which belongs to the newest strike across all the
        // side's units.
        long struck = Long.MAX_VALUE; // newest strike wins
        for (Row row : a.rows) for (int id : row.ids) {
            Long at = STRUCK.get(id);
            if (at != null) struck = Math.min(struck, now - at);
        }
        if (struck <= 260) {
            // The flash fades linearly to nothing over 260 ms.
            float k = 1f - struck / 260f;
            float[] b = bar(a.side, cx, panelW);
            float frac = a.max <= 0 ? 0f : Mth.m_14036_(a.health / a.max, 0f, 1f);
            float dir = a.side == EmberArenaKinds.Side.LEFT ? 1f : -1f;
            float edge = b[0] + dir * Math.abs(b[1] - b[0]) * frac;
            p.glow(edge, TOP + 20, 10, 6, 0xFFE6C8, 0.5f * k, 0f);
        }
    }

    private static void panelText(GuiGraphics g, Army a, float cx, float panelW) {
        float[] c = corners(a.side, cx, panelW);
        boolean left = a.side == EmberArenaKinds.Side.LEFT;
        int align = left ? -1 : 1;
        float x = c[0] + (left ? 6 : -6);
        // Side name, then the client's name for that side
        var name = ArenaBroadcast.sideName(a.side);
        float w = ArenaInk.text(g, name, x, TOP + 4f, 1f, ArenaInk.bright(a.side), 1f, align, true);
        var look = EmberArenaClient.sideName(a.side);
        ArenaInk.text(g, look, x + (left ? w + 4 : -w - 4), TOP + 5.5f, 0.65f, 0x9A8E7E, 0.95f, align, false);
        // Standing count near the inner edge
        ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_(a.standing + "/" + a.members),
                c[1] + (left ? -6 : 6), TOP + 4.5f, 0.8f,
                a.standing > 0 ? 0xF1E6D2 : 0x6E6258, 1f, left ? 1 : -1, true);
        // Army percent just past the bar's inner end
        float frac = a.max <= 0 ? 0f : a.health / a.max;
        float[] b = bar(a.side, cx, panelW);
        // With no max health, the percent shows as "-" instead of dividing by zero.
        String pct = a.max <= 0 ? "-" : Math.round(frac * 100) + "%";
        ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_(pct),
                b[1] + (left ? 4 : -4), TOP + 16.5f, 0.8f, 0xF1E6D2, 1f, left ? -1 : 1, true);
    }

    private static float rowWidth(float panelW) {
        // Rows are capped at 132 px however wide the panel is.
        return Math.min(panelW - 4f, 132f);
    }

    /** Widest row label in the army, so every row's bar starts at the same x. */
    private static float labelWidth(Army a) {
        float w = 0f;
        // Measured at 0.64, the same scale rowsText draws labels at. The two must match or the
        // bars will misalign with the text.
        for (Row row : a.rows) w = Math.max(w, ArenaInk.width(row.label, 0.64f));
        return w;
    }

    /** Row shapes: background, glyph, health bar and flashes. */
    private static void rows(HudPainter p, Army a, float cx, float panelW, long now) {
        float[] c = corners(a.side, cx, panelW);
        boolean left = a.side == EmberArenaKinds.Side.LEFT;
        float dir = left ? 1f : -1f;
        float rw = rowWidth(panelW);
        float labels = labelWidth(a);
        float y = TOP + PANEL_H + 4;
        for (Row row : a.rows) {
            // A row is down only when none of its members stand.
            boolean down = row.standing == 0;
            float x0 = c[0], x1 = c[0] + dir * rw;
            // Row background and side-coloured edge
            p.rect(Math.min(x0, x1), y, Math.max(x0, x1), y + ROW_H - 1.5f,
                    0x0D0B0A, down ? 0.45f : 0.62f);
            p.rect(Math.min(x0, x0 + dir * 1.5f), y, Math.max(x0, x0 + dir * 1.5f), y + ROW_H - 1.5f,
                    down ? 0x4A3E36 : a.side.color, 0.95f);
            float gx = x0 + dir * 7.0f, gy = y + 4;
            ArenaInk.glyph(p, row.unit, gx, gy, 2.5f, down ? 0x5A4E46 : ArenaInk.bright(a.side), down ? 0.6f : 0.95f);
            if (down) { // struck-out cross
                p.line(gx - 3.2f, gy - 3.2f, gx + 3.2f, gy + 3.2f, 1.2f, 0xD04030, 0.9f);
                p.line(gx - 3.2f, gy + 3.2f, gx + 3.2f, gy - 3.2f, 1.2f, 0xD04030, 0.9f);
            }
            // 14 px for the edge and glyph, the widest label, then 4 px gap. numW must match the
            // 27 used in rowsText for the floating heal.
            float bx = x0 + dir * (14f + labels + 4f), numW = 27f; // room left for the number
            // The bar keeps at least 8 px even when labels fill the row.
            float len = Math.max(8f, rw - (14 + labels + 4) - numW);
            float by0 = gy - 1.6f, by1 = gy + 1.8f;
            float frac = row.max <= 0 ? 0f : Mth.m_14036_(row.health / row.max, 0f, 1f);
            float trail = trail(row.key, frac);
            p.rect(Math.min(bx, bx + dir * len) - 0.5f, by0 - 0.5f,
                    Math.max(bx, bx + dir * len) + 0.5f, by1 + 0.5f, 0x000000, 0.65f);
            fill(p, bx, dir, len * trail, by0, by1, 0xFFF4E4, 0.75f, 0xFFF4E4, 0.75f);
            fill(p, bx, dir, len * frac, by0, by1, ArenaInk.bright(a.side), 1f, a.side.color, 1f);
            vitals(p, heal(row.key, frac, row.health), bx, dir, len, by0, by1, frac,
                    row.max <= 0 ? 0f : row.shield / row.max, now);
            // Brief white flash when struck, red fade when the whole row has fallen
            long struck = Long.MAX_VALUE, fell = Long.MAX_VALUE;
            for (int id : row.ids) {
                Long t = STRUCK.get(id);
                if (t != null) struck = Math.min(struck, now - t);
                Long d = FELL.get(id);
                // The red fade starts only once the whole row is down, timed from its most recent
                // fall.
                if (d != null && row.standing == 0) fell = Math.min(fell, now - d);
            }
            if (struck < 200) p.rect(Math.min(x0, x1), y, Math.max(x0, x1), y + ROW_H - 1.5f,
                    0xFFFFFF, 0.22f * (1f - struck / 200f));
            if (fell < 700) p.rect(Math.min(x0, x1), y, Math.max(x0, x1), y + ROW_H - 1.5f,
                    0xE03020, 0.5f * (1f - fell / 700f));
            y += ROW_H;
        }
    }

    /** Row text: label, health or headcount, ward and recent heal. */
    private static void rowsText(GuiGraphics g, Army a, float cx, float panelW) {
        float[] c = corners(a.side, cx, panelW);
        boolean left = a.side == EmberArenaKinds.Side.LEFT;
        float dir = left ? 1f : -1f;
        float rw = rowWidth(panelW);
        float y = TOP + PANEL_H + 4;
        for (Row row : a.rows) {
            boolean down = row.standing == 0;
            int tone = down ? 0x6E6258 : 0xE6DACA;
            float lx = c[0] + dir * 14f;
            float w = ArenaInk.text(g, row.label, lx, y + 2f, 0.64f, tone, 1f, left ? -1 : 1, false);
            if (down) g.m_280509_((int) Math.min(lx, lx + dir * w), (int) (y + 4.5f),
                    (int) Math.max(lx, lx + dir * w), (int) (y + 4.5f) + 1, ArenaInk.argb(0xB04030, 0.8f));
            // Unique units show their health; soldier rows show standing/total.
            // A ward shows as "+N" before the number while the row stands.
            String number = row.unit.unique ? String.valueOf(Math.round(row.health))
                    : row.standing + "/" + row.members;
            float edge = c[0] + dir * (rw - 2);
            int ward = Math.round(row.shield);
            if (ward >= 1 && !down) {
                float ww = ArenaInk.width(net.minecraft.network.chat.Component.m_237113_("+" + ward), 0.5f);
                ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_("+" + ward),
                        edge, y + 2.8f, 0.5f, 0xF2C94C, 1f, left ? 1 : -1, false);
                // The "+N" ward takes the outer slot and pushes the number inward by its width
                // plus 1 px.
                edge -= dir * (ww + 1);
            }
            ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_(number),
                    edge, y + 2.2f, 0.6f, down ? 0x6E6258 : 0xF1E6D2, 1f, left ? 1 : -1, false);
            Heal h = HEALS.get(row.key);
            if (h != null && h.amount >= 3f && !down) { // "+N" floating at the healed edge
                // Same 1.5 s window after which Heal.update resets the amount.
                long dt = Util.m_137550_() - h.amountAt;
                if (dt < 1_500) {
                    // Full alpha for 900 ms, then a fade over 600 ms. The text rises 1 px every
                    // 300 ms.
                    float alpha = dt < 900 ? 1f : 1f - (dt - 900) / 600f;
                    float frac = row.max <= 0 ? 0f : Mth.m_14036_(row.health / row.max, 0f, 1f);
                    float labels = labelWidth(a);
                    float bx = c[0] + dir * (14f + labels + 4f);
                    // Repeats the bar geometry from rows(), so the "+N" sits at the fill's edge.
                    float len = Math.max(8f, rw - (14 + labels + 4) - 27f);
                    float hx = bx + dir * len * frac;
                    ArenaInk.text(g, net.minecraft.network.chat.Component.m_237113_("+" + Math.round(h.amount)),
                            hx, y - 3 - dt / 300f, 0.5f, HEAL, alpha, 0, true);
                }
            }
            y += ROW_H;
        }
    }

}
