package com.example.mymod.client.party;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a party member's nameplate: the frame from the displayed insignia's {@link InsigniaStyle}
 * (or a plain slate when there is none), the portrait, the name and title, the clears chip with its
 * accolades, the badges of the other insignias, and a gold rim for VIP players.
 *
 * <p>The frame body, portrait backing, chip and sigils go on the base layer; the hover underline,
 * the frame lighting and the sigil glow go on the glow layer; the face and the text are drawn last.
 * Offline players keep their face (dimmed) and name but show no frame style, chip or badges.
 */
public final class PartyNameplate {
    // Frame palette
    public static final int SLATE_TOP = 0x282224;       // plain frame body, top
    public static final int SLATE_BOTTOM = 0x1B1718;
    public static final int SLATE_RIM = 0x4A4042;

    public static final int TEXT = 0xE6DDD0;
    public static final int MUTED = 0x9C9284;           // offline names
    public static final int DIFFICULTY = 0xC0453A;      // accolade drops: best difficulty cleared
    public static final int SILVER = 0xBFC6D2;          // accolade mark: a solo clear

    public static final int VIP_GOLD = 0xE9B94A;
    public static final int VIP_LIGHT = 0xFFF0B8;

    /** Everything a plate shows. */
    public record Spec(UUID id, String name, Component title, PartyPlate plate, boolean online) {}

    private PartyNameplate() {}

    /** Animation time in seconds, wrapping every hour. */
    public static float time() {
        // Taking the value modulo one hour keeps the float small enough for smooth animation. All
        // animations jump once when it wraps.
        return (Util.getMillis() % 3600000L) / 1000f;
    }

    /** Draws a plate in the given box; {@code hover} in 0..1 brightens it and shows the underline. */
    public static void draw(GuiGraphics g, Font f, WarpCanvas warp, Spec spec, float x0, float y0, float x1, float y1, float hover) {
        PartyInsignia shown = spec.online() ? spec.plate().displayed() : null;
        InsigniaStyle style = shown == null ? null : InsigniaStyles.get(shown.source());
        // Rank is only read when a style was found. A rank of zero or below also drops the style,
        // so the plate falls back to slate.
        int rank = style == null ? 0 : shown.rank();
        if (rank <= 0) {
            style = null;
        }
        float now = time();
        // The UUID hash gives each player a stable animation offset.
        int seed = spec.id().hashCode();
        float h = y1 - y0;
        boolean big = h >= 42f;
        float c = style == null ? 0f : style.chamfer(rank, h);
        float point = style == null ? 0f : style.point(rank, h);
        float bx0 = x0 + point;
        float bx1 = x1 - point;

        // The portrait, centred vertically and capped at 32.
        float face = Math.min(32f, big ? h - 18f : h - 8f);
        float faceX = bx0 + (big ? 8f : 5f);
        float faceY = y0 + (h - face) * 0.5f;

        // The main sigil at the right end, centred on the midline.
        float sigilR = style == null ? 0f : big ? Math.min(12f, h * 0.24f) : h * 0.32f;
        float sigilSpan = style == null ? 0f : sigilR * style.sigilAspect(rank);
        float sigilCx = bx1 - (big ? 12f : 6f) - sigilSpan * 0.5f;
        float sigilCy = (y0 + y1) * 0.5f;

        float textX = faceX + face + (big ? 8f : 6f);
        // With a style, the text stops 5 short of the sigil's left edge.
        float textRight = style == null ? bx1 - 6f : sigilCx - sigilSpan * 0.5f - 5f;

        float nameScale = big ? 1.1f : 1f;
        float nameY = big ? y0 + 8f : (y0 + y1) * 0.5f - 4f;

        // The clear tally of the displayed insignia.
        PartyInsignia record = spec.online() ? spec.plate().displayed() : null;
        // The chip only shows for online players whose displayed insignia has at least one clear.
        boolean showChip = record != null && record.clears() > 0;
        Component clears = showChip ? Component.translatable("gui.fantasyweapons.party_plate.clears", record.clears()) : Component.empty();
        float chipW = showChip ? f.width(clears) * 0.75f + 7f : 0f;
        float chipH = 8.5f;

        // Every further insignia with a known style shows as a small badge after the chip.
        List<PartyInsignia> badges = new ArrayList<>();
        if (spec.online()) {
            // The loop starts at 1, so the first entry in the list never becomes a badge.
            for (int i = 1; i < spec.plate().insignias().size(); i++) {
                PartyInsignia other = spec.plate().insignias().get(i);
                // This is the same filter that keeps the main style. That is why the lookups in
                // the badge loops never return null.
                if (other.rank() > 0 && InsigniaStyles.get(other.source()) != null) {
                    badges.add(other);
                }
            }
        }
        // The row is the chip, then the accolades plus a 3 gap, then 9 per badge. For example, a
        // chip 22 wide, difficulty 2 (8.8), solo (6), and two badges give 22 + 14.8 + 3 + 18 =
        // 57.8.
        float rowW = chipW + (showChip ? accoladeWidth(record) + 3f : 0f) + badges.size() * 9f;
        float rowX = big ? textX : textRight - rowW;
        float rowCy = big ? y1 - 10f : (y0 + y1) * 0.5f;
        // On small plates the row is right-aligned on the name's line, so the name loses that
        // width.
        if (!big && rowW > 0f) {
            textRight = rowX - 4f;
        }

        // This one path is shared by the body, frame and light calls.
        float[][] path = framePath(x0, y0, x1, y1, c, point);

        // Frame body and frame on the base layer.
        HudPainter p = WarpDraw.paint(g, warp, false);
        if (style == null) {
            int top = spec.online() ? SLATE_TOP : 0x201C1D;
            // Hover shifts the top colour up to 30% toward the lighter tone.
            WarpDraw.roundedRect(p, x0, y0, x1, y1, 2.5f, 2.5f, 2.5f, 2.5f, WarpDraw.mix(top, 0x4A3E3A, hover * 0.3f), 0.96f, SLATE_BOTTOM, 0.96f);
            WarpDraw.roundedOutline(p, x0, y0, x1, y1, 2.5f, 0.8f, SLATE_RIM, 1f);
        } else {
            style.body(p, rank, path, x0, y0, x1, y1, hover);
            style.frame(p, rank, path, x0, y0, x1, y1, c, point, now, seed);
        }
        int accent = style == null ? SLATE_RIM : style.accent(rank);

        // Dark backing and outline behind the face.
        p.rect(faceX, faceY, faceX + face, faceY + face, 0x0C0909, 1f);
        WarpDraw.closedStroke(p, new float[]{faceX, faceX + face, faceX + face, faceX}, new float[]{faceY, faceY,
                faceY + face, faceY + face}, 4, 0.8f, spec.online() ? accent : 0x3A3334, 1f);

        // The clears chip, then the accolades beside it.
        float cursor = rowX;
        if (showChip) {
            float cy0 = rowCy - chipH * 0.5f;
            WarpDraw.roundedRect(p, cursor, cy0, cursor + chipW, cy0 + chipH, 1.5f, WarpDraw.mix(0x221B1C, accent, 0.18f), 0.95f);
            WarpDraw.roundedOutline(p, cursor, cy0, cursor + chipW, cy0 + chipH, 1.5f, 0.6f, accent, 0.8f);
            accolades(p, record, cursor + chipW + 3f, rowCy);
            cursor += chipW + accoladeWidth(record) + 3f;
        }
        // The main sigil, then the badges, each in its own insignia's style.
        if (style != null) {
            // Each sigil is drawn once per layer. The painter for the other layer is passed as
            // null, and the glow pass comes later.
            style.sigil(p, null, rank, sigilCx, sigilCy, sigilR, now, seed, 1f);
        }
        for (PartyInsignia badge : badges) {
            InsigniaStyles.get(badge.source()).sigil(p, null, badge.rank(), cursor + 4.5f, rowCy, 3.8f, now, seed, 1f);
            cursor += 9f;
        }
        WarpDraw.end(p);

        // The glow layer.
        HudPainter glow = WarpDraw.paint(g, warp, true);
        if (hover > 0f) {
            // A hover underline along the bottom edge.
            glow.ribbon(bx0 + 4f, y1 - 2.5f, bx1 - 4f, y1 - 1.2f, 2.5f, style == null ? 0x8C7A70 : accent,
                    0.10f * hover, 0.10f * hover);
        }
        if (style != null) {
            style.light(glow, rank, path, x0, y0, x1, y1, now, seed);
            style.sigil(null, glow, rank, sigilCx, sigilCy, sigilR, now, seed, 1f);
        }
        // The cursor restarts at the same x as the base pass, so each badge's glow sits on its own
        // sigil.
        cursor = rowX + (showChip ? chipW + accoladeWidth(record) + 3f : 0f);
        for (PartyInsignia badge : badges) {
            InsigniaStyles.get(badge.source()).sigil(null, glow, badge.rank(), cursor + 4.5f, rowCy, 3.8f, now, seed, 0.6f);
            cursor += 9f;
        }
        WarpDraw.end(glow);

        // VIP: a gold rim around the whole frame.
        int vip = spec.online() ? spec.plate().vip() : 0;
        if (vip > 0) {
            vipRim(g, f, warp, x0, y0, x1, y1, vip, now, seed);
        }

        // The face, drawn after the glow layer; dimmed when offline.
        face(g, spec.id(), faceX + 1f, faceY + 1f, face - 2f, spec.online() ? 1f : 0.4f);

        // The name, fitted to the space left; glinting, bold or plain as the style asks.
        Component name = WarpDraw.fit(f, Component.literal(spec.name()), textRight - textX, nameScale);
        int nameColor = !spec.online() ? MUTED : style == null ? TEXT : style.nameColor(rank);
        // Offline plates never glint.
        float glintPeriod = style == null || !spec.online() ? 0f : style.nameGlintPeriod(rank);
        if (glintPeriod > 0f) {
            // The style is non-null here because glintPeriod is only positive with a style.
            glintName(g, f, name.getString(), textX, nameY, nameScale, nameColor, style.nameGlintColor(rank),
                    style.boldName(rank), now, glintPeriod, seed);
        } else if (style != null && style.boldName(rank)) {
            WarpDraw.bold(g, f, name, textX, nameY, nameScale, WarpDraw.argb(nameColor, 1f), false, 0f);
        } else {
            WarpDraw.text(g, f, name, textX, nameY, nameScale, WarpDraw.argb(nameColor, 1f), false, 0f);
        }
        // The title line, large plates only.
        if (big && !spec.title().getString().isBlank()) {
            // A colour of -1 is opaque white.
            WarpDraw.text(g, f, WarpDraw.fit(f, spec.title(), textRight - textX, 0.75f), textX, y0 + 21f, 0.75f, -1, false, 0f);
        }

        // The clears text on its chip.
        if (showChip) {
            WarpDraw.text(g, f, clears, rowX + 3.5f, rowCy - chipH * 0.5f + 1.8f, 0.75f,
                    WarpDraw.argb(WarpDraw.mix(TEXT, accent, 0.25f), 1f), false, 0f);
        }
    }

    /** A name with a brighter band sweeping through it letter by letter, once per {@code period}. */
    private static void glintName(GuiGraphics g, Font f, String text, float x, float y, float scale, int base, int glint, boolean bold, float now, float period, int seed) {
        float advance = f.width(text) * scale;
        // The hash offset staggers each player's glint, so plates with the same period don't sweep
        // in step.
        float raw = now / period + WarpDraw.hash(seed * 5) * 0.8f;
        float phase = frac(raw);
        float travel = advance + 24f;
        // The band only moves during the first 40% of each period and rests for the other 60%. It
        // travels from 12 px before the text to 12 px past it. For example, with advance 40 the
        // travel is 64, so phase 0.2 puts the sweep at x + 20.
        float sweep = x - 12f + (phase / 0.4f) * travel;
        float cursor = x;
        // Stepping by code point keeps surrogate pairs together, so a letter is never split across
        // two draws.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            float cw = f.width(ch) * scale;
            // A narrow profile along the run so the shine brightens one letter at a time.
            float d = (cursor + cw * 0.5f - sweep) / 9f;
            float lit = phase < 0.4f ? Math.max(0f, 1f - d * d) * 0.75f : 0f;
            int argb = WarpDraw.argb(WarpDraw.mix(base, glint, lit), 1f);
            if (bold) {
                WarpDraw.bold(g, f, Component.literal(ch), cursor, y, scale, argb, false, 0f);
            } else {
                WarpDraw.text(g, f, Component.literal(ch), cursor, y, scale, argb, false, 0f);
            }
            cursor += cw;
        }
    }

    /** Hover lines: the name, then the offline state, or the VIP level and each insignia's description. */
    public static List<Component> tooltip(Spec spec) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(spec.name()).withStyle(ChatFormatting.WHITE));
        if (!spec.online()) {
            lines.add(Component.translatable("gui.fantasyweapons.party_plate.offline").withStyle(ChatFormatting.DARK_GRAY));
            // Offline players show no VIP level or insignia lines.
            return lines;
        }
        if (spec.plate().vip() > 0) {
            lines.add(Component.translatable("gui.fantasyweapons.party_plate.vip", spec.plate().vip()).withStyle(ChatFormatting.GOLD));
        }
        for (PartyInsignia insignia : spec.plate().insignias()) {
            InsigniaStyle style = InsigniaStyles.get(insignia.source());
            if (style != null) {
                lines.addAll(style.describe(insignia));
            }
        }
        return lines;
    }

    /** A gold rim with corner jewels and a light running around it, and the VIP level on a gold tab. */
    private static void vipRim(GuiGraphics g, Font f, WarpCanvas warp, float x0, float y0, float x1, float y1, int vip, float now, int seed) {
        // Just outside the frame.
        float inset = 1.6f;
        float rx0 = x0 - inset;
        float ry0 = y0 - inset;
        float rx1 = x1 + inset;
        float ry1 = y1 + inset;
        Component label = Component.literal("VIP " + vip);
        float tabW = f.width(label) * 0.7f + 8f;
        float tabX = x0 + 5f;
        // The tab top sits 5.2 above the frame, and the rim is 1.6 above it. The 8-tall tab
        // therefore straddles the rim line.
        float tabY = y0 - 5.2f;

        HudPainter p = WarpDraw.paint(g, warp, false);
        WarpDraw.roundedOutline(p, rx0, ry0, rx1, ry1, 3.5f, 1.3f, VIP_GOLD, 1f);
        WarpDraw.roundedOutline(p, rx0 + 0.9f, ry0 + 0.9f, rx1 - 0.9f, ry1 - 0.9f, 2.8f, 0.4f, VIP_LIGHT, 0.55f);
        // A jewel at each corner.
        for (float[] corner : new float[][]{{rx0, ry0}, {rx1, ry0}, {rx0, ry1}, {rx1, ry1}}) {
            p.diamond(corner[0], corner[1], 2.2f, VIP_GOLD, 1f);
            p.diamond(corner[0], corner[1], 0.9f, VIP_LIGHT, 1f);
        }
        // The VIP level, on a tab astride the top rim.
        WarpDraw.roundedRect(p, tabX, tabY, tabX + tabW, tabY + 8f, 2f, 2f, 2f, 2f, VIP_LIGHT, 1f, VIP_GOLD, 1f);
        WarpDraw.roundedOutline(p, tabX, tabY, tabX + tabW, tabY + 8f, 2f, 0.5f, 0x8A5A12, 1f);
        WarpDraw.end(p);

        // A light running along the perimeter.
        HudPainter glow = WarpDraw.paint(g, warp, true);
        float perimeter = 2f * ((rx1 - rx0) + (ry1 - ry0));
        // The light makes one lap every 4 seconds, and the seed shifts where each player's lap
        // starts.
        float along = frac(now / 4f + WarpDraw.hash(seed * 7) * 0.5f) * perimeter;
        float[] jewel = rimPoint(rx0, ry0, rx1, ry1, along);
        glow.glow(jewel[0], jewel[1], 7f, VIP_LIGHT, 0.55f);
        glow.glow(jewel[0], jewel[1], 2.2f, 0xFFFFFF, 0.8f);
        // A soft glow over the VIP tab.
        glow.glow(tabX + tabW * 0.5f, tabY + 4f, tabW * 0.7f, 6f, VIP_GOLD, 0.18f, 0f);
        WarpDraw.end(glow);

        WarpDraw.bold(g, f, label, tabX + 4f, tabY + 1.3f, 0.7f, WarpDraw.argb(0x4A2E06, 1f), false, 0f);
    }

    /** The point at {@code distance} along the clockwise perimeter walked from the rim's top-left. */
    private static float[] rimPoint(float x0, float y0, float x1, float y1, float distance) {
        float w = x1 - x0;
        float h = y1 - y0;
        if (distance < w) {
            return new float[]{x0 + distance, y0};
        }
        distance -= w;
        if (distance < h) {
            return new float[]{x1, y0 + distance};
        }
        distance -= h;
        if (distance < w) {
            return new float[]{x1 - distance, y1};
        }
        distance -= w;
        // The min clamps the last leg when rounding lets distance reach the full perimeter.
        return new float[]{x0, y1 - Math.min(h, distance)};
    }

    /** Width of the accolade marks (difficulty drops, solo mark). */
    public static float accoladeWidth(PartyInsignia insignia) {
        float w = 0f;
        if (insignia.bestDifficulty() > 0) {
            // At most three drops count. For example, difficulty 5 gives 3 * 3.4 + 2 = 12.2, and a
            // solo clear adds 6.
            w += Math.min(3, insignia.bestDifficulty()) * 3.4f + 2f;
        }
        if (insignia.solo()) {
            w += 6f;
        }
        return w;
    }

    /** The accolade marks: up to three drops for the best difficulty cleared, and a small silver mark for a solo clear. */
    public static void accolades(HudPainter p, PartyInsignia insignia, float x, float cy) {
        int drops = Math.min(3, insignia.bestDifficulty());
        for (int i = 0; i < drops; i++) {
            float px = x + 1.4f + i * 3.4f;
            p.tri(px, cy - 2.4f, 0xD8826E, 1f, px + 1.2f, cy + 0.3f, DIFFICULTY, 1f, px - 1.2f, cy + 0.3f, DIFFICULTY, 1f);
            p.disc(px, cy + 0.5f, 1.2f, DIFFICULTY, 1f);
        }
        if (insignia.solo()) {
            // The offset must match accoladeWidth: 3.4 per drop plus 2, then the 6-wide solo mark.
            float sx = x + (drops > 0 ? drops * 3.4f + 2f : 0f) + 2.5f;
            p.line(sx, cy - 3f, sx, cy + 2.2f, 0.7f, SILVER, 1f);
            p.line(sx - 1.5f, cy + 0.9f, sx + 1.5f, cy + 0.9f, 0.6f, SILVER, 1f);
            p.disc(sx, cy + 2.8f, 0.55f, SILVER, 1f);
        }
    }

    /** The player's head, with a brightness factor for the offline dimming. */
    public static void face(GuiGraphics g, UUID id, float x, float y, float size, float brightness) {
        ResourceLocation skin = skin(id);
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        // The face is drawn 8 units wide, so this scales it to size. For example, a size of 30
        // scales by 3.75.
        g.pose().scale(size / 8f, size / 8f, 1f);
        RenderSystem.enableBlend();
        // The tint must be reset afterwards, or every later draw would stay dimmed.
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1f);
        PlayerFaceRenderer.draw(g, skin, 0, 0, 8);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }

    private static ResourceLocation skin(UUID id) {
        Minecraft mc = Minecraft.getInstance();
        // With no connection, or no entry for this id, the player falls back to the default skin
        // for the UUID.
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id);
            if (info != null) {
                return info.getSkinLocation();
            }
        }
        return DefaultPlayerSkin.getDefaultSkin(id);
    }

    /** The frame's outline as parallel x/y rings (layout units): bevelled points when pointed, clipped corners otherwise. */
    public static float[][] framePath(float x0, float y0, float x1, float y1, float c, float point) {
        float bx0 = x0 + point;
        float bx1 = x1 - point;
        float mx = (x0 + x1) * 0.5f;
        float my = (y0 + y1) * 0.5f;
        // Clamps the corner cut to 45% of the shorter side, so the two cuts on one edge can never
        // cross.
        c = Math.min(c, Math.min(bx1 - bx0, y1 - y0) * 0.45f);
        if (point > 0f) {
            // Bottom middle, bottom-left corner, left point, top-left, top-right, right point, bottom-right corner.
            return new float[][]{
                    {mx, bx0 + c, bx0, x0, bx0, bx0 + c, bx1 - c, bx1, x1, bx1, bx1 - c},
                    {y1, y1, y1 - c, my, y0 + c, y0, y0, y0 + c, my, y1 - c, y1}};
        }
        return new float[][]{
                {mx, bx0 + c, bx0, bx0, bx0 + c, bx1 - c, bx1, bx1, bx1 - c},
                {y1, y1, y1 - c, y0 + c, y0, y0, y0 + c, y1 - c, y1}};
    }

    /** {@code n+1} samples spaced evenly by arclength around the closed ring, with each one's ring position in 0..1; the last array holds the total length. */
    public static float[][] resample(float[] xs, float[] ys, int n) {
        int m = xs.length;
        float[] arc = new float[m + 1];
        for (int i = 0; i < m; i++) {
            // The modulo wraps the last vertex back to the first, so the closing edge is counted
            // in the length.
            int j = (i + 1) % m;
            float dx = xs[j] - xs[i];
            float dy = ys[j] - ys[i];
            arc[i + 1] = arc[i] + Mth.sqrt(dx * dx + dy * dy);
        }
        // The floor stops a degenerate ring from dividing by zero.
        float total = Math.max(0.001f, arc[m]);
        float[] ox = new float[n + 1];
        float[] oy = new float[n + 1];
        float[] os = new float[n + 1];
        int e = 0;
        for (int k = 0; k <= n; k++) {
            float s = total * k / (float) n;
            // The segment index only moves forward and stops at m - 1. When k = n, the sample
            // lands on the end of the closing segment, so the last sample equals the first.
            while (e < m - 1 && arc[e + 1] < s) {
                e++;
            }
            float len = arc[e + 1] - arc[e];
            // Zero-length segments, such as duplicate vertices when c is 0, would divide by zero
            // here. They take their start point instead.
            float f = len < 1e-4f ? 0f : (s - arc[e]) / len;
            int j = (e + 1) % m;
            ox[k] = Mth.lerp(f, xs[e], xs[j]);
            oy[k] = Mth.lerp(f, ys[e], ys[j]);
            os[k] = k / (float) n;
        }
        return new float[][]{ox, oy, os, {total}};
    }

    public static float frac(float value) {
        // Using floor keeps negatives in 0..1, so -0.25 gives 0.75.
        return value - Mth.floor(value);
    }
}
