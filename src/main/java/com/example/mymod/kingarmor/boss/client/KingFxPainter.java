package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The king's effects brush: coloured quads in two inks, {@link #glow} (added light) and
 * {@link #soot} (darkening), written camera-relative between {@link #begin} and {@link #finish}.
 * Angles on the ground are measured from +x toward +z; every shape writes four vertices per quad.
 */
public final class KingFxPainter {

    public static final float[] EMBER = {1.0f, 0.45f, 0.12f};
    public static final float[] ROYAL_GOLD = {1.0f, 0.74f, 0.28f};
    public static final float[] WHITE_GOLD = {1.0f, 0.93f, 0.76f};
    public static final float[] DUST = {0.36f, 0.31f, 0.27f};
    public static final float[] SCORCH = {0.12f, 0.08f, 0.06f};
    public static final float[] BLOOD_EMBER = {0.86f, 0.16f, 0.08f};

    private static final RenderType SOOT = Soot.create();

    public final VertexConsumer glow;
    public final VertexConsumer soot;
    public final Vec3 camera;
    private final Matrix4f matrix;
    private final MultiBufferSource.BufferSource buffers;

    private KingFxPainter(Matrix4f matrix, Vec3 camera) {
        this.matrix = matrix;
        this.camera = camera;
        this.buffers = FxBuffers.get();
        // Soot first, so the glow lands over the darkened ground when both are flushed.
        this.soot = buffers.m_6299_(SOOT);
        this.glow = buffers.m_6299_(RenderType.m_173239_());
    }

    public static KingFxPainter begin(PoseStack pose, Vec3 camera) {
        return new KingFxPainter(LevelStageMatrix.forStage(pose), camera);
    }

    public void finish() {
        buffers.m_109912_(SOOT);
        buffers.m_109912_(RenderType.m_173239_());
    }

    /** One vertex at a world point; alpha is clamped to 0..1. */
    public void vertex(VertexConsumer out, Vec3 p, float[] col, float alpha) {
        out.m_252986_(matrix,
                        (float) (p.f_82479_ - camera.f_82479_),
                        (float) (p.f_82480_ - camera.f_82480_),
                        (float) (p.f_82481_ - camera.f_82481_))
                .m_85950_(col[0], col[1], col[2], Mth.m_14036_(alpha, 0f, 1f))
                .m_5752_();
    }

    private static Vec3 flat(Vec3 c, double r, double angle) {
        return c.m_82520_(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
    }

    /** A flat band on the ground, full at radius r and fading to nothing at r ± width/2. */
    public void ring(VertexConsumer out, Vec3 c, double r, double width, float[] col,
                     float alpha, int segments) {
        arc(out, c, r, width, 0.0, Math.PI * 2.0, col, alpha, segments);
    }

    /** Part of a ring, from angle {@code from} to {@code to}. */
    public void arc(VertexConsumer out, Vec3 c, double r, double width, double from, double to,
                    float[] col, float alpha, int segments) {
        if (alpha <= 0.003f || r <= 0.0 || segments <= 0) return;
        double inner = Math.max(0.0, r - width * 0.5);
        double outer = r + width * 0.5;
        for (int i = 0; i < segments; i++) {
            double a0 = Mth.m_14139_(i / (double) segments, from, to);
            double a1 = Mth.m_14139_((i + 1) / (double) segments, from, to);
            vertex(out, flat(c, inner, a0), col, 0f);
            vertex(out, flat(c, r, a0), col, alpha);
            vertex(out, flat(c, r, a1), col, alpha);
            vertex(out, flat(c, inner, a1), col, 0f);
            vertex(out, flat(c, r, a0), col, alpha);
            vertex(out, flat(c, outer, a0), col, 0f);
            vertex(out, flat(c, outer, a1), col, 0f);
            vertex(out, flat(c, r, a1), col, alpha);
        }
    }

    /** A flat disc, centre alpha blending to edge alpha at radius r. */
    public void disc(VertexConsumer out, Vec3 c, double r, float[] col, float centre, float edge,
                     int segments) {
        fan(out, c, r, 0.0, Math.PI * 2.0, col, centre, edge, segments);
    }

    /** A flat wedge between two angles. */
    public void fan(VertexConsumer out, Vec3 c, double r, double from, double to, float[] col,
                    float centre, float edge, int segments) {
        if (centre <= 0.003f && edge <= 0.003f || r <= 0.0 || segments <= 0) return;
        for (int i = 0; i < segments; i++) {
            double a0 = Mth.m_14139_(i / (double) segments, from, to);
            double a1 = Mth.m_14139_((i + 1) / (double) segments, from, to);
            vertex(out, c, col, centre);
            vertex(out, flat(c, r, a0), col, edge);
            vertex(out, flat(c, r, a1), col, edge);
            vertex(out, c, col, centre);
        }
    }

    /** An upright cylinder of radius r rising height from c, bottom alpha fading to top alpha. */
    public void wall(VertexConsumer out, Vec3 c, double r, double height, float[] col,
                     float bottom, float top, int segments) {
        if (bottom <= 0.003f && top <= 0.003f || r <= 0.0 || height <= 0.0 || segments <= 0) return;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            Vec3 b0 = flat(c, r, a0);
            Vec3 b1 = flat(c, r, a1);
            vertex(out, b0, col, bottom);
            vertex(out, b0.m_82520_(0.0, height, 0.0), col, top);
            vertex(out, b1.m_82520_(0.0, height, 0.0), col, top);
            vertex(out, b1, col, bottom);
        }
    }

    /** A ribbon from a to b turned to face the camera, alpha a0 at a and a1 at b. */
    public void streak(VertexConsumer out, Vec3 a, Vec3 b, double width, float[] col,
                       float a0, float a1) {
        if (a0 <= 0.003f && a1 <= 0.003f) return;
        Vec3 along = b.m_82546_(a);
        Vec3 view = a.m_82549_(b).m_82490_(0.5).m_82546_(camera);
        Vec3 side = along.m_82537_(view);
        if (side.m_82556_() < 1.0E-12) return;
        side = side.m_82541_().m_82490_(width * 0.5);
        vertex(out, a.m_82549_(side), col, a0);
        vertex(out, a.m_82546_(side), col, a0);
        vertex(out, b.m_82546_(side), col, a1);
        vertex(out, b.m_82549_(side), col, a1);
    }

    /** A flat strip along the ground from a (width w0) to b (width w1). */
    public void strip(VertexConsumer out, Vec3 a, Vec3 b, double w0, double w1, float[] col,
                      float a0, float a1) {
        if (a0 <= 0.003f && a1 <= 0.003f) return;
        Vec3 along = b.m_82546_(a);
        Vec3 side = new Vec3(-along.f_82481_, 0.0, along.f_82479_);
        if (side.m_82556_() < 1.0E-12) return;
        side = side.m_82541_();
        Vec3 s0 = side.m_82490_(w0 * 0.5);
        Vec3 s1 = side.m_82490_(w1 * 0.5);
        vertex(out, a.m_82549_(s0), col, a0);
        vertex(out, a.m_82546_(s0), col, a0);
        vertex(out, b.m_82546_(s1), col, a1);
        vertex(out, b.m_82549_(s1), col, a1);
    }

    /** Alpha-blended, depth-tested, not depth-writing, double-sided. */
    private static final class Soot extends RenderType {
        private Soot(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                     boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sorted, setup, clear);
        }

        static RenderType create() {
            return RenderType.m_173215_("king_fx_soot", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
