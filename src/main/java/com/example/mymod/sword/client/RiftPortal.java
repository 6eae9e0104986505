/*
 * Collects camera-relative geometry into one static, shared buffer for a single render type and
 * then draws it in one batch. `begin` captures the stage matrix and the camera position. `quad`,
 * `lens` and `disc` emit vertices, and `finish` flushes the batch, so calls must go begin, emit,
 * finish. Because the buffer is static, every instance writes into the same batch.
 */
package com.example.mymod.sword.client;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class RiftPortal {

    /**
     * A 32768-byte builder is dedicated to the one render type; the 256-byte builder serves any
     * other type requested from this source.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(
                    Map.of(RenderType.m_173239_(), new BufferBuilder(32768)),
                    new BufferBuilder(256));

    private final Matrix4f matrix;
    private final Vec3 camera;
    private final VertexConsumer out;

    private RiftPortal(Matrix4f matrix, Vec3 camera) {
        this.matrix = matrix;
        this.camera = camera;
        this.out = BUFFERS.m_6299_(RenderType.m_173239_());
    }

    static RiftPortal begin(PoseStack poseStack, Vec3 camera) {
        return new RiftPortal(LevelStageMatrix.forStage(poseStack), camera);
    }

    /**
     * Ends the batch for this render type, drawing everything emitted since the last flush.
     */
    void finish() {
        BUFFERS.m_109912_(RenderType.m_173239_());
    }

    /**
     * Emits four corners in order; the winding follows the argument order, with `at` as the fourth
     * corner.
     */
    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 at) {
        v(a);
        v(b);
        v(c);
        v(at);
    }

    /**
     * Builds a strip from c1 to `by` in `seg` pieces, offset both ways along c2 by the profile
     * times halfWidth; a seg of zero or less emits nothing.
     */
    void lens(Vec3 c1, Vec3 by, Vec3 c2, double halfWidth, int seg) {
        if (halfWidth <= 1.0E-4) {
            return;
        }
        for (int i = 0; i < seg; i++) {
            double t0 = (double) i / seg;
            double t1 = (double) (i + 1) / seg;
            double w0 = profile(t0) * halfWidth;
            double w1 = profile(t1) * halfWidth;
            Vec3 a0 = c1.m_165921_(by, t0);
            Vec3 a1 = c1.m_165921_(by, t1);
            quad(a0.m_82549_(c2.m_82490_(w0)), a1.m_82549_(c2.m_82490_(w1)), a1.m_82546_(c2.m_82490_(w1)), a0.m_82546_(c2.m_82490_(w0)));
        }
    }

    /**
     * Zero at both ends and 1 at the middle, with the 0.62 power widening the body; t = 0.25 gives
     * 0.707^0.62 ≈ 0.81.
     */
    static double profile(double t) {
        return Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.62);
    }

    void disc(Vec3 center, Vec3 x, Vec3 y, double radius) {
        if (radius <= 1.0E-4) {
            return;
        }
        int n = 14;
        for (int i = 0; i < n; i++) {
            double b0 = 2.0 * Math.PI * i / n;
            double b1 = 2.0 * Math.PI * (i + 1) / n;
            Vec3 p0 = center.m_82549_(x.m_82490_(Math.cos(b0) * radius)).m_82549_(y.m_82490_(Math.sin(b0) * radius));
            Vec3 p1 = center.m_82549_(x.m_82490_(Math.cos(b1) * radius)).m_82549_(y.m_82490_(Math.sin(b1) * radius));
            // Repeating the center as the fourth corner turns each quad into a triangle wedge,
            // giving a 14-sided fan.
            quad(center, p0, p1, center);
        }
    }

    /**
     * The camera is subtracted in double precision before the float cast, keeping precision at
     * large world coordinates.
     */
    private void v(Vec3 p) {
        out.m_252986_(matrix,
                        (float) (p.f_82479_ - camera.f_82479_),
                        (float) (p.f_82480_ - camera.f_82480_),
                        (float) (p.f_82481_ - camera.f_82481_))
                .m_5752_();
    }
}
