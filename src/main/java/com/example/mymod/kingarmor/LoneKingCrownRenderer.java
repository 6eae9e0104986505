package com.example.mymod.kingarmor;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Flaming golden crowns over crowned players, the Lone King boss and any extra entities handed in.
 * A hand of vertex-coloured quads written straight into an additive-blend buffer at the
 * level-stage hook.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LoneKingCrownRenderer {
    private LoneKingCrownRenderer() {
    }

    /**
     * The crown type gets its own 64 KiB builder in a private buffer source, so the crown batch
     * can be ended on its own.
     */
    private static final RenderType GLOW = Glow.create();
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(65536)), new BufferBuilder(256));
    private static final int FLAMES = 7;

    /** Whether this player wears the crown: full set on, aura unlocked, display switched on. */
    public static boolean crowned(Player player) {
        if (!KingAuraAnimationRenderer.hasFullSet(player)) return false;
        return PlayerDataAccess.get(player).resolve()
                .map(d -> d.isLoneKingAuraUnlocked() && d.isLoneKingAuraShown())
                .orElse(false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage is drawn, so the crowns are written once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camera = cam.m_90583_();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();

        boolean drew = false;
        pose.m_85836_();
        // Shifting the pose by minus the camera position lets every vertex below be written in
        // world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);

            for (Entity e : mc.f_91073_.m_104735_()) {
                // Only living entities are considered, and two more checks on them can skip the
                // entity.
                if (!(e instanceof LivingEntity living) || !living.m_6084_() || living.m_20145_()) continue;
                if (e instanceof Player player) {
                    // No crown over your own head in first person.
                    if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
                    if (!crowned(player)) continue;
                    // crown always returns true, so drew turns true as soon as any crown is
                    // written.
                    drew |= crown(out, m, cam, living, partial, 1.0f, 1.0f, 0.0f);
                } else if (e instanceof NewKingBossEntity king
                        && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
                    // Conquest layers are capped at 30. At 0 layers the crown has size 1.55 and
                    // warmth 0.8, at 15 layers 1.725 and 0.9, and at 30 or more 1.9 and 1.0.
                    float layers = Math.min(1.0f, king.getConquestLayers() / 30.0f);
                    // A warning of 1 sets fury to 1, which makes every flame 60% taller.
                    float chase = king.getWarning() == 1 ? 1.0f : 0.0f;
                    drew |= crown(out, m, cam, living, partial, 1.55f + 0.35f * layers, 0.8f + 0.2f * layers, chase);
                }
            }
            // Extra entities other systems want crowned; players at player size, the rest at the King's.
            for (LivingEntity extra : EXTRA) {
                drew |= crown(out, m, cam, extra, partial,
                        extra instanceof Player ? 1.0f : 1.55f, 1.0f, 0.0f);
            }
        } finally {
            pose.m_85849_();
            // The batch is ended in finally only once something was written. The pose is popped
            // even if a crown throws.
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    /** Entities drawn with a crown in addition to the ones found in the level. */
    public static final List<LivingEntity> EXTRA = new ArrayList<>();

    /** Draws one crown over an entity's head; always returns true. */
    static boolean crown(VertexConsumer out, Matrix4f m, Camera cam, LivingEntity e,
                         float partial, float size, float warmth, float fury) {
        // Adding the partial tick keeps every phase continuous between ticks.
        float time = e.f_19797_ + partial;
        Vec3 feet = e.m_20318_(partial);
        // The bob rises and falls by 0.025 × size, with a period of about 105 ticks (2π / 0.06).
        double bob = Math.sin(time * 0.06) * 0.025 * size;
        Vec3 centre = feet.m_82520_(0.0, e.m_20206_() + 0.2 * size + bob, 0.0);
        // Follow the interpolated head yaw so the ring turns with the head.
        double facing = Math.toRadians(Mth.m_14189_(partial, e.f_20886_, e.f_20885_) + 90.0);
        double radius = 0.33 * size;

        // Billboard basis: the ring is horizontal in world, the flames stand with the camera.
        Vec3 toCam = cam.m_90583_().m_82546_(centre);
        // up × toCam is horizontal and at right angles to the view direction, so the flames turn
        // to face the camera about the vertical axis.
        Vec3 right = new Vec3(0.0, 1.0, 0.0).m_82537_(toCam);
        // When the camera is nearly straight above or below the centre, the cross product vanishes
        // and world X is used instead.
        right = right.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        // Sparks use the camera's own axes, so their diamonds always lie flat to the screen.
        Vec3 left = new Vec3(cam.m_252775_());
        Vec3 up = new Vec3(cam.m_253028_());

        // The band itself: a thin bright ring and a wide soft glow around the head.
        band(out, m, centre, radius - 0.018 * size, radius + 0.018 * size,
                1.0f, 0.84f, 0.42f, 0.95f * warmth);
        band(out, m, centre, radius - 0.07 * size, radius + 0.07 * size,
                1.0f, 0.62f, 0.22f, 0.18f * warmth);

        // A spark on the ring between each pair of flames.
        for (int i = 0; i < FLAMES; i++) {
            // The half-step offset puts each spark midway between two flames, which are 2π/7
            // apart.
            double a = facing + (i + 0.5) * Math.PI * 2.0 / FLAMES;
            Vec3 at = centre.m_82520_(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
            spark(out, m, at, left, up, 0.030 * size, 1.0f, 0.9f, 0.6f, 0.9f * warmth);
        }
        // One tongue per point, three layered sub-flames each, swayed by a slow wind plus its low
        // harmonic. Flames toward the facing direction stand taller and wider than the ones behind.
        double wind = Math.sin(time * 0.037) * 0.5 + Math.sin(time * 0.011 + 1.3) * 0.5;
        for (int i = 0; i < FLAMES; i++) {
            double a = facing + i * Math.PI * 2.0 / FLAMES;
            // front is 1 for the flame at the facing direction. It falls to about 0.05 for the two
            // flames behind (cos 6π/7 ≈ −0.90). At size 1 with no flicker that gives heights of
            // 0.37 and about 0.18.
            double front = 0.5 + 0.5 * Math.cos(i * Math.PI * 2.0 / FLAMES);
            double seed = i * 1.618;
            // flicker stays within 0.72..1.28.
            double flicker = 1.0
                    + 0.18 * Math.sin(time * 0.53 + seed * 3.1)
                    + 0.10 * Math.sin(time * 1.37 + seed * 7.0);
            // A flare makes the flames taller.
            double height = (0.170 + 0.200 * front) * size * flicker * (1.0 + 0.6 * fury);
            double width = (0.095 + 0.045 * front) * size;
            Vec3 base = centre.m_82520_(Math.cos(a) * radius, 0.005 * size, Math.sin(a) * radius);
            // Lean scales with height, so taller flames bend further. wind stays within −1..1.
            double lean = (wind * 0.35 + 0.15 * Math.sin(time * 0.29 + seed)) * height;

            flame(out, m, base, right, height, width, lean, 0.90f, 0.28f, 0.07f, 0.75f * warmth);
            flame(out, m, base.m_82520_(0.0, 0.004, 0.0), right,
                    height * 0.62, width * 0.55, lean * 0.70, 1.00f, 0.82f, 0.38f, 0.85f * warmth);
            flame(out, m, base.m_82520_(0.0, 0.008, 0.0), right,
                    height * 0.30, width * 0.30, lean * 0.40, 1.00f, 0.97f, 0.85f, 0.90f * warmth);

            // Embers: a couple per flame, each on its own clock, rising and cooling.
            for (int k = 0; k < 2; k++) {
                // phase runs 0..1 once every 1 / 0.028 ≈ 36 ticks. The two embers are half a cycle
                // apart. Over a cycle an ember rises 0.55 × size, shrinks to 40% and fades to 0.
                double phase = (time * 0.028 + seed * 0.37 + k * 0.5) % 1.0;
                Vec3 ember = base
                        .m_82549_(right.m_82490_(lean + Math.sin(seed + phase * 5.0) * 0.06 * size))
                        .m_82520_(0.0, height * 0.85 + phase * 0.55 * size, 0.0);
                spark(out, m, ember, left, up,
                        0.022 * size * (1.0 - phase * 0.6), 1.0f, 0.66f, 0.25f,
                        (float) (1.0 - phase) * 0.9f * warmth);
            }
        }
        return true;
    }

    /** A flame: a fan of quads from a bright heart out to a faded, pointed outline. */
    private static void flame(VertexConsumer out, Matrix4f m, Vec3 base, Vec3 right,
                               double height, double width, double lean,
                               float r, float g, float b, float alpha) {
        int n = 9;
        // The heart sits at 28% of the height and 20% of the lean. It is the only opaque point of
        // the fan.
        Vec3 heart = base.m_82549_(right.m_82490_(lean * 0.2)).m_82520_(0.0, height * 0.28, 0.0);
        // rim[0..n] runs up the right edge from base to tip, and rim[n..2n] back down the left
        // edge. With n = 9 that is 19 points and 18 slices.
        Vec3[] rim = new Vec3[2 * n + 1];
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // A belly near the base, tapering to nothing: half * sin-ish curve.
            double half = width * 0.5 * Math.pow(t < 0.22 ? Math.sin(Math.PI * 0.5 * t / 0.22)
                    : (1.0 - t) / 0.78, 0.85);
            // lean × t² keeps the foot upright and moves the tip by the full lean.
            Vec3 axis = base.m_82549_(right.m_82490_(lean * t * t)).m_82520_(0.0, height * t, 0.0);
            rim[i] = axis.m_82549_(right.m_82490_(half));
            rim[2 * n - i] = axis.m_82546_(right.m_82490_(half));
        }
        // This closes the outline back on its first point.
        rim[2 * n] = rim[0];
        // Each quad repeats the heart, so it collapses to the triangle heart–rim[i]–rim[i+1].
        // Alpha goes from full at the heart to 0 on the rim.
        for (int i = 0; i < 2 * n; i++) {
            vertex(out, m, heart, r, g, b, alpha);
            vertex(out, m, rim[i], r, g, b, 0.0f);
            vertex(out, m, rim[i + 1], r, g, b, 0.0f);
            vertex(out, m, heart, r, g, b, alpha);
        }
    }

    /** A closed flat ring of gradient quads around the head, uniform colour, fading at both edges. */
    private static void band(VertexConsumer out, Matrix4f m, Vec3 c,
                             double r0, double r1, float r, float g, float b, float alpha) {
        int n = 32;
        double mid = (r0 + r1) * 0.5;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            // The inner half runs r0→mid and the outer half mid→r1, so alpha peaks on the centre
            // line and is 0 at both radii.
            for (double[] edge : new double[][]{{r0, mid}, {mid, r1}}) {
                // An exact comparison is enough here, because the stored mid is the very value
                // compared.
                float ai = edge[0] == mid ? alpha : 0.0f;
                float ao = edge[1] == mid ? alpha : 0.0f;
                vertex(out, m, c.m_82520_(Math.cos(a0) * edge[0], 0.0, Math.sin(a0) * edge[0]), r, g, b, ai);
                vertex(out, m, c.m_82520_(Math.cos(a0) * edge[1], 0.0, Math.sin(a0) * edge[1]), r, g, b, ao);
                vertex(out, m, c.m_82520_(Math.cos(a1) * edge[1], 0.0, Math.sin(a1) * edge[1]), r, g, b, ao);
                vertex(out, m, c.m_82520_(Math.cos(a1) * edge[0], 0.0, Math.sin(a1) * edge[0]), r, g, b, ai);
            }
        }
    }

    /** A small camera-facing diamond at a point; skipped when nearly transparent. */
    private static void spark(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 left, Vec3 up,
                               double size, float r, float g, float b, float alpha) {
        // Fully faded embers cost no vertices.
        if (alpha <= 0.01f) return;
        Vec3 l = left.m_82490_(size);
        Vec3 u = up.m_82490_(size);
        vertex(out, m, c.m_82549_(u), r, g, b, alpha);
        vertex(out, m, c.m_82549_(l), r, g, b, alpha);
        vertex(out, m, c.m_82546_(u), r, g, b, alpha);
        vertex(out, m, c.m_82546_(l), r, g, b, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p,
                                float r, float g, float b, float alpha) {
        // Alpha is clamped to 0..1, while colours are passed as given.
        out.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0f, 1.0f))
                .m_5752_();
    }

    /** Additive, depth-tested, depth-writing-off, double-sided. */
    private static final class Glow extends RenderType {
        private Glow(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                     VertexFormat.Mode mode, int size, boolean crumbling, boolean sorted,
                     Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sorted, setup, clear);
        }

        static RenderType create() {
            // QUADS matches the four vertices that every helper above writes per shape.
            return RenderType.m_173215_("lone_king_crown", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
