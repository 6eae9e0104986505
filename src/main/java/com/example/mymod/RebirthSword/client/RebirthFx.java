package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Line-quad effects for the Rebirth Sword, drawn after the level: hit marks, blade trails,
 * marks, cast sigils and rain, and parries. Every point is camera-relative.
 */

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthFx {

    /** Blade-edge crimson. */
    static final int RED = 0xD3132D;
    /** Deep red, used for the heart of the mark. */
    static final int RED_DEEP = 0x8A0A1C;
    /** Near-white highlight. */
    static final int WHITE = 0xF4F4F2;
    /** Pale wash that haloes the white. */
    static final int PALE = 0xC9CBD0;
    private RebirthFx() {}

    /** Render types for the effect layers. */
    static final class Types extends RenderType {
        private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                      VertexFormat.Mode mode, int size, boolean g, boolean s, Runnable on,
                      Runnable off) {
            super(name, format, mode, size, g, s, on, off);
        }

        /** Translucent line quads. */
        static final RenderType LINES = RenderType.m_173215_("fantasyweapons_rebirth_lines",
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        /** Glow halos, drawn after the lines with their own blending. */
        static final RenderType GLOW = RenderType.m_173215_("fantasyweapons_rebirth_glow",
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110136_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        /** Silhouette quads, culled and with their own depth test. */
        static final RenderType SILHOUETTE = RenderType.m_173215_(
                "fantasyweapons_rebirth_silhouette", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110158_)
                        .m_110687_(Types.f_110115_)
                        .m_110669_(Types.f_110118_)
                        .m_110691_(false));
    }

    // ======================================================================= the stage

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        float pt = event.getPartialTick();
        double now = RebirthClient.now(pt);
        // Expired entries are pruned before the emptiness check below, so an effect that just
        // ended does not keep the pass alive.
        RebirthClient.prune(now);
        Vec3 cam = event.getCamera().m_90583_();

        // The petals advance every frame, even when the rest of the pass returns early.
        RebirthPetals.advance(now);
        // The level pose for this frame; every camera-relative point below goes through it.
        Matrix4f model = ShaderCompat.levelPose();
        RebirthVoid.Params voidParams = RebirthShow.params(cam, now,
                event.getProjectionMatrix(), model, pt);

        boolean on = voidParams.visible()
                || !RebirthClient.HITS.isEmpty()
                || !RebirthClient.CASTS.isEmpty()
                || !RebirthClient.MARKS.isEmpty()
                || !RebirthClient.PARRIES.isEmpty()
                || wieldersNear(mc, cam);
        // Nothing to draw: return before any render state is touched, so there is nothing to
        // restore.
        if (!on) return;

        // Keep the current projection and sorting so they can be restored afterwards.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();

        if (voidParams.visible()) {
            // The void effect is applied before the projection is replaced.
            RebirthVoid.apply(voidParams, (float) now);
        }

        RenderSystem.setProjectionMatrix(new Matrix4f(event.getProjectionMatrix()),
                VertexSorting.f_276450_);
        // Identity model-view: every line below carries its own placement.
        PoseStack pstack = RenderSystem.getModelViewStack();
        pstack.m_85836_();
        pstack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Everything from here is restored in finally, even when a draw throws.
        try {
            PoseStack world = new PoseStack();
            world.m_85850_().m_252922_().set(model);
            var buffers = FxBuffers.get();
            // The silhouettes go first, ahead of the line quads.
            RebirthSilhouette.draw(world, buffers, cam, now, pt);
            Matrix4f w = world.m_85850_().m_252922_();
            VertexConsumer vc = buffers.m_6299_(Types.LINES);
            Brush b = new Brush(vc, w);

            drawHits(b, mc, cam, now, pt);
            drawTrails(b, mc, cam, now, pt);
            drawGathering(b, mc, cam, now, pt);
            trailBeyond(mc, now);
            drawMarks(b, mc, cam, now, pt);
            drawCasts(b, mc, cam, now, pt);
            drawParries(b, mc, cam, now, pt);
            RebirthPetals.draw(b, cam, now);
            // Finish the lines here, between the two passes, so the glow is drawn after them as
            // its type expects.
            buffers.m_109912_(Types.LINES);

            // ---- the glow pass ----
            Brush g = new Brush(buffers.m_6299_(Types.GLOW), w);
            drawGlints(g, mc, cam, now, pt);
            for (RebirthSlash.Shape s : SHAPES) {
                RebirthSlash.glow(g, s);
            }
            buffers.m_109911_();
        } finally {
            // Restore the matrices and GL state whatever was drawn.
            pstack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProj, sorting);
            // These set fixed values; whatever blend, depth or cull state was in place before the
            // pass is not brought back.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Whether any player within 64 blocks holds the sword outside its rest mode. */
    private static boolean wieldersNear(Minecraft mc, Vec3 cam) {
        for (var p : mc.f_91073_.m_6907_()) {
            if (!RebirthPresentation.holds(p)) continue;
            // Squared distances, so 64 * 64 is a 64-block radius.
            if (p.m_20238_(cam) >= 64 * 64) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            // A player with no presentation state does not count.
            if (s != null && s.mode != RebirthPresentation.Mode.REST) return true;
        }
        return false;
    }

    // ================================================================= drawing kit

    /** Emits coloured quads through one consumer and matrix. */
    static final class Brush {
        final VertexConsumer v;
        final Matrix4f m;
        Brush(VertexConsumer v, Matrix4f m) { this.v = v; this.m = m; }

        /** One quad (four points in order): constant color and alpha. */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) {
            if (alpha <= 0.003f) return;
            float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f,
                    bl = (rgb & 0xff) / 255f;
            vtx(a, r, g, bl, alpha);
            vtx(b, r, g, bl, alpha);
            vtx(c, r, g, bl, alpha);
            vtx(d, r, g, bl, alpha);
        }

        private void vtx(Vec3 p, float r, float g, float b, float a) {
            v.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(r, g, b, a).m_5752_();
        }

        /** A line piece as a quad widened across the direction and the view of its midpoint. */
        void segment(Vec3 a, Vec3 b, float width, int rgb, float alphaA, float alphaB) {
            Vec3 dir = b.m_82546_(a);
            Vec3 mid = a.m_82549_(b).m_82490_(0.5);
            // Because points are camera-relative, mid is also the view direction. This makes the
            // quad's width lie across both the piece and the view.
            Vec3 side = dir.m_82537_(mid);
            // A piece that points straight at the camera, or has zero length, has no usable side
            // and is skipped rather than drawn degenerate.
            if (side.m_82556_() < 1.0e-10) return;
            side = side.m_82541_().m_82490_(width * 0.5);
            // alpha rides in the vertex color, per end
            float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f,
                    bl = (rgb & 0xff) / 255f;
            // Both ends close to invisible: emit nothing. When only one end is faint, the quad
            // still draws as a taper.
            if (alphaA <= 0.003f && alphaB <= 0.003f) return;
            vtx(a.m_82549_(side), r, g, bl, alphaA);
            vtx(a.m_82546_(side), r, g, bl, alphaA);
            vtx(b.m_82546_(side), r, g, bl, alphaB);
            vtx(b.m_82549_(side), r, g, bl, alphaB);
        }

        /**
         * A quad from four given points {@code a0, a1, b1, b0}; the {@code a} edge carries
         * {@code edgeAlpha}, the {@code b} edge {@code innerAlpha}.
         */
        void band(Vec3 a0, Vec3 a1, Vec3 b1, Vec3 b0, int rgb, float edgeAlpha, float innerAlpha) {
            if (edgeAlpha <= 0.003f && innerAlpha <= 0.003f) return;
            float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f,
                    bl = (rgb & 0xff) / 255f;
            vtx(a0, r, g, bl, edgeAlpha);
            vtx(a1, r, g, bl, edgeAlpha);
            vtx(b1, r, g, bl, innerAlpha);
            vtx(b0, r, g, bl, innerAlpha);
        }

        /** A strip lying flat in the horizontal plane. */
        void flat(Vec3 a, Vec3 b, float width, int rgb, float alphaA, float alphaB) {
            // Vertical pieces have no horizontal side and are skipped.
            Vec3 side = b.m_82546_(a).m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1.0e-10) return;
            side = side.m_82541_().m_82490_(width * 0.5);
            float r = ((rgb >> 16) & 0xff) / 255f, g = ((rgb >> 8) & 0xff) / 255f,
                    bl = (rgb & 0xff) / 255f;
            if (alphaA <= 0.003f && alphaB <= 0.003f) return;
            vtx(a.m_82549_(side), r, g, bl, alphaA);
            vtx(a.m_82546_(side), r, g, bl, alphaA);
            vtx(b.m_82546_(side), r, g, bl, alphaB);
            vtx(b.m_82549_(side), r, g, bl, alphaB);
        }

        /** A hairline: faint wide outer, sharp bright core. */
        void hairline(Vec3 a, Vec3 b, float width, int rgb, float alpha) {
            segment(a, b, width * 2.6f, rgb, alpha * 0.18f, alpha * 0.18f);   // the soft outer edge
            segment(a, b, width, rgb, alpha, alpha);
        }

        /** Chained hairlines through the points. */
        void polyline(Vec3[] pts, float width, int rgb, float alpha) {
            for (int i = 0; i + 1 < pts.length; i++) {
                hairline(pts[i], pts[i + 1], width, rgb, alpha);
            }
        }

        /** A ring in the plane spanned by {@code u} and {@code w}. */
        void ring(Vec3 c, Vec3 u, Vec3 w, double radius, float width, int segments, int rgb,
                  float alpha) {
            Vec3 prev = null;
            // The loop runs to i == segments, so the last point lands back on the first and closes
            // the ring. With segments 0 there is only one point and nothing is drawn.
            for (int i = 0; i <= segments; i++) {
                double ang = Math.PI * 2 * i / segments;
                Vec3 p = c.m_82549_(u.m_82490_(Math.cos(ang) * radius))
                        .m_82549_(w.m_82490_(Math.sin(ang) * radius));
                if (prev != null) segment(prev, p, width, rgb, alpha, alpha);
                prev = p;
            }
        }

        /** A faceted blob, for cores and hit marks. */
        void dot(Vec3 c, double radius, int rgb, float alpha) {
            Vec3[] uw = facing(c);
            int n = 8;
            // Four quads, each made of the centre and three rim points two eighths apart, form an
            // eight-sided blob: 0°–90°, 90°–180° and so on.
            for (int i = 0; i < n; i += 2) {
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n,
                        a2 = Math.PI * 2 * (i + 2) / n;
                quad(c, at(c, uw, radius, a0), at(c, uw, radius, a1),
                        at(c, uw, radius, a2), rgb, alpha);
            }
        }

        private static Vec3 at(Vec3 c, Vec3[] uw, double r, double a) {
            return c.m_82549_(uw[0].m_82490_(Math.cos(a) * r)).m_82549_(uw[1].m_82490_(Math.sin(a) * r));
        }
    }

    /** Plane basis facing the camera, which here is the origin (points are camera-relative). */
    static Vec3[] facing(Vec3 c) {
        // The camera sits at the origin, so the direction to it is the negated point. A point at
        // the camera falls back to +Z.
        Vec3 toCam = c.m_82490_(-1);
        if (toCam.m_82556_() < 1.0e-8) toCam = new Vec3(0, 0, 1);
        toCam = toCam.m_82541_();
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        // When looking straight up or down at the point, the up-based side vanishes, so +X is used
        // instead.
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        return new Vec3[] { right, up, toCam };
    }

    /** Camera-relative conversion for a world point. */
    static Vec3 rel(Vec3 world, Vec3 cam) {
        return world.m_82546_(cam);
    }

    /** Linear 1→0 over {@code life}, clamped to [0, 1]. */
    private static float fade(double age, double life) {
        // A negative age clamps to 1, so an effect that starts later shows fully until it begins.
        // At age 2 with life 8 the value is 0.75.
        return (float) Mth.m_14008_(1.0 - age / life, 0.0, 1.0);
    }

    /** Ramps up over {@code ease}, holds, and ramps down over the last {@code out} of {@code total}. */
    static float envelope(double age, double ease, double total, double out) {
        // A zero ease or out is safe: ages outside [0, total] return first, so neither division by
        // zero can be reached. With ease 2, total 10 and out 3, both age 1 and age 8.5 give 0.5.
        if (age < 0 || age > total) return 0f;
        if (age < ease) return (float) (age / ease);
        if (age > total - out) return (float) ((total - age) / out);
        return 1f;
    }

    // ========================================================= body-local anchoring

    /**
     * A body-local offset in pixels, rotated by the entity's interpolated body yaw and placed
     * relative to its neck height, returned camera-relative.
     */
    static Vec3 body(LivingEntity e, Vector3f px, Vec3 cam, float pt) {
        float yaw = Mth.m_14189_(pt, e.f_20884_, e.f_20883_);
        // Pixels are sixteenths of a block. The (0, -24, 0) used for the feet becomes -1.5 blocks,
        // which cancels the standing neck height of 1.5 and lands at the entity's y. While
        // crouching, the same offset ends 0.2 below it.
        Vector3f w = RebirthChoreo.toWorld(new Vector3f(px).div(16f), yaw);
        double x = Mth.m_14139_(pt, e.f_19790_, e.m_20185_());
        double y = Mth.m_14139_(pt, e.f_19791_, e.m_20186_());
        double z = Mth.m_14139_(pt, e.f_19792_, e.m_20189_());
        double neck = 1.5 - (e.m_6047_() ? 0.2 : 0.0);   // lower while crouching
        return new Vec3(x + w.x - cam.f_82479_, y + neck + w.y - cam.f_82480_,
                z + w.z - cam.f_82481_);
    }

    /** A point on the entity's axis at {@code at} of its height, camera-relative. */
    private static Vec3 centre(Entity e, Vec3 cam, float pt, double at) {
        double x = Mth.m_14139_(pt, e.f_19790_, e.m_20185_());
        double y = Mth.m_14139_(pt, e.f_19791_, e.m_20186_());
        double z = Mth.m_14139_(pt, e.f_19792_, e.m_20189_());
        // at is a fraction of height: 0 is the feet, 0.55 is mid-body.
        return new Vec3(x - cam.f_82479_, y + e.m_20206_() * at - cam.f_82480_, z - cam.f_82481_);
    }

    /** True when the entity is the camera entity and the view is first person. */
    private static boolean ownView(Minecraft mc, Entity e) {
        // Effects on the viewer's own body are skipped in first person, where they would sit on
        // top of the camera.
        return e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
    }

    // =============================================================== hit impressions

    private static void drawHits(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        for (RebirthClient.Hit h : RebirthClient.HITS) {
            double age = now - h.at();
            // A hit stamped later than now has not begun.
            if (age < 0) continue;   // not ready yet
            Vec3 p = rel(h.point(), cam);
            float yaw = h.yaw() * 0.017453292F;
            // The two vectors are perpendicular and horizontal. At yaw 0, fwd is +Z and right is
            // -X.
            Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
            // The seed comes from the hit's time and wielder, so the random tilts repeat
            // identically every frame. The tilts are taken per body in h.ids() order.
            RandomSource rnd = RandomSource.m_216335_((long) (h.at() * 31) ^ h.wielder());

            switch (h.step()) {
                // ---------------- first step: rings, spokes and cracks at the point ----------------
                case 0 -> {
                    float a = fade(age, 8);
                    Vec3[] uw = facing(p);
                    // A quadratic ease-out: at age 1.5, age/3 is 0.5 and fast is 1 - 0.25 = 0.75.
                    // Both values reach 1 at ages 3 and 7 and stay there.
                    double fast = 1 - Math.pow(1 - Mth.m_14008_(age / 3, 0, 1), 2);
                    double slow = 1 - Math.pow(1 - Mth.m_14008_(age / 7, 0, 1), 2);
                    b.ring(p, uw[0], uw[1], 0.18 + 0.62 * fast, 0.026f * (float) (1 - fast) + 0.008f,
                            32, WHITE, fade(age, 4));
                    b.ring(p, uw[0], uw[1], 0.12 + 0.36 * slow, 0.016f, 32, PALE, a * 0.8f);
                    for (int i = 0; i < 8; i++) {
                        double ang = i * Math.PI / 4 + 0.2;
                        Vec3 d = uw[0].m_82490_(Math.cos(ang)).m_82549_(uw[1].m_82490_(Math.sin(ang)));
                        double r0 = 0.2 + 0.45 * fast;
                        b.hairline(p.m_82549_(d.m_82490_(r0)),
                                p.m_82549_(d.m_82490_(r0 + 0.2 * (1 - fast) + 0.04)), 0.014f, WHITE,
                                fade(age, 5));
                    }
                    if (age < 3) {
                        // A separate seed keeps the cracks fixed no matter how many numbers rnd
                        // has already given out.
                        RandomSource crack = RandomSource.m_216335_((long) (h.at() * 7) + h.wielder());
                        for (int i = 0; i < 3; i++) {
                            double ang = crack.m_188500_() * Math.PI * 2;
                            Vec3 d = uw[0].m_82490_(Math.cos(ang)).m_82549_(uw[1].m_82490_(Math.sin(ang)));
                            Vec3 kink = uw[0].m_82490_(Math.cos(ang + 0.6))
                                    .m_82549_(uw[1].m_82490_(Math.sin(ang + 0.6)));
                            Vec3 m1 = p.m_82549_(d.m_82490_(0.12));
                            Vec3 m2 = m1.m_82549_(kink.m_82490_(0.09));
                            b.polyline(new Vec3[] { p, m1, m2, m2.m_82549_(d.m_82490_(0.1)) }, 0.012f, WHITE,
                                    (float) (1 - age / 3));
                        }
                    }
                    // A negative primary means no main target.
                    Entity t = h.primary() >= 0 ? mc.f_91073_.m_6815_(h.primary()) : null;
                    if (t != null) {
                        Vec3 feet = centre(t, cam, pt, 0.0).m_82520_(0, 0.05, 0);
                        b.ring(feet, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.3 + 0.9 * slow, 0.02f, 40,
                                WHITE, a * 0.55f);
                    }
                    if (age < 4) {
                        b.dot(p, 0.055 * (1 - age / 4), RED, 0.95f);
                    }
                }

                // ---------------- second step: a horizontal cut ----------------
                case 1 -> {
                    // The cut opens over 0.35 units to its full 2.7 blocks (1.35 each way).
                    double grow = Mth.m_14008_(age / 0.35, 0, 1);
                    double half = 1.35 * grow;
                    Vec3 a0 = p.m_82549_(right.m_82490_(-half));
                    Vec3 a1 = p.m_82549_(right.m_82490_(half));
                    // Fully shown for 3 units, then gone by age 10.
                    float a = fade(age - 3, 7);
                    b.hairline(a0, a1, 0.024f, WHITE, a);
                    b.segment(a0, a1, 0.006f, WHITE, a, a);

                    if (age < 2.5) {
                        float sa = (float) (1 - age / 2.5);
                        Vec3[] uw = facing(p);
                        b.hairline(p.m_82549_(uw[0].m_82490_(-0.22 * sa)), p.m_82549_(uw[0].m_82490_(0.22 * sa)),
                                0.018f, WHITE, sa);
                        b.hairline(p.m_82549_(uw[1].m_82490_(-0.32 * sa)), p.m_82549_(uw[1].m_82490_(0.32 * sa)),
                                0.018f, WHITE, sa);
                    }
                    if (age < 5) {
                        RandomSource spark = RandomSource.m_216335_((long) (h.at() * 13) + h.wielder());
                        for (int i = 0; i < 7; i++) {
                            Vec3 dir = right.m_82490_(0.8 + spark.m_188500_() * 0.6)
                                    .m_82520_(0, (spark.m_188500_() - 0.4) * 0.7, 0)
                                    .m_82549_(fwd.m_82490_((spark.m_188500_() - 0.5) * 0.5)).m_82541_();
                            double r0 = age * (0.16 + 0.1 * spark.m_188500_());
                            b.segment(p.m_82549_(dir.m_82490_(r0)),
                                    p.m_82549_(dir.m_82490_(r0 + 0.16)), 0.01f,
                                    i % 3 == 0 ? RED : WHITE, (float) (1 - age / 5), 0);
                        }
                    }
                    // A red line opening just under the cut.
                    if (age > 1) {
                        Vec3 down = new Vec3(0, -0.05, 0);
                        // Over 3 units the red line's ends pull inward, 0.14 on one side and 0.1
                        // on the other, so it sits slightly off-centre.
                        double split = Mth.m_14008_((age - 1) / 3, 0, 1);
                        b.hairline(a0.m_82549_(down).m_82549_(right.m_82490_(0.14 * split)),
                                a1.m_82549_(down).m_82546_(right.m_82490_(0.1 * split)), 0.012f, RED,
                                fade(age - 4, 6));
                    }
                }

                // ---------------- later steps: a cut across every hit body ----------------
                default -> {
                    for (int id : h.ids()) {
                        Entity e = mc.f_91073_.m_6815_(id);
                        if (e == null || ownView(mc, e)) continue;
                        Vec3 c = centre(e, cam, pt, 0.55);
                        // Bodies on the last step tilt about 0.55 rad on average, other steps
                        // about 0.1, with ±0.25 of jitter.
                        double tilt = (rnd.m_188500_() - 0.5) * 0.5 + (h.step() == 3 ? 0.55 : 0.1);
                        Vec3 dir = right.m_82490_(Math.cos(tilt)).m_82520_(0, Math.sin(tilt), 0);
                        // Longer across wider bodies. Half-length 0.5 + 0.7·width is reached by
                        // age 0.6.
                        double len = (0.5 + e.m_20205_() * 0.7) * Mth.m_14008_(age / 0.6, 0, 1);
                        b.hairline(c.m_82546_(dir.m_82490_(len)), c.m_82549_(dir.m_82490_(len)),
                                0.016f, WHITE, fade(age - 2, 6));
                        if (age > 1) {
                            b.hairline(c.m_82546_(dir.m_82490_(len * 0.8)).m_82520_(0, -0.03, 0),
                                    c.m_82549_(dir.m_82490_(len * 0.9)).m_82520_(0, -0.03, 0),
                                    0.01f, RED, fade(age - 3, 7));
                        }
                    }
                    // The last step adds one long diagonal slash at the point.
                    if (h.step() == 3 && h.primary() >= 0) {
                        Vec3 dir = right.m_82490_(0.62).m_82520_(0, 0.78, 0).m_82541_();
                        double len = 1.4 * Mth.m_14008_(age / 0.7, 0, 1);
                        // Fully visible until this moment, then fades.
                        double hangUntil = 18 - RebirthRules.HIT_DELAY[3];
                        float fade = age < hangUntil ? 1f
                                : fade(age - hangUntil, 3);
                        Vec3 s0 = p.m_82546_(dir.m_82490_(len)).m_82549_(fwd.m_82490_(-0.2));
                        Vec3 s1 = p.m_82549_(dir.m_82490_(len)).m_82549_(fwd.m_82490_(-0.2));
                        b.hairline(s0, s1, 0.03f, WHITE, fade);
                        Vec3 off = right.m_82490_(0.035);
                        // The red side lines come in one after the other: the first between ages
                        // 0.5 and 1.5, the second between 1 and 2.
                        b.hairline(s0.m_82549_(off), s1.m_82549_(off), 0.011f, RED, fade * Mth.m_14036_((float) age - 0.5f, 0, 1));
                        b.hairline(s0.m_82546_(off), s1.m_82546_(off), 0.008f, RED, fade * 0.7f * Mth.m_14036_((float) age - 1f, 0, 1));
                    }
                }
            }
        }
    }

    // ====================================================================== the trail

    /** Blade trail shapes of this frame, kept so the glow pass redraws the same arcs. */
    private static List<RebirthSlash.Shape> SHAPES = List.of();

    private static void drawTrails(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        // SHAPES is replaced on every frame here and read again by the glow pass, so drawTrails
        // must run before that loop; otherwise the glow redraws the previous frame's arcs.
        SHAPES = RebirthSlash.world(mc, cam, now, pt);
        for (RebirthSlash.Shape s : SHAPES) {
            RebirthSlash.draw(b, s, 1f);
        }
        // Lightning along the blade of every other player mid-cast.
        for (var p : mc.f_91073_.m_6907_()) {
            // 72 * 72 is a squared 72-block radius. In first person, your own blade is drawn by
            // firstPerson instead.
            if (!RebirthPresentation.holds(p) || p.m_20145_()
                    || p.m_20238_(cam) > 72 * 72 || ownView(mc, p)) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            if (s == null || s.mode != RebirthPresentation.Mode.CAST) continue;
            Vector3f[] bl = RebirthPresentation.tpBladeAt(p, now, s.mode);
            if (bl != null) bladeLightning(b, body(p, bl[0], cam, pt),
                    body(p, bl[1], cam, pt), p.m_19879_(), now);
        }
    }

    /** While a cast is beyond and not yet returned, leaves a ghost of the caster every 2.5 time units. */
    private static void trailBeyond(Minecraft mc, double now) {
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (!c.beyond || !c.showing(now)
                    || (!Double.isNaN(c.returnAt) && now > c.returnAt)) continue;
            Entity e = mc.f_91073_.m_6815_(c.caster);
            if (e == null || ownView(mc, e)) continue;
            long slot = (long) Math.floor(c.age(now) / 2.5);
            // Called every frame, but a ghost is left only when the slot number changes: age 7.4
            // gives slot floor(7.4 / 2.5) = 2, one ghost for ages 5.0 up to 7.5. trailSlot is kept
            // on the cast itself.
            if (slot == c.trailSlot) continue;
            c.trailSlot = slot;
            float yaw = e instanceof LivingEntity le ? le.f_20883_ : e.m_146908_();
            RebirthSilhouette.ghost(c.caster, e.m_20182_(), yaw, now, 6f, 0.3f);
        }
    }

    /**
     * A jagged bolt along the blade from {@code root} to {@code tip}, re-rolled every two
     * time units, with an occasional fork off the tip.
     */
    static void bladeLightning(Brush b, Vec3 root, Vec3 tip, int seed, double now) {
        // The bolt keeps one shape for two time units: now 3.9 and 0 fall in the same slot, 4.0
        // starts the next. The seed also differs by player.
        RandomSource r = RandomSource.m_216335_(seed * 31L + (long) (now / 2.0));
        Vec3 along = tip.m_82546_(root);
        Vec3[] uw = facing(root.m_82549_(tip).m_82490_(0.5));
        int n = 8;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            // Offsets follow sin(πt), zero at both ends, so the bolt stays pinned to root and tip.
            // It wanders at most ±0.05 on each axis mid-blade.
            double amp = 0.05 * Math.sin(t * Math.PI);
            pts[i] = root.m_82549_(along.m_82490_(t))
                    .m_82549_(uw[0].m_82490_((r.m_188500_() - 0.5) * amp * 2))
                    .m_82549_(uw[1].m_82490_((r.m_188500_() - 0.5) * amp * 2));
        }
        float a = 0.55f + 0.45f * r.m_188501_();
        b.polyline(pts, 0.012f, RED, a);
        if (r.m_188501_() < 0.5f) {
            Vec3 f = uw[0].m_82490_(r.m_188500_() - 0.5)
                    .m_82549_(uw[1].m_82490_(r.m_188500_() - 0.5)).m_82541_().m_82490_(0.18);
            b.hairline(tip, tip.m_82549_(f), 0.008f, RED, a);
        }
    }

    /**
     * The wind-up of the later strike steps: rings closing in at the wielder's feet and a
     * small cross at the mouth, then an expanding ring once the strike is released.
     */
    private static void drawGathering(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        for (var p : mc.f_91073_.m_6907_()) {
            if (!RebirthPresentation.holds(p) || p.m_20145_()
                    || p.m_20238_(cam) > 48 * 48) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            if (s == null || s.mode != RebirthPresentation.Mode.STRIKE || s.step < 2) continue;
            // The last step starts its wind-up sooner (1.0 against 1.6), releases later (5.3
            // against 3.8) and draws at full strength. Earlier steps draw at 0.65.
            double age = RebirthPresentation.strikeTime(s, now) - s.modeStart;
            double release = s.step == 3 ? 5.3 : 3.8;
            double from = s.step == 3 ? 1.0 : 1.6;
            float enemy = s.step == 3 ? 1f : 0.65f;
            Vec3 feet = body(p, new Vector3f(0, -24, 0), cam, pt).m_82520_(0, 0.06, 0);
            Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
            if (age >= from && age < release) {
                // Over the wind-up the rings close from 2.2 to 0.7 and from 2.6 to 0.9.
                double f = RebirthChoreo.smooth((age - from) / (release - from));
                float a = (float) (0.15 + 0.4 * f) * enemy;
                b.ring(feet, x, z, 2.2 - 1.5 * f, 0.025f, 48, WHITE, a);
                b.ring(feet, x, z, 2.6 - 1.7 * f, 0.012f, 48, PALE, a * 0.6f);
                if (!ownView(mc, p)) {
                    RebirthChoreo.Solve solve = RebirthChoreo.solve(
                            RebirthPresentation.tpPose(s, RebirthPresentation.strikeTime(s, now)),
                            RebirthPresentation.leftHanded(p));
                    Vec3 mouth = body(p, solve.mouth(), cam, pt);
                    Vec3[] uw = facing(mouth);
                    float g = (float) (0.4 + 0.6 * f) * enemy;
                    double len = 0.06 + 0.12 * f;
                    b.hairline(mouth.m_82549_(uw[0].m_82490_(-len)), mouth.m_82549_(uw[0].m_82490_(len)),
                            0.01f, WHITE, g);
                    b.hairline(mouth.m_82549_(uw[1].m_82490_(-len * 1.6)), mouth.m_82549_(uw[1].m_82490_(len * 1.6)),
                            0.01f, WHITE, g);
                }
            } else if (age >= release && age < release + 5) {
                // the release: a ring spreading out from the feet
                double d = (age - release) / 5.0;
                // The release ring eases out from 0.7 to 3.9 over 5 units while its width thins
                // from 0.036 to 0.006.
                b.ring(feet, x, z, 0.7 + 3.2 * (1 - Math.pow(1 - d, 2)),
                        0.03f * (float) (1 - d) + 0.006f, 56, WHITE, (float) (1 - d) * 0.6f * enemy);
            }
        }
    }

    // ------------------------------------------------------------------ the mark

    /** Draws each living marked entity's count as a lily in front of its chest. */
    private static void drawMarks(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        for (var entry : RebirthClient.MARKS.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(entry.getKey());
            if (!(e instanceof LivingEntity le) || !le.m_6084_()
                    || e.m_20145_() || ownView(mc, e)) continue;
            RebirthClient.Mark m = entry.getValue();
            float age = m.age(now);
            int count = m.count;
            float alpha = 1f;
            // A count of zero or less means the mark is cleared. The lily then shows the previous
            // count and fades over 8 units of the mark's age, after which it is skipped.
            if (count <= 0) {
                count = m.previous;                // cleared: fade out the last count
                alpha = fade(age, 8);
                if (alpha <= 0f) continue;
            }
            // Fade out over the last 40 time units before 400 since the mark was laid.
            float life = (float) (now - m.laidAt);
            // The alpha is 1 up to 360 time units after laying, 0.5 at 380, and 0 from 400 on,
            // whatever the count.
            alpha *= Mth.m_14036_((400f - life) / 40f, 0f, 1f);
            if (alpha <= 0.01f) continue;
            // Read at the chest, then pulled toward the camera past the body's width.
            Vec3 c = centre(e, cam, pt, 0.62);
            // The point is pushed toward the camera by 0.05 plus 0.55 of the body's width, so the
            // lily sits in front of the body and not inside it.
            Vec3 norm = c.m_82490_(-1).m_82541_();
            c = c.m_82549_(norm.m_82490_(e.m_20205_() * 0.55 + 0.05));
            // 48 * 48 is a squared limit on the distance from the camera.
            if (c.m_82556_() > 48 * 48) continue;
            // A freshly raised count pops the lily larger for a moment.
            float flare = m.count > m.previous ? 1f + 0.35f * fade(age, 5) : 1f;
            // Size grows slowly with the count: 3 marks give 0.17 + 0.012 = 0.182.
            lily(b, c, count, (float) now * 0.012f + e.m_19879_() * 0.7f,
                    (0.17f + 0.004f * count) * flare, alpha * 0.95f,
                    m.count > m.previous ? fade(age, 6) : 0f);
        }
    }

    /**
     * A crimson lily facing the camera: six curled petals opening with the count, up to
     * nine small strokes for the marks, and a dark heart. The newest stroke flashes toward
     * white by {@code newest}.
     */
    static void lily(Brush b, Vec3 c, int marks, float spin, float size, float alpha, float newest) {
        Vec3[] uw = facing(c);
        Vec3 u = uw[0], w = uw[1];                // the plane that faces the camera
        // One mark gives 1/3 of the way, raised to 0.4; three or more give the full 1.
        float open = Mth.m_14036_(marks / 3f, 0.4f, 1f);   // even the first mark opens it partly
        // line weight follows size
        float unit = size / 0.2f;
        // the petals: each a curve that bends harder over its outer part
        for (int i = 0; i < 6; i++) {
            double a0 = spin + i * Math.PI / 3;
            Vec3 last = c;
            int n = 8;
            for (int k = 1; k <= n; k++) {
                double f = (double) k / n;
                double r = size * 0.78 * open * f;
                // the angle piles up over the outer 40%, so the petal hooks
                double ang = a0 + 0.22 * f + 0.85 * Math.pow(Math.max(0, f - 0.6) / 0.4, 2);
                Vec3 p = c.m_82549_(u.m_82490_(Math.cos(ang) * r))
                        .m_82549_(w.m_82490_(Math.sin(ang) * r));
                // Weight rides sin(πf): thickest mid-petal, thin at heart and tip.
                float wd = 0.022f * unit * (float) Math.pow(Math.sin(Math.PI * (f - 0.5 / n)), 0.8);
                b.segment(last, p, Math.max(0.003f, wd), RED, alpha, alpha);
                last = p;
            }
        }
        // One short curved stroke per mark, up to nine, each ending in a dot.
        int lit = Math.min(marks, 9);
        for (int i = 0; i < lit; i++) {
            // The nine strokes sit 40° apart, shifted 30° so they fall between the six petals.
            double slot = spin + Math.PI / 6 + i * Math.PI * 2 / 9;   // offset from the petals
            // The newest stroke can flash only when marks is nine or fewer, because i never
            // reaches marks - 1 past the ninth stroke; with ten or more marks no stroke turns
            // white.
            boolean mint = i == marks - 1 && newest > 0;
            int col = mint ? blend(RED, WHITE, newest) : RED;
            Vec3 p = c.m_82549_(u.m_82490_(Math.cos(slot) * size * 0.18))
                    .m_82549_(w.m_82490_(Math.sin(slot) * size * 0.18));
            int n = 5;
            for (int k = 1; k <= n; k++) {
                double f = (double) k / n;
                double r = size * (0.18 + 0.9 * f);
                double ang = slot + 0.3 * f * f;
                Vec3 next = c.m_82549_(u.m_82490_(Math.cos(ang) * r))
                        .m_82549_(w.m_82490_(Math.sin(ang) * r));
                b.segment(p, next, 0.0055f * unit, col, alpha, alpha);
                p = next;
            }
            b.dot(p, 0.009 * unit, col, alpha);
        }
        b.dot(c, 0.024 * unit, RED_DEEP, alpha);
    }

    /** Linear per-channel colour blend. */
    static int blend(int from, int to, float t) {
        t = Mth.m_14036_(t, 0, 1);
        // Each channel is cut down to a whole number. Halfway from RED to WHITE, red goes from 211
        // to 244 and gives 227.
        int r = (int) Mth.m_14179_(t, (from >> 16) & 0xff, (to >> 16) & 0xff);
        int g = (int) Mth.m_14179_(t, (from >> 8) & 0xff, (to >> 8) & 0xff);
        int bl = (int) Mth.m_14179_(t, from & 0xff, to & 0xff);
        return (r << 16) | (g << 8) | bl;
    }
    // ------------------------------------------------------------------ the sigil

    /** Ground height under each drop, sampled once per cast. */
    private static final Map<RebirthClient.Cast, int[]> GROUND = new HashMap<>();
    private static final int DROPS = 220;

    private static void drawCasts(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        // Drop the sampled heights of casts that have left CASTS, so GROUND stays as small as the
        // live casts.
        GROUND.keySet().removeIf(c -> !RebirthClient.CASTS.containsValue(c));

        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (!c.showing(now)) continue;
            double age = c.age(now);
            float k = c.voidAmount(now);
            Vec3 o = rel(c.origin, cam);
            // 96 * 96 is a squared 96-block limit.
            if (o.m_82556_() > 96 * 96) continue;

            // A wide faint ring with notches around the cast's origin.
            final double R = 12.0;
            Vec3 ground = o.m_82520_(0, 0.06, 0);
            float ringA = 0.42f * k;
            // For a while after the return the ring turns red.
            boolean back = !Double.isNaN(c.returnAt);
            double sinceReturn = back ? now - c.returnAt : -1;
            // The ring turns red for the first 6 units after the return, then goes back to pale.
            int ringCol = back && sinceReturn < 6 ? RED : PALE;
            b.ring(ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), R, 0.03f, 96, ringCol, ringA);
            for (int i = 0; i < 24; i++) {
                // 24 notches 15° apart, turned with the cast's yaw.
                double a = i * Math.PI / 12 + c.yaw * 0.017453292F;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                b.segment(ground.m_82549_(d.m_82490_(R - 0.35)), ground.m_82549_(d.m_82490_(R)),
                        0.03f, ringCol, ringA, ringA);
            }

            sigil(b, c, ground, age, now, k);
            rain(b, mc, c, o, age, k);
            for (RebirthClient.Rain rn : c.rains) {
                cut(b, mc, c, rn, cam, now, pt);
            }
            if (back) giveBack(b, mc, c, o, cam, now, pt);
        }
    }

    /**
     * The ground sigil: six spiral arms, nine rotating spokes with rings at their tips,
     * and a small centre ring, all growing with {@code bloom} and fading after the return.
     */
    private static void sigil(Brush b, RebirthClient.Cast c, Vec3 ground, double age,
                              double now, float k) {
        // (age - 3) / 12 runs from 0 at age 3 to 1 at age 15.
        double bloom = RebirthChoreo.smooth((age - 3.0) / 12.0);
        if (bloom <= 0.01 || k <= 0.01f) return;
        double R = 11.6, yaw = RebirthShow.clock(age) * 0.004 + c.yaw * 0.017453292F;
        double back = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        // After the return the sigil fades out linearly over 12 units.
        float a = 0.62f * k * (back < 0 ? 1f : (float) Math.max(0, 1 - back / 12));
        // Flashes from white back to red right after the return.
        int col = (back >= 0 && back < 3) ? blend(RED, WHITE, (float) (1 - back / 3)) : RED;

        Vec3 g = ground.m_82520_(0, 0.01, 0);
        // The arms spiral out and curl over their last fifth.
        for (int i = 0; i < 6; i++) {
            double base = yaw + i * Math.PI / 3;
            int n = 26;
            Vec3 prev = g;
            for (int j = 1; j <= n; j++) {
                // t is scaled by bloom, so the arms grow outward. The curl only appears once bloom
                // passes 0.8. At full bloom the tip sits at 11.6 × 0.82 ≈ 9.5, turned 2.35 rad
                // past its base.
                double t = (double) j / n * bloom;
                double curl = Math.max(0, (t - 0.8) / 0.2);
                double rad = R * (t - 0.18 * curl * curl);
                double ang = base + 0.75 * t * t + 1.6 * curl * curl;
                Vec3 next = g.m_82520_(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
                float w = (float) (0.09 * (1 - t * 0.7));
                b.flat(prev, next, w, col, a, a);
                prev = next;
            }
        }
        // Nine radial spokes turning the other way.
        for (int i = 0; i < 9; i++) {
            // The spokes turn at -1.5 times the arms' rate, so they run the other way, faster.
            double ang = -yaw * 1.5 + i * Math.PI * 2 / 9 + 0.2;
            double len = (R + 0.3) * bloom;
            Vec3 tip = g.m_82520_(Math.cos(ang) * len, 0, Math.sin(ang) * len);
            b.flat(g.m_82520_(Math.cos(ang) * 1.2, 0, Math.sin(ang) * 1.2), tip,
                    0.025f, col, a * 0.8f, a * 0.8f);
            if (bloom > 0.95) b.ring(tip, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                    0.16, 0.05f, 10, col, a);
        }
        b.ring(g, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 1.1 * bloom, 0.05f, 32, col, a);
    }

    /**
     * The cast's red rain: drops loop down columns above the sampled ground, leaning with
     * the cast's yaw and shortening as the scene stills, with splash rings where they land
     * once still; after the return they fly outward and fade.
     */
    private static void rain(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 o, double age,
                             float k) {
        if (k <= 0.01f) return;
        // Heights are sampled on the first frame that shows this cast and then reused, so blocks
        // placed or broken later under the rain are not seen. Each cast sits in GROUND until
        // drawCasts prunes it.
        int[] ground = GROUND.computeIfAbsent(c, cc -> {
            int[] g = new int[DROPS];
            RandomSource r = RandomSource.m_216335_(cc.seed);
            for (int i = 0; i < DROPS; i++) {
                // The square root spreads the drops evenly over the area of the 14-block disc
                // rather than bunching them at the centre.
                double a = r.m_188500_() * Math.PI * 2, d = Math.sqrt(r.m_188500_()) * 14;
                r.m_188500_();   // the phase, drawn here too so both loops take three per drop
                int x = Mth.m_14107_(cc.origin.f_82479_ + Math.cos(a) * d);
                int z = Mth.m_14107_(cc.origin.f_82481_ + Math.sin(a) * d);
                g[i] = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            }
            return g;
        });
        // The drops draw their numbers in a fixed order, three per drop. Adding or removing a draw
        // moves every later drop.
        RandomSource r = RandomSource.m_216335_(c.seed);   // same seed every frame, so the drops stay put
        Vec3 tiltVec = new Vec3(-Mth.m_14031_(c.yaw * 0.017453292F), 0,
                Mth.m_14089_(c.yaw * 0.017453292F)).m_82490_(0.09);
        final double HEIGHT = 16.0, FALL = 1.25;
        double clock = RebirthShow.clock(age);
        float still = RebirthShow.stillness(age);
        double broke = Double.isNaN(c.returnAt) ? -1 : c.start + age - c.returnAt;
        // 9 units after the return the rain is gone.
        if (broke > 9) return;
        for (int i = 0; i < DROPS; i++) {
            double a = r.m_188500_() * Math.PI * 2, d = Math.sqrt(r.m_188500_()) * 14;
            double phase = r.m_188500_() * HEIGHT;
            double gx = c.origin.f_82479_ + Math.cos(a) * d, gz = c.origin.f_82481_ + Math.sin(a) * d;
            // The floor stays at least 6 blocks below the origin, so a deep drop in the ground
            // does not stretch the columns.
            double floor = Math.max(ground[i], c.origin.f_82480_ - 6);
            // Each drop falls 1.25 blocks per clock unit and wraps every 16 blocks, so one loop
            // takes 16 / 1.25 = 12.8 clock units. phase staggers the drops along that loop.
            double cycle = (clock * FALL + phase) % HEIGHT;
            Vec3 at = new Vec3(gx - c.origin.f_82479_, floor + HEIGHT - cycle - c.origin.f_82480_,
                    gz - c.origin.f_82481_).m_82549_(o);
            // fade out drops close to the camera
            float da = 0.7f * k * (float) Mth.m_14008_((at.m_82553_() - 1.5) / 3.0, 0, 1);
            // As the scene stills, the streaks shrink from 0.55 to 0.1375.
            double length = 0.55 * (1 - 0.75 * still);
            if (broke >= 0) {
                Vec3 away = at.m_82546_(o).m_82542_(1, 0, 1);
                away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
                Vec3 up = new Vec3(0, length * 0.5, 0);
                // After the return, five groups of drops fly out at different speeds, 0.12 to 0.20
                // blocks per unit.
                double dist = broke * (0.12 + 0.02 * (i % 5));
                float sa = da * (float) (1 - broke / 9);
                b.segment(at.m_82549_(up).m_82549_(away.m_82490_(dist)),
                        at.m_82549_(up.m_82490_(2)).m_82549_(away.m_82490_(dist * 1.4)),
                        0.012f, RED, sa, 0);
                b.segment(at.m_82549_(away.m_82490_(-dist * 0.4)), at.m_82549_(up.m_82490_(0.6))
                        .m_82549_(away.m_82490_(-dist * 0.2)), 0.012f, RED, sa, 0);
                continue;
            }
            // While moving, the top end leans back by up to 0.27 along the yaw and is drawn
            // transparent. Once still is past 0.5, the whole streak is shown.
            b.segment(at.m_82549_(tiltVec.m_82490_(-3.0f * (1.0f - still))).m_82520_(0, length, 0), at,
                    0.012f + 0.006f * still, RED, still > 0.5f ? da : 0, da);
            // A short-lived ring where the drop meets the ground.
            double landAge = cycle / FALL;
            // The last condition holds only after the drop has wrapped at least once, so no splash
            // shows before any drop has landed. landAge counts clock units since the last wrap,
            // and the ring lasts 4 of them.
            if (still < 0.2f && landAge < 4 && clock * FALL + phase >= HEIGHT) {
                Vec3 g = new Vec3(gx - c.origin.f_82479_, floor + 0.04 - c.origin.f_82480_,
                        gz - c.origin.f_82481_).m_82549_(o);
                b.ring(g, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.04 + landAge * 0.06,
                        0.01f, 12, RED, 0.55f * k * (float) (1 - landAge / 4));
            }
        }
    }

    /**
     * After the return: a ring spreading out to the cast's radius at chest height and a red
     * cut across every body the cast struck.
     */
    private static void giveBack(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 o,
                                 Vec3 cam, double now, float pt) {
        double r = now - c.returnAt;
        if (r < 0 || r > 14) return;
        double TOTAL = 14, CATCH = 3;
        // The ring reaches the 12-block radius after 3 units and holds it while it fades over the
        // remaining 11.
        double reach = 12.0 * Mth.m_14008_(r / CATCH, 0, 1);
        float a = r < CATCH ? 1f : fade(r - CATCH, TOTAL - CATCH);
        Vec3 chest = o.m_82520_(0, 1.15, 0);
        b.ring(chest, new Vec3(1, 0, 0), new Vec3(0, 0, 1), reach, 0.04f, 128, RED, a);
        b.ring(chest, new Vec3(1, 0, 0), new Vec3(0, 0, 1), reach, 0.012f, 128, WHITE, a * 0.8f);
        // a cut across each struck body, perpendicular to the line from the origin
        for (int id : c.cut) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || ownView(mc, e)) continue;
            Vec3 p = centre(e, cam, pt, 0.55);
            // A body right at the origin has no direction, so +X stands in.
            Vec3 radial = p.m_82546_(o).m_82542_(1, 0, 1);
            if (radial.m_82556_() < 1.0e-4) radial = new Vec3(1, 0, 0);
            // The cut runs at a right angle to the line from the origin, in the horizontal plane.
            Vec3 across = new Vec3(-radial.f_82481_, 0, radial.f_82479_).m_82541_();
            double len = (0.6 + e.m_20205_() * 0.8) * Mth.m_14008_(r / 1.2, 0, 1);
            b.hairline(p.m_82546_(across.m_82490_(len)), p.m_82549_(across.m_82490_(len)),
                    0.03f, RED, a);
            b.segment(p.m_82546_(across.m_82490_(len * 0.85)), p.m_82549_(across.m_82490_(len * 0.85)),
                    0.009f, WHITE, a, a);
        }
    }

    private static void cut(Brush b, Minecraft mc, RebirthClient.Cast c, RebirthClient.Rain rn,
                            Vec3 cam, double now, float pt) {
        double age = now - rn.at();
        if (age < 0) return;
        Entity target = rn.target() >= 0 ? mc.f_91073_.m_6815_(rn.target()) : null;
        Vec3 base = target != null ? centre(target, cam, pt, 0.0) : rel(rn.base(), cam);
        double h = target != null ? target.m_20206_() : rn.height();
        RandomSource rnd = RandomSource.m_216335_(rn.seed());
        // Each strike leans by its index, plus a small per-strike jitter.
        double tilt = (rn.index() - 1) * 0.28 + (rnd.m_188500_() - 0.5) * 0.12;
        Vec3[] uw = facing(base.m_82520_(0, h * 0.5, 0));
        Vec3 dir = new Vec3(0, 1, 0).m_82490_(Math.cos(tilt)).m_82549_(uw[0].m_82490_(Math.sin(tilt)))
                .m_82541_();
        Vec3 mid = base.m_82520_(0, h * 0.5, 0);
        // The cut reaches 0.8 beyond the top and the bottom of the body.
        double half = h * 0.5 + 0.8;
        double broke = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        // The cut is gone 10 units after the return.
        if (broke > 10) return;
        if (broke >= 0) {
            // After the return the cut breaks into five fragments that drift and fall.
            for (int i = 0; i < 5; i++) {
                // Each of the five fragments covers 82% of its fifth, leaving gaps. For a body 2
                // tall, half is 1.8, a fifth is 0.72 and a fragment 0.59.
                double t0 = -half + i * (2 * half / 5), t1 = t0 + 2 * half / 5 * 0.82;
                Vec3 drift = uw[0].m_82490_((rnd.m_188500_() - 0.5) * 0.25 * broke)
                        .m_82520_(0, -0.02 * broke * broke, 0);
                b.hairline(mid.m_82549_(dir.m_82490_(t0)).m_82549_(drift),
                        mid.m_82549_(dir.m_82490_(t1)).m_82549_(drift),
                        0.02f, RED, fade(broke, 10));
            }
            return;
        }
        // A tracer from the caster through the target and a little past it.
        Entity caster = mc.f_91073_.m_6815_(c.caster);
        if (caster != null && target != null && age < 4) {
            Vec3 from = centre(caster, cam, pt, 0.55), to = centre(target, cam, pt, 0.55);
            Vec3 beyond = to.m_82546_(from).m_82542_(1, 0, 1);
            // When the target is straight above or below the caster, the tracer stops at the
            // target.
            Vec3 past = beyond.m_82556_() < 1.0e-4 ? to
                    : to.m_82549_(beyond.m_82541_().m_82490_(target.m_20205_() * 0.5 + 0.8));
            float pa = (float) (1 - age / 4);
            b.hairline(from, past, 0.012f, WHITE, pa * 0.8f);
            b.segment(from.m_82520_(0, -0.03, 0), past.m_82520_(0, -0.03, 0), 0.007f, RED, pa, pa * 0.4f);
        }
        // The cut itself: a brief wide white flash, then a red line with a white core.
        double grow = Mth.m_14008_(age / 0.7, 0, 1);
        if (age < 1.2) b.hairline(mid.m_82549_(dir.m_82490_(-half * grow)),
                mid.m_82549_(dir.m_82490_(half * grow)), 0.07f, WHITE, (float) (1 - age / 1.2));
        b.hairline(mid.m_82549_(dir.m_82490_(-half * grow)), mid.m_82549_(dir.m_82490_(half * grow)),
                0.028f, RED, 1f);
        b.segment(mid.m_82549_(dir.m_82490_(-half * grow * 0.9)), mid.m_82549_(dir.m_82490_(half * grow * 0.9)),
                0.008f, WHITE, 0.9f, 0.9f);
        // Arcs from the target to every other body the strike reached.
        if (rn.spent() > 0 && age < 7 && target != null) {
            Vec3 from = centre(target, cam, pt, 0.6);
            // The arcs keep their shape for two units, then re-roll.
            RandomSource jag = RandomSource.m_216335_(rn.seed() + (long) (age / 2) * 101);
            for (int id : rn.reached()) {
                if (id == rn.target()) continue;
                Entity e = mc.f_91073_.m_6815_(id);
                if (e == null) continue;
                Vec3 to = centre(e, cam, pt, 0.6);
                arc(b, from, to, jag, fade(age, 7));
            }
        }
    }

    /** One discharge jump: a jagged red strand with a white core. */
    private static void arc(Brush b, Vec3 from, Vec3 to, RandomSource jag, float alpha) {
        int n = 9;
        Vec3[] pts = new Vec3[n];
        Vec3 d = to.m_82546_(from);
        Vec3[] uw = facing(from.m_82549_(to).m_82490_(0.5));
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            // The wobble is capped at 0.7: a jump 3 blocks long wobbles at most 0.36.
            double amp = Math.sin(t * Math.PI) * Math.min(0.7, d.m_82553_() * 0.12);
            pts[i] = from.m_82549_(d.m_82490_(t))
                    .m_82549_(uw[1].m_82490_((jag.m_188500_() - 0.5) * amp * 2))
                    .m_82549_(uw[0].m_82490_((jag.m_188500_() - 0.5) * amp));
        }
        b.polyline(pts, 0.022f, RED, alpha);
        // a core of white riding the strand
        for (int i = 0; i + 1 < n; i++) {
            b.segment(pts[i], pts[i + 1], 0.006f, WHITE, alpha * 0.85f, alpha * 0.85f);
        }
    }

    // =========================================================================== parry

    /**
     * Parries: rings and spokes in front of the defender's face, seen by everyone but the
     * defender in first person, and a line to the parried point.
     */
    private static void drawParries(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        for (RebirthClient.Parry p : RebirthClient.PARRIES) {
            double age = now - p.at();
            if (age < 0 || age > 12) continue;
            Entity d = mc.f_91073_.m_6815_(p.defender());
            if (d == null) continue;
            // A defender looking straight up or down has no horizontal facing, so no mark is
            // drawn.
            Vec3 look = d.m_20252_(pt).m_82542_(1, 0, 1);
            if (look.m_82556_() < 1.0e-4) continue;
            look = look.m_82541_();
            // In front of the face, not at the chest.
            Vec3 face = centre(d, cam, pt, 0.62).m_82549_(look.m_82490_(0.62));
            Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
            Vec3 up = new Vec3(0, 1, 0);
            float k = (float) Mth.m_14008_(age / 6, 0, 1);
            float a = fade(age, 12);
            boolean own = ownView(mc, d);
            if (!own) {
                // The outer ring eases out from 0.34 to 1.24 over 6 units.
                b.ring(face, side, up, 0.34 + 0.9 * (1 - (1 - k) * (1 - k)), 0.026f, 40, WHITE, a);
                b.ring(face, side, up, 0.3 + 0.5 * k, 0.012f, 40, PALE, a * 0.6f);
                for (int i = 0; i < 4; i++) {
                    double ang = i * Math.PI / 2 + Math.PI / 4;
                    Vec3 dir = side.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
                    b.hairline(face.m_82549_(dir.m_82490_(0.42 + 0.5 * k)),
                            face.m_82549_(dir.m_82490_(0.6 + 0.9 * k)), 0.016f, WHITE, a);
                }
            }
            // A line from the face to the parried point, with a red dot there.
            if (age < 5) {
                Vec3 to = rel(p.point(), cam);
                b.hairline(face, to, 0.014f, WHITE, fade(age, 5));
                b.dot(to, 0.05 * (1 - age / 5), RED, 0.9f);
            }
        }
    }

    // ============================================================== attack glints

    /** A few bright shards flying out of each fresh hit point. */
    private static void drawGlints(Brush b, Minecraft mc, Vec3 cam, double now, float pt) {
        for (RebirthClient.Hit h : RebirthClient.HITS) {
            double age = now - h.at();
            // Glints live 3 units. The 17 in the seed keeps them from matching the 31-seeded hit
            // marks.
            if (age < 0 || age > 3) continue;
            Vec3 p = rel(h.point(), cam);
            RandomSource rnd = RandomSource.m_216335_((long) (h.at() * 17) ^ h.wielder());
            Vec3[] uw = facing(p);
            for (int i = 0; i < 5; i++) {
                double ang = rnd.m_188500_() * Math.PI * 2;
                Vec3 d = uw[0].m_82490_(Math.cos(ang)).m_82549_(uw[1].m_82490_(Math.sin(ang)));
                // The shard's length shrinks to nothing at age 3 while it moves outward.
                double r0 = 0.08 + age * 0.22, r1 = r0 + 0.22 * (1 - age / 3);
                b.segment(p.m_82549_(d.m_82490_(r0)), p.m_82549_(d.m_82490_(r1)),
                        0.012f, WHITE, (float) (1 - age / 3), 0);
            }
        }
    }

    // ==================================================================== first person

    /**
     * First-person trails and cast lightning, drawn into the given buffers with the
     * current pose, followed by the glow for the same trail shapes.
     */
    static void firstPerson(PoseStack ps, MultiBufferSource buffers, Player player,
                            RebirthPresentation.FpFrame f,
                            double now, float left, float sink) {
        RebirthPresentation.State s = RebirthPresentation.peek(player.m_19879_());
        if (s == null) return;
        Matrix4f m = ps.m_85850_().m_252922_();
        Brush b = new Brush(buffers.m_6299_(Types.LINES), m);
        List<RebirthSlash.Shape> shapes = RebirthSlash.view(player, now, left, sink);
        // This pass uses 0.6 where the world pass uses 1.
        for (RebirthSlash.Shape s2 : shapes) RebirthSlash.draw(b, s2, 0.6f);
        if (s.mode == RebirthPresentation.Mode.CAST) {
            Vector3f[] bl = RebirthPresentation.fpBladeAt(player.m_19879_(), now, s.mode, left);
            if (bl != null) bladeLightning(b, cam(bl[0], sink), cam(bl[1], sink),
                    player.m_19879_(), now);
        }
        Brush g = new Brush(buffers.m_6299_(Types.GLOW), m);
        for (RebirthSlash.Shape s2 : shapes) RebirthSlash.glow(g, s2);
    }

    /** A held-item-space point in pixels as a camera-space Vec3, lowered by {@code sink}. */
    private static Vec3 cam(Vector3f p, float sink) {
        // Z is negated and pixels become blocks. A sink of 8 lowers the point by 0.5.
        return new Vec3(p.x / 16.0, (p.y - sink) / 16.0, -p.z / 16.0);
    }

    // ====================================================================== lifecycle

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Each client resource reload resets RebirthVoid.
            event.registerReloadListener((ResourceManagerReloadListener)
                    manager -> RebirthVoid.reset());
        }
    }
}
