package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The king's duel effects that belong to no single slash: the glint of the weapon being drawn as
 * a move opens, and the shock ring where a leap lands.
 */
final class RoyalDuelEffects {

    private RoyalDuelEffects() {}

    /** Ticks the landing ring of a leap stays on the ground. */
    private static final float LANDING = 12F;

    static void render(NewKingBossEntity boss, PoseStack pose, MultiBufferSource buffers,
                       float partialTick) {
        RoyalDuelMove move = boss.duelMove();
        if (move == RoyalDuelMove.NONE) return;
        float age = boss.duelAge(partialTick);
        VertexConsumer out = buffers.m_6299_(RoyalLight.GLOW);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The draw: a glint running up the blade over the first DRAW_TICKS of a move with hits.
        if (!move.external && move.hitCount() > 0 && age >= 0F && age < RoyalDuelMove.DRAW_TICKS) {
            float t = age / RoyalDuelMove.DRAW_TICKS;
            float alpha = Mth.m_14031_(t * Mth.f_14130_ * 180F);
            float y = 0.9F + 1.1F * t;
            beam(matrix, out, new Vec3(0.38D, y - 0.25F, 0.2D), new Vec3(0.38D, y + 0.25F, 0.2D),
                    0.06F, alpha, 1F, 0.95F, 0.8F);
        }
        if (move == RoyalDuelMove.LEAP) {
            float since = age - RoyalDuelMove.LEAP_LAND;
            if (since >= 0F && since < LANDING) {
                float k = since / LANDING;
                float radius = 0.8F + (float) RoyalDuelMove.LEAP_HEIGHT * 1.4F * (float) RoyalDuelMove.smooth(k * 2F);
                float alpha = 1F - k;
                int count = 32;
                for (int i = 0; i < count; i++) {
                    float a = i * Mth.f_14117_ * 2F / count;
                    float b = (i + 1) * Mth.f_14117_ * 2F / count;
                    NewKingDuelVfx.quad(matrix, out,
                            Mth.m_14031_(a) * (radius - 0.35F), 0.08F, Mth.m_14089_(a) * (radius - 0.35F),
                            Mth.m_14031_(a) * radius, 0.08F, Mth.m_14089_(a) * radius,
                            Mth.m_14031_(b) * radius, 0.08F, Mth.m_14089_(b) * radius,
                            Mth.m_14031_(b) * (radius - 0.35F), 0.08F, Mth.m_14089_(b) * (radius - 0.35F),
                            1F, 0.62F, 0.25F, alpha * 0.7F);
                }
            }
        }
    }

    /**
     * A straight beam from a to b, drawn as two crossed quads (one flat, one upright) so it reads
     * from any side.
     */
    static void beam(Matrix4f m, VertexConsumer out, Vec3 a, Vec3 b, float width, float alpha,
                     float red, float green, float blue) {
        if (alpha <= 0F) return;
        Vec3 along = b.m_82546_(a);
        if (along.m_82556_() < 1.0E-8) return;
        Vec3 flat = along.m_82537_(new Vec3(0D, 1D, 0D));
        if (flat.m_82556_() < 1.0E-8) flat = new Vec3(1D, 0D, 0D);
        flat = flat.m_82541_().m_82490_(width);
        Vec3 upright = flat.m_82537_(along).m_82541_().m_82490_(width);
        for (Vec3 s : new Vec3[] { flat, upright }) {
            NewKingDuelVfx.quad(m, out,
                    (float) (a.f_82479_ + s.f_82479_), (float) (a.f_82480_ + s.f_82480_), (float) (a.f_82481_ + s.f_82481_),
                    (float) (b.f_82479_ + s.f_82479_), (float) (b.f_82480_ + s.f_82480_), (float) (b.f_82481_ + s.f_82481_),
                    (float) (b.f_82479_ - s.f_82479_), (float) (b.f_82480_ - s.f_82480_), (float) (b.f_82481_ - s.f_82481_),
                    (float) (a.f_82479_ - s.f_82479_), (float) (a.f_82480_ - s.f_82480_), (float) (a.f_82481_ - s.f_82481_),
                    red, green, blue, alpha);
        }
    }
}
