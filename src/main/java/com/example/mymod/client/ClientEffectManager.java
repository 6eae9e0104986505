/*
 * Client-only effect helpers that read the current client level and, when one exists, emit
 * ParticleTypes entries and sounds around given positions: a burst where a teleport lands, a
 * jittered line between two chain points, and a ring-shaped burst perpendicular to a direction.
 * Each method returns without doing anything when the level is null and keeps no state between
 * calls. The impact method only hands its arguments to ThunderTridentImpactRenderer.start.
 */
package com.example.mymod.client;

import com.example.mymod.trident.ThunderTridentImpactRenderer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 客户端特效管理器
 * 仅在客户端运行，负责渲染粒子和播放音效
 */
public class ClientEffectManager {
    
    /**
     * Shared generator for the jitter in the chain and boom effects; the teleport effect draws
     * from the level's own RandomSource instead.
     */
    private static final Random random = new Random();

    /**
     * 传送落地特效
     * @param pos 落点位置
     */
    public static void playTeleportImpact(Vec3 pos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        RandomSource rng = level.f_46441_;
        // Thirty shockwave particles, each with base strength 0.8 and a separate random factor in
        // [0.5, 1) on every axis.
        int particleCount = 30;
        float forceMultiplier = 0.8f;
        
        // 1. 冲击波
        for (int i = 0; i < particleCount; i++) {
            double theta = rng.m_188500_() * 2 * Math.PI; // 0 to 2pi
            // asin(2u-1) turns a uniform u into a latitude weighted toward the horizon, and
            // halving it flattens the spread; for example u = 1 gives pi/4 and a y force of about
            // 0.57 times its random factor.
            double phi = Math.asin(2 * rng.m_188500_() - 1) * 0.5; // -pi/4 to pi/4
            
            // Because each axis gets its own random factor, the final direction drifts slightly
            // from (theta, phi) instead of only being rescaled.
            double xForce = Math.cos(theta) * Math.cos(phi) * forceMultiplier * (0.5 + rng.m_188500_() * 0.5);
            double yForce = Math.sin(phi) * forceMultiplier * (0.5 + rng.m_188500_() * 0.5);
            double zForce = Math.sin(theta) * Math.cos(phi) * forceMultiplier * (0.5 + rng.m_188500_() * 0.5);
            
            level.m_7106_(ParticleTypes.f_123810_, 
                pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, 
                xForce, yForce, zForce);
        }

        // 2. 闪光环
        for (int i = 0; i < 360; i += 5) {
            // Steps of 5 degrees give 72 ring entries. All start at the same point, with
            // horizontal speed 2.5 toward angle i and a small upward 0.1.
            double rad = Math.toRadians(i);
            double r = 2.5;
            level.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, Math.cos(rad)*r, 0.1, Math.sin(rad)*r);
        }

        // 3. 音效
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.5f);
    }

    /**
     * 雷电联锁的粒子连线
     * @param startPos 链头
     * @param endPos 链尾
     */
    public static void playChainLightning(Vec3 startPos, Vec3 endPos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 diff = endPos.m_82546_(startPos);
        double distance = diff.m_82553_();
        
        // Below 0.1 blocks nothing is drawn and no sound plays, which also avoids normalizing a
        // near-zero vector.
        if (distance < 0.1) return;
        
        diff = diff.m_82541_();
        // Five points per block, truncated. A distance of 3.0 gives 15 points at ratios 0, 1/15 up
        // to 14/15, so the end point itself is never drawn. Distances under 0.2 give no points,
        // but the sounds still play.
        int steps = (int) (distance * 5);
        
        for (int i = 0; i < steps; i++) {
            double ratio = (double) i / steps;
            Vec3 pPos = startPos.m_82549_(diff.m_82490_(distance * ratio));
            
            // 模拟闪电的不规则
            double xOff = (random.nextDouble() - 0.5) * 0.2;
            // Together with xOff and zOff, each axis jitters by up to 0.1 either way around the
            // straight line.
            double yOff = (random.nextDouble() - 0.5) * 0.2;
            double zOff = (random.nextDouble() - 0.5) * 0.2;
            
            level.m_7106_(ParticleTypes.f_175830_,
                pPos.f_82479_ + xOff, pPos.f_82480_ + yOff, pPos.f_82481_ + zOff, 
                0, 0, 0);
        }
        
        // 音效：链头与链尾
        level.m_6263_(null, startPos.f_82479_, startPos.f_82480_, startPos.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.5f, 2.0f);
        level.m_6263_(null, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_, SoundEvents.f_11915_, SoundSource.PLAYERS, 0.7f, 1.8f);
    }

    /**
     * 音爆特效
     * @param center 爆炸中心
     * @param forward 前向向量
     * @param power 威力(半径)
     */
    public static void createSonicBoom(Vec3 center, Vec3 forward, float power) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // 生成垂直于方向的圆环粒子
        int count = (int) (35 * power);
        double radiusStep = power; 
        
        // 寻找两个正交的单位向量来构建平面 UV
        Vec3 right;
        // Crossing forward with the Y axis gives a vector perpendicular to it. When forward is
        // almost vertical that product vanishes, so the X axis is used instead.
        if (forward.m_82537_(new Vec3(0, 1, 0)).m_82556_() < 0.0001) {
            // 如果 forward 平行于 Y 轴
            right = forward.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        } else {
            right = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        }
        // right and up are unit vectors perpendicular to forward and to each other, and they span
        // the plane of the ring.
        Vec3 up = forward.m_82537_(right).m_82541_();
        
        for (int i = 0; i < count; i++) {
            double theta = random.nextDouble() * Math.PI * 2;
            double r = 1.0 + random.nextDouble() * (radiusStep - 1.0);
            
            // Normalizing this offset below keeps only its angle theta. Each particle therefore
            // starts at center and moves outward in the plane at speed 0.3 + 0.1 * power, for
            // example 0.5 at power 2.
            Vec3 offset = right.m_82490_(Math.cos(theta) * r).m_82549_(up.m_82490_(Math.sin(theta) * r));
            
            // 速度指向外侧
            Vec3 vel = offset.m_82541_().m_82490_(0.3 + power * 0.1);
            
            level.m_6493_(ParticleTypes.f_123796_, true, 
                center.f_82479_, center.f_82480_, center.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_);
        }
    }
    
    /**
     * 审判坠击的冲击特效
     * @param center 爆炸中心
     * @param forward 前向向量
     * @param family 特效类别
     */
    public static void createJudgmentfallImpact(Vec3 center, Vec3 forward, int family) {
        ThunderTridentImpactRenderer.start(center, forward, family);
    }
}
