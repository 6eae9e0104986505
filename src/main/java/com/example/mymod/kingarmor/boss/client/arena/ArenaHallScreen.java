/*
 * Draws a scrollable history of arena editions from ArenaFans.state(). It paints a dimmed backdrop
 * and a central panel, then the title, then either an empty-state message or the two sides' title
 * totals followed by one two-line row per edition. The scroll field is lowered by m_6050_ and
 * capped only while drawing, because the cap depends on how many rows fit the current height.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFansPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 闘技会の戦暦。これまでの各帖でどちらが勝ち抜けたかをスクロール一覧にして見せる。
 *
 * <p>{@link HudPainter} だけで描く素朴な画面。上段に通算の勝ち抜け数、下段に各帖の
 * 記録（第n帖・勝ち角・勝数・会場・形式・MVP・逆転・騎士）を並べる。</p>
 */
final class ArenaHallScreen extends Screen {

    /**
     * Indexed through Math.floorMod, so any venue number maps to one of these five keys: venue 7
     * gives 7 mod 5 = 2, "nether", and venue -1 gives 4, "ocean".
     */
    private static final String[] VENUES =
            {"throne", "kingdom", "nether", "end", "ocean"};

    /**
     * Index of the first edition shown. m_6050_ keeps it at 0 or above, and m_88315_ caps it so
     * the last screen of rows stays full.
     */
    private int scroll;

    ArenaHallScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.title"));
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Only the sign of delta counts, so one event moves exactly one row. A delta of 3.0 moves
        // one row toward the first edition, a negative delta moves one row further down, and the
        // result never drops below 0.
        this.scroll = Math.max(0, this.scroll - (int) Math.signum(delta));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        EmberArenaFansPacket s = ArenaFans.state();
        // Panel width is the screen's f_96543_ minus a 10-pixel margin on each side, capped at
        // 520, and centred horizontally.
        float w = Math.min(this.f_96543_ - 20, 520);
        float x0 = this.f_96543_ / 2f - w / 2f, x1 = x0 + w;
        float y0 = 16f, y1 = this.f_96544_ - 16;

        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, this.f_96543_, this.f_96544_, 0x050404, 0.70f);
        p.rect(x0, y0, x1, y1, 0x0D0B0A, 0.94f);
        p.rect(x0, y0, x1, y0 + 1f, 0xE8C27A, 0.9f);
        p.end();

        ArenaInk.outlined(g, this.f_96539_, this.f_96543_ / 2f, y0 + 6f,
                1.6f, 0xE8C27A, 0x120A06, 1f, 0);
        // With no state yet, or an empty edition list, only the title and a centred message are
        // drawn, and the method returns before super.m_88315_.
        if (s == null || s.editions().isEmpty()) {
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.hall.none"),
                    this.f_96543_ / 2f, this.f_96544_ / 2f, 0.9f,
                    0x9A8E7E, 1f, 0, true);
            return;
        }

        // 上段：通算の勝ち抜け数。
        ArenaInk.text(g, Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.hall.titles",
                        ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT), s.titlesLeft()),
                x0 + 14f, y0 + 26f, 0.85f,
                ArenaInk.bright(EmberArenaKinds.Side.LEFT), 1f, -1, true);
        ArenaInk.text(g, Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.hall.titles",
                        ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT), s.titlesRight()),
                x1 - 14f, y0 + 26f, 0.85f,
                ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 1f, 1, true);

        // 下段：帖ごとの記録（スクロール式）。
        float y = y0 + 44f;
        float rowH = 22f;
        // Counts how many 22-pixel rows fit between the list top and 8 pixels above the panel
        // bottom. With a height of 300, y1 is 284 and y is 60, so (284 - 60 - 8) / 22 = 9.8, which
        // gives 9 rows.
        int rows = (int) ((y1 - y - 8f) / rowH);
        // Caps scroll so the final row fills the bottom slot. With 12 editions and 9 rows the
        // maximum is 3. With fewer editions than rows the cap is 0.
        this.scroll = Math.min(this.scroll, Math.max(0, s.editions().size() - rows));
        for (int i = this.scroll; i < s.editions().size() && i < this.scroll + rows; i++) {
            EmberArenaFansPacket.Edition e = s.editions().get(i);
            // Only champion value 1 means the right side; every other value, including unexpected
            // ones, is shown as a left-side win.
            EmberArenaKinds.Side champ = e.champion() == 1
                    ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
            HudPainter r = HudPainter.begin(g, false);
            r.rectH(x0 + 8f, y, x1 - 8f, y + rowH - 3f,
                    ArenaInk.deep(champ), 0.7f, 0x0D0B0A, 0.3f);
            r.rect(x0 + 8f, y, x0 + 10.5f, y + rowH - 3f, champ.color, 1f);
            // 神の印（gods のビットが立つ神）を行の右端に小さく。
            float gx = x1 - 20f;
            for (EmberArenaKinds.Sponsor god : EmberArenaKinds.Sponsor.values()) {
                // gods is a bitmask keyed by Sponsor ordinal. Each set bit adds a dot, starting 20
                // pixels in from the right edge and stepping 9 pixels left per dot.
                if ((e.gods() & (1 << god.ordinal())) != 0) {
                    r.disc(gx, y + rowH / 2f - 1.5f, 3f, ArenaSponsorFx.godInk(god), 1f);
                    gx -= 9f;
                }
            }
            r.end();

            // 見出し：第n帖・勝ち角・勝数
            Component head = Component.m_237110_(
                            "gui.fantasyweapons.ember_arena.hall.edition", e.number())
                    .m_130946_("  ").m_7220_(ArenaBroadcast.sideName(champ))
                    .m_130946_("  " + e.winsLeft() + " : " + e.winsRight());
            ArenaInk.text(g, head, x0 + 16f, y + 3f, 0.8f,
                    ArenaInk.bright(champ), 1f, -1, true);
            // 副行：会場・形式・MVP・逆転・騎士。
            Component sub = Component.m_237110_(
                    "gui.fantasyweapons.ember_arena.hall.where",
                    Component.m_237115_("gui.fantasyweapons.ember_arena.venue."
                            + VENUES[Math.floorMod(e.venue(), VENUES.length)]),
                    e.format());
            // A negative mvpUnit means the edition has no MVP, so that part is skipped. Any other
            // value is wrapped into the Unit range with floorMod.
            if (e.mvpUnit() >= 0) {
                // Each optional part is joined to the existing line with a full-width space, in
                // the order MVP, comeback, knight.
                sub = Component.m_237119_().m_7220_(sub).m_130946_("　")
                        .m_7220_(Component.m_237110_(
                                "gui.fantasyweapons.ember_arena.hall.mvp",
                                Component.m_237115_(EmberArenaKinds.Unit.values()[
                                        Math.floorMod(e.mvpUnit(),
                                                EmberArenaKinds.Unit.values().length)].key()),
                                Math.round(e.mvpDealt())));
            }
            if (e.comeback()) {
                sub = Component.m_237119_().m_7220_(sub).m_130946_("　")
                        .m_7220_(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.comeback"));
            }
            if (e.knight()) {
                sub = Component.m_237119_().m_7220_(sub).m_130946_("　")
                        .m_7220_(Component.m_237115_("gui.fantasyweapons.ember_arena.hall.knight"));
            }
            ArenaInk.text(g, sub, x0 + 16f, y + 12f, 0.62f,
                    0xF1E6D2, 0.9f, -1, false);
            y += rowH;
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
