/*
 * Plays short client-side landing effects for the spear. start records a landing at a world point,
 * the client tick ages every record and drops expired ones, and each frame draws the live ones.
 * All of this works on one shared static list: start, the tick handler, the logout handler and
 * clear change it, and render reads it. Drawing happens at the after-weather render stage or, when
 * ShaderCompat defers world effects, from its late-world event. Each record picks one of three
 * drawing routines by family, and every routine writes through the shared SkyPen, ending its shade
 * buffer before opening the additive one.
 */
package com.example.mymod.trident.client.look;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentSpear;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Subscribed for the client dist only, so these handlers do not run on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LandingFx {

    /**
     * One pen shared by every landing in a frame; render begins it once per frame and flushes it
     * in a finally block.
     */
    private static final SkyPen PEN = new SkyPen();
    /**
     * Shared mutable state: start appends to it, the tick handler ages and prunes it, logout and
     * clear empty it, and render iterates it.
     */
    private static final List<Landing> LANDINGS = new ArrayList<>();
    /**
     * Lifetimes in ticks. A landing is drawn for ages 0 through its lifetime and is removed on the
     * tick its age exceeds it.
     */
    private static final int LIFE = 60;
    private static final int LIFE_FIRMAMENT = 90;
    private static final int LIFE_STARFALL = 150;

    /**
     * Maps family 3 to 90 ticks and 2 to 150; anything else, including 1, gets 60. Each value
     * covers that family's own fades, e.g. the family-2 routine fades its smoke over ticks 110 to
     * 150.
     */
    private static int life(int family) {
        return family == 3 ? LIFE_FIRMAMENT : family == 2 ? LIFE_STARFALL : LIFE;
    }

    /**
     * age is a one-element array, so the immutable record can still carry a counter that the tick
     * handler bumps in place. seed is fixed per landing, so every frame re-derives the same
     * pseudo-random layout from it.
     */
    private record Landing(Vec3 at, Vec3 dir, int family, long seed, int[] age) {
    }

    private LandingFx() {
    }

    public static void start(Vec3 at, Vec3 dir, int family) {
        // A direction with squared length under 1e-8 cannot be normalized, so it falls back to
        // straight down.
        Vec3 d = dir.m_82556_() < 1.0E-8 ? new Vec3(0, -1, 0) : dir.m_82541_();
        // The seed is the bit pattern of x·31 + z·17 + y, so two landings at the same point get
        // identical layouts. For example, a landing at (1, 64, 2) hashes the double 31 + 34 + 64 =
        // 129.
        LANDINGS.add(new Landing(at, d, JudgmentLook.clamp(family),
                Double.doubleToLongBits(at.f_82479_ * 31 + at.f_82481_ * 17 + at.f_82480_), new int[1]));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each landing ages one step per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Landing l : LANDINGS) {
            l.age[0]++;
        }
        // Removal runs after aging. A family-1 landing that reaches age 60 is still kept, then it
        // is dropped on the next tick at age 61.
        LANDINGS.removeIf(l -> l.age[0] > life(l.family));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Landings are world points, so they are dropped on logout instead of carrying into the
        // next world.
        LANDINGS.clear();
    }

    static void clear() {
        LANDINGS.clear();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // When ShaderCompat defers world effects, this handler returns early and drawing is left
        // to the late-world event below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (ShaderCompat.deferWorldFx()) {
            return;
        }
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        // Uses the pose, camera and partial tick carried by the shader-compat event instead of the
        // stage event's.
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partial) {
        // With nothing to draw, the pen is not set up at all.
        if (LANDINGS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 eye = camera.m_90583_();
        // The stage matrix is shifted by the negated camera position, so every helper below is
        // given plain world coordinates.
        Matrix4f m = LevelStageMatrix.forStage(pose)
                .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // Distance limit for the pen: the smaller of 88% of the renderer value and the larger of
        // 96 and 85% of sixteen times the options value. With an options value of 12 the second
        // term is max(96, 163.2) = 163.2, which the renderer term may then cap.
        double limit = Math.min(mc.f_91063_.m_172790_() * 0.88,
                Math.max(96.0, mc.f_91066_.m_193772_() * 16.0 * 0.85));
        PEN.begin(m, eye, limit);
        // 按相机朝向取左/上轴，供面向屏幕的光斑使用
        Vec3 left = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        try {
            for (Landing l : LANDINGS) {
                // Adding the partial tick gives a fractional age, so motion stays smooth between
                // ticks. Each routine is a function of this t alone and stores no positions.
                float t = l.age[0] + partial;
                // Families other than 1–3 draw nothing, but they still age and expire.
                switch (l.family) {
                    case 1 -> seen(PEN, m, eye, left, up, l, t);
                    case 2 -> fire(PEN, m, eye, left, up, l, t);
                    case 3 -> column(PEN, m, eye, left, up, l, t);
                    default -> {
                    }
                }
            }
        } finally {
            // Flush is reached even when a draw call throws partway through the list.
            PEN.flush();
        }
    }

    /**
     * World X and Z axes, passed to band and disc as the horizontal plane of ground rings and
     * discs.
     */
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    // 调色板
    private static final int BLACK = 0x050305;
    private static final int BLOOD = 0xC8141A;
    private static final int EMBER = 0xFF5A2A;
    private static final int PALE = 0xF4E8DE;
    private static final int WHITE_HOT = 0xFFF6DC;
    private static final int FLAME = 0xFF8A2A;
    private static final int DEEP_FIRE = 0xE0401A;
    private static final int SMOKE = 0x2A1E18;
    private static final int EMBERS = 0xFFB050;
    private static final int CYAN = 0x6FE8FF;
    private static final int ICE = 0xDFFBFF;
    private static final int BLUE = 0x2A7CFF;
    private static final int WHITE_CORE = 0xFFFFFF;

    private static Vec3 flat(Landing l) {
        Vec3 h = new Vec3(l.dir.f_82479_, 0, l.dir.f_82481_);
        return h.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /** 见天：黑色血幕炸开——落点涌出的墨色烟云、迟后的暗红冲击环。 */
    private static void seen(SkyPen pen, Matrix4f m, Vec3 eye, Vec3 left, Vec3 up, Landing l, float t) {
        // The whole effect is centred half a block above the landing point.
        Vec3 c = l.at.m_82520_(0, 0.5, 0);
        // flash decays exponentially: it is 1 at t=0, about 0.37 at t=2.5 and about 0.14 at t=5.
        float flash = (float) Math.exp(-t / 2.5);
        float life = 1f - SkyPen.span(t, 20, 50);
        VertexConsumer shade = pen.shade();
        // 黑幕：快速外涌的深色烟云球
        for (int i = 0; i < 70; i++) {
            Vec3 d = sphere(l.seed, i);
            double speed = 18 + 26 * SkyPen.hash(l.seed + i * 7L);
            // Outward distance eases toward speed, then pulls back by up to 35% late in life. With
            // a hash of 0.5 the speed is 31, and at t=3.5 the distance is about 31 × 0.63 ≈ 19.6
            // blocks.
            double out = speed * (1 - Math.exp(-t / 3.5)) * (1 - 0.35 * SkyPen.span(t, 26, 50));
            // Clouds also rise over the first 6 ticks by up to 4 blocks, scaled by how vertical
            // their direction is.
            Vec3 at = c.m_82549_(d.m_82490_(out)).m_82520_(0, Math.abs(d.f_82480_) * 4 * SkyPen.span(t, 0, 6), 0);
            double size = (1.2 + 3.2 * SkyPen.hash(l.seed + i * 11L)) * (1 - 0.6 * SkyPen.span(t, 30, 55));
            double spin = t * 0.05 * (SkyPen.hash(l.seed + i * 13L) - 0.5) + i;
            // Three corners sit on a circle of radius size in the plane across the cloud's
            // direction. The third corner is passed twice, so quad draws a triangle.
            Vec3[] ax = SkyPen.across(d);
            Vec3 a = at.m_82549_(ax[0].m_82490_(Math.cos(spin) * size))
                    .m_82549_(ax[1].m_82490_(Math.sin(spin) * size));
            Vec3 b = at.m_82549_(ax[0].m_82490_(Math.cos(spin + 2.3) * size * 0.7))
                    .m_82549_(ax[1].m_82490_(Math.sin(spin + 2.3) * size * 0.7));
            Vec3 e = at.m_82549_(ax[0].m_82490_(Math.cos(spin + 4) * size))
                    .m_82549_(ax[1].m_82490_(Math.sin(spin + 4) * size));
            float al = 0.9f * life;
            // Every fifth cloud is tinted dark red instead of black.
            SkyPen.quad(shade, m, a, b, e, e, i % 5 == 0 ? 0x2A0306 : BLACK, al, al, al, al);
        }
        // The shade buffer is ended before the additive one is opened.
        pen.end(SkyPen.SHADE);
        VertexConsumer add = pen.add();
        // This loop repeats the cloud position formula on every second index, so each glow sits on
        // the cloud it lights. Changing one formula without the other separates them.
        for (int i = 0; i < 70; i += 2) {
            Vec3 d = sphere(l.seed, i);
            double speed = 18 + 26 * SkyPen.hash(l.seed + i * 7L);
            double out = speed * (1 - Math.exp(-t / 3.5)) * (1 - 0.35 * SkyPen.span(t, 26, 50));
            Vec3 at = c.m_82549_(d.m_82490_(out)).m_82520_(0, Math.abs(d.f_82480_) * 4 * SkyPen.span(t, 0, 6), 0);
            JudgmentSpear.soft(add, m, at, left, up, 1.4f, BLOOD, 0.35f * life);
        }
        // 矛心：血色闪光 + 上劈血柱 + 苍白矛影
        JudgmentSpear.soft(add, m, c, left, up, 34f, BLOOD, 0.7f * flash);
        JudgmentSpear.soft(add, m, c, left, up, 12f, PALE, 0.9f * flash);
        JudgmentSpear.taper(add, m, c, c.m_82520_(0, 120, 0), 6f * (0.3f + flash), 0.5f, BLOOD, 0.8f * life, 0, eye);
        JudgmentSpear.taper(add, m, c, c.m_82520_(0, 90, 0), 1.2f, 0.2f, PALE, 0.9f * life * (0.3f + flash), 0, eye);
        // 冲击环：血红与苍白两道外扩
        float u = SkyPen.easeOut(SkyPen.span(t, 0, 16));
        SkyPen.band(add, m, l.at.m_82520_(0, 0.2, 0), X, Z, 4 + 46 * u, 1 + 4 * u, BLOOD,
                0.85f * (1 - u), 96);
        SkyPen.band(add, m, l.at.m_82520_(0, 0.25, 0), X, Z, 2 + 30 * u, 0.6, PALE,
                0.7f * (1 - u), 96);
        // 地裂余烬缝
        cracks(add, m, eye, l.at.m_82520_(0, 0.12, 0), l.seed, 16, 34f, SkyPen.easeOut(SkyPen.span(t, 0, 5)),
                life, BLOOD, EMBER);
        pen.end(SkyPen.ADD);
    }

    /** 炽焚：熔穹——穹面翻动、地表熔裂、上方烟柱翻腾、碎片飞散。 */
    private static void fire(SkyPen pen, Matrix4f m, Vec3 eye, Vec3 left, Vec3 up, Landing l, float t) {
        Vec3 c = l.at;
        float grow = SkyPen.easeOut(SkyPen.span(t, 0, 18));
        float fade = 1 - SkyPen.smooth(SkyPen.span(t, 18, 46));
        double R = 7 + 41 * grow;                           // ≤48 穹半径
        float heat = (float) Math.exp(-t / 5.0);
        // end fades the smoke column and cap over the last 40 ticks, finishing at this family's
        // 150-tick lifetime.
        float end = 1 - SkyPen.span(t, 110, 150);
        // 烟柱：随 climb 从穹顶升起，顶端展开成焰云
        float climb = SkyPen.easeOut(SkyPen.span(t, 6, 110));
        // At full grow, R is 48. With climb at 1 the cap centre then sits at 28.8 + 150 = 178.8
        // blocks and the cap radius is 18 + 60 = 78.
        double capY = R * 0.6 + 150 * climb;                // 焰云中心高度
        double capR = 18 + 60 * climb;                      // 焰云半径随上升展宽
        Vec3 cap = c.m_82520_(0, capY, 0);
        VertexConsumer shade = pen.shade();

        // 地面烟浪：沿穹底向外涌出
        float surge = SkyPen.easeOut(SkyPen.span(t, 2, 40));
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI * 2 / 64 + SkyPen.hash(l.seed + i * 3L) * 0.08;
            // Puffs whose hash is below 0.35 travel only 70% as far, which makes the smoke front
            // ragged.
            double lag = SkyPen.hash(l.seed + i * 11L) < 0.35f ? 0.7 : 1.0;   // 部分烟团滞后
            // Distance grows from 14 to 164 blocks with surge, times the lag and a hashed spread.
            double d = (14 + 150 * surge) * lag * (0.78 + 0.34 * SkyPen.hash(l.seed + i * 5L));
            Vec3 at = c.m_82520_(Math.cos(a) * d, 3 + 10 * surge * SkyPen.hash(l.seed + i * 7L), Math.sin(a) * d);
            float al = 0.5f * SkyPen.span(t, 2, 6) * (1 - SkyPen.span(t, 30, 80))
                    * (0.6f + 0.4f * SkyPen.hash(l.seed + i * 13L));
            JudgmentSpear.soft(shade, m, at, left, up, (float) ((5 + 16 * surge) * (0.6 + 0.8 * SkyPen.hash(l.seed + i * 17L))),
                    i % 4 == 0 ? 0x4A3A30 : SMOKE, al);
        }
        // 烟柱：从穹顶托起焰云，逐段随 climb 显出
        for (int i = 0; i < 40; i++) {
            float f = i / 40f;
            // Segments appear bottom-up: one is drawn only while its fraction f is at most climb +
            // 0.05, so the column reaches the cap as climb nears 1.
            if (f > climb + 0.05f) break;
            double y = R * 0.4 + (capY - R * 0.4) * f;
            // Width tapers from 26 at the base to 12 at the top, plus a 4-block sine wobble.
            double w = 12 + 14 * (1 - f) * (1 - f) + 4 * Math.sin(t * 0.1 + i);
            Vec3 at = c.m_82520_(Math.sin(i * 2.3 + t * 0.03) * w * 0.3, y, Math.cos(i * 1.9 + t * 0.03) * w * 0.3);
            JudgmentSpear.soft(shade, m, at, left, up, (float) w, i % 3 == 0 ? 0x3A1A10 : SMOKE,
                    0.75f * SkyPen.span(t, 6, 14) * end);
        }
        // 焰云：绕顶端滚动的烟团
        if (t > 10) {
            for (int i = 0; i < 56; i++) {
                double a = i * Math.PI * 2 / 56 + t * 0.004;
                double roll = t * 0.05 + i * 0.7;         // 翻滚相位
                // Radius and height both follow the roll phase, so each puff traces a loop around
                // the cap ring.
                double rr = capR * (0.8 + 0.2 * Math.cos(roll));
                Vec3 at = cap.m_82520_(Math.cos(a) * rr, Math.sin(roll) * capR * 0.22, Math.sin(a) * rr);
                JudgmentSpear.soft(shade, m, at, left, up, (float) (capR * 0.42),
                        SkyPen.mix(0x241510, 0x4A2416, SkyPen.hash(l.seed + i)), 0.85f * SkyPen.span(t, 10, 20) * end);
            }
            // 顶部暗色烟核
            JudgmentSpear.soft(shade, m, cap.m_82520_(0, capR * 0.2, 0), left, up, (float) (capR * 1.1),
                    0x1E120C, 0.7f * SkyPen.span(t, 12, 24) * end);
        }
        // 熔穹：半球面上抖动的烟团
        for (int i = 0; i < 260; i++) {
            // 260 golden-angle spiral directions spread over the upper hemisphere.
            Vec3 d = hemi(l.seed, i, 260);
            double wob = 0.9 + 0.16 * Math.sin(t * 0.35 + i * 1.7);
            Vec3 at = c.m_82549_(d.m_82490_(R * wob));
            float size = (float) (R * (0.18 + 0.12 * SkyPen.hash(l.seed + i * 29L)));
            int col = SkyPen.mix(0x3A0E06, 0x7A2208, SkyPen.hash(l.seed + i * 31L));
            // Puffs higher on the dome, with a larger y component, are more opaque.
            JudgmentSpear.soft(shade, m, at, left, up, size, col, 0.92f * fade * (0.65f + 0.35f * (float) d.f_82480_));
        }
        // 碎片飞散
        for (int i = 0; i < 40; i++) {
            // Seed offset 99 makes debris directions independent of the smoke. The fire-tail loop
            // below uses the same offset and formulas so each tail stays on its shard.
            Vec3 d = sphere(l.seed + 99L, i);
            // Directions pointing too low are bent upward and renormalized, so every shard starts
            // out rising.
            if (d.f_82480_ < 0.1) {
                d = new Vec3(d.f_82479_, 0.1 + Math.abs(d.f_82480_), d.f_82481_).m_82541_();
            }
            double v = 1.6 + 2 * SkyPen.hash(l.seed + i * 17L);
            // Time is capped at 50, so shards stop moving after tick 50 and hold their last
            // position.
            double tt = Math.min(t, 50);
            // Ballistic path: linear outward travel, vertical speed boosted by 1.4 and a fall of
            // 0.035·tt². With d.y = 0.5 and v = 2 the height is 1.4·tt − 0.035·tt², which peaks at
            // tt = 20.
            Vec3 at = c.m_82520_(d.f_82479_ * v * tt, d.f_82480_ * v * tt * 1.4 - 0.035 * tt * tt, d.f_82481_ * v * tt);
            // Shards more than one block below the landing height are skipped.
            if (at.f_82480_ < c.f_82480_ - 1) {
                continue;
            }
            double s = 0.8 + 2 * SkyPen.hash(l.seed + i * 19L);
            Vec3[] ax = SkyPen.across(d);
            double spin = t * 0.3 + i;
            Vec3 a = at.m_82549_(ax[0].m_82490_(Math.cos(spin) * s)).m_82549_(ax[1].m_82490_(Math.sin(spin) * s));
            Vec3 b = at.m_82549_(ax[0].m_82490_(Math.cos(spin + 2.1) * s)).m_82549_(ax[1].m_82490_(Math.sin(spin + 2.1) * s));
            Vec3 e = at.m_82549_(ax[0].m_82490_(Math.cos(spin + 4.2) * s)).m_82549_(ax[1].m_82490_(Math.sin(spin + 4.2) * s));
            SkyPen.quad(shade, m, a, b, e, e, 0x1A110C, 0.95f, 0.95f, 0.95f, 0.95f);
        }
        pen.end(SkyPen.SHADE);
        VertexConsumer add = pen.add();
        // 穹内火光、焰核、极强芯光
        JudgmentSpear.soft(add, m, c.m_82520_(0, R * 0.35, 0), left, up, (float) R * 1.25f, DEEP_FIRE, 0.55f * fade);
        JudgmentSpear.soft(add, m, c.m_82520_(0, R * 0.25, 0), left, up, (float) R * 0.65f, FLAME, 0.6f * fade);
        // heat = exp(−t/5) drives the white core, the 260-wide flame haze and the star. By t=15 it
        // is about 0.05.
        JudgmentSpear.soft(add, m, c.m_82520_(0, 2, 0), left, up, (float) (R * 0.5), WHITE_HOT, 0.95f * heat);
        JudgmentSpear.soft(add, m, c.m_82520_(0, 4, 0), left, up, 260, FLAME, 0.4f * heat);
        JudgmentSpear.star(add, m, c.m_82520_(0, 2, 0), left, up, 40f * heat, heat);
        // 烟柱内的火光随之上升
        float burn = (1 - SkyPen.span(t, 20, 120)) * SkyPen.span(t, 4, 12);
        // The glows inside the column follow the same climb cut-off, using 12 steps instead of 40.
        for (int i = 0; i < 12; i++) {
            float f = i / 12f;
            if (f > climb) break;
            Vec3 at = c.m_82520_(0, R * 0.4 + (capY - R * 0.4) * f, 0);
            JudgmentSpear.soft(add, m, at, left, up, 16 + 12 * (1 - f), f < 0.5f ? FLAME : DEEP_FIRE,
                    0.4f * burn * (1 - 0.5f * f));
        }
        // 焰云底部被火光映亮
        if (t > 10) {
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16 + t * 0.004;
                Vec3 at = cap.m_82520_(Math.cos(a) * capR * 0.75, -capR * 0.2, Math.sin(a) * capR * 0.75);
                JudgmentSpear.soft(add, m, at, left, up, (float) (capR * 0.45), DEEP_FIRE, 0.35f * burn);
            }
            JudgmentSpear.soft(add, m, cap.m_82520_(0, -capR * 0.15, 0), left, up, (float) capR, FLAME, 0.3f * burn);
        }
        // 穹面上游走的火丝
        for (int k = 0; k < 26; k++) {
            // Each filament starts at a hashed azimuth and drifts around the dome; even-indexed
            // filaments drift one way and odd ones the other.
            double a0 = SkyPen.hash(l.seed + k * 37L) * Math.PI * 2 + t * 0.02 * (k % 2 == 0 ? 1 : -1);
            double e0 = 0.15 + 1.2 * SkyPen.hash(l.seed + k * 41L);
            Vec3 prev = null;
            for (int s = 0; s <= 8; s++) {
                double a = a0 + s * 0.12;
                double e = e0 + Math.sin(s * 0.7 + k) * 0.12;
                // Point at azimuth a and elevation e, placed 1% outside the dome so it sits over
                // the dome smoke.
                Vec3 p = c.m_82520_(Math.cos(a) * Math.cos(e) * R * 1.01, Math.sin(e) * R * 1.01,
                        Math.sin(a) * Math.cos(e) * R * 1.01);
                if (prev != null) {
                    // Alpha follows sin(s/8·π), so each filament fades to zero at both ends.
                    JudgmentSpear.ribbon(add, m, prev, p, 0.35f + 0.25f * (float) (R / 40),
                            k % 3 == 0 ? EMBERS : FLAME, 0.6f * fade * (float) Math.sin(s / 8.0 * Math.PI), eye);
                }
                prev = p;
            }
        }
        // 穹面电弧：每 2 tick 换一组，在穹面两点间跳动
        if (t < 30) {
            // The bucket changes every 2 ticks and feeds the seed, so each arc jumps to a new pair
            // of dome points every 2 ticks instead of moving smoothly.
            int bucket = (int) (t / 2);
            for (int k = 0; k < 6; k++) {
                long s = l.seed + bucket * 31L + k;
                double a0 = SkyPen.hash(s) * Math.PI * 2;
                double e0 = 0.2 + 0.9 * SkyPen.hash(s + 1);
                double a1 = a0 + (SkyPen.hash(s + 2) - 0.5) * 1.6;
                // The end point is up to 0.5 rad lower in elevation, floored at 0.05 rad.
                double e1 = Math.max(0.05, e0 - 0.5);
                Vec3 p0 = c.m_82520_(Math.cos(a0) * Math.cos(e0) * R, Math.sin(e0) * R, Math.sin(a0) * Math.cos(e0) * R);
                Vec3 p1 = c.m_82520_(Math.cos(a1) * Math.cos(e1) * R, Math.sin(e1) * R, Math.sin(a1) * Math.cos(e1) * R);
                // Two bolts share the same path and seed: a wide red one and a thin white-hot
                // core.
                SkyPen.bolt(add, m, eye, p0, p1, s, 0.4f, 0xFF3A18, 0.85f * fade, 7, 0.16);
                SkyPen.bolt(add, m, eye, p0, p1, s, 0.1f, WHITE_HOT, 0.85f * fade, 7, 0.16);
            }
        }
        // 穹圈：白炽与橙两道
        SkyPen.band(add, m, c.m_82520_(0, 0.3, 0), X, Z, R * 0.98, 1.4 + R * 0.06, WHITE_HOT,
                0.9f * fade, 128);
        SkyPen.band(add, m, c.m_82520_(0, 0.2, 0), X, Z, R, 3 + R * 0.12, FLAME, 0.7f * fade, 128);
        // 穹脚火舌
        for (int k = 0; k < 56; k++) {
            double a = k * Math.PI * 2 / 56 + SkyPen.hash(l.seed + k) * 0.1;
            Vec3 foot = c.m_82520_(Math.cos(a) * R, 0.3, Math.sin(a) * R);
            // Adding t/2 to the seed changes tongue height every 2 ticks, which makes the dome
            // base flicker.
            float tall = (float) (R * (0.12 + 0.12 * SkyPen.hash(l.seed + k * 43L + (long) (t / 2))));
            JudgmentSpear.taper(add, m, foot, foot.m_82520_(0, tall, 0), 1.6f, 0.1f, k % 2 == 0 ? FLAME : EMBERS,
                    0.8f * fade, 0, eye);
        }
        // 飞散碎片的火尾
        for (int i = 0; i < 40; i++) {
            Vec3 d = sphere(l.seed + 99L, i);
            if (d.f_82480_ < 0.1) d = new Vec3(d.f_82479_, 0.1 + Math.abs(d.f_82480_), d.f_82481_).m_82541_();
            double v = 1.6 + 2 * SkyPen.hash(l.seed + i * 17L);
            double tt = Math.min(t, 50);
            Vec3 at = c.m_82520_(d.f_82479_ * v * tt, d.f_82480_ * v * tt * 1.4 - 0.035 * tt * tt, d.f_82481_ * v * tt);
            // back is the same path 2 ticks earlier, so the taper runs from the trailing point to
            // the shard.
            double t2 = Math.max(0, tt - 2);
            Vec3 back = c.m_82520_(d.f_82479_ * v * t2, d.f_82480_ * v * t2 * 1.4 - 0.035 * t2 * t2, d.f_82481_ * v * t2);
            if (at.f_82480_ < c.f_82480_ - 1) continue;
            float burnt = 1 - SkyPen.span(t, 10, 50);
            // Taper alpha is 0 at the tail and full at the shard.
            JudgmentSpear.taper(add, m, back, at, 0.1f, 1.2f, FLAME, 0, 0.8f * burnt, eye);
            JudgmentSpear.soft(add, m, at, left, up, 1.8f, EMBERS, 0.6f * burnt);
        }
        // 冲击环
        float ring = SkyPen.easeOut(SkyPen.span(t, 0, 20));
        // Radii grow with ring while alpha falls as 1 − ring; the outer band reaches 130 blocks.
        SkyPen.band(add, m, c.m_82520_(0, 0.15, 0), X, Z, 10 + 120 * ring, 3 + 7 * ring, EMBERS,
                0.7f * (1 - ring), 128);
        SkyPen.band(add, m, c.m_82520_(0, 0.2, 0), X, Z, 6 + 70 * ring, 1.5 + 2 * ring, WHITE_HOT,
                0.6f * (1 - ring), 96);
        // 熔融地表
        float crater = 1 - SkyPen.span(t, 30, 150);
        SkyPen.disc(add, m, c.m_82520_(0, 0.1, 0), X, Z, R * 0.9, DEEP_FIRE, 0.5f * crater, 0.1f * crater, 48);
        // 熔裂纹路
        cracks(add, m, eye, c.m_82520_(0, 0.12, 0), l.seed, 26, 70f,
                SkyPen.easeOut(SkyPen.span(t, 0, 6)), crater, FLAME, WHITE_HOT);
        pen.end(SkyPen.ADD);
    }

    private static Vec3 hemi(long seed, int i, int n) {
        // y steps evenly from 0.5/n to (n − 0.5)/n, and equal height steps cover equal sphere
        // area. The golden-angle step of 2.399963 rad spreads the azimuths, and the hashed seed
        // rotates the whole pattern per landing.
        double y = (i + 0.5) / n;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        double a = i * 2.399963 + SkyPen.hash(seed) * 6.28;
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /** 擎矛：光柱自地撑起——白热柱芯、落点光纹与光尾。 */
    private static void column(SkyPen pen, Matrix4f m, Vec3 eye, Vec3 left, Vec3 up, Landing l, float t) {
        Vec3 c = l.at;
        // stand keeps the column at full strength until tick 10 and fades it out by tick 34;
        // thread then fades the leftover line over ticks 34 to 80.
        float stand = 1 - SkyPen.smooth(SkyPen.span(t, 10, 34));
        float thread = 1 - SkyPen.span(t, 34, 80);
        float flash = (float) Math.exp(-t / 2.5);
        VertexConsumer add = pen.add();
        // The column tapers are drawn between sky() and ground(); everything after ground()
        // belongs to the landing-point layer.
        pen.sky();
        // 天光柱：外蓝→青→白芯，随后收束成一缕线
        Vec3 top = c.m_82520_(0, 700, 0);
        // width is 9.5 at t=0, when flash and stand are both 1, and settles at 0.5 once stand
        // reaches 0.
        float width = (float) (9.0 * (0.45 + 0.55 * flash) * stand + 0.5);
        JudgmentSpear.taper(add, m, c, top, width * 4f, width * 2.4f, BLUE, 0.3f * stand, 0.04f * stand, eye);
        JudgmentSpear.taper(add, m, c, top, width * 1.6f, width * 1.1f, CYAN, 0.8f * stand, 0.25f * stand, eye);
        JudgmentSpear.taper(add, m, c, top, width * 0.55f, width * 0.4f, WHITE_CORE, 1f * stand, 0.6f * stand, eye);
        // 光柱消退后留下的细线
        JudgmentSpear.taper(add, m, c, top, 0.5f, 0.3f, CYAN, 0.45f * thread * (1 - stand), 0.1f * thread, eye);
        pen.ground();
        // 落点光爆
        float b = SkyPen.easeOut(SkyPen.span(t, 0, 9));
        if (b < 1) {
            // 半球壳上的光环
            double R = 6 + 52 * b;
            for (int ring = 0; ring < 10; ring++) {
                // Ten rings at elevations from 0 to 81° on a hemisphere of radius R; each sits at
                // height sin(e)·R with radius cos(e)·R.
                double e = (ring / 10.0) * Math.PI / 2;
                SkyPen.band(add, m, c.m_82520_(0, Math.sin(e) * R, 0), X, Z, Math.cos(e) * R,
                        1.6 + 2 * b, ring % 2 == 0 ? ICE : CYAN,
                        0.5f * (1 - b) * (1 - b) * (float) (1 - 0.5 * ring / 10.0), 64);
            }
        }
        // 上升的光环
        float v = SkyPen.span(t, 4, 70);
        // Drawn only while the span value is strictly between 0 and 1.
        if (v > 0 && v < 1) {
            SkyPen.band(add, m, c.m_82520_(0, 10 + 90 * SkyPen.easeOut(v), 0), X, Z, 10 + 26 * v, 3 + 5 * v,
                    ICE, 0.4f * (1 - v), 64);
        }
        // 依次上升的细环
        for (int k = 0; k < 7; k++) {
            // Each of the 7 rings starts 1.4 ticks after the previous one and is stacked 8 blocks
            // higher, giving a staggered rise.
            float u = SkyPen.span(t - k * 1.4f, 0, 14);
            if (u <= 0 || u >= 1) continue;
            double y = 2 + 110 * SkyPen.easeOut(u) + k * 8;
            SkyPen.band(add, m, c.m_82520_(0, y, 0), X, Z, 4 + 18 * u, 1, k % 2 == 0 ? ICE : CYAN,
                    0.6f * (1 - u), 64);
        }
        // 落点闪光
        JudgmentSpear.soft(add, m, c.m_82520_(0, 2, 0), left, up, 70, CYAN, 0.6f * flash);
        JudgmentSpear.soft(add, m, c.m_82520_(0, 2, 0), left, up, 24, WHITE_CORE, 0.9f * flash);
        JudgmentSpear.star(add, m, c.m_82520_(0, 2, 0), left, up, 40f * flash, flash);
        // 地面冲击环
        float u = SkyPen.easeOut(SkyPen.span(t, 0, 18));
        SkyPen.band(add, m, c.m_82520_(0, 0.2, 0), X, Z, 6 + 90 * u, 2 + 6 * u, ICE, 0.85f * (1 - u), 128);
        SkyPen.band(add, m, c.m_82520_(0, 0.25, 0), X, Z, 4 + 60 * u, 1 + 2 * u, CYAN, 0.6f * (1 - u), 96);
        // 地面光盘：由白热渐冷，叠加六边纹、光盘与裂纹
        float glass = SkyPen.span(t, 1, 6) * (1 - SkyPen.span(t, 50, 90));
        float cool = SkyPen.span(t, 6, 50);
        SkyPen.band(add, m, c.m_82520_(0, 0.16, 0), X, Z, 16, 1.6, SkyPen.mix(0xFFFFFF, 0xFF7A30, cool),
                0.85f * glass, 96);
        SkyPen.band(add, m, c.m_82520_(0, 0.15, 0), X, Z, 16, 4.5, SkyPen.mix(0xFFB060, 0x8A2A10, cool),
                0.4f * glass, 96);
        hexes(add, m, c.m_82520_(0, 0.14, 0), 34, 2.6, CYAN, 0.6f * glass, l.seed, t);
        SkyPen.disc(add, m, c.m_82520_(0, 0.1, 0), X, Z, 15, ICE, 0.55f * glass * (1 - 0.6f * cool), 0, 48);
        cracks(add, m, eye, c.m_82520_(0, 0.12, 0), l.seed, 12, 30f, SkyPen.easeOut(SkyPen.span(t, 0, 5)),
                glass * (1 - cool * 0.5f), CYAN, ICE);
        // 冰屑向上散出后回落，低于落点的不画
        for (int i = 0; i < 50; i++) {
            Vec3 d = sphere(l.seed, i);
            // Directions below the horizon are mirrored upward, so every shard starts out rising.
            if (d.f_82480_ < 0) {
                d = new Vec3(d.f_82479_, -d.f_82480_, d.f_82481_);
            }
            double out = (12 + 40 * SkyPen.hash(l.seed + i * 3L)) * SkyPen.easeOut(SkyPen.span(t, 0, 12));
            // Outward distance eases in over 12 ticks while a fall of 0.02·t² pulls shards down;
            // at t=30 the fall is 18 blocks.
            Vec3 at = c.m_82549_(d.m_82490_(out)).m_82520_(0, -0.02 * t * t, 0);   // 下落
            if (at.f_82480_ < c.f_82480_) {
                continue;
            }
            // A 4-block streak trailing back along the shard's direction, brightest at the shard.
            JudgmentSpear.taper(add, m, at.m_82546_(d.m_82490_(4)), at, 0.05f, 0.35f, ICE, 0,
                    0.9f * (1 - SkyPen.span(t, 6, 20)), eye);
        }
        pen.end(SkyPen.ADD);
    }

    /** 六边形纹路铺满半径 r 的圆，越靠外越暗。 */
    private static void hexes(VertexConsumer vc, Matrix4f m, Vec3 c, double r, double s, int rgb,
                              float alpha, long seed, float t) {
        // Grids that would be nearly invisible are skipped.
        if (alpha <= 0.01f) return;
        // Columns are √3·s apart and rows 1.5·s apart, the spacing of hexagons with circumradius
        // s. With r = 34 and s = 2.6, w ≈ 4.50 and n = 8, so 17 × 17 cells are tested against the
        // radius.
        double w = Math.sqrt(3) * s;
        int n = (int) (r / w) + 1;
        for (int q = -n; q <= n; q++) {
            for (int k = -n; k <= n; k++) {
                // Axial layout: each row k shifts half a cell sideways.
                double x = w * (q + k * 0.5);
                double z = 1.5 * s * k;
                double d = Math.sqrt(x * x + z * z);
                if (d > r) continue;
                // Brightness falls linearly to 0 at the rim and varies per cell by a hash of its
                // grid position.
                float lit = alpha * (float) (1 - d / r) * (0.6f + 0.4f * SkyPen.hash(seed + q * 31L + k * 17L));
                Vec3 cc = c.m_82520_(x, 0, z);
                Vec3 prev = null;
                for (int i = 0; i <= 6; i++) {
                    // Seven corners close the hexagon, since corner 6 repeats corner 0, giving six
                    // edges. Corners sit at 0.92·s, so neighbouring cells keep a gap.
                    double a = Math.PI / 6 + i * Math.PI / 3;
                    Vec3 v = cc.m_82520_(Math.cos(a) * s * 0.92, 0, Math.sin(a) * s * 0.92);
                    if (prev != null) {
                        // A cross product with world up gives the horizontal perpendicular of the
                        // edge, making each edge a 0.12-block-wide strip.
                        Vec3 side = v.m_82546_(prev).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.06);
                        SkyPen.quad(vc, m, prev.m_82546_(side), v.m_82546_(side), v.m_82549_(side),
                                prev.m_82549_(side), rgb, lit, lit, lit, lit);
                    }
                    prev = v;
                }
            }
        }
    }

    /** 球面上近似均匀分布的方向（按 70 个点划分）。 */
    private static Vec3 sphere(long seed, int i) {
        // Index i picks one of 70 height slots, jittered by a hash, and the result is mapped to y
        // in −1…1; the azimuth uses the same golden-angle step as hemi. For example, i = 0 with a
        // hash of 0.5 gives y = 1 − 2 × 0.5/70 ≈ 0.986.
        double y = 1.0 - 2.0 * ((i + SkyPen.hash(seed + i)) / 70.0 % 1.0);
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        double a = i * 2.399963 + SkyPen.hash(seed) * 6.28;
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /** 裂纹：从中心向外的折线裂缝，外层主色、内层亮芯贴地。 */
    static void cracks(VertexConsumer vc, Matrix4f m, Vec3 eye, Vec3 c, long seed, int count,
                       float length, float grow, float life, int rgb, int core) {
        // Cracks that have faded out draw nothing.
        if (life <= 0.01f) return;
        for (int k = 0; k < count; k++) {
            // Rays are spaced evenly around the circle, with a hashed angular jitter of up to
            // ±0.25 rad for hashes in 0…1.
            double a = k * Math.PI * 2 / count + (SkyPen.hash(seed + k) - 0.5) * 0.5;
            // Ray length scales with grow, so the rays extend from the centre as grow rises.
            float len = length * (0.55f + 0.45f * SkyPen.hash(seed + k * 3L)) * grow;
            Vec3 prev = c;
            int segs = 5;
            for (int i = 1; i <= segs; i++) {
                double bend = (SkyPen.hash(seed + k * 11L + i) - 0.5) * 0.5;
                // Each joint is placed from the centre, not from the previous joint, at i/5 of the
                // length with its own bend. The ray zigzags while its distance still steps
                // outward.
                Vec3 next = c.m_82520_(Math.cos(a + bend) * len * i / segs, 0.02, Math.sin(a + bend) * len * i / segs);
                // Width narrows along the ray, from 0.35 × 5/6 ≈ 0.29 on the first segment to
                // 0.35/6 ≈ 0.06 on the last.
                float w = 0.35f * (1 - i / (float) (segs + 1));
                Vec3 side = next.m_82546_(prev).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(w);
                // Alpha runs from life at the centre down to 0.4 × life at the tip and is
                // interpolated across each segment.
                float a0 = life * (1 - (i - 1) / (float) segs * 0.6f);
                float a1 = life * (1 - i / (float) segs * 0.6f);
                SkyPen.quad(vc, m, prev.m_82546_(side), next.m_82546_(side), next.m_82549_(side), prev.m_82549_(side),
                        rgb, a0, a1, a1, a0);
                // The core strip is 30% of the outer width and is drawn in the core colour over
                // the same segment.
                Vec3 thin = side.m_82490_(0.3);
                SkyPen.quad(vc, m, prev.m_82546_(thin), next.m_82546_(thin), next.m_82549_(thin), prev.m_82549_(thin),
                        core, a0, a1, a1, a0);
                prev = next;
            }
        }
    }
}
