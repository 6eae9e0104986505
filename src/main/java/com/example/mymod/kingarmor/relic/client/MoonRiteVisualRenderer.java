/*
 * Spawns one wave of the rite as a fan of particles around pos. The fan is centred on the
 * horizontal heading of direction and rises 0.15 blocks for each slash index; the finishing wave
 * uses a wider arc, more points and its own particle type.
 */
package com.example.mymod.kingarmor.relic.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A crescent of moonlight in front of the caster for each wave of the Moon Rite; the finishing
 * wave is the widest and brightest.
 */
public final class MoonRiteVisualRenderer {
    static final double RADIUS = 9.0;

    private MoonRiteVisualRenderer() {}

    public static void addSlash(Vec3 pos, Vec3 direction, int slash, int finisher) {
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        Vec3 forward = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        // A vertical or zero direction has no heading, so it falls back to +z before normalizing.
        if (forward.m_82556_() < 1.0e-4) forward = new Vec3(0, 0, 1);
        forward = forward.m_82541_();
        // With finisher 3, slash 2 is the finishing wave; a finisher of 1 or less makes every
        // slash one.
        boolean last = slash >= finisher - 1;
        double half = Math.toRadians(last ? 110 : 80);
        int points = last ? 48 : 28;
        double base = Math.atan2(forward.f_82481_, forward.f_82479_);
        for (int i = 0; i <= points; i++) {
            double angle = base - half + 2 * half * i / points;
            for (double r = RADIUS * 0.55; r <= RADIUS; r += RADIUS * 0.15) {
                world.m_7106_(last ? ParticleTypes.f_123810_ : ParticleTypes.f_123797_,
                        pos.f_82479_ + Math.cos(angle) * r, pos.f_82480_ + 1.1 + slash * 0.15,
                        pos.f_82481_ + Math.sin(angle) * r, 0, 0.01, 0);
            }
        }
    }
}
