/*
 * Draws the blade's glowing trail and the per-move bursts as position-and-colour quads in one
 * custom render type. render runs at the AFTER_WEATHER stage and walks nearby players who hold the
 * blade and have a performance. For each of them it builds a camera-relative sampler, sweeps the
 * trail with sheet and adds the bursts with accents, drawing into its own BUFFERS batch, which it
 * ends only if some player was drawn. firstPerson does the same for the viewmodel, but into the
 * caller's buffers, in viewmodel space and with near-plane clipping, and it never ends a batch.
 * All geometry ends in vertex, which transforms each point by the given matrix and clamps alpha.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Tianshu blade's glowing trail and its move bursts, drawn in one render type, both for
 * other players in the world and for the first-person viewmodel.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
final class TianshuBladeFx {

    /**
     * Nested as a RenderType subclass so that the inherited state constants can be named
     * unqualified inside create.
     */
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                     Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType create() {
            return RenderType.m_173215_("tianshu_blade_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 131_072, false, true,
                    RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }

    private static final RenderType GLOW = Glow.create();
    /**
     * A private batch: GLOW gets its own 131,072-byte builder and anything else falls to a
     * 256-byte one. render ends only the GLOW batch, and only after drawing something.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(131_072)), new BufferBuilder(256));

    /** Scale of the vanilla player model. */
    private static final float PLAYER_SCALE = 15.0F / 16.0F;

    // How far back in time the third-person trail reaches.
    private static final double TRAIL = 2.4;
    // How far back in time the first-person trail reaches.
    private static final double FP_TRAIL = 1.6;

    // Number of spans in a trail.
    private static final int SLICES = 16;
    /**
     * Colours as RGB fractions: GOLD, PALE and WHITE are the trail's three layers, and STAR tints
     * the larger star of the R move.
     */
    private static final float[] GOLD = {1.0F, 0.52F, 0.06F};
    private static final float[] PALE = {1.0F, 0.78F, 0.30F};
    private static final float[] WHITE = {1.0F, 0.97F, 0.88F};
    private static final float[] STAR = {0.72F, 0.95F, 1.0F};

    private TianshuBladeFx() {
    }

    /** One sampled instant of the blade: root, tip and speed. */
    private record Slice(Vector3f root, Vector3f tip, float speed) {
    }

    /** The trail's only input: where the blade stood at an instant. */
    private interface Sampler {
        /**
         * Both samplers divide the frame's speed by 16, and the third-person one also multiplies
         * it by the model scale, before the speed reaches the 0.12 to 0.67 heat ramp in sheet.
         */
        Slice at(double time);
    }

    /**
     * The first-person counterpart of {@link #render}: the same trail and the same bursts, drawn
     * in the viewmodel's space.
     */
    static void firstPerson(PoseStack stack, MultiBufferSource buffers, int entityId, double now,
                            float mirror, float recoil) {
        TianshuPresentation.Performance p = TianshuPresentation.performance(entityId);
        if (p == null) {
            return;
        }
        // Draws into the caller's buffers, not BUFFERS, so nothing here ends a batch.
        VertexConsumer v = buffers.m_6299_(GLOW);
        Matrix4f m = stack.m_85850_().m_252922_();
        sheet(v, m, t -> {
            TianshuPresentation.FpFrame f = TianshuPresentation.fpFrame(entityId, t, mirror);
            // Unlike the third-person sampler, speed is only divided by 16, with no model scale.
            return new Slice(fp(f.root(), recoil), fp(f.tip(), recoil), f.speed() / 16.0F);
        }, now, FP_TRAIL, 0.8F, true);
        TianshuPresentation.FpFrame f = TianshuPresentation.fpFrame(entityId, now, mirror);
        Vector3f tip = fp(f.tip(), recoil);
        // The blade direction's z is negated to match the z flip that fp applies to positions.
        Vector3f blade = new Vector3f(f.blade().x, f.blade().y, -f.blade().z);
        // In viewmodel space the camera-facing direction is fixed at +z, and the bursts are drawn
        // at 0.55 of their third-person size.
        accents(v, m, p, p.age(now), tip, blade, new Vector3f(0.0F, 0.0F, 1.0F), 0.55F);
    }

    /** Viewmodel pixels to blocks, lowered by {@code recoil} and with z flipped. */
    private static Vector3f fp(Vector3f px, float recoil) {
        // For px (8, 20, 4) and recoil 4 this gives (0.5, 1.0, -0.25).
        return new Vector3f(px.x / 16.0F, (px.y - recoil) / 16.0F, -px.z / 16.0F);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        float speed = event.getPartialTick();
        double now = TianshuPresentation.now(speed);
        Matrix4f m = LevelStageMatrix.forStage(event.getPoseStack());

        boolean drew = false;
        VertexConsumer v = null;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (!TianshuLayer.holds(player)) {
                continue;
            }
            if (player.m_20145_()) {
                continue;
            }
            // Compared against 96 × 96 = 9216, so players more than 96 blocks from the camera are
            // skipped.
            if (player.m_20238_(camera) > 96.0 * 96.0) {
                continue;
            }
            // The camera player in first person is drawn by firstPerson instead.
            if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            TianshuPresentation.Performance p = TianshuPresentation.performance(player.m_19879_());
            if (p == null) {
                continue;
            }
            if (v == null) {
                // Fetched lazily, so a frame with nothing to draw never opens the batch.
                v = BUFFERS.m_6299_(GLOW);
            }

            // Camera-relative anchor of the player model, lowered while crouching.
            Vec3 base = player.m_20318_(speed).m_82546_(camera)
                    .m_82520_(0.0, (player.m_6047_() ? -0.125 : 0.0) + 1.4071874999999998, 0.0);
            float bodyYaw = Mth.m_14189_(speed, player.f_20884_, player.f_20883_);
            // The sampler captures the current base and bodyYaw, so every older sample of the
            // trail is placed around where the player stands now.
            Sampler sampler = t -> {
                TianshuPresentation.TpFrame f = TianshuPresentation.tpFrame(player, t);
                return new Slice(world(f.root(), base, bodyYaw), world(f.tip(), base, bodyYaw),
                        f.speed() * PLAYER_SCALE / 16.0F);
            };
            sheet(v, m, sampler, now, TRAIL, 1.0F, false);
            TianshuPresentation.TpFrame f = TianshuPresentation.tpFrame(player, now);
            Vector3f tip = world(f.tip(), base, bodyYaw);
            // solve().blade() is copied before toWorld and then normalized, so burst offsets along
            // it are measured in blocks.
            Vector3f blade = TianshuChoreo.toWorld(new Vector3f(f.solve().blade()), bodyYaw).normalize();
            // Positions are camera-relative, so the camera sits at the origin and the negated tip
            // points from the tip toward the camera.
            Vector3f toCamera = new Vector3f(tip).negate().normalize();
            accents(v, m, p, p.age(now), tip, blade, toCamera, 1.0F);
            drew = true;
        }
        // Ending the batch only when drew is set skips the flush on frames where v was never
        // fetched.
        if (drew) {
            BUFFERS.m_109912_(GLOW);
        }
    }

    /** Camera-relative world position of a point given in the player model's own pixels. */
    private static Vector3f world(Vector3f px, Vec3 base, float bodyYaw) {
        // For px (0, 16, 0), the scale 0.9375 / 16 gives (0, 0.9375, 0), which toWorld then turns
        // by bodyYaw and base shifts into place.
        Vector3f world = TianshuChoreo.toWorld(new Vector3f(px).mul(PLAYER_SCALE / 16.0F), bodyYaw);
        return world.add((float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_);
    }

    /**
     * Sweeps the ribbon between {@code now - span} and {@code now}. The first-person path passes a
     * shorter {@code span}, a lower {@code strength} and near-plane clipping.
     */
    private static void sheet(VertexConsumer v, Matrix4f m, Sampler sampler, double now, double span, float strength,
                              boolean nearClip) {
        // Each span joins the previous older sample to a new one, so consecutive spans share an
        // edge; newer is advanced even when a span is skipped.
        Slice newer = sampler.at(now);
        for (int j = 1; j <= SLICES; j++) {
            // With 16 slices and a span of 2.4, j = 1 samples now - 0.15 and j = 16 samples now -
            // 2.4; the first-person span of 1.6 gives steps of 0.1.
            double t = now - span * j / SLICES;
            Slice older = sampler.at(t);
            // Spans with a sample at or behind the near plane are skipped.
            if (nearClip && (behind(newer) || behind(older))) {
                newer = older;
                continue;
            }
            // d is the span's midpoint age in 0 to 1, so the first span gets (1 - 0.03125)^1.5 ≈
            // 0.95 and the last gets 0.03125^1.5 ≈ 0.0055.
            float d = (j - 0.5F) / SLICES;
            // Older spans fade out.
            float weight = (float) Math.pow(1.0F - d, 1.5);
            // Only fast enough blade motion lights the span.
            float speed = Math.max(newer.speed, older.speed);
            // A speed of 0.12 gives zero heat and 0.67 gives full heat; 0.395 gives (0.395 - 0.12)
            // / 0.55 = 0.5 before weight and strength apply.
            float heat = Mth.m_14036_((speed - 0.12F) / 0.55F, 0.0F, 1.0F) * weight * strength;
            if (heat > 0.01F) {
                // Three stacked bands: the whole blade in gold, the 40 percent nearest the tip in
                // pale and the last 10 percent in white, so the tip end glows brightest.
                band(v, m, newer, older, 0.0F, 1.0F, GOLD, 0.16F * heat);
                band(v, m, newer, older, 0.60F, 1.0F, PALE, 0.34F * heat);
                band(v, m, newer, older, 0.90F, 1.0F, WHITE, 0.62F * heat);
            }
            newer = older;
        }
    }

    /**
     * A slice counts as behind when its root or its tip has z above -0.14; one end is enough.
     */
    private static boolean behind(Slice s) {
        float near = -0.14F;
        return s.root.z > near || s.tip.z > near;
    }

    /**
     * One slice of the ribbon: a band of the blade between {@code from} and {@code to}, swept from
     * {@code older} to {@code newer}.
     */
    private static void band(VertexConsumer v, Matrix4f m, Slice newer, Slice older,
                             float from, float to, float[] rgb, float alpha) {
        Vector3f a0 = new Vector3f(newer.root).lerp(newer.tip, from);
        Vector3f a1 = new Vector3f(newer.root).lerp(newer.tip, to);
        Vector3f b0 = new Vector3f(older.root).lerp(older.tip, from);
        Vector3f b1 = new Vector3f(older.root).lerp(older.tip, to);
        // The vertices run newer root-side, newer tip-side, older tip-side, older root-side,
        // forming one quad whose alpha is highest at the newer tip edge and lowest at the older
        // root-side corner.
        vertex(v, m, a0, rgb, alpha * 0.6F);
        vertex(v, m, a1, rgb, alpha);
        vertex(v, m, b1, rgb, alpha * 0.55F);
        vertex(v, m, b0, rgb, alpha * 0.30F);
    }

    /** The move-specific bursts at the blade tip. */
    private static void accents(VertexConsumer v, Matrix4f m, TianshuPresentation.Performance p, double age,
                                Vector3f tip, Vector3f blade, Vector3f toCamera, float size) {
        // Each move draws only while its age falls inside the windows below; other moves and other
        // ages draw nothing.
        switch (p.move) {
            case L1 -> {
                // f runs from 0 at age 1.8 to 1 at age 4.8; the ring fades linearly while its
                // radius is 0.08 + 0.34 · smooth(f), scaled by size.
                double f = (age - 1.8) / 3.0;
                if (f > 0.0 && f < 1.0) {
                    float dim = (float) (1.0 - f);
                    float r = (float) (0.08 + 0.34 * TianshuChoreo.smooth(f)) * size;
                    ring(v, m, tip, blade, r, 0.025F * size, PALE, 0.7F * dim);
                }
            }
            case L2 -> {
                for (int i = 0; i < 2; i++) {
                    // Two rings staggered by 0.9: the first spans ages 2.3 to 5.7 and the second
                    // 3.2 to 6.6, and each slides from 0.15 to 0.5 along the blade past the tip.
                    double f = (age - 2.3 - i * 0.9) / 3.4;
                    if (f <= 0.0 || f >= 1.0) {
                        continue;
                    }
                    float dim = (float) (1.0 - f);
                    Vector3f c = new Vector3f(tip).add(new Vector3f(blade).mul((float) (0.15 + 0.35 * f) * size));
                    ring(v, m, c, blade, (float) (0.12 + 0.62 * TianshuChoreo.smooth(f)) * size,
                            0.035F * size, i == 0 ? WHITE : GOLD, 0.80F * dim);
                }
                // A beam from the tip along the blade between ages 2.4 and 4.6: a narrow white
                // core over a wider, dimmer gold one, both thinning and fading with 1 - f.
                double f = (age - 2.4) / 2.2;
                if (f > 0.0 && f < 1.0) {
                    Vector3f end = new Vector3f(tip).add(new Vector3f(blade)
                            .mul((float) (0.2 + 1.3 * TianshuChoreo.smooth(f)) * size));
                    beam(v, m, tip, end, toCamera, 0.05F * size * (float) (1.0 - f), WHITE, 0.85F * (float) (1.0 - f));
                    beam(v, m, tip, end, toCamera, 0.14F * size * (float) (1.0 - f), GOLD, 0.35F * (float) (1.0 - f));
                }
            }
            case R -> {
                // The window runs from age 15.6 to 20.6. swell is fed f · 3, so it works over the
                // first third, and dim's input runs from 0 at f = 0.35 to 1 at f = 1.
                double f = (age - 15.6) / 5.0;
                if (f <= 0.0 || f >= 1.0) {
                    break;
                }
                float swell = (float) TianshuChoreo.smooth(f * 3.0);
                float dim = (float) (1.0 - TianshuChoreo.smooth((f - 0.35) / 0.65));
                float arm = (0.18F + 0.16F * swell) * size;
                // Two four-ray stars offset by π/4 give eight rays, spinning by f · 0.6 radians;
                // unlike the L1 and L2 rings, this ring faces the camera rather than the blade.
                star(v, m, tip, toCamera, arm * 1.9F, arm * 0.22F, STAR, 0.9F * dim, (float) (f * 0.6));
                star(v, m, tip, toCamera, arm * 1.1F, arm * 0.18F, WHITE, 0.9F * dim, (float) (f * 0.6 + Math.PI / 4));
                ring(v, m, tip, toCamera, arm * (0.9F + 0.6F * swell), 0.022F * size, PALE, 0.6F * dim);
            }
            default -> {
            }
        }
    }

    /** A flat ring around {@code normal}, bright at its radius and fading out to either side. */
    private static void ring(VertexConsumer v, Matrix4f m, Vector3f center, Vector3f normal,
                             float radius, float half, float[] rgb, float a) {
        if (a <= 0.01F || radius <= 0.0F) {
            return;
        }
        // n × up gives a perpendicular axis unless n.y reaches 0.9 in size; there the x axis is
        // used so the cross product cannot collapse toward zero, and n × u then completes the
        // basis.
        Vector3f n = new Vector3f(normal).normalize();
        Vector3f u = new Vector3f(n).cross(Math.abs(n.y) < 0.9F
                ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f w = new Vector3f(n).cross(u).normalize();
        final int n0 = 28;
        // 28 segments, each drawing two quads, from radius - half to radius and from radius to
        // radius + half, with alpha a on the radius and 0 at both outer edges.
        for (int i = 0; i < n0; i++) {
            double t0 = Math.PI * 2.0 * i / n0;
            double t1 = Math.PI * 2.0 * (i + 1) / n0;
            Vector3f d0 = new Vector3f(u).mul((float) Math.cos(t0)).add(new Vector3f(w).mul((float) Math.sin(t0)));
            Vector3f d1 = new Vector3f(u).mul((float) Math.cos(t1)).add(new Vector3f(w).mul((float) Math.sin(t1)));
            vertex(v, m, new Vector3f(center).add(new Vector3f(d0).mul(radius - half)), rgb, 0.0F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d0).mul(radius)), rgb, a);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d1).mul(radius)), rgb, a);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d1).mul(radius - half)), rgb, 0.0F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d0).mul(radius)), rgb, a);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d0).mul(radius + half)), rgb, 0.0F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d1).mul(radius + half)), rgb, 0.0F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(d1).mul(radius)), rgb, a);
        }
    }

    private static void star(VertexConsumer v, Matrix4f m, Vector3f center, Vector3f normal,
                             float radius, float pinch, float[] rgb, float a, float spin) {
        if (a <= 0.01F) {
            return;
        }
        Vector3f n = new Vector3f(normal).normalize();
        Vector3f u = new Vector3f(n).cross(Math.abs(n.y) < 0.9F
                ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0)).normalize();
        Vector3f w = new Vector3f(n).cross(u).normalize();
        // Rays sit at spin + k · π/2, and each is a kite: full alpha at the centre, half alpha at
        // the two pinch points beside it and zero at the ray's end.
        for (int i = 0; i < 4; i++) {
            double t = spin + Math.PI / 2.0 * i;
            Vector3f ray = new Vector3f(u).mul((float) Math.cos(t)).add(new Vector3f(w).mul((float) Math.sin(t)));
            Vector3f side = new Vector3f(n).cross(ray).normalize();
            vertex(v, m, center, rgb, a);
            vertex(v, m, new Vector3f(center).add(new Vector3f(side).mul(pinch)), rgb, a * 0.5F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(ray).mul(radius)), rgb, 0.0F);
            vertex(v, m, new Vector3f(center).add(new Vector3f(side).mul(-pinch)), rgb, a * 0.5F);
        }
    }

    private static void beam(VertexConsumer v, Matrix4f m, Vector3f a, Vector3f b, Vector3f toCamera,
                             float width, float[] rgb, float alpha) {
        if (alpha <= 0.01F || width <= 0.0F) {
            return;
        }
        Vector3f along = new Vector3f(b).sub(a);
        // Crossing with toCamera turns the quad to face the camera; it has full width and full
        // alpha at a, and 20 percent width with zero alpha at b.
        Vector3f side = new Vector3f(along).cross(toCamera);
        if (side.lengthSquared() < 1.0e-8F) {
            // The beam points along the view direction, so it has no visible width.
            return;
        }
        side.normalize().mul(width);
        vertex(v, m, new Vector3f(a).add(side), rgb, alpha);
        vertex(v, m, new Vector3f(b).add(new Vector3f(side).mul(0.2F)), rgb, 0.0F);
        vertex(v, m, new Vector3f(b).sub(new Vector3f(side).mul(0.2F)), rgb, 0.0F);
        vertex(v, m, new Vector3f(a).sub(side), rgb, alpha);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vector3f p, float[] rgb, float a) {
        // Alpha is clamped to 0 to 1 before writing, and each point is transformed by m.
        v.m_252986_(m, p.x, p.y, p.z).m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(a, 0.0F, 1.0F)).m_5752_();
    }
}
