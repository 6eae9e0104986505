/*
 * Draws the author's translated page as three tilted, turning rings of glyphs around a player,
 * each with a quill at its head, sparks and a fading tail. render calls build, which rebuilds the
 * shared glyph tables only when the language setting changes, then hands each ring to ring. ring
 * walks that ring's newest letters, works out each one's colour, size, alpha and matrix, and calls
 * quill last. Glyph text goes into the caller's buffers, while every glow goes into the separate
 * GLOW batch held by LIGHT, which render finishes once after all rings. position, quill and ring
 * all read the static glyph arrays, so build must run first.
 */
package com.example.mymod.title.client;

import com.example.mymod.title.AuthorTitleStyle;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Three turning rings of the author's text around the wearer, each written letter by letter
 * by a quill at its head, with the oldest letters fading away at the tail.
 *
 * <p>Letters on the far side of a ring are dimmed, and every ring's lean wobbles slowly.
 */
final class AuthorManuscript {

    private AuthorManuscript() {}

    /** Number of translated lines in the page. */
    private static final int LINES = 9;

    /** Index of the line inked in red. */
    private static final int CORRECTION = 5;

    // Glyph kinds: what colour to ink it and whether to set it bold.
    private static final int LETTER = 0;
    private static final int RED_LETTER = 1;
    private static final int MARK = 2;
    /**
     * SPACE glyphs keep their width in prefix so gaps stay on the ring, but ring never draws them.
     */
    private static final int SPACE = 3;

    // Palette.
    private static final int HOT = 0xFFF6DF;
    private static final int GOLD = 0xE8BA5E;
    private static final int DEEP = 0xB0843A;
    private static final int VERMILION = 0xE85A40;
    private static final int SPARK = 0xFFD98A;

    // One ring of the page. height is a fraction of the wearer's height.
    private record Ring(
            float radius,   // how far out from the middle
            float height,   // as a fraction of the wearer's height, up from the feet
            float lean,     // the ring's tilt
            float leanAxis, // which way it leans
            float spin,     // how quickly it turns
            double letters, // how many letters go by per second
            int trail,      // how many letters are drawn at once
            float scale,    // the size of a letter
            int start,      // where along the whole page this ring begins, in letters
            boolean revises // this ring shows the red correction sweep
    ) {}

    /**
     * Each ring draws trail + 1 letters, from newest - trail through newest, so 45, 51 and 23
     * here. The start values put each ring at a different place in the page.
     */
    private static final Ring[] RINGS = {
            new Ring(1.00F, 0.52F, 0.16F, 0.0F, 0.45F, 7.5, 44, 0.0125F, 0, true),
            new Ring(1.20F, 0.78F, 0.62F, 0.9F, -0.35F, 6.0, 50, 0.0115F, 37, false),
            new Ring(0.46F, 1.16F, 0.10F, 2.1F, 0.8F, 4.5, 22, 0.0085F, 71, false)
    };

    private static final RenderType GLOW = Glow.create();
    /**
     * LIGHT owns its own builder for GLOW, apart from the caller's buffers, so glows from all
     * three rings build up in one batch.
     */
    private static final MultiBufferSource.BufferSource LIGHT = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(16_384)), new BufferBuilder(256));

    // The page, flattened to glyphs and rebuilt when the language changes.
    private static String language = "";
    private static int[] points = new int[0];
    private static int[] kinds = new int[0];
    private static float[] widths = new float[0];
    /**
     * prefix[i] is the summed width of the glyphs before i, so prefix[points.length] is one whole
     * page. Its starting length of one keeps that index valid while points is still empty.
     */
    private static double[] prefix = new double[1];

    static void render(Player player, PoseStack pose, MultiBufferSource buffers, double clock, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        build(font);
        // Guards the floorMod and floorDiv by points.length used in ring, quill and position.
        if (points.length == 0) {
            return;
        }

        Vec3 eye = mc.f_91063_.m_109153_().m_90583_().m_82546_(player.m_20318_(partialTick));
        // Wraps clock into [0, 16), also for negative clocks: -3 gives ((-3 % 16) + 16) % 16 = 13.
        // The red correction beat keys off this phase, so it repeats every 16 units of clock.
        double phase = ((clock % 16.0) + 16.0) % 16.0;

        for (int r = 0; r < RINGS.length; r++) {
            ring(RINGS[r], r, player, pose, buffers, font, clock, phase, eye);
        }

        LIGHT.m_109911_();
    }

    /** Draws one ring's trail of letters, their sparks and its quill. */
    private static void ring(Ring ring, int index, Player player, PoseStack pose, MultiBufferSource buffers,
                             Font font, double clock, double phase, Vec3 eye) {
        int full = 15728880;
        // head counts letters written so far as a real number: its integer part is the newest
        // letter, and its fraction is how far the quill has moved across it. At clock 2 on the
        // second ring, head = 2 * 6 + 37 = 49.
        double head = clock * ring.letters + ring.start;
        long newest = (long) Math.floor(head);
        // step turns font width into radians: a glyph of width w covers w * scale world units,
        // which is w * scale / radius of arc.
        float step = ring.scale / ring.radius;
        float spin = (float) (clock * ring.spin);
        // The lean wobbles by up to 25%, so the first ring's 0.16 swings between 0.12 and 0.20.
        // The index offsets each ring's phase.
        float lean = ring.lean * (1.0F + 0.25F * (float) Math.sin(clock * 0.31 + index));

        // Transform of this ring: up to its height, then leaning.
        pose.m_85836_();
        pose.m_252880_(0.0F, player.m_20206_() * ring.height, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252961_(ring.leanAxis));
        pose.m_252781_(Axis.f_252529_.m_252961_(lean));
        pose.m_252781_(Axis.f_252436_.m_252961_(-ring.leanAxis));
        // frame is copied before the pop, so the letters keep the ring's transform after the pose
        // stack is restored.
        Matrix4f frame = new Matrix4f(pose.m_85850_().m_252922_());
        pose.m_85849_();
        // local repeats the same lift and rotations without the pose's incoming transform, so
        // letter positions come out in the space that eye is measured in.
        Matrix4f local = new Matrix4f().translate(0.0F, player.m_20206_() * ring.height, 0.0F)
                .rotateY(ring.leanAxis).rotateX(lean).rotateY(-ring.leanAxis);

        float sweep = -1.0F;
        // -1 means no sweep. Between phase 9 and 10.2 the sweep runs from 0 to 1; phase 9.6 gives
        // 0.5.
        if (ring.revises && phase >= 9.0 && phase < 10.2) {
            sweep = (float) ((phase - 9.0) / 1.2);
        }
        float blush = ring.revises ? blush(phase) : 0.0F;

        VertexConsumer light = LIGHT.m_6299_(GLOW);
        for (long i = newest - ring.trail; i <= newest; i++) {
            // Near the start of the page, for example on the first ring at small clock, the trail
            // would reach before letter 0.
            if (i < 0L) {
                continue;
            }
            // floorMod wraps the index so the page repeats endlessly around the ring.
            int k = (int) Math.floorMod(i, (long) points.length);
            if (kinds[k] == SPACE) {
                continue;
            }
            // age is measured in letters written since this one, so the newest letter has age in
            // [0, 1).
            float age = (float) (head - i);

            // Later letters sit at smaller angles by their summed width times step, and the whole
            // ring turns with spin.
            double theta = spin - position(i) * step;
            float cos = (float) Math.cos(theta);
            float sin = (float) Math.sin(theta);
            // Ease-out over the first 0.35 of age: at age 0.175, settle = 1 - 0.5² = 0.75, so size
            // = 1.275 and drop = 0.055, and the letter shrinks and settles into place.
            float settle = 1.0F - sq(1.0F - Mth.m_14036_(age / 0.35F, 0.0F, 1.0F));
            float size = 1.0F + (1.0F - settle) * 1.1F;
            float drop = (1.0F - settle) * 0.22F;
            // tail stays 0 until age reaches trail - 7, then ramps to 1 at age trail. With trail
            // 44 and age 40.5, tail is 0.5, so the letter rises 0.0875 and its alpha is halved.
            float tail = Mth.m_14036_((age - (ring.trail - 7)) / 7.0F, 0.0F, 1.0F);
            float rise = tail * tail * 0.35F;
            // Fades in over the first third of a letter's age.
            float alpha = Mth.m_14036_(age * 3.0F, 0.0F, 1.0F) * (1.0F - tail);
            // Gentle vertical wave along the ring.
            float wave = 0.03F * (float) Math.sin(theta * 3.0 + clock * 1.4 + index);

            Vector3f at = local.transformPosition(new Vector3f(cos * ring.radius, wave, sin * ring.radius));
            Vector3f normal = local.transformDirection(new Vector3f(cos, 0.0F, sin)).normalize();
            Vec3 toEye = eye.m_82492_(at.x, at.y, at.z).m_82541_();
            // Dot product of the outward normal with the direction to the eye. The multiplier runs
            // from 0.45, for facing at or below about -0.22, up to 1, for facing at or above about
            // 0.41, which dims the far side.
            float facing = (float) (toEye.f_82479_ * normal.x + toEye.f_82480_ * normal.y + toEye.f_82481_ * normal.z);
            alpha *= 0.45F + 0.55F * Mth.m_14036_(facing * 1.6F + 0.35F, 0.0F, 1.0F);
            if (alpha <= 0.02F) {
                continue;
            }

            int colour = colour(kinds[k], age);
            // Only plain letters blush. RED_LETTER is already red, and marks stay DEEP.
            if (blush > 0.0F && kinds[k] == LETTER) {
                colour = mix(colour, VERMILION, redness(theta, spin, sweep, blush));
            }

            String letter = new String(points, k, 1);
            float w = widths[k];
            Matrix4f m = letterMatrix(frame, cos, sin, ring.radius, wave + drop + rise, ring.scale * size);
            // Alpha goes in the top byte and colour in the low 24 bits.
            int argb = (Mth.m_14045_(Math.round(alpha * 255.0F), 5, 255) << 24) | colour;
            // Bold unless MARK, matching the style build used to measure widths, so the -w / 2
            // offset centres the glyph.
            font.m_272077_(Component.m_237113_(letter)
                            .m_130948_(Style.f_131099_.m_131136_(kinds[k] != MARK)
                                    .m_131148_(TextColor.m_131266_(colour))), -w / 2.0F, -4.0F, argb,
                    false, m, buffers, Font.DisplayMode.NORMAL, 0, full);

            // flat sits just outside the letter at its unscaled size, so glows do not grow with
            // the settling letter.
            Matrix4f flat = letterMatrix(frame, cos, sin, ring.radius * 1.01F, wave + drop + rise, ring.scale);
            // Fresh letters get a wet glow and six sparks spreading outward; at age 1 a spark is 3
            // + 22 = 25 units out. The i * 0.7 offset turns each letter's spark pattern
            // differently.
            if (age < 1.2F) {
                float wet = (1.0F - age / 1.2F) * alpha;
                soft(light, flat, 0.0F, 0.0F, w * 1.1F, wet * 0.5F, kinds[k] == RED_LETTER ? VERMILION : HOT);
                for (int s = 0; s < 6; s++) {
                    double a = s * Math.PI / 3.0 + i * 0.7;
                    float out = 3.0F + age * 22.0F;
                    float sx = (float) Math.cos(a) * out;
                    float sy = (float) Math.sin(a) * out * 0.8F;
                    soft(light, flat, sx, sy, 1.6F, (1.0F - age / 1.2F) * alpha, SPARK);
                }
            }
            // Letters in the tail give off three gold motes that climb higher as tail grows.
            if (tail > 0.0F) {
                for (int s = 0; s < 3; s++) {
                    float mx = (s - 1) * w * 0.35F + (float) Math.sin(i * 1.7 + s) * 2.0F;
                    float my = -4.0F - tail * (10.0F + s * 7.0F);
                    soft(light, flat, mx, my, 1.5F, (1.0F - tail) * 0.9F, GOLD);
                }
            }
        }

        if (sweep >= 0.0F) {
            // Eighteen glows trail behind the sweep's leading edge at 0.035 rad apart, fading from
            // 0.9 toward 0.
            for (int s = 0; s < 18; s++) {
                // The leading edge is at spin - sweep·2π, the same start and direction that
                // redness measures from.
                double a = spin - sweep * Math.PI * 2.0 + s * 0.035;
                Matrix4f sm = letterMatrix(frame, (float) Math.cos(a), (float) Math.sin(a),
                        ring.radius * 1.02F, 0.0F, ring.scale);
                soft(light, sm, 0.0F, 0.0F, 5.0F, 0.9F * (1.0F - s / 18.0F), VERMILION);
            }
        }

        quill(ring, frame, font, buffers, light, head, newest, spin, step, clock, index, full);
    }

    /** Draws the quill at the head of the ring, with a falling spark below it. */
    private static void quill(Ring ring, Matrix4f frame, Font font, MultiBufferSource buffers, VertexConsumer light,
                              double head, long newest, float spin, float step, double clock, int index, int full) {
        int k = (int) Math.floorMod(newest, (long) points.length);
        float frac = (float) (head - newest);
        // The quill sits at the newest letter's start plus frac of its width, so it glides across
        // the letter being written.
        double theta = spin - (position(newest) + frac * widths[k]) * step;
        float cos = (float) Math.cos(theta);
        float sin = (float) Math.sin(theta);
        // Zero at frac 0 and 1, peaking at 0.06 halfway through each letter.
        float dip = (float) Math.sin(frac * Math.PI) * 0.06F;
        float wave = 0.03F * (float) Math.sin(theta * 3.0 + clock * 1.4 + index);
        Matrix4f m = letterMatrix(frame, cos, sin, ring.radius * 1.05F, wave - 0.12F + dip, ring.scale * 1.5F);
        // Rocks the nib by up to 0.25 rad, once per letter.
        m.rotateZ((float) Math.sin(frac * Math.PI * 2.0) * 0.25F);
        soft(light, m, 1.0F, -2.0F, 9.0F, 0.4F, HOT);
        font.m_272077_(AuthorTitleStyle.nib(), -1.0F, -8.0F, 0xFFFFFFFF, false, m, buffers,
                Font.DisplayMode.NORMAL, 0, full);

        // Cycles from 0 to 1, 1.9 times per unit of clock, with each ring offset. The spark falls
        // 14 units and fades out before it restarts.
        float fall = (float) ((clock * 1.9 + index * 0.37) % 1.0);
        soft(light, m, -0.5F, 1.7F + fall * 14.0F, 1.3F, 0.8F * (1.0F - fall), SPARK);
    }

    /** How red a letter is: the full blush once the sweep has passed over it. */
    private static float redness(double theta, float spin, float sweep, float blush) {
        if (sweep < 0.0F) {
            // With no sweep running, every letter takes the current blush, including the hold and
            // fade after the sweep ends.
            return blush;
        }
        // Fraction of a full turn between the sweep's start and this letter.
        double passed = Mth.m_14091_((float) (spin - theta), (float) (2.0 * Math.PI)) / (2.0 * Math.PI);
        // A letter at theta = spin - π/2 has passed = 0.25, so it turns red once sweep reaches
        // 0.25.
        return passed <= sweep ? blush : 0.0F;
    }

    /** 0 normal, 1 turned red at the beat, falling back again. */
    private static float blush(double phase) {
        double start = 9.0;
        if (phase < start || phase >= start + 3.2) {
            return 0.0F;
        }
        // Full red from phase 9 to 10.9, which outlasts the sweep that ends at 10.2. It then fades
        // linearly to 0 by 12.2; phase 11.55 gives 0.5.
        if (phase < start + 1.9) {
            return 1.0F;
        }
        return 1.0F - (float) ((phase - start - 1.9) / 1.3);
    }

    /** The transform of one letter: ring frame, then to its place on the ring, facing out from it. */
    private static Matrix4f letterMatrix(Matrix4f ring, float cos, float sin, float radius, float lift, float s) {
        // Column-major: the glyph's +x runs along the ring, +y points down.
        Matrix4f local = new Matrix4f(
                sin * s, 0.0F, -cos * s, 0.0F,
                0.0F, -s, 0.0F, 0.0F,
                -cos * s, 0.0F, -sin * s, 0.0F,
                cos * radius, lift, sin * radius, 1.0F);
        // The copy leaves the ring matrix unchanged, since JOML's mul works in place. local places
        // the glyph at (cos·radius, lift, sin·radius), scaled by s.
        return new Matrix4f(ring).mul(local);
    }

    private static int colour(int kind, float age) {
        // Marks stay DEEP. Red letters go from HOT to VERMILION over 1.5 age. Letters go from HOT
        // to GOLD over 2, then to DEEP over 24 more, reaching halfway at age 14.
        if (kind == MARK) {
            return DEEP;
        }
        if (kind == RED_LETTER) {
            return age < 1.5F ? mix(HOT, VERMILION, age / 1.5F) : VERMILION;
        }
        if (age < 2.0F) {
            return mix(HOT, GOLD, age / 2.0F);
        }
        return mix(GOLD, DEEP, Mth.m_14036_((age - 2.0F) / 24.0F, 0.0F, 1.0F));
    }

    /** Arc-length position of letter {@code i}, counting the whole page. */
    private static double position(long i) {
        // Past the page's end, whole page widths are added. With page length L, i = L + 3 gives
        // prefix[L] + prefix[3], so angles keep growing smoothly across laps.
        long laps = Math.floorDiv(i, (long) points.length);
        int k = (int) Math.floorMod(i, (long) points.length);
        return laps * prefix[points.length] + prefix[k];
    }

    private static void build(Font font) {
        String now = Minecraft.m_91087_().f_91066_.f_92075_;
        // Reuses the tables until the language setting changes.
        if (now.equals(language) && points.length > 0) {
            return;
        }
        language = now;
        List<Integer> p = new ArrayList<>();
        List<Integer> kind = new ArrayList<>();
        for (int line = 0; line < LINES; line++) {
            String text = Component.m_237115_("title.fantasyweapons.author.line." + line).getString();
            // Line CORRECTION is inked red, and spaces inside every line become SPACE.
            int lineKind = line == CORRECTION ? RED_LETTER : LETTER;
            for (int c : text.codePoints().toArray()) {
                p.add(c);
                kind.add(c == ' ' ? SPACE : lineKind);
            }
            // Each line ends with a space, a diamond mark and a space, so the page is the code
            // points of all lines plus 27.
            p.add((int) ' ');
            kind.add(SPACE);
            p.add(0x25C6); // ◆
            kind.add(MARK);
            p.add((int) ' ');
            kind.add(SPACE);
        }
        points = p.stream().mapToInt(Integer::intValue).toArray();
        kinds = kind.stream().mapToInt(Integer::intValue).toArray();
        widths = new float[points.length];
        prefix = new double[points.length + 1];
        // Widths use the same bold style as drawing, plus spacing of 0.5, or 1 for ideographs.
        for (int i = 0; i < points.length; i++) {
            // Measured width plus a little spacing, a bit more for ideographs.
            widths[i] = font.m_92852_(Component.m_237113_(new String(points, i, 1))
                    .m_130948_(Style.f_131099_.m_131136_(kinds[i] != MARK)))
                    + (Character.isIdeographic(points[i]) ? 1.0F : 0.5F);
            prefix[i + 1] = prefix[i] + widths[i];
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float alpha,
                             int rgb) {
        if (alpha <= 0.004F) {
            return;
        }
        int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        vc.m_252986_(m, x0, y0, 0.0F).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x0, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y1, 0.0F).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y0, 0.0F).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Eight wedges, each sent as a four-vertex quad with the centre repeated, fit the QUADS mode
     * of GLOW. The centre has full alpha and the rim has zero, so the dot fades outward.
     */
    private static void soft(VertexConsumer vc, Matrix4f m, float cx, float cy, float radius, float alpha, int rgb) {
        if (alpha <= 0.004F) {
            return;
        }
        int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        for (int s = 0; s < 8; s++) {
            double a0 = s * Math.PI / 4.0;
            double a1 = (s + 1) * Math.PI / 4.0;
            float x0 = cx + (float) Math.cos(a0) * radius;
            float y0 = cy + (float) Math.sin(a0) * radius;
            float x1 = cx + (float) Math.cos(a1) * radius;
            float y1 = cy + (float) Math.sin(a1) * radius;
            vc.m_252986_(m, cx, cy, 0.0F).m_6122_(r, g, b, a).m_5752_();
            vc.m_252986_(m, x0, y0, 0.0F).m_6122_(r, g, b, 0).m_5752_();
            vc.m_252986_(m, x1, y1, 0.0F).m_6122_(r, g, b, 0).m_5752_();
            vc.m_252986_(m, cx, cy, 0.0F).m_6122_(r, g, b, a).m_5752_();
        }
    }

    private static float sq(float x) {
        return x * x;
    }

    /**
     * Per-channel linear blend with t clamped. For mix(HOT, GOLD, 0.5), red is 255 + (232 - 255) *
     * 0.5 = 243.5, which rounds to 244.
     */
    private static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        int r = Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Subclassing gives create access to RenderType's protected state members.
     */
    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int size, boolean a, boolean b,
                     Runnable s, Runnable c) {
            super(n, f, m, size, a, b, s, c);
        }

        static RenderType create() {
            // A quad-mode render type with a buffer size of 16,384, the same as LIGHT's builder
            // for it.
            return RenderType.m_173215_("author_manuscript_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 16_384, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
