package com.example.mymod.trident.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the judgment trident's world effects: strikes, hits, charging players and
 * storms, each coloured by the family of its source.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentFx {

    /**
     * Two buffers, two constant blends, one draw each.
     *
     * <p>The wind carries an alpha and is drawn translucent (SHADE); everything else is
     * light and is drawn additively (ADD), so its order does not matter.
     */
    private static final RenderType SHADE = Types.shade();
    private static final RenderType ADD = JudgmentSpear.GLOW;
    /**
     * Only SHADE and ADD get their own builders of 128 * 1024 = 131072 bytes each. Any other
     * render type asked of this source falls back to the 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
        new LinkedHashMap<RenderType, BufferBuilder>() {{
            put(SHADE, new BufferBuilder(128 * 1024));
            put(ADD, new BufferBuilder(128 * 1024));
        }}, new BufferBuilder(256));

    /** The current family's palette. Swapped per family so the routines colour by role, not by number. */
    private static int GOLD, PALE, WHITE, AMBER, DEEP, WIND, WIND_DARK, CLOUD, CLOUD_LIT, DUST;
    /** Whether the current family draws its wind as light (families 2 and 3). */
    private static boolean lightWind;
    /** The family being drawn right now; it also picks the shapes, not only the colours. */
    private static int family;

    /**
     * One palette per family, in the order GOLD, PALE, WHITE, AMBER, DEEP, WIND,
     * WIND_DARK, CLOUD, CLOUD_LIT, DUST.
     */
    private static final int[][] PALETTES = {
        {0xFFC860, 0xFFF4D6, 0xFFFDF5, 0xFFB850, 0x8A5A20,
         0x9EA3AD, 0x5C606A, 0x2A2C33, 0x4A4842, 0x6E6A62},
        {0xC8141A, 0xFFD0C8, 0xFFF4F0, 0x8A0A10, 0x3A0306,
         0x4A2A30, 0x200A0E, 0x120406, 0x4A0A10, 0x2E1A1C},
        {0xFF8A2A, 0xFFE2C0, 0xFFF6DC, 0xE0401A, 0x7A2208,
         0xFF7A26, 0xC03C10, 0x221410, 0x5A2A14, 0x4A3226},
        {0x6FE8FF, 0xDFFBFF, 0xFFFFFF, 0x2A7CFF, 0x123A8C,
         0x4AB8FF, 0x2A6CD8, 0x0C1426, 0x1E3A66, 0x2A4060},
    };

    static {
        // Until the first use call, every palette field is 0 and the family is 0, so this fills
        // the palette before any frame is drawn.
        use(0);
    }

    /**
     * Sets every palette field and the shape switch from one family. It runs before each source is
     * drawn, so every colour and family switch below reflects whichever source was selected last.
     * The family is passed through JudgmentLook.clamp before it indexes the four PALETTES rows.
     */
    private static void use(int f) {
        family = JudgmentLook.clamp(f);
        int[] c = PALETTES[family];
        GOLD = c[0];
        PALE = c[1];
        WHITE = c[2];
        AMBER = c[3];
        DEEP = c[4];
        WIND = c[5];
        WIND_DARK = c[6];
        CLOUD = c[7];
        CLOUD_LIT = c[8];
        DUST = c[9];
        lightWind = family == 2 || family == 3;
    }

    private JudgmentFx() {
    }

    @SubscribeEvent
    public static void onRender(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws here; any other stage would draw the effects a second
        // time in the same frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // When ShaderCompat defers world effects, this stage draws nothing, and the frame is drawn
        // from onLateWorld with that event's pose and camera.
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /**
     * Draws the same effects from the pose, camera and partial tick that ShaderCompat.LateWorld
     * carries.
     */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * The camera basis, and the local player when viewed in first person; {@link #near}
     * fades geometry that comes close to that player's eye.
     */
    private record View(Vec3 eye, Vec3 left, Vec3 up, Entity self) {
        /**
         * Gives 1 when there is no first-person player. Otherwise it ramps from 0 at distance from
         * to 1 at from + span from the camera eye. For example, with from 1 and span 1, a point
         * 1.5 away gets 0.5.
         */
        float near(Vec3 p, float from, float span) {
            if (self == null) {
                return 1.0F;
            }
            return (float) Mth.m_14008_((p.m_82554_(eye) - from) / span, 0.0, 1.0);
        }
    }

    /**
     * Draws every active effect for one frame in two batches, translucent and then additive. The
     * level is read without a null check further down, which holds only because this returns early
     * when the level is null. It does nothing when there are no strikes, hits or storms and no
     * player is charging.
     */
    private static void render(PoseStack levelPose, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        boolean any = !JudgmentClient.STRIKES.isEmpty() || !JudgmentClient.HITS.isEmpty()
            || !JudgmentClient.STORMS.isEmpty();
        double now = JudgmentClient.now(partial);
        if (!any) {
            // A charging player still needs drawing when nothing else is active.
            for (Player p : mc.f_91073_.m_6907_()) {
                // A negative charge progress means the player is not charging. Zero already counts
                // as charging.
                if (JudgmentPresentation.chargeProgress(p.m_19879_(), now) >= 0.0F) {
                    any = true;
                    break;
                }
            }
        }
        if (!any) {
            return;
        }

        Vec3 eye = camera.m_90583_();
        // Vertices are given in world coordinates, so the matrix subtracts the camera position
        // once here instead of at every vertex.
        Matrix4f m = LevelStageMatrix.forStage(levelPose).translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // A player is treated as the viewer only in first person, when the camera is not detached
        // and follows the local player. In third person, View.near then leaves everything fully
        // opaque.
        Entity self = !camera.m_90594_() && camera.m_90592_() == mc.f_91074_ ? mc.f_91074_ : null;
        View view = new View(eye, new Vec3(camera.m_252775_()), new Vec3(camera.m_253028_()), self);

        // Pass one: every translucent part, from storms and charging players.
        VertexConsumer shade = BUFFERS.m_6299_(SHADE);
        for (JudgmentClient.Storm s : JudgmentClient.STORMS.values()) {
            use(s.family);
            stormShade(shade, m, view, s, now, partial);
        }
        for (Player p : mc.f_91073_.m_6907_()) {
            float c = JudgmentPresentation.chargeProgress(p.m_19879_(), now);
            // Players whose m_20145_ flag is set are skipped. The same test is repeated in the
            // additive pass, so both halves of a charge appear or vanish together.
            if (c < 0.0F || p.m_20145_()) {
                continue;
            }
            use(JudgmentClient.family(p));
            chargeShade(shade, m, view, p, c, now, partial);
        }
        // The translucent batch is drawn before the additive one is opened.
        BUFFERS.m_109912_(SHADE);

        // Pass two: the light, every source drawn together.
        VertexConsumer add = BUFFERS.m_6299_(ADD);
        for (JudgmentClient.Strike s : JudgmentClient.STRIKES) {
            use(s.family());
            strike(add, m, view, s, now, partial);
        }
        for (JudgmentClient.Hit h : JudgmentClient.HITS) {
            use(h.family());
            hit(add, m, view, h, now);
        }
        for (Player p : mc.f_91073_.m_6907_()) {
            float c = JudgmentPresentation.chargeProgress(p.m_19879_(), now);
            if (c < 0.0F || p.m_20145_()) {
                continue;
            }
            use(JudgmentClient.family(p));
            chargeLight(add, m, view, p, c, now, partial);
        }
        for (JudgmentClient.Storm s : JudgmentClient.STORMS.values()) {
            use(s.family);
            stormLight(add, m, view, s, now, partial);
        }
        BUFFERS.m_109912_(ADD);
        // Restores family 0 so the static palette always holds the default between frames, as the
        // static initialiser leaves it.
        use(0);
    }

    /** Horizontal unit forward of a yaw, in the game's coordinates. */
    private static Vec3 forward(float yaw) {
        float r = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(r), 0.0, Mth.m_14089_(r));
    }

    /** Horizontal unit right of a yaw, in the game's coordinates. */
    private static Vec3 right(float yaw) {
        float r = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14089_(r), 0.0, -Mth.m_14031_(r));
    }

    /**
     * One step of the combo. The effects start a little ahead of the wielder's eye,
     * pushed further out and to the side in first person so they do not sit in the
     * viewer's face.
     */
    private static void strike(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Strike s, double now, float partial) {
        // All timings below are in ticks since the strike, with the partial tick included.
        double age = now - s.at();
        Vec3 look = Vec3.m_82498_(s.pitch(), s.yaw());
        Vec3 fwd = forward(s.yaw());
        Vec3 rt = right(s.yaw());
        boolean self = v.self != null && v.self.m_19879_() == s.wielder();
        // Effects start 1.62 above the wielder's origin.
        Vec3 eye = s.origin().m_82520_(0.0, 1.62, 0.0);
        Vec3 start = eye.m_82549_(look.m_82490_(self ? 1.3 : 1.0)).m_82520_(0.0, -0.3, 0.0)
            .m_82549_(rt.m_82490_(self ? 0.25 : 0.12));
        switch (s.step()) {
            case 0:  // light thrust
                // The light thrust starts at 2.2 ticks and stops 0.6 short of its range. The heavy
                // thrust starts at 5.2 ticks, a block further forward, and stops 0.8 short.
                thrust(vc, m, v, s, age, start, look, JudgmentRules.RANGE[0] - 0.6, 0.6F, 2.2);
                break;
            case 1:  // sweep
                sweep(vc, m, v, s, age, eye.m_82520_(0.0, -0.55, 0.0), fwd, rt);
                break;
            case 2:  // heavy thrust
                thrust(vc, m, v, s, age, start.m_82549_(fwd.m_82490_(1.0)), look, JudgmentRules.RANGE[2] - 0.8,
                    1.0F, 5.2);
                break;
            default: // the verdict
                verdict(vc, m, v, s, age, fwd, rt, self);
                break;
        }
    }

    /**
     * A stab: a beam shooting out along the look direction, shock rings, and jagged
     * tracers along the beam; heavier stabs get three rings and a second tracer.
     */
    private static void thrust(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Strike s, double age,
            Vec3 start, Vec3 look, double reach, float weight, double from) {
        // Nothing is drawn before from or after from + 14. In practice the fade already reaches 0
        // at from + 7.6.
        if (age < from || age > from + 14.0) {
            return;
        }
        // The beam reaches full length 0.7 ticks after from.
        float u = (float) Mth.m_14008_((age - from) / 0.7, 0.0, 1.0);
        float fade = 1.0F - smooth((float) Mth.m_14008_((age - from - 1.6) / 6.0, 0.0, 1.0));
        if (fade <= 0.01F) {
            return;
        }
        Vec3 end = start.m_82549_(look.m_82490_(reach * easeOut(u)));
        // the back end catches up later, so the beam draws in towards its tip
        Vec3 tail = start.m_165921_(end, smooth((float) Mth.m_14008_((age - from - 1.0) / 5.0, 0.0, 1.0)));

        // the beam: a white core with an amber halo, and a flare at the tip
        float w = 0.02F + 0.03F * weight;
        // w is 0.038 for the light thrust (weight 0.6) and 0.05 for the heavy one (weight 1.0).
        JudgmentSpear.taper(vc, m, tail, end, w * 0.4F, w * 1.3F, WHITE, fade * 0.2F, fade * 0.95F, v.eye);
        JudgmentSpear.taper(vc, m, tail, end, w * 2.5F, w * 5.0F, AMBER, fade * 0.05F, fade * 0.4F, v.eye);
        flare(vc, m, end, v.left, v.up, (0.25F + 0.3F * weight) * fade, fade * v.near(end, 1.0F, 1.0F));
        // the shock rings: one at the tip, or three along the reach for the heavy stab
        Vec3[] axes = across(look);
        int rings = weight > 0.8F ? 3 : 1;
        for (int k = 0; k < rings; k++) {
            // Ring k starts 0.5 + 0.9 * k ticks after from and lives 7 ticks.
            float t = (float) (age - from - 0.5 - k * 0.9);
            if (t < 0.0F) {
                continue;
            }
            float life = 1.0F - Mth.m_14036_(t / 7.0F, 0.0F, 1.0F);
            if (life <= 0.0F) {
                continue;
            }
            // A single ring sits on the moving tip. The three heavy rings sit fixed at 0.35, 0.65
            // and 0.95 of the full reach.
            Vec3 at = rings == 1 ? end : start.m_165921_(start.m_82549_(look.m_82490_(reach)), 0.35 + 0.3d * k);
            JudgmentSpear.ring(vc, m, at, axes[0], axes[1], 0.18F + 0.55F * easeOut(1.0F - life) * (1.0F + k * 0.3F),
                0.03F + 0.02F * weight, k == 0 ? PALE : GOLD, 0.7F * life * life);
        }
        // jagged tracers along the beam, re-seeded and flickering every half tick
        if (age - from < 6.0) {
            int bucket = (int) ((age - from) * 2.0);
            // Every third half-tick bucket dims the tracers to 0.35, giving an irregular flicker.
            float flick = bucket % 3 == 2 ? 0.35F : 1.0F;
            bolt(vc, m, v, tail, end, s.seed() + bucket, 0.012F + 0.01F * weight, PALE, fade * 0.8F * flick, 6, 0.08);
            if (weight > 0.8F) {
                // The seed is multiplied by 3 so this tracer takes a different path from the first
                // one.
                bolt(vc, m, v, tail, end, s.seed() * 3 + bucket, 0.01F, GOLD, fade * 0.6F * flick, 7, 0.14);
            }
        }
    }

    /** The sweep's head angle over time: held at 125°, swung through 20° to -105°, then held. */
    private static float sweepAngle(double age) {
        if (age < 2.2) {
            return 125.0F;
        }
        if (age < 3.6) {
            // The windup bends with exponent 1.8, so it starts slowly. At age 2.9 the head is near
            // 95°.
            return Mth.m_14179_((float) Math.pow((age - 2.2) / 1.4, 1.8), 125.0F, 20.0F);
        }
        if (age < 4.9) {
            // The swing eases out with exponent 2.8 and is close to -105° well before 4.9.
            return Mth.m_14179_(1.0F - (float) Math.pow(1.0 - (age - 3.6) / 1.3, 2.8), 20.0F, -105.0F);
        }
        return -105.0F;
    }

    /**
     * The sweep: a horizontal arc following the head angle, filled in gold and edged
     * with a bright crest, with sparks at its leading point.
     */
    private static void sweep(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Strike s, double age, Vec3 center,
            Vec3 fwd, Vec3 rt) {
        if (age < 3.0 || age > 13.0) {
            return;
        }
        float fade = 1.0F - smooth((float) Mth.m_14008_((age - 5.2) / 6.0, 0.0, 1.0));
        if (fade <= 0.01F) {
            return;
        }
        float head = sweepAngle(age);
        // the tail trails the head, then closes in on it once the swing has ended
        float tail = Math.min(125.0F, head + 150.0F * (float) Mth.m_14008_((age - 3.0) / 1.8, 0.0, 1.0));
        if (age > 4.9) {
            tail = Mth.m_14179_(smooth((float) Mth.m_14008_((age - 4.9) / 6.0, 0.0, 1.0)), tail, head);
        }

        int n = 28;
        float inner = 1.2F;
        float outer = (float) JudgmentRules.RANGE[1] * 0.72F;
        Vec3 prevIn = null;
        Vec3 prevOut = null;
        float prevA = 0.0F;
        for (int k = 0; k <= n; k++) {
            float f = (float) k / n;
            float a = Mth.m_14179_(f, tail, head);
            double r = a * 0.017453292F;
            Vec3 d = fwd.m_82490_(Math.cos(r)).m_82549_(rt.m_82490_(Math.sin(r)));
            // the fill widens towards the head
            float band = 0.35F + 0.65F * f;
            Vec3 pin = center.m_82549_(d.m_82490_(outer - (outer - inner) * band)).m_82520_(0.0, -0.12 * f, 0.0);
            Vec3 pout = center.m_82549_(d.m_82490_(outer)).m_82520_(0.0, 0.05 * f, 0.0);
            // Alpha grows as f^1.3, so the tail end (f = 0) is invisible and only the head is
            // bright.
            float al = fade * (float) Math.pow(f, 1.3) * v.near(pout, 1.2F, 1.0F);
            if (prevIn != null) {
                // The inner corners get alpha 0, so the fill fades out towards the inside edge.
                quad(vc, m, prevIn, pin, pout, prevOut, GOLD, 0.0F, 0.0F, al * 0.85F, prevA * 0.85F);
                // the crest along the outer edge, strongest at the head
                JudgmentSpear.ribbon(vc, m, prevOut, pout, 0.07F, WHITE, al, v.eye);
                JudgmentSpear.ribbon(vc, m, prevOut, pout, 0.25F, AMBER, al * 0.35F, v.eye);
            }
            prevIn = pin;
            prevOut = pout;
            prevA = al;
        }
        // the leading point: short sparks and a flare
        double r = head * 0.017453292F;
        Vec3 lead = center.m_82549_(fwd.m_82490_(Math.cos(r) * outer)).m_82549_(rt.m_82490_(Math.sin(r) * outer));
        if (age < 7.0) {
            int bucket = (int) (age * 2.0);
            for (int i = 0; i < 2; i++) {
                // Sparks reseed every half tick and stop after age 7.
                long seed = s.seed() + bucket * 5 + i;
                Vec3 off = new Vec3(hash(seed) - 0.5, hash(seed + 1) - 0.4, hash(seed + 2) - 0.5).m_82490_(1.4);
                bolt(vc, m, v, lead, lead.m_82549_(off), seed, 0.01F, PALE, fade * 0.7F, 4, 0.3);
            }
            flare(vc, m, lead, v.left, v.up, 0.35F * fade, fade * v.near(lead, 1.0F, 1.0F));
        }
    }

    /**
     * The verdict: light gathers around the raised tip until the cross time, then a
     * strike comes down just in front of the wielder, with rings and cracks on the ground.
     */
    private static void verdict(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Strike s, double age,
            Vec3 fwd, Vec3 rt, boolean self) {
        float cross = JudgmentChoreo.CROSS[3];
        // the gathering sits on the animated tip, or above the wielder when that is unknown
        Entity wielder = Minecraft.m_91087_().f_91073_.m_6815_(s.wielder());
        // When the wielder is not loaded, is not a player, or its pose has no tip, this falls back
        // to a fixed point above and behind the origin.
        Vec3 point = wielder == null ? null : tipWorld(wielder, s.at() + age);
        if (point == null) {
            point = s.origin().m_82520_(0.0, 2.85, 0.0).m_82549_(fwd.m_82490_(-0.35)).m_82549_(rt.m_82490_(0.2));
        }
        // The gathering is hidden from the wielder's own first-person view. It runs from 3 ticks
        // up to the cross time.
        if (age > 3.0 && age < cross && !self) {
            float g = (float) Mth.m_14008_((age - 3.0) / (cross - 3.0F), 0.0, 1.0);
            for (int f = 0; f < 10; f++) {
                // Each streak cycles every 1 / 0.11, about 9.1 ticks, shrinking towards the point
                // as u grows. Its phase is offset by its own hash.
                float u = frac((float) (age * 0.11) + hash(s.seed() + f * 13));
                double a = hash(s.seed() + f * 7) * Math.PI * 2.0 + u * 2.5;
                Vec3 from = point.m_82520_(Math.cos(a) * 1.6 * (1.0F - u), -0.8 * (1.0F - u), Math.sin(a) * 1.6 * (1.0F - u));
                Vec3 to = point.m_82520_(Math.cos(a - 0.3) * 1.6 * (1.0 - u * 0.9), -0.8 * (1.0 - u * 0.9), Math.sin(a - 0.3) * 1.6 * (1.0 - u * 0.9));
                JudgmentSpear.taper(vc, m, from, to, 0.005F, 0.03F, PALE, 0.0F, Mth.m_14031_(u * (float) Math.PI) * 0.8F * g, v.eye);
            }
            flare(vc, m, point, v.left, v.up, 0.2F + 0.4F * g, g * v.near(point, 1.2F, 1.0F));
            // one short fork rising from the tip, re-seeded every two ticks
            int bucket = (int) (age / 2.0);
            bolt(vc, m, v, point, point.m_82549_(new Vec3(hash(s.seed() + bucket) - 0.5, 0.9, hash(s.seed() + bucket + 9) - 0.5)),
                s.seed() + bucket, 0.012F, PALE, 0.6F * g, 4, 0.3);
        }
        double t = age - cross;
        if (t < 0.0 || t > 22.0) {
            return;
        }
        Vec3 ground = s.origin().m_82549_(fwd.m_82490_(1.45)).m_82520_(0.0, 0.05, 0.0);
        Vec3 X = new Vec3(1.0, 0.0, 0.0);
        Vec3 Z = new Vec3(0.0, 0.0, 1.0);
        // Family 2 drops its strike from 9 blocks to the side as well as 24 above; the others fall
        // straight down.
        strikeDown(vc, m, v, ground.m_82549_(rt.m_82490_(family == 2 ? 9.0 : 0.0)).m_82520_(0.0, 24.0, 0.0), ground, s.seed() * 17, (float) t, 2.2F, rt);
        // the mark on the ground lingers after the strike
        float life = 1.0F - (float) Mth.m_14008_(t / 16.0, 0.0, 1.0);
        flare(vc, m, ground.m_82520_(0.0, 0.3, 0.0), v.left, v.up, 1.6F * life, life);
        float u = easeOut((float) Mth.m_14008_(t / 10.0, 0.0, 1.0));
        JudgmentSpear.ring(vc, m, ground, X, Z, 0.4F + 4.2F * u, 0.06F + 0.18F * u, PALE, 0.85F * (1.0F - u) * (1.0F - u));
        JudgmentSpear.ring(vc, m, ground, X, Z, 4.2F, 0.03F, GOLD, 0.45F * life);
        cracks(vc, m, ground, s.seed(), 9, 3.9899998F, easeOut((float) Mth.m_14008_(t / 3.0, 0.0, 1.0)), life);
    }

    /**
     * Where the wielder's animated tip is at the given time, in world coordinates.
     * {@code null} when the wielder is not a player or the pose has no tip.
     */
    private static Vec3 tipWorld(Entity wielder, double time) {
        if (!(wielder instanceof Player p)) {
            return null;
        }
        Vector3f tip = JudgmentPresentation.tpTipAt(p, time);
        if (tip == null) {
            return null;
        }
        float partial = Minecraft.m_91087_().m_91296_();
        Vector3f w = JudgmentChoreo.toWorld(
            tip.mul(0.05859375F), Mth.m_14189_(partial, p.f_20884_, p.f_20883_));
        return p.m_20318_(partial).m_82520_(w.x, 1.40625 + w.y, w.z);
    }

    /** Fading marks on everything a strike hit, plus ground rings for the spin step. */
    private static void hit(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Hit h, double now) {
        double age = now - h.at();
        // The verdict (step 3) draws its own ground marks, so its hits draw nothing here.
        // Everything else fades linearly over 8 ticks.
        if (age > 8.0 || h.step() == 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float life = 1.0F - (float) (age / 8.0);
        boolean spin = h.step() == 4;
        if (spin) {
            // two expanding rings around the impact point
            float u = easeOut((float) Mth.m_14008_(age / 6.0, 0.0, 1.0));
            Vec3 X = new Vec3(1.0, 0.0, 0.0);
            Vec3 Z = new Vec3(0.0, 0.0, 1.0);
            JudgmentSpear.ring(vc, m, h.point(), X, Z, 1.0F + 3.2F * u, 0.06F + 0.12F * u, PALE,
                0.7F * (1.0F - u) * v.near(h.point(), 1.4F, 1.0F));
            JudgmentSpear.ring(vc, m, h.point().m_82520_(0.0, -1.8, 0.0), X, Z, 0.8F + 2.8F * u, 0.1F, GOLD, 0.45F * (1.0F - u));
        }
        for (int id : h.ids()) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null) {
                continue;
            }
            // the mark sits a little above the middle of the entity's height
            Vec3 at = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.55, 0.0);
            // The mark grows with the combo step: 0.4, 0.52 and 0.64 for steps 0 to 2, and 0.3 for
            // the spin.
            flare(vc, m, at, v.left, v.up, (spin ? 0.3F : 0.4F + 0.12F * h.step()) * life, life);
            JudgmentSpear.soft(vc, m, at, v.left, v.up, 0.6F * life, AMBER, 0.35F * life);
            if (age < 4.0) {
                for (int k = 0; k < 3; k++) {
                    // The hit time is part of the seed, so each hit gets its own sparks, which
                    // stay fixed for that hit.
                    long seed = id * 31L + k * 7 + (long) (h.at() * 3);
                    Vec3 off = new Vec3(hash(seed) - 0.5, hash(seed + 1) - 0.5, hash(seed + 2) - 0.5).m_82541_().m_82490_(0.5 + 0.5 * hash(seed + 3));
                    bolt(vc, m, v, at, at.m_82549_(off), seed, 0.008F, PALE, 0.8F * life, 3, 0.35);
                }
            }
        }
    }

    // --- charges -------------------------------------------------------------

    /** The point the charge gathers at, above the player. */
    private static Vec3 twirl(Player p, float partial) {
        return p.m_20318_(partial).m_82520_(0.0, 1.88, 0.0);
    }

    /** The translucent part of a charge: the cloud above and the wind spirals at the feet. */
    private static void chargeShade(VertexConsumer vc, Matrix4f m, View v, Player p, float c, double now, float partial) {
        double age = JudgmentPresentation.chargeAge(p.m_19879_(), now);
        // The cloud fades in over 8 ticks. The light in chargeLight fades in over 6.
        float in = smooth((float) Mth.m_14008_(age / 8.0, 0.0, 1.0));
        Vec3 feet = p.m_20318_(partial);
        // a cloud high above the player, spreading and thickening with the charge
        Vec3 sky = feet.m_82520_(0.0, 7.5, 0.0);
        // The radius goes from 1.5 at no charge to 4.5 at full charge.
        cloud(vc, m, v, sky, 1.5F + 3.0F * c, (float) (age * 0.03), 0.6F * in * (0.4F + 0.6F * c), p.m_19879_());
        // three wind spirals a third of a turn apart
        for (int i = 0; i < 3; i++) {
            double phase = age * (0.25 + 0.2 * c) + i * Math.PI * 2.0 / 3.0;
            // The spiral narrows from 2.6 to 0.7 at no charge, and from 1.8 to 0.7 at full charge.
            spiral(vc, m, v, feet.m_82520_(0.0, 0.1, 0.0), 2.6F - 0.8F * c, 0.7F, 1.6F, phase, WIND, 0.22F * in);
        }
    }

    /** The luminous part of a charge: rings, the glow under the cloud, and bolts falling in. */
    private static void chargeLight(VertexConsumer vc, Matrix4f m, View v, Player p, float c, double now, float partial) {
        double age = JudgmentPresentation.chargeAge(p.m_19879_(), now);
        float in = smooth((float) Mth.m_14008_(age / 6.0, 0.0, 1.0));
        boolean self = v.self == p;
        Vec3 feet = p.m_20318_(partial);
        Vec3 X = new Vec3(1.0, 0.0, 0.0);
        Vec3 Z = new Vec3(0.0, 0.0, 1.0);
        Vec3 hub = twirl(p, partial);
        if (!self) {
            // the wreath of light around the gathering point
            JudgmentSpear.ring(vc, m, hub, X, Z, 1.25F, 0.08F + 0.1F * c, GOLD, (0.15F + 0.35F * c) * in);
            JudgmentSpear.ring(vc, m, hub, X, Z, 1.0F, 0.5F, AMBER, 0.06F + 0.1F * c);
        }
        // a ring on the ground; at full charge a second one pulses inside it
        JudgmentSpear.ring(vc, m, feet.m_82520_(0.0, 0.05, 0.0), X, Z, 2.6F - 0.6F * c, 0.05F, GOLD, 0.35F * in);
        boolean full = c >= 1.0F;
        // The pulse swings between 0.5 and 1.0, with a period of about 12.6 ticks.
        float pulse = full ? 0.75F + 0.25F * Mth.m_14031_((float) age * 0.5F) : 1.0F;
        if (full) {
            JudgmentSpear.ring(vc, m, feet.m_82520_(0.0, 0.06, 0.0), X, Z, 2.0F, 0.12F, PALE, 0.5F * pulse);
        }
        Vec3 sky = feet.m_82520_(0.0, 7.5, 0.0);
        int bucket = (int) (age / 3.0);
        float life = 1.0F - frac((float) age / 3.0F);
        // a bolt from the cloud down to the gathering point, more often as the charge grows
        if (hash(p.m_19879_() * 13L + bucket) < 0.25F + 0.75F * c) {
            // In first person the bolt lands a block in front of the player and 2.6 up, instead of
            // on the hidden gathering point.
            Vec3 point = self ? feet.m_82520_(0.0, 2.6, 0.0).m_82549_(forward(p.m_146908_()).m_82490_(1.0)) : hub;
            Vec3 from = sky.m_82520_(
                (hash(bucket * 3L) - 0.5) * 3.0 * c, 0.0, (hash(bucket * 5L) - 0.5) * 3.0 * c
            );
            // a white core with an amber sheath
            bolt(vc, m, v, from, point, p.m_19879_() * 101L + bucket, 0.04F + 0.05F * c, WHITE, 0.9F * life * c, 8, 0.12);
            // This uses the same seed as the core, so the sheath follows exactly the same zigzag.
            bolt(vc, m, v, from, point, p.m_19879_() * 101L + bucket, 0.18F, AMBER, 0.3F * life * c, 8, 0.12);
        }
        // the glow under the cloud
        JudgmentSpear.soft(vc, m, sky.m_82520_(0.0, -0.4, 0.0), X, Z, 2.0F + 3.0F * c, DEEP, 0.25F * c * pulse);
        if (!self) {
            flare(vc, m, hub, v.left, v.up, 0.15F + 0.35F * c, (0.2F + 0.5F * c) * in * pulse);
        }
    }

    // --- the storm -----------------------------------------------------------

    /** The funnel's radius at relative height {@code h} (0 at the ground, 1 at the top). */
    private static double funnel(double radius, double h) {
        // The radius grows with height. With radius 4 it is 1.28 at the ground and 3.76 at the
        // top.
        return radius * (0.32 + 0.62 * Math.pow(h, 1.25));
    }

    /** The funnel's height from its power: 7–11 blocks. */
    private static float height(JudgmentClient.Storm s) {
        // This gives 7 blocks at power 0 and 11 at power 1.
        return 7.0F + 4.0F * s.power;
    }

    /**
     * The translucent part of a storm: the cloud, the debris and, for dark-wind families, the
     * banded funnel. Nothing is drawn once standing has dropped to 0.01.
     */
    private static void stormShade(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Storm s, double now, float partial) {
        float st = s.standing(now);
        if (st <= 0.01F) {
            return;
        }
        double age = s.age(now);
        Vec3 c = s.center(partial);
        // The height shrinks with standing only once a close time is set. While the storm is still
        // rising, standing changes only the opacity, not the height.
        float H = height(s) * (Double.isNaN(s.closeAt) ? 1.0F : st);
        double R = s.radius;

        // the cloud over the funnel
        cloud(vc, m, v, c.m_82520_(0.0, H + 0.8, 0.0), (float) R * 1.35F * (0.6F + 0.4F * st), (float) (age * 0.04), 0.75F * st, s.seed);

        // debris circling on the funnel surface
        stormDebris(vc, m, v, s, c, H, R, st, age);
        // Light-wind families skip their bands here, because stormLight draws those bands in the
        // additive pass. Drawing them in both places would duplicate them.
        if (!lightWind) {
            funnelBands(vc, m, v, s, now, c, H, R, st, age);
        }
    }

    /**
     * The funnel's body: bands stacked along its height, each turning around the axis,
     * the lower ones faster. Light-wind families draw these in the additive pass and
     * let them flicker.
     */
    private static void funnelBands(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Storm s, double now,
            Vec3 c, float H, double R, float st, double age) {
        int levels = 18;
        for (int i = 0; i < levels; i++) {
            double h = (i + 0.5) / levels;
            // the funnel builds up from the ground over its first ticks
            float rise = (float) Mth.m_14008_((s.age(now) / 8.0 - h * 0.8) * 3.0, 0.0, 1.0);
            if (rise <= 0.01F) {
                continue;
            }
            double y = c.f_82480_ + h * H;
            double r = funnel(R, h) * (0.75 + 0.25 * st);
            // The turn rate falls from 0.5 rad per tick at the ground to 0.2 at the top. The i *
            // 1.7 and seed terms keep the levels from lining up.
            double spin = age * (0.5 - 0.3 * h) + i * 1.7 + (s.seed % 7);
            // dust colour low down, dark wind higher up
            int tone = mix(DUST, WIND_DARK, (float) h);
            for (int k = 0; k < 4; k++) {
                double a0 = spin + k * (Math.PI / 2.0) + hash(s.seed + i * 3 + k) * 0.6;
                double span = 1.5 + 0.9 * hash(s.seed + i * 7 + k);
                float al = (0.34F + 0.16F * (float) (1.0 - h)) * rise * st;
                if (lightWind) {
                    // The flicker reseeds every 1.5 ticks, because age / 1.5 is truncated into the
                    // seed.
                    al *= 0.35F + 0.65F * hash(s.seed + i * 31 + k * 7 + (long) (age / 1.5) * 13);
                }
                band(vc, m, v, c.f_82479_, y, c.f_82481_, r, a0, span, 0.45 + 0.6 * h, k % 2 == 0 ? tone : WIND, al);
            }
            // an inner wall turning faster than the outer bands
            band(vc, m, v, c.f_82479_, y + 0.15, c.f_82481_, r * 0.86, spin * 1.35 + 1.0, 2.4, 0.35 + 0.4 * h, WIND_DARK, 0.22F * rise * st);
            // a thin band of dust on every third level
            if (i % 3 == 0) {
                band(vc, m, v, c.f_82479_, y + 0.2, c.f_82481_, r * 1.1, spin * 1.1 + 2.0, 1.1, 0.16, DUST, 0.35F * rise * st);
            }
        }
    }

    /** Debris: soft flakes circling on the funnel surface, and dust spirals at its foot. */
    private static void stormDebris(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Storm s, Vec3 c,
            float H, double R, float st, double age) {
        // Each flake keeps its own height, radius and phase from its hash. Only time moves it.
        for (int k = 0; k < 60; k++) {
            double h = hash(s.seed + k * 11);
            double y = c.f_82480_ + 0.3 + h * H * 0.8;
            double r = funnel(R, h) * (0.85 + 0.3 * hash(s.seed + k * 3));
            double a = age * (0.5 - 0.3 * h) * 1.15 + hash(s.seed + k * 5) * Math.PI * 2.0;
            Vec3 at = new Vec3(c.f_82479_ + Math.cos(a) * r, y + Math.sin(age * 0.3 + k) * 0.25,
                c.f_82481_ + Math.sin(a) * r);
            float size = 0.07F + 0.1F * hash(s.seed + k * 17);
            soft(vc, m, at, v.left, v.up, size, k % 3 == 0 ? CLOUD : DUST, 0.85F * st * v.near(at, 1.8F, 1.0F));
        }
        // rolling dust at the foot
        for (int k = 0; k < 4; k++) {
            double phase = age * 0.35 + k * (Math.PI / 2.0);
            spiral(vc, m, v, c.m_82520_(0.0, 0.08, 0.0), (float) R + 0.8F, (float) funnel(R, 0.0) * 0.9F, 2.4F, phase, DUST, 0.3F * st);
        }
    }

    /**
     * The storm's light: the opening flash, the family's own shapes, the rings and bands
     * on the funnel, the strikes on their targets, and the closing strike with its marks.
     */
    private static void stormLight(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Storm s, double now, float partial) {
        double age = s.age(now);
        float st = s.standing(now);
        Vec3 c = s.center(partial);
        float H = height(s);
        double R = s.radius;
        Vec3 X = new Vec3(1.0, 0.0, 0.0);
        Vec3 Z = new Vec3(0.0, 0.0, 1.0);
        // the opening: a spreading ring and one bolt down the axis
        if (age < 14.0) {
            // The opening runs 14 ticks; the bolt down the axis lasts the first 6 of them.
            float u = (float) (age / 14.0);
            JudgmentSpear.ring(vc, m, c.m_82520_(0.0, 0.06, 0.0), X, Z, 0.5F + (float) R * 1.2F * easeOut(u), 0.1F + 0.3F * u, PALE, 0.9F * (1.0F - u) * (1.0F - u));
            if (age < 6.0) {
                bolt(vc, m, v, c.m_82520_(0.0, H + 1.0F, 0.0), c, s.seed, 0.2F, WHITE, (float) (1.0 - age / 6.0), 10, 0.08);
            }
        }

        if (st > 0.01F && lightWind) {
            // light-wind families draw their funnel here, as light
            funnelBands(vc, m, v, s, now, c, H * (Double.isNaN(s.closeAt) ? 1.0F : st), R, st * 0.8F, age);
        }
        if (st > 0.01F) {
            familyStorm(vc, m, v, s, now, c, H, R, st, age);
        }
        if (st > 0.01F) {
            // rings on the ground around the funnel
            JudgmentSpear.ring(vc, m, c.m_82520_(0.0, 0.05, 0.0), X, Z, (float) (R + 1.25), 0.04F, GOLD, 0.3F * st);
            JudgmentSpear.ring(vc, m, c.m_82520_(0.0, 0.05, 0.0), X, Z, (float) (R * 0.42), 0.03F, AMBER, 0.25F * st);
            int levels = 13;
            for (int i = 1; i < levels; i += 3) {
                double h = (i + 0.5) / levels;
                double y = c.f_82480_ + h * H * (Double.isNaN(s.closeAt) ? 1.0 : st);
                double r = funnel(R, h) * 0.98;
                double spin = age * (0.5 - 0.3 * h) * 1.05 + i * 2.3;
                band(vc, m, v, c.f_82479_, y, c.f_82481_, r, spin, 0.7, 0.04, GOLD, 0.35F * st);
            }
            // short bolts between points on the funnel wall, re-seeded every three ticks
            int bucket = (int) (age / 3.0);
            // A sawtooth from 1 down towards 0 within each 3-tick bucket, so each new pair of
            // bolts starts bright.
            float life = 1.0F - frac((float) age / 3.0F);
            for (int i = 0; i < 2; i++) {
                long seed = s.seed * 7 + bucket * 13 + i;
                double h0 = 0.15 + 0.6 * hash(seed);
                double h1 = h0 + 0.15 + 0.2 * hash(seed + 1);
                double a0 = hash(seed + 2) * Math.PI * 2.0;
                double a1 = a0 + 0.5 + hash(seed + 3);
                Vec3 p0 = new Vec3(c.f_82479_ + Math.cos(a0) * funnel(R, h0), c.f_82480_ + h0 * H, c.f_82481_ + Math.sin(a0) * funnel(R, h0));
                Vec3 p1 = new Vec3(c.f_82479_ + Math.cos(a1) * funnel(R, h1), c.f_82480_ + h1 * H, c.f_82481_ + Math.sin(a1) * funnel(R, h1));
                bolt(vc, m, v, p0, p1, seed, 0.03F, PALE, 0.75F * life * st, 6, 0.2);
            }
            // the glow at the top brightens with each recent strike
            float lit = 0.0F;
            for (JudgmentClient.Bolt b : s.bolts) {
                double t = now - b.at();
                if (t >= 0.0 && t < 6.0) {
                    // The glow follows the most recent strike, at 1 just after it and fading to 0
                    // over 6 ticks. Several strikes do not add up.
                    lit = Math.max(lit, (float) (1.0 - t / 6.0));
                }
            }
            JudgmentSpear.soft(vc, m, c.m_82520_(0.0, H + 0.4, 0.0), X, Z, (float) R * 1.1F, AMBER, (0.12F + 0.4F * lit) * st);
        }

        // the strikes: from above the funnel down to each target, with a flare and a ring
        for (JudgmentClient.Bolt b : s.bolts) {
            double t = now - b.at();
            if (t < 0.0 || t > 12.0) {
                continue;
            }
            // This flash value is not used below; each strike's look comes from strikeDown's own
            // timeline.
            float flash = t < 1.0 ? 1.0F : t < 2.0 ? 0.3F : t < 3.0 ? 0.8F : (float) Math.max(0.0, 1.0 - (t - 3.0) / 2.5);
            float life = 1.0F - (float) (t / 12.0);
            for (int i = 0; i < b.feet().length; i++) {
                Vec3 f = b.feet()[i];
                long seed = s.seed * 31 + b.wave() * 17 + i;
                // each strike starts at the top of the funnel, halfway out towards its target
                Vec3 top = new Vec3(c.f_82479_ + (f.f_82479_ - c.f_82479_) * 0.5,
                    c.f_82480_ + H + 0.6, c.f_82481_ + (f.f_82481_ - c.f_82481_) * 0.5);
                // The strike lands at half the target's height. The heights array is indexed in
                // step with feet, so it must be at least as long.
                Vec3 hitAt = f.m_82520_(0.0, b.heights()[i] * 0.5, 0.0);
                if (family == 3) {
                    // family 3 strikes straight down from high above the target
                    top = hitAt.m_82520_(0.0, 60.0, 0.0);
                }
                strikeDown(vc, m, v, top, hitAt, seed, (float) t, 1.0F, X);
                flare(vc, m, hitAt, v.left, v.up, 0.8F * life, life * v.near(hitAt, 1.0F, 1.0F));
                // a pale ring spreading from the target's feet
                float u = easeOut((float) Mth.m_14008_(t / 8.0, 0.0, 1.0));
                JudgmentSpear.ring(vc, m, f.m_82520_(0.0, 0.06, 0.0), X, Z, 0.3F + 1.4F * u, 0.05F, PALE, 0.7F * (1.0F - u));
            }
        }

        // the closing strike and the marks it leaves
        if (!Double.isNaN(s.closeAt)) {
            double t = now - s.closeAt;
            if (t >= 0.0 && t < 28.0) {
                float flash = t < 1.5 ? 1.0F : t < 2.5 ? 0.35F : t < 4.0 ? 0.9F : (float) Math.max(0.0, 1.0 - (t - 4.0) / 4.0);
                if (flash > 0.01F) {
                    Vec3 top = c.m_82520_(0.0, H + 4.0F, 0.0);
                    strikeDown(vc, m, v, top, c, s.seed * 5, (float) t, 3.0F, X);
                    // family 0 adds four bolts racing out over the ground
                    for (int i = 0; i < 4 && family == 0; i++) {
                        double a = i * (Math.PI / 2.0) + s.seed % 5;
                        Vec3 to = c.m_82520_(Math.cos(a) * R * 0.8, 0.5, Math.sin(a) * R * 0.8);
                        bolt(vc, m, v, c.m_82520_(0.0, H * 0.6, 0.0), to, s.seed * 11 + i, 0.08F, PALE, 0.7F * flash, 7, 0.2);
                    }
                    JudgmentSpear.soft(vc, m, c.m_82520_(0.0, 1.0, 0.0), v.left, v.up, (float) R, AMBER, 0.5F * flash);
                }
                float u = easeOut((float) Mth.m_14008_(t / 12.0, 0.0, 1.0));
                float life = 1.0F - (float) Mth.m_14008_(t / 28.0, 0.0, 1.0);
                // a pale ring spreading from the centre
                JudgmentSpear.ring(vc, m, c.m_82520_(0.0, 0.07, 0.0), X, Z, 0.8F + (float) R * 1.7F * u, 0.15F + 0.5F * u, PALE, 0.9F * (1.0F - u) * (1.0F - u));
                // a gold ring following it
                JudgmentSpear.ring(vc, m, c.m_82520_(0.0, 0.06, 0.0), X, Z, (float) R * (0.4F + 0.9F * u), 0.08F, GOLD, 0.6F * (1.0F - u));
                // cracks spreading over the ground
                cracks(vc, m, c.m_82520_(0.0, 0.05, 0.0), s.seed, 14, (float) R * 1.1F, easeOut((float) Mth.m_14008_(t / 3.0, 0.0, 1.0)), life);
                // and a small ring at every closed point
                for (Vec3 at : s.closed) {
                    JudgmentSpear.ring(vc, m, at.m_82520_(0.0, 0.06, 0.0), X, Z, 0.3F + 1.2F * u, 0.06F, PALE, 0.8F * (1.0F - u));
                }
            }
        }
    }

    /**
     * A strike from {@code top} down to {@code at}; its shape depends on the family.
     * {@code side} is the horizontal direction used for sideways features.
     */
    private static void strikeDown(VertexConsumer vc, Matrix4f m, View v, Vec3 top, Vec3 at, long seed, float t,
            float scale, Vec3 side) {
        Vec3 X = new Vec3(1.0, 0.0, 0.0);
        Vec3 Z = new Vec3(0.0, 0.0, 1.0);
        // Full until 1.2 ticks, then 0.35 until 2.2, then 0.85 until 3.4, then a linear fade to 0
        // at 6.4. This gives the double flicker of a lightning flash.
        float flash = t < 1.2 ? 1.0F : t < 2.2 ? 0.35F : t < 3.4 ? 0.85F : (float) Math.max(0.0, 1.0 - (t - 3.4) / 3.0);
        // The shape depends on the static family, so the caller must call use for the owning
        // source before drawing a strike.
        switch (family) {
            case 1:
                // a straight shaft with a lens of ribbons opening across the landing
                {
                    float a = (float) Math.exp(-t / 3.0);
                    JudgmentSpear.taper(vc, m, top, at, 0.03F * scale, 0.12F * scale, WHITE, 0.5F * a, 0.95F * a, v.eye);
                    JudgmentSpear.taper(vc, m, top, at, 0.2F * scale, 0.6F * scale, GOLD, 0.2F * a, 0.5F * a, v.eye);
                    float u = easeOut(Mth.m_14036_(t / 4.0F, 0.0F, 1.0F));
                    Vec3 g = at.m_82520_(0.0, 0.08, 0.0);
                    for (int i = 0; i < 16; i++) {
                        double x0 = -1.0 + 2.0 * i / 16;
                        double x1 = -1.0 + 2.0 * (i + 1) / 16;
                        // The lens half-height follows (1 - x^2)^0.85. It peaks at 0.45 * scale at
                        // the centre and is 0 at both ends, x = -1 and x = 1.
                        double h0 = Math.pow(Math.max(0.0, 1.0 - x0 * x0), 0.85) * 0.45 * scale * u;
                        double h1 = Math.pow(Math.max(0.0, 1.0 - x1 * x1), 0.85) * 0.45 * scale * u;
                        // The offset is side crossed with up, which is horizontal and
                        // perpendicular to side. Side must be non-vertical and non-zero, or the
                        // normalised offset is undefined.
                        JudgmentSpear.ribbon(vc, m, g.m_82549_(side.m_82490_(x0 * scale)).m_82520_(0, 0, 0).m_82549_(side.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(h0)),
                            g.m_82549_(side.m_82490_(x1 * scale)).m_82549_(side.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(h1)),
                            0.05F * scale, GOLD, 0.9F * a, v.eye);
                        JudgmentSpear.ribbon(vc, m, g.m_82549_(side.m_82490_(x0 * scale)).m_82546_(side.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(h0)),
                            g.m_82549_(side.m_82490_(x1 * scale)).m_82546_(side.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(h1)),
                            0.05F * scale, GOLD, 0.9F * a, v.eye);
                    }
                    JudgmentSpear.soft(vc, m, g, v.left, v.up, 0.9F * scale, GOLD, 0.6F * a);
                }
                break;
            case 2:
                // a falling head for two ticks, then a burst at the landing
                {
                    float fall = (float) Mth.m_14008_(t / 2.0, 0.0, 1.0);
                    // The head accelerates because it moves with fall squared. At 1 tick it has
                    // covered a quarter of the way; at 2 ticks it lands.
                    Vec3 head = top.m_165921_(at, fall * fall);
                    if (t < 2.0) {
                        // the trail behind the falling head
                        JudgmentSpear.taper(vc, m, top.m_165921_(head, 0.3), head, 0.05F * scale, 0.5F * scale, AMBER, 0.0F, 0.8F, v.eye);
                        JudgmentSpear.taper(vc, m, top.m_165921_(head, 0.6), head, 0.02F * scale, 0.25F * scale, WHITE, 0.0F, 0.9F, v.eye);
                        JudgmentSpear.soft(vc, m, head, v.left, v.up, 0.6F * scale, PALE, 0.9F);
                        // While the head is still falling, this break leaves the switch before any
                        // burst is drawn.
                        break;
                    }
                    // the burst: a glow and eight rays spreading out
                    float b = (float) Math.exp(-(t - 2.0F) / 3.0);
                    JudgmentSpear.soft(vc, m, at.m_82520_(0.0, 0.5, 0.0), v.left, v.up, 1.6F * scale, GOLD, 0.7F * b);
                    JudgmentSpear.soft(vc, m, at.m_82520_(0.0, 0.5, 0.0), v.left, v.up, 0.7F * scale, WHITE, 0.9F * b);
                    for (int i = 0; i < 8; i++) {
                        double a = i * (Math.PI / 4.0) + hash(seed + i) * 0.5;
                        Vec3 to = at.m_82520_(Math.cos(a) * scale * (0.8 + 1.2 * (1.0F - b)), 0.4 + hash(seed + i * 3) * scale,
                            Math.sin(a) * scale * (0.8 + 1.2 * (1.0F - b)));
                        JudgmentSpear.taper(vc, m, at, to, 0.02F * scale, 0.12F * scale, AMBER, 0.0F, 0.8F * b, v.eye);
                    }
                }
                break;
            case 3:
                // a straight beam with a widening hexagon on the ground
                {
                    float a = 1.0F - Mth.m_14036_((t - 3.0F) / 4.0F, 0.0F, 1.0F);
                    float w = 0.08F * scale * (0.6F + 0.4F * flash);
                    JudgmentSpear.taper(vc, m, top, at, w * 3.0F, w * 3.0F, AMBER, 0.25F * a, 0.4F * a, v.eye);
                    JudgmentSpear.taper(vc, m, top, at, w * 1.0F, w * 1.0F, WHITE, 0.8F * a, 0.95F * a, v.eye);
                    float u = easeOut(Mth.m_14036_(t / 6.0F, 0.0F, 1.0F));
                    for (int i = 0; i < 6; i++) {
                        double a0 = i * Math.PI / 3.0 + Math.PI / 6.0, a1 = a0 + Math.PI / 3.0;
                        double r = (0.4 + 1.2 * u) * scale;
                        Vec3 p0 = at.m_82520_(Math.cos(a0) * r, 0.06, Math.sin(a0) * r);
                        Vec3 p1 = at.m_82520_(Math.cos(a1) * r, 0.06, Math.sin(a1) * r);
                        JudgmentSpear.ribbon(vc, m, p0, p1, 0.04F * scale, GOLD, 0.8F * (1.0F - u), v.eye);
                    }
                    JudgmentSpear.soft(vc, m, at.m_82520_(0.0, 0.3, 0.0), v.left, v.up, 0.9F * scale, GOLD, 0.6F * a);
                }
                break;
            default: {
                // Only the jagged bolt ends with its flash. The other families fade on their own
                // exponential or linear curves.
                if (flash <= 0.01F) {
                    return;
                }
                // a jagged bolt with a white core, an amber sheath and a glow along it;
                // large strikes add two side forks
                bolt(vc, m, v, top, at, seed, 0.055F * scale, WHITE, flash, 11, 0.09);
                bolt(vc, m, v, top, at, seed, 0.14F * scale, AMBER, 0.35F * flash, 11, 0.09);
                glowAlong(vc, m, v, top, at, 0.5F * scale, AMBER, 0.15F * flash);
                // Only large strikes get side forks. The closing strike at 3.0 and the verdict at
                // 2.2 get them; storm target strikes at 1.0 do not.
                if (scale > 1.5F) {
                    bolt(vc, m, v, at.m_82520_(0.0, 9.0, 0.0), at.m_82549_(side.m_82490_(2.4)).m_82520_(0.0, 2.5, 0.0), seed * 23, 0.05F, PALE, 0.6F * flash, 5, 0.25);
                    bolt(vc, m, v, at.m_82520_(0.0, 14.0, 0.0), at.m_82549_(side.m_82490_(-2.8)).m_82520_(0.0, 4.0, 0.0), seed * 29, 0.05F, PALE, 0.5F * flash, 5, 0.25);
                }
                JudgmentSpear.soft(vc, m, at.m_82520_(0.0, 0.6, 0.0), v.left, v.up, 1.1F * scale, AMBER, 0.5F * flash);
                break;
            }
        }
    }

    /** Each family's own additions to the storm. */
    private static void familyStorm(VertexConsumer vc, Matrix4f m, View v, JudgmentClient.Storm s, double now,
            Vec3 c, float H, double R, float st, double age) {
        Vec3 X = new Vec3(1.0, 0.0, 0.0);
        Vec3 Z = new Vec3(0.0, 0.0, 1.0);
        switch (family) {
            case 1:
                // a gold lens above the funnel, with strokes down to each fresh strike
                {
                    Vec3 e = c.m_82520_(0, H + 0.4, 0);
                    float r = (float) R * 0.5F;
                    for (int i = 0; i < 24; i++) {
                        double x0 = -1.0 + 2.0 * i / 24, x1 = -1.0 + 2.0 * (i + 1) / 24;
                        double h0 = Math.pow(Math.max(0, 1 - x0 * x0), .85) * r * .45, h1 = Math.pow(Math.max(0, 1 - x1 * x1), .85) * r * .45;
                        for (int sgn = -1; sgn <= 1; sgn += 2) {
                            JudgmentSpear.ribbon(vc, m, e.m_82520_(x0 * r, 0, sgn * h0), e.m_82520_(x1 * r, 0, sgn * h1), 0.12F, GOLD, 0.9F * st, v.eye);
                        }
                    }
                    JudgmentSpear.ring(vc, m, e, X, Z, r * 0.3F, 0.08F, PALE, 0.8F * st);
                    JudgmentSpear.soft(vc, m, e.m_82492_(0, .2, 0), X, Z, r * 0.9F, GOLD, 0.35F * st);
                    for (JudgmentClient.Bolt b : s.bolts) {
                        double t = now - b.at();
                        if (t < 0 || t > 6) {
                            continue;
                        }
                        for (Vec3 f : b.feet()) {
                            JudgmentSpear.taper(vc, m, e, f.m_82520_(0, 1.0, 0), 0.05F, 0.12F, GOLD, 0.4F * (float) (1.0 - t / 6.0), (0.6F * (float) (1 - t / 6)), v.eye);
                        }
                    }
                    break;
                }
            case 2:
                // sparks rising along the funnel
                for (int k = 0; k < 50; k++) {
                    float u = frac((float) (age * 0.03) + hash(s.seed + k * 7));
                    double h = u;
                    double r = funnel(R, h) * (0.8 + 0.3 * hash(s.seed + k * 3));
                    double a = age * (0.6 - 0.3 * h) + hash(s.seed + k * 5) * Math.PI * 2.0;
                    Vec3 at = new Vec3(c.f_82479_ + Math.cos(a) * r, c.f_82480_ + h * H, c.f_82481_ + Math.sin(a) * r);
                    Vec3 back = new Vec3(c.f_82479_ + Math.cos(a - 0.2) * r, c.f_82480_ + h * H - 0.3, c.f_82481_ + Math.sin(a - 0.2) * r);
                    JudgmentSpear.taper(vc, m, back, at, 0.01F, .08F, k % 3 == 0 ? PALE : GOLD, 0, 0.9F * st * Mth.m_14031_(u * (float) Math.PI) * v.near(at, 1.4F, 1), v.eye);
                }
                JudgmentSpear.soft(vc, m, c.m_82520_(0, 1.0, 0), v.left, v.up, (float) R * 0.9F, AMBER, 0.3F * st);
                break;
            case 3:
                // hexagons climbing the funnel, and straight ribs from foot to top
                for (int k = 0; k < 5; k++) {
                    double h = frac((float) (age * .02 + k / 5.0)), r = funnel(R, h) * 1.02, y = c.f_82480_ + h * H;
                    double turn = age * .02 * (k % 2 == 0 ? 1 : -1);
                    for (int i = 0; i < 6; i++) {
                        double a0 = turn + i * Math.PI / 3, a1 = a0 + Math.PI / 3;
                        Vec3 p0 = new Vec3(c.f_82479_ + Math.cos(a0) * r, y, c.f_82481_ + Math.sin(a0) * r);
                        Vec3 p1 = new Vec3(c.f_82479_ + Math.cos(a1) * r, y, c.f_82481_ + Math.sin(a1) * r);
                        JudgmentSpear.ribbon(vc, m, p0, p1, 0.05F, PALE, 0.6F * st * (float) Math.sin(h * Math.PI) * v.near(p0, 1.4F, 1), v.eye);
                    }
                }
                for (int i = 0; i < 8; i++) {
                    double a = age * .08 + i * Math.PI / 4, r = funnel(R, .5) * 1.05;
                    Vec3 b0 = new Vec3(c.f_82479_ + Math.cos(a) * funnel(R, 0), c.f_82480_, c.f_82481_ + Math.sin(a) * funnel(R, 0)),
                        b1 = new Vec3(c.f_82479_ + Math.cos(a) * funnel(R, 1), c.f_82480_ + H, c.f_82481_ + Math.sin(a) * funnel(R, 1));
                    JudgmentSpear.ribbon(vc, m, b0, b1, 0.04F, GOLD, 0.45F * st * v.near(b0.m_165921_(b1, .3), 1.4F, 1), v.eye);
                }
                break;
            default:
                break;
        }
    }

    // --- primitives ----------------------------------------------------------

    /**
     * A flare. Family 0 uses {@link JudgmentSpear#star}; the others draw two soft glows
     * with two thin rays across and two down.
     */
    private static void flare(VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 left, Vec3 up, float size, float strength) {
        // Family 0 hands the strength test to JudgmentSpear.star; the other families skip drawing
        // below 0.01.
        if (family == 0) {
            JudgmentSpear.star(vc, m, at, left, up, size, strength);
            return;
        }
        if (strength <= 0.01F) {
            return;
        }
        JudgmentSpear.soft(vc, m, at, left, up, size * 0.5F, WHITE, 0.85F * strength);
        JudgmentSpear.soft(vc, m, at, left, up, size * 1.3F, GOLD, 0.35F * strength);
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The side rays are 3.2 * size long, and the vertical rays 1.5 * size.
        JudgmentSpear.taper(vc, m, at.m_82546_(left.m_82490_(size * 3.2)), at, size * 0.004F, size * 0.03F, PALE, 0.0F, 0.85F * strength, eye);
        JudgmentSpear.taper(vc, m, at.m_82549_(left.m_82490_(size * 3.2)), at, size * 0.004F, size * 0.03F, PALE, 0.0F, 0.85F * strength, eye);
        JudgmentSpear.taper(vc, m, at.m_82546_(up.m_82490_(size * 1.5)), at, size * 0.004F, size * 0.04F, WHITE, 0.0F, 0.9F * strength, eye);
        JudgmentSpear.taper(vc, m, at.m_82549_(up.m_82490_(size * 1.5)), at, size * 0.004F, size * 0.04F, WHITE, 0.0F, 0.9F * strength, eye);
    }

    /** A rolling mass of cloud: irregular puffs around a center, slowly turning. */
    private static void cloud(VertexConsumer vc, Matrix4f m, View v, Vec3 at, float radius, float turn, float alpha, long seed) {
        if (alpha <= 0.01F) {
            return;
        }
        int n = 26;
        for (int i = 0; i < n; i++) {
            float u = hash(seed * 31 + i * 7);
            float w = hash(seed * 17 + i * 13);
            double a = turn * (1.2 - 0.6 * u) + w * Math.PI * 2.0;
            // Taking the square root of u spreads the puffs evenly over the disc. The inner puffs,
            // with smaller u, also turn faster, sit lower and are more opaque.
            double r = radius * Math.sqrt(u);
            Vec3 p = at.m_82520_(Math.cos(a) * r, (hash(seed + i * 3) - 0.5) * 0.9 - 0.4 * (1.0F - u), Math.sin(a) * r);
            // The 0.6 floor keeps puffs visible when the radius is small.
            float size = radius * (0.32F + 0.28F * hash(seed + i * 5)) + 0.6F;
            int rgb = i % 4 == 0 ? CLOUD_LIT : CLOUD;
            JudgmentSpear.soft(vc, m, p, v.left, v.up, size, rgb, alpha * (0.55F + 0.3F * (1.0F - u)));
        }
    }

    /** One band of the vortex: a soft curved ribbon around the axis, fading at both ends. */
    private static void band(VertexConsumer vc, Matrix4f m, View v, double x, double y, double z, double r,
            double a0, double span, double width, int rgb, float alpha) {
        if (alpha <= 0.005F) {
            return;
        }
        // 13 points give 12 quads.
        int n = 12;
        Vec3 pb = null;
        Vec3 pt = null;
        float pa = 0;
        for (int k = 0; k <= n; k++) {
            float f = (float) k / n;
            double a = a0 + span * f;
            double wobble = Math.sin(a * 3.0 + y) * 0.08;
            Vec3 mid = new Vec3(x + Math.cos(a) * r, y + wobble, z + Math.sin(a) * r);
            // a ribbon tapering at the ends
            float w = (float) width * (0.4F + 0.6F * Mth.m_14031_(f * (float) Math.PI));
            Vec3 bottom = mid.m_82520_(0.0, -w * 0.5, 0.0);
            // The top edge leans outward by a quarter of the width.
            Vec3 top = mid.m_82520_(Math.cos(a) * w * 0.25, w * 0.5, Math.sin(a) * w * 0.25);
            float al = alpha * Mth.m_14031_(f * (float) Math.PI) * v.near(mid, 1.6F, 1.4F);
            if (pb != null) {
                // The bottom edge is at full alpha and the top at 40%, so each band fades upward.
                quad(vc, m, pb, bottom, top, pt, rgb, pa, al, al * 0.4F, pa * 0.4F);
            }
            pb = bottom;
            pt = top;
            pa = al;
        }
    }

    /**
     * A flat ribbon along a rising spiral, winding from one radius to another and
     * fading at both ends.
     *
     * @param from radius at the start of the spiral
     * @param to   radius at the end
     * @param turns the angle it sweeps, in radians
     */
    private static void spiral(VertexConsumer vc, Matrix4f m, View v, Vec3 c, float from, float to,
            float turns, double phase, int rgb, float alpha) {
        int n = 16;
        Vec3 prev = null;
        float prevA = 0;
        for (int k = 0; k <= n; k++) {
            float f = (float) k / n;
            double r = Mth.m_14179_(f, from, to);
            double a = phase + f * turns;
            // The spiral rises 0.3 over its length, starting 0.05 above c.
            Vec3 p = c.m_82520_(Math.cos(a) * r, 0.05 + f * 0.3, Math.sin(a) * r);
            float al = alpha * Mth.m_14031_(f * (float) Math.PI) * v.near(p, 1.4F, 1.0F);
            if (prev != null) {
                // widen the segment horizontally, perpendicular to its direction
                Vec3 side = p.m_82546_(prev).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(0.06 + 0.06 * f);
                quad(vc, m, prev.m_82546_(side), p.m_82546_(side), p.m_82549_(side), prev.m_82549_(side), rgb, prevA, al, al, prevA);
            }
            prev = p;
            prevA = al;
        }
    }

    /**
     * Cracks on the ground: jagged gold ribbons radiating from a centre, narrowing and
     * fading towards their ends.
     *
     * @param count  number of cracks
     * @param length reach in blocks
     * @param grow   0 → 1, how far the cracks have spread
     * @param life   overall fade
     */
    private static void cracks(VertexConsumer vc, Matrix4f m, Vec3 c, long seed, int count, float length,
            float grow, float life) {
        if (life <= 0.01F) {
            return;
        }
        for (int k = 0; k < count; k++) {
            double a = k * (Math.PI * 2.0) / count + (hash(seed + k) - 0.5) * 0.5;
            // With grow at 0, every point sits at the centre. Each crack is between 55% and 100%
            // of length.
            float len = length * (0.55F + 0.45F * hash(seed + k * 3)) * grow;
            // a jagged crack of four segments
            Vec3 prev = c;
            int segs = 4;
            for (int i = 1; i <= segs; i++) {
                double bend = (hash(seed + k * 11 + i) - 0.5) * 0.5;
                Vec3 next = c.m_82520_(Math.cos(a + bend) * len * i / segs, 0.02, Math.sin(a + bend) * len * i / segs);
                // The width narrows along the crack: 0.056, 0.042, 0.028 and 0.014.
                float w = 0.07F * (1.0F - (float) i / (segs + 1));
                Vec3 side = next.m_82546_(prev).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(w);
                float a0 = life * (1.0F - (float) (i - 1) / segs * 0.6F);
                float a1 = life * (1.0F - (float) i / segs * 0.6F);
                quad(vc, m, prev.m_82546_(side), next.m_82546_(side), next.m_82549_(side), prev.m_82549_(side),
                    GOLD, a0, a1, a1, a0);
                prev = next;
            }
        }
    }

    /**
     * A jagged lightning ribbon from {@code a} to {@code b}, offset perpendicular by a
     * per-node random amount so it zigzags between the two points.
     *
     * @param jag jaggedness relative to the total length (0 → straight)
     */
    private static void bolt(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b, long seed,
            float width, int rgb, float alpha, int n, double jag) {
        if (alpha <= 0.01F) {
            return;
        }
        Vec3 along = b.m_82546_(a);
        double len = along.m_82553_();
        // A zero-length segment has no direction to build the zigzag from, so it is skipped.
        if (len < 0.001) {
            return;
        }
        Vec3[] axes = across(along.m_82490_(1.0 / len));
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            Vec3 next = a.m_82549_(along.m_82490_(t));
            if (i < n) {
                // Only inner nodes move, so both ends stay on a and b. Each axis moves up to ±0.5
                // * len * jag; for example, len 10 with jag 0.1 gives up to ±0.5 blocks.
                next = next.m_82549_(axes[0].m_82490_((hash(seed * 5 + i) - 0.5) * len * jag))
                    .m_82549_(axes[1].m_82490_((hash(seed * 7 + i) - 0.5) * len * jag));
            }
            float al = alpha * v.near(next, 0.8F, 0.8F);
            JudgmentSpear.ribbon(vc, m, prev, next, width, rgb, al, v.eye);
            prev = next;
        }
    }

    /** Soft glows spaced along a segment. */
    private static void glowAlong(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b, float radius,
            int rgb, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }
        // Glows are spaced about 0.9 radius apart, with at least 4. A 20-block segment with radius
        // 0.5 gets 45.
        int n = Math.max(3, (int) (a.m_82554_(b) / (radius * 0.9)));
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.m_165921_(b, (double) i / n);
            JudgmentSpear.soft(vc, m, p, v.left, v.up, radius, rgb, alpha * v.near(p, 1.0F, 1.0F));
        }
    }

    /** Two unit vectors perpendicular to {@code dir}. */
    private static Vec3[] across(Vec3 dir) {
        Vec3 a = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // When dir is almost vertical, crossing it with up gives almost nothing, so the X axis is
        // used instead.
        if (a.m_82556_() < 1.0E-4) {
            a = dir.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        a = a.m_82541_();
        return new Vec3[]{a, dir.m_82537_(a).m_82541_()};
    }

    /**
     * Passes straight through to JudgmentSpear.soft.
     */
    private static void soft(VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 left, Vec3 up, float r, int rgb, float alpha) {
        JudgmentSpear.soft(vc, m, at, left, up, r, rgb, alpha);
    }

    /**
     * One quad in a single 0xRRGGBB colour, with its own alpha at each corner. Corners are emitted
     * in the order given.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3,
            int rgb, float alpha0, float alpha1, float alpha2, float alpha3) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int bl = rgb & 255;
        vertex(vc, m, corner0, r, g, bl, alpha0);
        vertex(vc, m, corner1, r, g, bl, alpha1);
        vertex(vc, m, corner2, r, g, bl, alpha2);
        vertex(vc, m, corner3, r, g, bl, alpha3);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int blue, float alpha) {
        // Alpha is scaled to 0–255 and clamped, so 1.2 becomes 306 and is then stored as 255.
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_6122_(r, g, blue, Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255))
            .m_5752_();
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel, with t clamped to 0..1. Mixing 0x000000 and
     * 0xFFFFFF at 0.5 gives 0x808080.
     */
    private static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        return r << 16 | g << 8 | b;
    }

    /** Cheap stable hash in [0,1). */
    private static float hash(long n) {
        long x = n * 0x9E3779B97F4A7C15L + 7146057691288625177L;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        // The top 24 bits are divided by 2^24, so the largest result is (2^24 - 1) / 2^24 and 1.0
        // is never returned.
        return (x >>> 40) / (float) (1 << 24);
    }

    /**
     * Also works for negatives: frac(-0.25) is 0.75.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625, and 0.5 stays 0.5.
     */
    private static float smooth(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 gives 0.875.
     */
    private static float easeOut(float v) {
        float u = 1.0F - Mth.m_14036_(v, 0.0F, 1.0F);
        return 1.0F - u * u * u;
    }

    /** This file's own translucent render type for the wind. */
    private static final class Types extends RenderType {
        /**
         * Only subclassing gives access to RenderType's protected builders. No instance of this
         * class is ever created.
         */
        private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format, VertexFormat.Mode mode,
                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * A translucent quad type with position and colour, sorted on upload because blending with
         * alpha depends on draw order.
         */
        static RenderType shade() {
            return m_173215_("judgment_wind", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false,
                true, CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
