/*
 * Draws the mall tab's two pages from a MallView snapshot that drawLeft and drawRight each fetch
 * afresh from tome.host.mall(). The left page paints the animated pass, a six-block day bar and
 * the buy button, whose action calls tome.host.openMonthlyCard(). The right page paints a VIP
 * badge, a purchase history and a refund panel; its file and nudge buttons both call
 * tome.host.mallRefund(). Shapes are batched into HudPainter instances from paint() or light() and
 * closed with end() before the text over them is drawn. Motion comes only from time(), and the
 * class keeps no per-frame state of its own.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The Conscience Mall tab.
 *
 * <p>The left page sells the monthly card: the pass, the day bar and the buy
 * button. The right page shows the VIP level, the purchase history and the
 * refund case with its support replies.
 */
final class MallPage extends TomePage {
    /** Authored replies, {@code refund.reply.0..7}; past these the last four repeat. */
    private static final int REPLIES = 8;

    private static final int CARD_TOP = 0xFFB3C6;
    private static final int CARD_BOTTOM = 0xE58A5C;
    private static final int VIP_GOLD = 0xF2C25A;
    private static final int PENDING = 0xF0B24A;

    MallPage(Tome tome, Route route) {
        super(tome, route);
    }

    /**
     * Every mall key is prefixed with codex.fantasyweapons.mall., so t("card.buy") reads
     * codex.fantasyweapons.mall.card.buy, with args passed on.
     */
    private static MutableComponent t(String key, Object... args) {
        return Component.m_237110_("codex.fantasyweapons.mall." + key, args);
    }

    /**
     * Groups digits after a fixed NT$ prefix: 3290 becomes NT$ 3,290 where the default locale
     * groups with commas.
     */
    private static Component money(int amount) {
        return Component.m_237113_("NT$ " + String.format("%,d", amount));
    }

    @Override
    Component headLeft() {
        // The crumb joins the codex item's name with the mall chapter name that the tome supplies.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"),
                tome.chapterName(Route.Tab.MALL));
    }

    @Override
    Component headRight() {
        return t("head");
    }

    @Override
    Component footLeft() {
        return t("fine");
    }

    // -- Left hand: the pass ------------------------------------------------------

    @Override
    void drawLeft(GuiGraphics graphics) {
        // The snapshot is read once here and passed down, so the pass, the bar and the button all
        // see the same day count.
        MallView mall = tome.host.mall();
        TomeInk.Chapter ink = chapter();
        // 182 is the middle of the 62..302 column that the section label and the buy button span,
        // and all centered text on this page uses it.
        float cx = 182;

        sectionLabel(graphics, t("card.section"), 62, 302, 58, ink.ink);

        // The pass itself: a slow bob and a slow glint — alive without being loud.
        drawPass(graphics, cx, 74, mall);

        // The state line, as copy the vendor would want you to read.
        boolean active = mall.cardDays() > 0;
        float y = 170;
        // Any positive day count means an active card; zero or below shows the sales pitch instead
        // of a countdown.
        if (active) {
            centeredBold(graphics, t("card.days_left", mall.cardDays()), cx, y, 1.5f, ink.glow, 1.0f);
        } else {
            centeredBold(graphics, t("card.pitch"), cx, y, 1.2f, ink.glow, 1.0f);
        }
        // The 180-day track: six blocks of thirty days each.
        drawDayBar(graphics, 72, 292, 192, mall.cardDays());

        List<Component> lines = new ArrayList<>();
        if (active) {
            lines.add(t(mall.claimedToday() ? "card.today_done" : "card.today_next"));
            lines.add(t("card.claimed", mall.cardClaimed()));
            // The total is derived, not stored: 3 purchases show 3 * 150 = 450.
            lines.add(t("card.bought", mall.cardPurchases(), money(mall.cardPurchases() * 150)));
        } else {
            lines.add(t("card.price", money(150), 30));
            lines.add(t("card.cap", 180));
            lines.add(t("card.rule"));
        }
        float ly = 212;
        for (Component line : lines) {
            // Each entry may wrap into several lines at 224 units; each line is centered by
            // multiplying its unscaled font width by the same small scale it is drawn at.
            for (FormattedCharSequence seq : TomeDraw.wrap(font, line, 224, TomeDraw.small)) {
                float w = font.m_92724_(seq) * TomeDraw.small;
                TomeDraw.text(graphics, font, seq, cx - w * 0.5f, ly, TomeDraw.small,
                        TomeDraw.argb(0xC5BDAC, 1.0f), false);
                ly += 10.5f;
            }
            // Adds a 2-unit gap between entries, on top of the 10.5 line step.
            ly += 2;
        }

        // The order button. Once another thirty days would pass the 180-day cap,
        // it is disabled and names the cap instead of a price.
        boolean canBuy = mall.cardDays() + 30 <= 180;
        // Buying adds 30 days, so it is allowed only while the result stays within 180: 150 days
        // left still allows a purchase (reaching 180), 151 does not, and the label then names the
        // cap.
        Component label = canBuy ? t("card.buy", money(150)) : t("card.full", 180);
        button(graphics, "mall:card", 62, 288, 302, 306,
                label, ButtonStyle.PRIMARY, canBuy,
                () -> tome.host.openMonthlyCard(),
                List.of(t("card.section"), t("card.tooltip").m_130940_(ChatFormatting.GRAY)));
    }

    /** The pass: card body, glint, heart, chip and labels. */
    private void drawPass(GuiGraphics graphics, float cx, float y0, MallView mall) {
        // The card is 150 by 86 and centered on cx, so with cx 182 it spans x 107 to 257.
        float w = 150, h = 86;
        float x0 = cx - w * 0.5f, x1 = cx + w * 0.5f, y1 = y0 + h;
        boolean active = mall.cardDays() > 0;
        // A slow bob: the thing is ASKING to be bought.
        float bob = Mth.m_14031_(time() * 0.05f) * 1.2f;

        // The halo is painted and ended before the card body so the card covers its centre; an
        // active card gets strength 0.20 rather than 0.10.
        HudPainter light = light(graphics);
        light.glow(cx, y0 + h * 0.5f + bob, 110, 55,
                chapter().ink, active ? 0.20f : 0.10f, 0f);
        end(light);

        HudPainter p = paint(graphics);
        // bob is added to every y of the card and its labels so the whole pass moves as one.
        TomeDraw.shadow(p, x0, y0 + bob, x1, y1 + bob, 8, 5, 0.55f);
        TomeDraw.roundedRect(p, x0, y0 + bob, x1, y1 + bob, 8,
                CARD_TOP, 1f, CARD_BOTTOM, 1f);
        TomeDraw.roundedOutline(p, x0, y0 + bob, x1, y1 + bob, 8, 0.7f, 0xFFE0E8, 0.9f);

        // Glint: a light band that sweeps across the card, then pauses.
        float glint = (time() * 0.018f) % 1.6f; // 0..1 sweep
        // The phase wraps at 1.6, but the band is drawn only below 1, so the remaining 0.6 of each
        // cycle is the pause between sweeps.
        if (glint < 1f) {
            // The range is widened by 20 on each side so the slanted band, which reaches from gx -
            // 18 to gx + 10, can enter and leave the card completely.
            float gx = Mth.m_14179_(glint, x0 - 20, x1 + 20);
            p.quad(gx - 6, y0 + bob, 0xFFFFFF, 0.0f,
                    gx + 10, y0 + bob, 0xFFFFFF, 0.45f,
                    gx - 2, y1 + bob, 0xFFFFFF, 0.45f,
                    gx - 18, y1 + bob, 0xFFFFFF, 0.0f);
        }
        // The heart in the corner.
        float hx = x1 - 22, hy = y0 + 22 + bob;
        // Two discs side by side and a triangle pointing down to hy + 8.5 form the heart; the
        // small white disc is its highlight.
        p.disc(hx - 3.5f, hy - 1.5f, 4.4f, 0xD9375A, 1f);
        p.disc(hx + 3.5f, hy - 1.5f, 4.4f, 0xD9375A, 1f);
        p.tri(hx - 7.7f, hy, 0xD9375A, 1f, hx + 7.7f, hy, 0xD9375A, 1f,
                hx, hy + 8.5f, 0xD9375A, 1f);
        p.disc(hx - 4.2f, hy - 2.6f, 1.3f, 0xFFFFFF, 0.7f);
        // The chip.
        TomeDraw.roundedRect(p, x0 + 12, y0 + 34 + bob, x0 + 30, y0 + 47 + bob, 2.5f,
                0xF6DC96, 1f, 0xC89A3C, 1f);
        // A frame around the "active" stamp.
        if (active) {
            // The frame spans x0 + 44 to x0 + 88, whose middle, x0 + 66, is where the active label
            // is centered.
            float sx = x0 + 44, sy = y1 - 18 + bob;
            TomeDraw.roundedOutline(p, sx, sy, sx + 44, sy + 12, 3, 1f, 0x2F9A5A, 0.85f);
        }
        end(p);

        // The labels come after end(p) so they are drawn over the painted card.
        bold(graphics, t("card.name"), x0 + 12, y0 + 10 + bob, 1.2f, 0x5A1426, 1f);
        text(graphics, t("card.name_en"), x0 + 12, y0 + 24 + bob, TomeDraw.small, 0x7A3040, 1f);
        right(graphics, Component.m_237113_("30"), x1 - 10, y1 - 30 + bob, 2f, 0x5A1426, 0.9f);
        right(graphics, t("card.days"), x1 - 10, y1 - 12 + bob, TomeDraw.small, 0x7A3040, 1f);
        if (active) {
            centered(graphics, t("card.active"), x0 + 66, y1 - 16 + bob,
                    TomeDraw.small, 0x1F7A44, 1f);
        } else {
            text(graphics, t("card.inactive"), x0 + 44, y1 - 16 + bob,
                    TomeDraw.small, 0x8A4A58, 1f);
        }
    }

    /** Six thirty-day blocks up to the 180-day ceiling. */
    private void drawDayBar(GuiGraphics graphics, float x0, float x1, float y, int days) {
        int blocks = 6;
        float gap = 2;
        // With x0 72, x1 292 and five gaps of 2, each block is (220 - 10) / 6 = 35 wide.
        float bw = (x1 - x0 - gap * (blocks - 1)) / blocks;
        HudPainter p = paint(graphics);
        for (int i = 0; i < blocks; i++) {
            float bx = x0 + i * (bw + gap);
            TomeDraw.roundedRect(p, bx, y, bx + bw, y + 6, 2, 0x1A1419, 0.95f);
            // Block i covers days i*30 to i*30 + 30: with 45 days the ratio is 1.5 for block 0,
            // 0.5 for block 1 and negative from block 2 on; a fill is drawn only when the Mth
            // result is above zero.
            float fill = Mth.m_14036_((days - i * 30) / 30f, 0f, 1f);
            if (fill > 0f) {
                TomeDraw.roundedRect(p, bx, y, bx + bw * fill, y + 6, 2, chapter().glow, 1f, chapter().ink, 1f);
            }
            // The outline comes last so it sits over both the track and the fill.
            TomeDraw.roundedOutline(p, bx, y, bx + bw, y + 6, 2, 0.5f, 0x4A4453, 1f);
        }
        end(p);
        text(graphics, Component.m_237113_("0"), x0, y + 8, TomeDraw.small, 0x5F5A53, 1f);
        right(graphics, Component.m_237113_(String.valueOf(180)), x1, y + 8, TomeDraw.small, 0x5F5A53, 1f);
    }

    // -- Right hand: the old email ------------------------------------------------

    @Override
    void drawRight(GuiGraphics graphics) {
        MallView mall = tome.host.mall();
        TomeInk.Chapter ink = chapter();
        // 338 is the right page's left edge; every section here runs to 578.
        float x = 338;

        // -- VIP, as the note writes it ----------------------------------------
        sectionLabel(graphics, t("vip.section"), x, 578, 58, ink.ink);
        drawVip(graphics, mall, 72);

        // -- History ------------------------------------------------------------
        sectionLabel(graphics, t("history.section"), x, 578, 124, 0x928B7D);
        float y = 138;
        // There are at most three rows, so y ends no later than 171 and the refund panel, placed
        // at the larger of y + 8 and 186, starts at 186.
        List<Component[]> rows = new ArrayList<>();
        // The legacy pack is a fixed 3290; the card row repeats the purchases * 150 total shown on
        // the left page.
        if (mall.premiumLegacy()) {
            rows.add(new Component[]{t("history.pack"), money(3290)});
        }
        if (mall.cardPurchases() > 0) {
            rows.add(new Component[]{t("history.card", mall.cardPurchases()),
                    money(mall.cardPurchases() * 150)});
        }
        if (mall.insured()) {
            rows.add(new Component[]{t("history.insurance"), t("history.insurance_value")});
        }
        // An empty history still advances one row, so the layout below does not shift.
        if (rows.isEmpty()) {
            text(graphics, t("history.none"), x + 8, y, TomeDraw.small, 0x5F5A53, 1f);
            y += 11;
        }
        for (Component[] row : rows) {
            text(graphics, row[0], x + 8, y, TomeDraw.small, 0xC5BDAC, 1f);
            right(graphics, row[1], x + 236, y, TomeDraw.small, 0xC5BDAC, 1f);
            y += 11;
        }

        // -- Refund case --------------------------------------------------------
        drawRefund(graphics, mall, Math.max(y + 8, 186));
    }

    /** The VIP badge, the amount spent and the spend needed for the next level. */
    private void drawVip(GuiGraphics graphics, MallView mall, float y0) {
        // Both the level and the remaining amount come from spent through ConscienceMall, so they
        // agree with the amount shown.
        int vip = mall.vip();
        float bx = 360, by = y0 + 20;
        HudPainter p = paint(graphics);
        // A shield badge: the outer rim, then the inner face.
        float[] xs = {bx - 16, bx + 16, bx + 16, bx, bx - 16};
        // The five points are the two top corners, the sides down to by + 6 and the tip at by +
        // 20.
        float[] ys = {by - 18, by - 18, by + 6,  by + 20, by + 6};
        p.polygon(xs, ys, 5, vip > 0 ? VIP_GOLD : 0x3A343C, 1f);
        // The inner face is the same shape inset by 3 (3.5 at the tip), so a rim in the outer
        // colour shows around it.
        float[] ix = {bx - 13, bx + 13, bx + 13, bx, bx - 13};
        float[] iy = {by - 15, by - 15, by + 5,  by + 16.5f, by + 5};
        p.polygon(ix, iy, 5, vip > 0 ? 0xB27A1E : 0x241F26, 1f);
        end(p);
        if (vip > 0) {
            HudPainter light = light(graphics);
            light.glow(bx, by, 30, VIP_GOLD, 0.25f + 0.1f * Mth.m_14031_(time() * 0.12f));
            end(light);
        }
        centered(graphics, Component.m_237113_("VIP"), bx, by - 11, TomeDraw.small,
                vip > 0 ? 0xFFF0C0 : 0x5F5A53, 1f);
        centeredBold(graphics, Component.m_237113_(String.valueOf(vip)), bx, by - 2, 1.5f,
                vip > 0 ? 0xFFFFFF : 0x5F5A53, 1f);

        float tx = 386;
        // At level 0 the spend and upsell lines are skipped and a first-purchase hint is shown
        // instead.
        if (vip == 0) {
            bold(graphics, t("vip.none"), tx, y0 + 6, 1.0f, 0xECE5D4, 1f);
            text(graphics, t("vip.first"), tx, y0 + 20, TomeDraw.small, 0x928B7D, 1f);
            return;
        }
        bold(graphics, t("vip.spent", money(mall.spent())), tx, y0 + 4, 1.0f, 0xECE5D4, 1f);
        text(graphics, t("vip.paid"), tx, y0 + 17, TomeDraw.small, 0x8FD6A6, 1f);
        // A positive remainder means a higher level exists, so the upsell names the amount and vip
        // + 1; zero or below shows the max message.
        Component upsell = mall.toNextVip() > 0
                ? t("vip.next", money(mall.toNextVip()), vip + 1)
                : t("vip.max");
        // The upsell is fitted into 192 units, the room between tx 386 and the 578 edge.
        text(graphics, fit(upsell, 578 - tx, TomeDraw.small),
                tx, y0 + 28, TomeDraw.small, VIP_GOLD, 1f);
    }

    /** The case, its wait, and the current support reply. */
    private void drawRefund(GuiGraphics graphics, MallView mall, float y) {
        float x = 338;
        float x1 = 578;
        sectionLabel(graphics, t("refund.section"), x, x1, y, 0xE58C6E);
        y += 14;

        // With nothing spent the file button is still drawn, disabled and with a no-op action, so
        // the button band looks the same in every state.
        if (mall.spent() <= 0) {
            // Never paid, nothing to claw back. Say so instead of filing paperwork.
            text(graphics, t("refund.nothing"), x + 8, y, TomeDraw.small, 0x5F5A53, 1f);
            button(graphics, "mall:refund", x, 288, x1, 306,
                    t("refund.file"), ButtonStyle.WARNING, false, () -> {}, List.of());
            return;
        }
        // A case number of zero or below means none is filed; the enabled button files one through
        // mallRefund().
        if (mall.refundCase() <= 0) {
            for (FormattedCharSequence seq : TomeDraw.wrap(font, t("refund.pitch"), 228, TomeDraw.small)) {
                TomeDraw.text(graphics, font, seq, x + 8, y, TomeDraw.small, TomeDraw.argb(0xC5BDAC, 1f), false);
                y += 10.5f;
            }
            text(graphics, t("refund.pitch_fine"), x + 8, y + 2, TomeDraw.small, 0x5F5A53, 1f);
            button(graphics, "mall:refund", x, 288, x1, 306,
                    t("refund.file"), ButtonStyle.WARNING, true,
                    () -> tome.host.mallRefund(),
                    List.of(t("refund.file_tooltip")));
            return;
        }

        // -- The case is open: the old email. ----------------------------------
        float y1 = 282;
        // The email box runs from y down to 282, leaving 6 units above the button band at 288.
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, x, y, x1, y1, 5, 0x16131A, 0.95f, 0x100E13, 0.95f);
        TomeDraw.roundedOutline(p, x, y, x1, y1, 5, 0.6f, 0x4A4453, 1f);
        end(p);

        // The case header with a pulsing "pending" chip.
        text(graphics, t("refund.case", mall.refundCase()), x + 8, y + 7, TomeDraw.small, 0xC5BDAC, 1f);
        // The pulse sets only the chip's fill and outline alpha; the chip text stays fully opaque.
        float pulse = 0.65f + 0.35f * Mth.m_14031_(time() * 0.15f);
        Component pending = t("refund.pending");
        // The chip is the label width plus 10 and ends 8 inside the box; the label starts at x1 -
        // 3 - chipW, 5 inside the chip, leaving 5 on each side.
        float chipW = width(pending, TomeDraw.small) + 10;
        p = paint(graphics);
        TomeDraw.roundedRect(p, x1 - 8 - chipW, y + 5, x1 - 8, y + 16, 5,
                TomeDraw.mix(0x111016, PENDING, 0.30f), pulse);
        TomeDraw.roundedOutline(p, x1 - 8 - chipW, y + 5, x1 - 8, y + 16, 5, 0.6f, PENDING, pulse);
        end(p);
        text(graphics, pending, x1 - 3 - chipW, y + 7, TomeDraw.small, 0xFFE3B0, 1f);

        text(graphics, t("refund.waiting", mall.refundWaitDays()), x + 8, y + 20, TomeDraw.small, 0x928B7D, 1f);

        // -- The thread: replies forever, never resolution. --------------------
        int n = mall.refundNudges();
        // Nudges 0..7 show replies 0..7 in order; from 8 on the index cycles 4, 5, 6, 7, so n = 8
        // gives 4, n = 11 gives 7 and n = 12 gives 4 again.
        int reply = n < REPLIES ? n : 4 + (n - REPLIES) % 4;
        text(graphics, t("refund.agent"), x + 8, y + 34, TomeDraw.small, chapter().ink, 1f);
        float ry = y + 45;
        for (FormattedCharSequence seq : TomeDraw.wrap(font, t("refund.reply." + reply),
                220, TomeDraw.small)) {
            // Any line that would start below 272 is dropped, so a long reply is cut short instead
            // of spilling past the box.
            if (ry > y1 - 10) break; // stop at the bottom of the box
            TomeDraw.text(graphics, font, seq, x + 12, ry, TomeDraw.small, TomeDraw.argb(0xECE5D4, 1f), false);
            ry += 10.5f;
        }
        // The insurance note needs ry under 270 to fit inside the box after the reply.
        if (mall.insured() && ry < y1 - 12) {
            text(graphics, t("refund.insurance"), x + 12, ry + 2, TomeDraw.small, 0x5F5A53, 1f);
        }

        // The nudge button sends the same refund request again.
        button(graphics, "mall:nudge", x, 288, x1, 306,
                t("refund.nudge", n + 1), ButtonStyle.OUTLINE, true,
                () -> tome.host.mallRefund(), List.of(t("refund.nudge_tooltip")));
    }
}
