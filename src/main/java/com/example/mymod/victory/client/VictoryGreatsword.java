package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Victory greatsword drawn as light: a haloed body from the grip along its axis, a hot core
 * line, bright edges, a cross guard along the flat and runes glinting down the blade. reveal
 * grows the blade from the grip; heat brightens its core.
 */
final class VictoryGreatsword {

    record Palette(int halo, int body, int core, int edge, int guard, int rune) {}

    static final Palette HOLY = new Palette(0xFFB443, 0xFFE9B0, 0xFFFBEE, 0xFFF1CC, 0xE6BC5C, 0xFFC860);

    /** Half-width of the blade at the guard, in blocks, at width 1. */
    private static final double HALF_WIDTH = 0.32;
    private static final double GUARD = 0.75;
    private static final int RUNES = 5;

    private VictoryGreatsword() {}

    static void draw(VictoryBrush brush, Vec3 grip, Vec3 axis, Vec3 flat, double reach, double width,
                     float reveal, float heat, float alpha, double now, Palette palette) {
        if (alpha <= 0.003F || reveal <= 0F) return;
        double length = reach * reveal;
        Vec3 tip = grip.m_82549_(axis.m_82490_(length));
        Vec3 side = flat.m_82490_(HALF_WIDTH * width);
        // Body: a tapering quad from the guard to the tip.
        brush.quad(brush.matter, grip.m_82549_(side), palette.body(), 0.55F * alpha, tip, palette.body(), 0.35F * alpha,
                tip, palette.body(), 0.35F * alpha, grip.m_82546_(side), palette.body(), 0.55F * alpha);
        // Halo around the body, and the edges.
        brush.line(brush.glow, grip, tip, HALF_WIDTH * 4 * width, HALF_WIDTH * width, palette.halo(), 0.25F * alpha, palette.halo(), 0F);
        brush.line(brush.glow, grip.m_82549_(side), tip, 0.03, 0.01, palette.edge(), 0.8F * alpha, palette.edge(), 0.5F * alpha);
        brush.line(brush.glow, grip.m_82546_(side), tip, 0.03, 0.01, palette.edge(), 0.8F * alpha, palette.edge(), 0.5F * alpha);
        // Core: brighter with heat.
        float core = Mth.m_14036_(0.45F + 0.55F * heat, 0F, 1F) * alpha;
        brush.line(brush.glow, grip, tip, 0.08 * width, 0.02 * width, palette.core(), core, palette.core(), 0.6F * core);
        // Guard along the flat.
        Vec3 guard = flat.m_82490_(GUARD * width);
        brush.line(brush.glow, grip.m_82549_(guard), grip.m_82546_(guard), 0.1, palette.guard(), 0.85F * alpha);
        // Runes: glints spaced down the revealed blade, pulsing in turn.
        for (int i = 1; i <= RUNES; i++) {
            double at = length * i / (RUNES + 1);
            float pulse = 0.5F + 0.5F * Mth.m_14031_((float) (now * 0.2 - i * 0.9));
            brush.glint(brush.glow, grip.m_82549_(axis.m_82490_(at)), 0.12 * width, 4, now * 0.05 + i,
                    palette.rune(), 0.6F * alpha * pulse);
        }
    }

    /** The royal greatsword in the matrix's own space: a 2.6-block blade turned by angle about +y. */
    static void royal(VertexConsumer out, Matrix4f m, double angle, float alpha) {
        if (alpha <= 0.003F) return;
        float dx = (float) Math.sin(angle), dz = (float) Math.cos(angle);
        float sx = dz * 0.18F, sz = -dx * 0.18F;
        float len = 2.6F;
        int a = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
        int r = HOLY.body() >> 16 & 0xFF, g = HOLY.body() >> 8 & 0xFF, b = HOLY.body() & 0xFF;
        out.m_252986_(m, sx, 0F, sz).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, dx * len, 0F, dz * len).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, dx * len, 0F, dz * len).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, -sx, 0F, -sz).m_6122_(r, g, b, a).m_5752_();
    }
}
