/*
 * Spawns one ring of particles a block above pos, with its radius and particle count growing with
 * the charge level; each particle drifts inward and slightly up.
 */
package com.example.mymod.kingarmor.relic.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The gathering light of a relic's charge: a ring that widens with each charge level. */
public final class RelicAccentRenderer {
    private RelicAccentRenderer() {}

    public static void add(Vec3 pos, Vec3 direction, int level, boolean strong) {
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        // Level 2 gives radius 1.3 and 32 particles, or 48 when strong.
        double radius = 0.6 + 0.35 * level;
        int count = 16 + 8 * level + (strong ? 16 : 0);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // The velocity mirrors the radial offset, so each particle drifts toward the centre.
            world.m_7106_(ParticleTypes.f_123810_, pos.f_82479_ + Math.cos(angle) * radius, pos.f_82480_ + 1.0,
                    pos.f_82481_ + Math.sin(angle) * radius, -Math.cos(angle) * 0.03, 0.02, -Math.sin(angle) * 0.03);
        }
    }
}
