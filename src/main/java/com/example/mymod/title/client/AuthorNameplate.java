package com.example.mymod.title.client;

import com.example.mymod.title.AuthorRevision;
import com.example.mymod.title.AuthorTitleStyle;
import com.example.mymod.title.AuthorTitleText;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the animated author credit above players whose name tag carries the
 * title. Each player's clock is offset by their entity id.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AuthorNameplate {
    /** Warm gold. */
    private static final int UNDERLINE = 0xD9A94E;
    /**
     * Strike-line red, passed as 0xRRGGBB with no alpha byte. quad() takes the alpha separately
     * and ignores any top byte.
     */
    private static final int STRIKE = 0xC4503A;
    /**
     * Glint colour, used by the underline sweep and by the pen tip's halo and core.
     */
    private static final int GLINT = 0xFFF3D6;

    /** Height above the nameplate. */
    private static final float LIFT = 0.27f;

    /** Player to the `now()` at which they first became visible. */
    private static final Map<Entity, Double> SEEN = new WeakHashMap<>();

    /** Private buffer source for the credit. */
    private static final MultiBufferSource.BufferSource OWN =
            MultiBufferSource.m_109898_(new BufferBuilder(256));

    private AuthorNameplate() {}

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Non-player entities keep their tag exactly as vanilla would draw it.
        if (!(event.getEntity() instanceof Player player)) return;

        // Only tags that carry the title are taken over.
        Component content = event.getContent();
        if (!AuthorTitleText.carriesTitle(content)) return;
        // The remaining tag text is left for the vanilla pass.
        MutableComponent rest = AuthorTitleText.strip(content);
        // A null strip result becomes an empty component, so the vanilla pass never draws the
        // title text itself.
        event.setContent(rest == null ? Component.m_237119_() : rest);

        // Per-player phase offset, derived from the entity id.
        double clock = now() + (player.m_19879_() % 7) * 2.3;

        // The ring has its own range check, independent of the credit's.
        if (ringVisible(player)) {
            // The ring is drawn before the credit's check, so it can show while the credit is
            // hidden, for example on the camera's own player.
            AuthorManuscript.render(player, event.getPoseStack(),
                    event.getMultiBufferSource(), clock, event.getPartialTick());
        }
        if (!visible(player)) {
            // Dropping the entry means the entry animation restarts from zero the next time the
            // player becomes visible.
            SEEN.remove(player);
            return;
        }

        double now = now();
        // The first visible frame records the current time, so sinceSeen starts at 0 there. The
        // weak map lets entries go with their entity.
        double seen = SEEN.computeIfAbsent(player, p -> now);

        // Two clocks go in: time since first seen drives the entry animation, and the offset clock
        // drives the looping one.
        render(player, event.getPoseStack(), event.getPackedLight(), now - seen, clock);
    }

    /** The ring's range: up to 48 blocks, not for the camera's own player in first person. */
    private static boolean ringVisible(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player.m_20177_(mc.f_91074_) || player.m_5833_()) return false;
        if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return false;
        // This compares against the range squared. 48*48 = 2304.
        return mc.m_91290_().m_114471_(player) < 48 * 48;
    }

    private static boolean visible(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (!Minecraft.m_91404_()) return false;
        // The camera entity never sees its own credit. The ring has no such rule.
        if (mc.f_91074_ == null || player == mc.m_91288_()) return false;
        if (player.m_20177_(mc.f_91074_) || player.m_20160_()) return false;
        double distance = mc.m_91290_().m_114471_(player);
        // Sneaking halves the range. The squares are 1024 for 32 blocks and 4096 for 64.
        float range = player.m_20163_() ? 32f : 64f;
        return distance < range * range;
    }

    private static void render(Player player, PoseStack pose, int light,
                               double sinceSeen, double clock) {
        // Glint position along the credit; below 1 while the sweep runs.
        float phase = (float) ((clock % 5.0) / 0.9);

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // From the lang file, never a literal.
        String name = Component.m_237115_("title.fantasyweapons.author.name").getString();
        // Code points keep a character outside the BMP as one letter, so points[i] and advance[i]
        // stay aligned.
        int[] points = name.codePoints().toArray();
        AuthorRevision.Frame frame = AuthorRevision.at(sinceSeen, clock);
        // Sneaking players get the dimmer, depth-tested variant.
        boolean discrete = player.m_20163_();
        // The nib glyph, seated left of the name.
        Component nib = AuthorTitleStyle.nib();
        float nibWidth = font.m_92852_(nib);
        float gap = font.m_92895_(" ");

        float[] advance = new float[points.length];
        float nameWidth = 0f;
        for (int i = 0; i < points.length; i++) {
            // Each letter is measured bold because drawTitle draws it bold, so the advances sum to
            // the drawn width.
            advance[i] = font.m_92852_(Component.m_237113_(new String(points, i, 1))
                    .m_130948_(Style.f_131099_.m_131136_(true)));
            nameWidth += advance[i];
        }
        // nib + gap + name, centred as a whole.
        float total = nibWidth + gap + nameWidth;
        // Example: nib 8, gap 4 and name 40 give total 52, x0 -26 and nameX -14.
        float x0 = -total / 2f;
        float nameX = x0 + nibWidth + gap;

        pose.m_85836_();
        pose.m_85837_(0.0, player.m_278726_() + LIFT, 0.0);
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-0.025f, -0.025f, 0.025f);

        Matrix4f m = pose.m_85850_().m_252922_();
        // The plate's alpha sits in the top byte. The plate call shifts it back down with >>>, so
        // 255 does not sign-extend.
        int bg = (int) (mc.f_91066_.m_92141_(0.25f) * 255f) << 24;

        float alpha = discrete ? 0.5f : 1f;
        // Full-bright lightmap value.
        int full = 15728880;

        // One backing plate behind the whole credit.
        RenderType plate = discrete
                ? RenderType.m_269058_()
                : RenderType.m_269508_();
        // The plate overhangs the credit by 1 unit on each side and runs from y -1 to 11, covering
        // the underline at 9.4. It takes the scene's light, not full-bright.
        quad(OWN.m_6299_(plate), m, x0 - 1, -1, x0 + total + 1, 6 + 3 + 2, bg >>> 24, 0, light);

        Font.DisplayMode through = discrete ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH;
        // Normal look: a faint see-through pass at 0.32 alpha shows through walls, then the full
        // pass goes over it. Sneaking: one depth-tested pass at 0.5 alpha.
        drawTitle(font, m, points, advance, x0, nameX, total, frame, phase,
                through, alpha * (discrete ? 1f : 0.32f), light, nib);

        if (!discrete) {
            // Second pass at full strength.
            drawTitle(font, m, points, advance, x0, nameX, total, frame, phase,
                    Font.DisplayMode.NORMAL, 1f,
                    full, nib);
        }
        OWN.m_109911_();

        // The underline is drawn as geometry, growing with the frame.
        VertexConsumer ink = OWN.m_6299_(plate);
        final float underlineY = 9.4f;
        final float strikeY = 3.4f;
        // underline() is the filled fraction of the whole credit. At 0.5 with total 52 the line
        // ends 26 units right of x0.
        float under = x0 + total * frame.underline();
        quad(ink, m, x0, underlineY, under, underlineY + 0.6f,
                Math.round(170 * alpha), UNDERLINE, full);

        // The revision: a strike line across the name only, not the nib.
        if (frame.strikeTo() > 0f) {
            // The strike spans from rewrite() to strikeTo() across the name only. With name 40,
            // 0.25 and 0.75 give nameX+10 to nameX+30.
            float from = nameX + nameWidth * frame.rewrite();
            float to = nameX + nameWidth * frame.strikeTo();
            // Once rewrite() reaches strikeTo(), no strike quad is drawn.
            if (to > from) {
                quad(ink, m, from, strikeY, to, strikeY + 1.0f,
                        Math.round(235 * alpha), STRIKE,
                        full);
            }
        }

        // A glint sweeping along the underline, only while nothing is struck.
        float sweep = (float) ((clock % 5.0) / 0.9);
        // This has the same formula and condition as the letter glint in drawTitle, so the
        // underline glint and the lit letters move together.
        if (sweep < 1f && frame.strikeTo() <= 0f) {
            float sx = x0 + total * sweep;
            quad(ink, m, sx - 4, underlineY - 0.4f, sx + 4, underlineY + 1.0f,
                    Math.round(90 * alpha), GLINT,
                    full);
        }

        // The pen's tip, with a halo and three falling drops behind it.
        if (frame.nib() >= 0f) {
            // The tip travels along the name while striking, along the underline otherwise.
            float gx = frame.strikeTo() > 0f
                    ? nameX + nameWidth * frame.nib()
                    : x0 + total * frame.nib();
            float gy = frame.strikeTo() > 0f ? strikeY + 0.5f : underlineY + 0.3f;
            // The halo is 4.4 units square at alpha 60. The core below is 1.2 units at alpha 230.
            quad(ink, m, gx - 2.2f, gy - 2.2f, gx + 2.2f, gy + 2.2f,
                    Math.round(60 * alpha), GLINT,
                    full);
            quad(ink, m, gx - 0.6f, gy - 0.6f, gx + 0.6f, gy + 0.6f,
                    Math.round(230 * alpha), GLINT,
                    full);

            for (int d = 0; d < 3; d++) {
                // Each drop cycles 0 to 1 at 2.2 cycles per second, a third of a cycle apart. It
                // falls 6 units and fades to zero as fall nears 1.
                float fall = (float) ((clock * 2.2 + d / 3.0) % 1.0);
                // Drops trail the tip by 2.4, 4.8 and 7.2 units.
                float dx = gx - (d + 1) * 2.4f;
                quad(ink, m, dx - 0.5f, gy + 1.0f + fall * 6.0f,
                        dx + 0.5f, gy + 2.0f + fall * 6.0f,
                        Math.round(200 * alpha * (1f - fall)), 0xA87A34,
                        full);
            }
        }
        OWN.m_109911_();

        // The nib glyph itself, drawn after the ink so it rests on top.
        if (frame.nib() >= 0f) {
            // This uses the same gx/gy rule as the tip above. Change both together or the glyph
            // leaves the ink.
            float gx = frame.strikeTo() > 0f
                    ? nameX + nameWidth * frame.nib()
                    : x0 + total * frame.nib();
            float gy = frame.strikeTo() > 0f ? strikeY + 0.5f : underlineY + 0.3f;
            Font.DisplayMode mode = discrete ? Font.DisplayMode.NORMAL : Font.DisplayMode.SEE_THROUGH;
            font.m_272077_(AuthorTitleStyle.nib(), gx - 0.5f, gy - 8.2f,
                    argb(0xFFFFFF, alpha), false, m, OWN, mode, 0,
                    full);
            OWN.m_109911_();
        }

        pose.m_85849_();
    }

    private static void drawTitle(Font font, Matrix4f m, int[] points, float[] advance,
                                  float x0, float nameX, float total,
                                  AuthorRevision.Frame frame, float phase,
                                  Font.DisplayMode mode, float alpha, int light,
                                  Component nib) {
        // The nib is fixed ink and does not fade with the name.
        font.m_272077_(nib, x0, 0, argb(0xFFFFFF, alpha), false, m, OWN, mode, 0, light);

        float x = nameX;
        float width = 0f;
        for (float a : advance) width += a;
        for (int i = 0; i < points.length; i++) {
            // Brightness from the frame, by the letter's position within the name.
            float centre = ((x - nameX) + advance[i] / 2f) / Math.max(1f, width);
            float bright = frame.letter(centre);
            int ink = AuthorTitleStyle.inkAt(i, points.length);
            // The glint is measured on the whole credit, nib included.
            float at = ((x + advance[i] / 2f) - x0) / Math.max(1f, total);
            // The phase is below 1 only in the first 0.9 s of each 5 s cycle; clock 5.45 gives
            // 0.5. Letters within 0.2 of the phase light up, fully at 0 distance.
            float lit = phase < 1f && frame.strikeTo() <= 0f
                    ? Math.max(0f, 1f - Math.abs(at - phase) * 5f) : 0f;
            // A glint lightens toward white by at most 80%, and shade() then darkens by
            // brightness.
            int shaded = shade(lerpRgb(ink, 0xFFFFFF, lit * 0.8f), bright);
            Component letter = Component.m_237113_(new String(points, i, 1))
                    // Bold, coloured per letter.
                    .m_130948_(Style.f_131099_
                            .m_131136_(true)
                            .m_131148_(TextColor.m_131266_(shaded)));
            // Letter alpha scales from 55% at brightness 0 to 100% at brightness 1.
            font.m_272077_(letter, x, 0, argb(shaded, alpha * (0.55f + 0.45f * bright)), false, m, OWN,
                    mode, 0, light);
            x += advance[i];
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             int alpha, int rgb, int light) {
        // Only the low 24 bits are read as RGB. The alpha argument is 0 to 255.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float z = -0.01f;
        // Corners go in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0).
        vc.m_252986_(m, x0, y0, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
    }

    private static int lerpRgb(int from, int to, float t) {
        // Each channel is interpolated on its own. t 0 gives from and t 1 gives to, and the
        // inputs' top bytes are dropped.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Darken toward a floor of 45% brightness. */
    private static int shade(int rgb, float brightness) {
        float floor = 0.45f;
        // k runs from 0.45 to 1. At brightness 0, white becomes 0x737373 (255 × 0.45 rounds to
        // 115).
        float k = floor + (1f - floor) * brightness;
        int r = Math.round(((rgb >> 16) & 0xFF) * k);
        int g = Math.round(((rgb >> 8) & 0xFF) * k);
        int b = Math.round((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    private static int argb(int rgb, float alpha) {
        return Mth.m_14045_(Math.round(alpha * 255f), 4, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        // Game time in ticks plus the partial tick, in seconds. 1200 ticks plus 0.5 gives 60.025.
        // It is 0 with no level.
        return mc.f_91073_ == null ? 0 : ((double) mc.f_91073_.m_46467_() + mc.m_91296_()) / 20.0;
    }
}
