/*
 * Client-side effects for arena hazards announced by EmberArenaHazardPacket. receive stores each
 * packet as a Mark stamped with the level time. onClientTick drops expired marks, spawns warning
 * particles and per-kind active particles, and uses BURST so kinds 0 and 2 emit their burst only
 * once. draw runs from either onRender at AFTER_WEATHER or onLateWorld when ShaderCompat defers
 * world effects. It emits translucent geometry into ArenaGodFx.BUFFERS under GLOW and sets the
 * shared camera field that column reads. Each mark has a warning phase of warning ticks, then an
 * active phase of active ticks, and is removed 20 ticks after that ends.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.EmberArenaHazardPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * サーバから届く {@link EmberArenaHazardPacket} の予告と発動を、粒子と地表の
 * 発光で描くクライアント側の演出。
 *
 * <ul>
 *   <li>kind 0/2：予告は輪と満ちる円盤、発動で炎の粒子と柱（2 は低い柱）。</li>
 *   <li>kind 1：発動中は上から粒子が降り、地表に円盤と輪が残る。</li>
 *   <li>kind 3：重なった輪が {@code active} を過ぎると中心へ縮む。</li>
 *   <li>kind 4（およびその他）：進行方向へ流れる矢印の帯と、前進する壁。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaHazardFx {

    /**
     * start is the level time at receipt. warning and active are durations in ticks. dir has its y
     * component zeroed, so all geometry stays horizontal.
     */
    private record Mark(int kind, Vec3 at, Vec3 dir, double radius,
                        long start, int warning, int active) {}

    /**
     * Grows by one per received packet, is pruned each client tick, and is cleared entirely once
     * the level is gone.
     */
    private static final List<Mark> MARKS = new ArrayList<>();
    /** Marks whose activation burst has already been emitted. */
    private static final Set<Mark> BURST = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** 種別ごとの基調色。 */
    private static final float[][] TINT = {
            {1.00f, 0.62f, 0.25f}, {1.00f, 0.90f, 0.55f},
            {1.00f, 0.38f, 0.12f}, {0.72f, 0.38f, 1.00f},
            {0.42f, 0.85f, 1.00f},
    };

    private ArenaHazardFx() {}

    /**
     * Packets arriving with no level loaded are dropped, since there is no time to stamp them
     * with.
     */
    public static void receive(EmberArenaHazardPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        MARKS.add(new Mark(p.kind(), new Vec3(p.x(), p.y(), p.z()),
                new Vec3(p.dirX(), 0, p.dirZ()), p.radius(),
                mc.f_91073_.m_46467_(), p.warning(), p.active()));
    }

    /** 期限切れの印を捨て、予告中・発動後それぞれの粒子を出す。 */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Restricted to the END phase so the work runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A pause keeps the marks and freezes particle output. Only a missing level clears them.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null) MARKS.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Expiry example: start 1000, warning 40 and active 60 keep the mark until now passes
        // 1120.
        MARKS.removeIf(m -> now > m.start + m.warning + m.active + 20);
        // Drops burst entries whose mark was just removed, comparing by identity to match the set.
        BURST.removeIf(m -> MARKS.stream().noneMatch(x -> x == m));
        for (Mark m : MARKS) {
            // t is negative during the warning phase and reaches 0 on the tick the hazard
            // activates.
            long t = now - m.start - m.warning;
            if (t < 0) {
                // 予告中：縁（kind 4 は進路上）にときどき粒子を出す。
                if (RANDOM.m_188503_(3) == 0) {
                    double a = RANDOM.m_188500_() * Math.PI * 2;
                    // Kind 4 places the particle at a random distance of 0 to 72 along its path,
                    // matching the band length. Other kinds place it on the circle's edge.
                    Vec3 p = m.kind == 4
                            ? m.at.m_82549_(m.dir.m_82490_(RANDOM.m_188500_() * 72))
                            : m.at.m_82520_(Math.cos(a) * m.radius, 0.1,
                                    Math.sin(a) * m.radius);
                    mc.f_91073_.m_7106_(m.kind == 3
                                    ? ParticleTypes.f_123760_
                                    : m.kind == 4
                                    ? ParticleTypes.f_123772_
                                    : ParticleTypes.f_175834_,
                            p.f_82479_, p.f_82480_ + 0.1, p.f_82481_,
                            0, 0.04, 0);
                }
                continue;
            }
            switch (m.kind) {
                case 0, 2 -> {
                    // The burst fires once, on the first tick observed with t >= 0.
                    if (BURST.add(m)) {
                        // The burst spawns 60 particles scattered inside the radius, drifting
                        // outward at 0.1 and rising at 0.3 to 0.8. Every third one, 20 in all,
                        // also gets a second particle 0.5 higher.
                        for (int i = 0; i < 60; i++) {
                            double a = RANDOM.m_188500_() * Math.PI * 2;
                            double r = RANDOM.m_188500_() * m.radius;
                            mc.f_91073_.m_7106_(m.kind == 2
                                            ? ParticleTypes.f_123756_
                                            : ParticleTypes.f_123744_,
                                    m.at.f_82479_ + Math.cos(a) * r, m.at.f_82480_ + 0.2,
                                    m.at.f_82481_ + Math.sin(a) * r,
                                    Math.cos(a) * 0.1, 0.3 + RANDOM.m_188500_() * 0.5,
                                    Math.sin(a) * 0.1);
                            if (i % 3 == 0) {
                                mc.f_91073_.m_7106_(ParticleTypes.f_123755_,
                                        m.at.f_82479_ + Math.cos(a) * r, m.at.f_82480_ + 0.5,
                                        m.at.f_82481_ + Math.sin(a) * r, 0, 0.15, 0);
                            }
                        }
                    }
                }
                // Runs every tick from activation until removal, including the 20-tick tail after
                // active ends. Each tick drops 4 particles from 6 blocks up, moving downward.
                case 1 -> {
                    for (int i = 0; i < 4; i++) {
                        double a = RANDOM.m_188500_() * Math.PI * 2;
                        double r = RANDOM.m_188500_() * m.radius;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123797_,
                                m.at.f_82479_ + Math.cos(a) * r, m.at.f_82480_ + 6,
                                m.at.f_82481_ + Math.sin(a) * r, 0, -1.6, 0);
                    }
                }
                // Spawns 5 particles per tick between 40% and 100% of the radius, each moving
                // inward toward the centre.
                case 3 -> {
                    for (int i = 0; i < 5; i++) {
                        double a = RANDOM.m_188500_() * Math.PI * 2;
                        double r = m.radius * (0.4 + RANDOM.m_188500_() * 0.6);
                        mc.f_91073_.m_7106_(ParticleTypes.f_123789_,
                                m.at.f_82479_ + Math.cos(a) * r, m.at.f_82480_ + 0.3 + RANDOM.m_188500_(),
                                m.at.f_82481_ + Math.sin(a) * r,
                                -Math.cos(a) * 0.2, 0, -Math.sin(a) * 0.2);
                    }
                }
                default -> {
                    // 前進する帯の先端に沿って横一列に粒子を出す。
                    double front = Math.min(72.0, t * 1.4);
                    // dir rotated 90 degrees horizontally. Particles spread 35 blocks to either
                    // side of the path.
                    Vec3 side = new Vec3(-m.dir.f_82481_, 0, m.dir.f_82479_);
                    for (int i = 0; i < 10; i++) {
                        Vec3 p = m.at.m_82549_(m.dir.m_82490_(front))
                                .m_82549_(side.m_82490_((RANDOM.m_188500_() - 0.5) * 70));
                        mc.f_91073_.m_7106_(ParticleTypes.f_123769_,
                                p.f_82479_, p.f_82480_ + 0.3, p.f_82481_,
                                m.dir.f_82479_ * 0.3, 0.2, m.dir.f_82481_ * 0.3);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // シェーダー互換で後回しにする場合は LateWorld 側で描く。
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // When world effects are deferred this handler draws nothing, leaving the drawing to
        // onLateWorld.
        if (ShaderCompat.deferWorldFx()) return;
        draw(event.getPoseStack(), event.getPartialTick());
    }

    /** 後回しにされた描画の経路から描く。 */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        draw(event.levelPose(), event.partialTick());
    }

    private static void draw(PoseStack pose, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (MARKS.isEmpty() || mc.f_91073_ == null) return;
        // Stored for column's camera-facing planes. Translating the pose by minus the camera lets
        // every vertex below be given in world coordinates.
        camera = mc.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick makes fills, pulses and fades move smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + partial;

        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f m = LevelStageMatrix.forStage(pose);
        // All marks share one buffer, which is flushed once after the pose is popped.
        VertexConsumer out = ArenaGodFx.BUFFERS.m_6299_(ArenaGodFx.GLOW);

        for (Mark mk : MARKS) {
            // floorMod lets any kind pick a tint; kind 5, for example, reuses the kind 0 colour.
            float[] c = TINT[Math.floorMod(mk.kind, TINT.length)];
            double t = now - mk.start;
            double gy = mk.at.f_82480_ + 0.06;
            // During the warning, fill grows from 0 to 1. With warning 40 and t = 10, fill is
            // 0.25, so the disc covers a quarter of the radius. pulse swings between 0.2 and 1.0
            // and speeds up as fill grows.
            if (t < mk.warning) {
                float fill = (float) (t / mk.warning);
                float pulse = 0.6f + 0.4f * Mth.m_14031_((float) t * (0.4f + fill));
                if (mk.kind == 4) {
                    band(out, m, mk, gy, fill, c, pulse);
                    continue;
                }
                ring(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, mk.radius - 0.08,
                        mk.radius + 0.08, c, 0.8f * pulse);
                disc(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, mk.radius * fill,
                        c, 0.22f + 0.2f * fill);
                continue;
            }
            double a = t - mk.warning;
            // fade stays at 1 through the active phase, then falls linearly to 0 over 18 ticks.
            // With active 60 and a = 69, fade is 0.5.
            float fade = (float) Mth.m_14008_(1.0 - (a - mk.active) / 18.0, 0, 1);
            switch (mk.kind) {
                case 0, 2 -> {
                    // 発動後の柱と円盤（2 は低い柱）。
                    double h = (mk.kind == 2 ? 7.0 : 9.0)
                            * Math.min(1.0, a / 3.0);
                    // This fade runs 22 ticks from activation regardless of active, so long-active
                    // kind 0 and 2 marks draw nothing afterward.
                    float k = (float) Mth.m_14008_(1.0 - a / 22.0, 0, 1);
                    column(out, m, mk.at.f_82479_, gy, gy + h, mk.at.f_82481_,
                            mk.radius * 0.9, c, 0.55f * k);
                    column(out, m, mk.at.f_82479_, gy, gy + h * 1.2, mk.at.f_82481_,
                            mk.radius * 0.3, new float[]{1f, 0.95f, 0.8f}, 0.8f * k);
                    disc(out, m, mk.at.f_82479_, gy, mk.at.f_82481_,
                            mk.radius * 1.6, c, 0.4f * k);
                    // 残火リング（外へ広がって薄れる）。
                    double rr = mk.radius + a * 0.4;
                    ring(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, rr, rr + 0.25,
                            c, 0.7f * k);
                }
                case 1 -> {
                    disc(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, mk.radius,
                            c, 0.25f * fade);
                    ring(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, mk.radius - 0.1,
                            mk.radius + 0.1, c, 0.6f * fade);
                }
                case 3 -> {
                    // close stays at 1 until active ends, then shrinks to 0 over 6 ticks. At
                    // active + 3, the rings are at half size.
                    double close = a >= mk.active ? Math.max(0, 1 - (a - mk.active) / 6.0) : 1.0;
                    for (int i = 0; i < 3; i++) {
                        // Three rings at 100%, 72% and 44% of the current size, each raised
                        // slightly to avoid overlap flicker.
                        double r = mk.radius * close * (1.0 - i * 0.28);
                        ring(out, m, mk.at.f_82479_, gy + 0.02 * i, mk.at.f_82481_,
                                Math.max(0, r - 0.12), r, c, 0.7f * fade);
                    }
                    disc(out, m, mk.at.f_82479_, gy, mk.at.f_82481_, mk.radius * close,
                            new float[]{0.25f, 0.05f, 0.4f}, 0.5f * fade);
                    column(out, m, mk.at.f_82479_, gy, gy + 4.0, mk.at.f_82481_,
                            0.6 * close, c, 0.5f * fade);
                }
                // Kind 4 and any unlisted kind draw the band at full arrow strength, faded by
                // fade.
                default -> band(out, m, mk, gy, 1.0f, c, fade);
            }
        }
        pose.m_85849_();
        ArenaGodFx.BUFFERS.m_109912_(ArenaGodFx.GLOW);
    }

    /** 進行方向へ流れる矢印の列と、発動後に前進する縦の壁。 */
    private static void band(VertexConsumer out, Matrix4f m, Mark mk, double gy,
                             float fill, float[] c, float alpha) {
        // Horizontal perpendicular to the path; it sets the lane spacing and the wall width.
        Vec3 side = new Vec3(-mk.dir.f_82481_, 0, mk.dir.f_82479_);
        // 進行方向へ流れる矢印（fill で濃くなる）。
        double now = Minecraft.m_91087_().f_91073_.m_46467_();
        for (int k = 0; k < 9; k++) {
            // Nine arrows spaced 8 blocks apart slide 0.6 blocks per tick and wrap at 72. With k =
            // 2 and now = 100, d = (16 + 60) % 72 = 4.
            double d = (k * 8.0 + now * 0.6) % 72.0;
            Vec3 p = mk.at.m_82549_(mk.dir.m_82490_(d));
            // Five lanes 14 blocks apart, so the outer arrows sit 28 blocks to either side of the
            // path.
            for (int s = -2; s <= 2; s++) {
                Vec3 q = p.m_82549_(side.m_82490_(s * 14.0));
                Vec3 tip = q.m_82549_(mk.dir.m_82490_(1.6));
                Vec3 l = q.m_82549_(side.m_82490_(1.0)), r = q.m_82546_(side.m_82490_(1.0));
                // Passing tip twice collapses the quad into a triangle pointing along dir.
                quad(out, m, l, tip, tip, r, gy, c, 0.5f * alpha * fill);
            }
        }
        // 発動後：先端の幅全体に上へ薄れる縦の板を引く。
        double t = now - mk.start - mk.warning;
        if (t >= 0) {
            double front = Math.min(72.0, t * 1.4);
            // The wall spans 40 blocks each side of the front. Its base uses 0.6 × alpha and it
            // fades to transparent 2.2 blocks up.
            Vec3 a = mk.at.m_82549_(mk.dir.m_82490_(front)).m_82549_(side.m_82490_(40));
            Vec3 b = mk.at.m_82549_(mk.dir.m_82490_(front)).m_82546_(side.m_82490_(40));
            vertex(out, m, a.f_82479_, gy, a.f_82481_, c, 0.6f * alpha);
            vertex(out, m, b.f_82479_, gy, b.f_82481_, c, 0.6f * alpha);
            vertex(out, m, b.f_82479_, gy + 2.2, b.f_82481_, c, 0);
            vertex(out, m, a.f_82479_, gy + 2.2, a.f_82481_, c, 0);
        }
    }

    /**
     * Only the x and z of each point are used; every corner is placed at height y.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
                             Vec3 corner3, Vec3 d, double y, float[] c, float alpha) {
        vertex(out, m, a.f_82479_, y, a.f_82481_, c, alpha);
        vertex(out, m, b.f_82479_, y, b.f_82481_, c, alpha);
        vertex(out, m, corner3.f_82479_, y, corner3.f_82481_, c, alpha);
        vertex(out, m, d.f_82479_, y, d.f_82481_, c, alpha);
    }

    /**
     * Written at the start of each draw and read by column. It holds the zero vector until the
     * first draw.
     */
    private static Vec3 camera = Vec3.f_82478_;

    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y,
                               double z, float[] c, float alpha) {
        // Alpha is clamped to 0..1, so callers can pass products such as 0.8f * pulse without
        // checking range.
        out.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(c[0], c[1], c[2], Mth.m_14036_(alpha, 0f, 1f)).m_5752_();
    }

    private static void ring(VertexConsumer out, Matrix4f m, double x, double y, double z,
                             double r0, double r1, float[] c, float alpha) {
        // Nearly transparent rings are skipped entirely.
        if (alpha <= 0.003f) return;
        // Forty segments, each a quad running from the inner radius r0 to the outer radius r1.
        int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, m, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, c, alpha);
            vertex(out, m, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, c, alpha);
            vertex(out, m, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, c, alpha);
            vertex(out, m, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, c, alpha);
        }
    }

    /** 中心 alpha、縁 alpha*0.4 の円盤。 */
    private static void disc(VertexConsumer out, Matrix4f m, double x, double y, double z,
                             double r, float[] c, float alpha) {
        if (alpha <= 0.003f || r <= 0) return;
        // Twenty-four wedges, each a quad whose first and last vertices are the centre, forming a
        // triangle.
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, m, x, y, z, c, alpha);
            vertex(out, m, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, c, alpha * 0.4f);
            vertex(out, m, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, c, alpha * 0.4f);
            vertex(out, m, x, y, z, c, alpha);
        }
    }

    /** カメラへ向けた板で描く、下から立ち上がる縦の柱（中心が濃く両端は透明）。 */
    private static void column(VertexConsumer out, Matrix4f m, double x, double y0,
                               double y1, double z, double half, float[] c, float alpha) {
        if (alpha <= 0.003f) return;
        // The plane is turned perpendicular to the horizontal line to the camera so it faces the
        // viewer. With the camera almost directly above, it falls back to the x axis.
        Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
        Vec3 side = toCam.m_82556_() < 1e-6 ? new Vec3(half, 0, 0)
                : new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(half);
        // Two quads, left and right halves, that share the centre line. The centre line has full
        // alpha at the base and 20% at the top, and the outer edges are transparent.
        vertex(out, m, x - side.f_82479_, y0, z - side.f_82481_, c, 0);
        vertex(out, m, x, y0, z, c, alpha);
        vertex(out, m, x, y1, z, c, alpha * 0.2f);
        vertex(out, m, x - side.f_82479_, y1, z - side.f_82481_, c, 0);
        vertex(out, m, x, y0, z, c, alpha);
        vertex(out, m, x + side.f_82479_, y0, z + side.f_82481_, c, 0);
        vertex(out, m, x + side.f_82479_, y1, z + side.f_82481_, c, 0);
        vertex(out, m, x, y1, z, c, alpha * 0.2f);
    }
}
