package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import java.util.Map;

/**
 * World-space drawing of light and matter for the Victory cast (and the rift's looks): every shape
 * is given in world coordinates and emitted as position-colour quads relative to the camera.
 * {@link #glow} blends additively, {@link #matter} is plain translucency. Also the shared easing
 * and colour helpers.
 */
public final class VictoryBrush {

    public static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int SEGMENTS = 48;
    private static final MultiBufferSource.BufferSource SOURCE = MultiBufferSource.m_109900_(Map.of(
            Types.GLOW, new BufferBuilder(Types.GLOW.m_110507_()),
            Types.MATTER, new BufferBuilder(Types.MATTER.m_110507_())), new BufferBuilder(256));

    public final VertexConsumer glow;
    public final VertexConsumer matter;
    private final MultiBufferSource.BufferSource buffers;
    private final Matrix4f matrix;
    private final Vec3 camera;
    private final Vec3 cameraLeft;
    private final Vec3 cameraUp;

    private VictoryBrush(PoseStack pose, Camera camera) {
        this(pose, camera, camera.m_90583_());
    }

    private VictoryBrush(PoseStack pose, Camera camera, Vec3 position) {
        this.buffers = SOURCE;
        this.matrix = new Matrix4f(pose.m_85850_().m_252922_());
        this.camera = position;
        this.cameraLeft = new Vec3(camera.m_253058_());
        this.cameraUp = new Vec3(camera.m_253028_());
        this.glow = buffers.m_6299_(Types.GLOW);
        this.matter = buffers.m_6299_(Types.MATTER);
    }

    public static VictoryBrush begin(PoseStack pose, Camera camera) {
        return new VictoryBrush(pose, camera);
    }

    /** Begins at the given camera position, facing as the main camera does (the rift looks hand in its position). */
    public static VictoryBrush begin(PoseStack pose, Vec3 camera) {
        return new VictoryBrush(pose, Minecraft.m_91087_().f_91063_.m_109153_(), camera);
    }

    /** Draws everything added since begin. */
    public void finish() {
        buffers.m_109912_(Types.MATTER);
        buffers.m_109912_(Types.GLOW);
    }

    // ---- easing, colour and vector helpers -------------------------------------------------

    /** Progress of t through [from, from + length], clamped to 0..1; a zero length is a step. */
    public static float span(double t, double from, double length) {
        if (length <= 0) return t >= from ? 1F : 0F;
        return clamp01((float) ((t - from) / length));
    }

    public static float clamp01(float v) {
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }

    public static float easeIn(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static float easeOut(float t) {
        t = 1F - clamp01(t);
        return 1F - t * t * t;
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        return t < 0.5F ? 4F * t * t * t : 1F - (float) Math.pow(-2F * t + 2F, 3) / 2F;
    }

    /** Smoothstep. */
    public static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3F - 2F * t);
    }

    /** Rises over fadeIn, holds, and falls over the last fadeOut of life; 0 outside 0..life. */
    public static float envelope(double t, double life, double fadeIn, double fadeOut) {
        if (t < 0 || t > life) return 0F;
        float in = fadeIn <= 0 ? 1F : clamp01((float) (t / fadeIn));
        float out = fadeOut <= 0 ? 1F : clamp01((float) ((life - t) / fadeOut));
        return Math.min(in, out);
    }

    /** A value in [0, 1) fixed by seed and salt. */
    public static float hash(long seed, int salt) {
        long x = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        return (x >>> 40) / (float) (1L << 24);
    }

    /** Mixes two RGB colours; t = 0 gives a, 1 gives b. */
    public static int blend(int a, int b, float t) {
        t = clamp01(t);
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }

    /** A colour along evenly spaced stops: t = 0 is the first stop, 1 the last. */
    public static int ramp(float t, int... stops) {
        if (stops.length == 1) return stops[0];
        float x = clamp01(t) * (stops.length - 1);
        int i = Math.min(stops.length - 2, (int) x);
        return blend(stops[i], stops[i + 1], x - i);
    }

    /** The horizontal right-hand side of a facing (y ignored): -x for a facing of +z, as at yaw 0. */
    public static Vec3 right(Vec3 forward) {
        Vec3 r = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        return r.m_82556_() < 1.0E-9 ? new Vec3(-1, 0, 0) : r.m_82541_();
    }

    /** Rodrigues' rotation of v about a unit axis. */
    public static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 cross = axis.m_82537_(v);
        double dot = axis.m_82526_(v);
        return v.m_82490_(c).m_82549_(cross.m_82490_(s)).m_82549_(axis.m_82490_(dot * (1 - c)));
    }

    /** Right and up vectors of a quad at this point that faces the camera. */
    public Vec3[] billboard(Vec3 at) {
        return new Vec3[]{cameraLeft.m_82490_(-1), cameraUp};
    }

    // ---- shapes ----------------------------------------------------------------------------

    private void vertex(VertexConsumer vc, Vec3 p, int color, float alpha) {
        int a = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
        vc.m_252986_(matrix, (float) (p.f_82479_ - camera.f_82479_), (float) (p.f_82480_ - camera.f_82480_),
                (float) (p.f_82481_ - camera.f_82481_)).m_6122_(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, a).m_5752_();
    }

    public void quad(VertexConsumer vc, Vec3 a, int ca, float aa, Vec3 b, int cb, float ab,
                     Vec3 c, int cc, float ac, Vec3 d, int cd, float ad) {
        if (aa <= 0.004F && ab <= 0.004F && ac <= 0.004F && ad <= 0.004F) return;
        vertex(vc, a, ca, aa);
        vertex(vc, b, cb, ab);
        vertex(vc, c, cc, ac);
        vertex(vc, d, cd, ad);
    }

    /** A triangle, drawn as a quad with its last corner doubled. */
    public void tri(VertexConsumer vc, Vec3 a, int ca, float aa, Vec3 b, int cb, float ab, Vec3 c, int cc, float ac) {
        quad(vc, a, ca, aa, b, cb, ab, c, cc, ac, c, cc, ac);
    }

    public void line(VertexConsumer vc, Vec3 a, Vec3 b, double width, int color, float alpha) {
        line(vc, a, b, width, width, color, alpha, color, alpha);
    }

    /** A camera-facing strip from a to b, width and colour running from the first values to the second. */
    public void line(VertexConsumer vc, Vec3 a, Vec3 b, double widthA, double widthB,
                     int colorA, float alphaA, int colorB, float alphaB) {
        Vec3 along = b.m_82546_(a);
        Vec3 view = a.m_82549_(b).m_82490_(0.5).m_82546_(camera);
        Vec3 side = along.m_82537_(view);
        if (side.m_82556_() < 1.0E-12) return;
        side = side.m_82541_();
        Vec3 sa = side.m_82490_(widthA / 2), sb = side.m_82490_(widthB / 2);
        quad(vc, a.m_82549_(sa), colorA, alphaA, b.m_82549_(sb), colorB, alphaB,
                b.m_82546_(sb), colorB, alphaB, a.m_82546_(sa), colorA, alphaA);
    }

    /** A flat strip on the ground (horizontal) from a to b. */
    public void groundStrip(VertexConsumer vc, Vec3 a, Vec3 b, double widthA, double widthB,
                            int colorA, float alphaA, int colorB, float alphaB) {
        Vec3 along = b.m_82546_(a);
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
        if (side.m_82556_() < 1.0E-12) return;
        side = side.m_82541_();
        Vec3 sa = side.m_82490_(widthA / 2), sb = side.m_82490_(widthB / 2);
        quad(vc, a.m_82549_(sa), colorA, alphaA, b.m_82549_(sb), colorB, alphaB,
                b.m_82546_(sb), colorB, alphaB, a.m_82546_(sa), colorA, alphaA);
    }

    /** A soft camera-facing square: full colour at the centre, fading to nothing at its rim. */
    public void sprite(VertexConsumer vc, Vec3 at, double size, int color, float alpha) {
        halo(vc, at, 0, size, color, alpha, color, 0F);
    }

    /** A camera-facing ring between two radii, each edge with its own colour and alpha. */
    public void halo(VertexConsumer vc, Vec3 at, double inner, double outer,
                     int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        Vec3[] basis = billboard(at);
        ring(vc, at, basis[0], basis[1], inner, outer, 0, Math.PI * 2, innerColor, innerAlpha, outerColor, outerAlpha);
    }

    /** A star of thin rays around a point, turned by angle. */
    public void glint(VertexConsumer vc, Vec3 at, double size, int rays, double angle, int color, float alpha) {
        Vec3[] basis = billboard(at);
        for (int i = 0; i < rays; i++) {
            double t = angle + Math.PI * 2 * i / rays;
            Vec3 dir = basis[0].m_82490_(Math.cos(t)).m_82549_(basis[1].m_82490_(Math.sin(t)));
            line(vc, at, at.m_82549_(dir.m_82490_(size)), size * 0.08, 0.0, color, alpha, color, 0F);
        }
    }

    /** An arc of a circle in the plane of x and z (unit vectors), from angle from to to. */
    public void circle(VertexConsumer vc, Vec3 center, Vec3 x, Vec3 z, double radius, double width,
                       double from, double to, int color, float alpha) {
        ring(vc, center, x, z, radius - width / 2, radius + width / 2, from, to, color, alpha, color, alpha);
    }

    public void circle(VertexConsumer vc, Vec3 center, Vec3 x, Vec3 z, double radius, double width, int color, float alpha) {
        circle(vc, center, x, z, radius, width, 0, Math.PI * 2, color, alpha);
    }

    public void groundCircle(VertexConsumer vc, Vec3 center, double radius, double width, int color, float alpha) {
        circle(vc, center, new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, width, color, alpha);
    }

    /** A filled disc in the plane of x and z, from the centre colour to the rim colour. */
    public void disc(VertexConsumer vc, Vec3 center, Vec3 x, Vec3 z, double radius,
                     int centerColor, float centerAlpha, int rimColor, float rimAlpha) {
        ring(vc, center, x, z, 0, radius, 0, Math.PI * 2, centerColor, centerAlpha, rimColor, rimAlpha);
    }

    public void groundDisc(VertexConsumer vc, Vec3 center, double radius, int color, float centerAlpha, float rimAlpha) {
        disc(vc, center, new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, color, centerAlpha, color, rimAlpha);
    }

    public void ring(VertexConsumer vc, Vec3 center, Vec3 x, Vec3 z, double inner, double outer, double from, double to,
                      int innerColor, float innerAlpha, int outerColor, float outerAlpha) {
        int n = Math.max(3, (int) Math.ceil(SEGMENTS * Math.abs(to - from) / (Math.PI * 2)));
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n, a1 = from + (to - from) * (i + 1) / n;
            Vec3 d0 = x.m_82490_(Math.cos(a0)).m_82549_(z.m_82490_(Math.sin(a0)));
            Vec3 d1 = x.m_82490_(Math.cos(a1)).m_82549_(z.m_82490_(Math.sin(a1)));
            quad(vc, center.m_82549_(d0.m_82490_(inner)), innerColor, innerAlpha,
                    center.m_82549_(d0.m_82490_(outer)), outerColor, outerAlpha,
                    center.m_82549_(d1.m_82490_(outer)), outerColor, outerAlpha,
                    center.m_82549_(d1.m_82490_(inner)), innerColor, innerAlpha);
        }
    }

    /** A camera-facing ribbon through count points with per-point width, alpha and colour. */
    public void ribbon(VertexConsumer vc, Vec3[] points, int count, float[] widths, float[] alphas, int[] colors) {
        for (int i = 0; i + 1 < count; i++) {
            line(vc, points[i], points[i + 1], widths[i], widths[i + 1], colors[i], alphas[i], colors[i + 1], alphas[i + 1]);
        }
    }

    /** The surface between two polylines of steps points each, coloured per point on each side. */
    public void band(VertexConsumer vc, Vec3[] inner, Vec3[] outer, int steps, int[] innerColors, float[] innerAlphas,
                     int[] outerColors, float[] outerAlphas) {
        for (int i = 0; i + 1 < steps; i++) {
            quad(vc, inner[i], innerColors[i], innerAlphas[i], outer[i], outerColors[i], outerAlphas[i],
                    outer[i + 1], outerColors[i + 1], outerAlphas[i + 1], inner[i + 1], innerColors[i + 1], innerAlphas[i + 1]);
        }
    }

    /** Position-colour quads without culling or depth writes; GLOW adds light, MATTER covers. */
    private static final class Types extends RenderType {
        static final RenderType GLOW = make("victory_brush_glow", true);
        static final RenderType MATTER = make("victory_brush_matter", false);

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable enter, Runnable exit) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, enter, exit);
        }

        private static RenderType make(String name, boolean additive) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(additive ? f_110136_ : f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
