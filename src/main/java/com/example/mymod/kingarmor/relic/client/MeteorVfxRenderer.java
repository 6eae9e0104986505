/*
 * Turns each MeteorVfxPacket into particles in the client's world and ignores packets that arrive
 * while no world is loaded. Each phase picks one shape: a small burst around a point, a straight
 * line between points, or a wide ring. STOP draws nothing.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.MeteorVfxPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Draws each beat of the mounted meteor cast as the server cues it. */
public final class MeteorVfxRenderer {
    private MeteorVfxRenderer() {}

    public static void handle(MeteorVfxPacket packet) {
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 target = new Vec3(packet.targetX(), packet.targetY(), packet.targetZ());
        switch (packet.phase()) {
            // Hold and pre-throw bursts are raised 1.5 blocks. Throw and pull draw a line between
            // the packet's two points.
            case HOLD, PRE_THROW -> burst(world, at.m_82520_(0, 1.5, 0), 0.8, 12);
            case THROW, PULL -> line(world, at, target, 24);
            case EMBED -> burst(world, at, 1.2, 20);
            // The radius is floored at 1, so a cue sent with radius 0 still draws a ring 1 block
            // wide.
            case STOMP, IMPACT -> ring(world, at, Math.max(1.0, packet.radius()), 48);
            // Ascent rises 6 blocks from the point; dive falls from 12 blocks above the point down
            // onto it.
            case ASCENT -> line(world, at, at.m_82520_(0, 6, 0), 16);
            case DIVE -> line(world, at.m_82520_(0, 12, 0), at, 24);
            case STOP -> { }
        }
    }

    private static void burst(Level world, Vec3 at, double spread, int count) {
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly by angle: with 12 points they sit 30 degrees apart, at half
            // the spread from the centre, drifting outward at 0.05.
            double angle = Math.PI * 2.0 * i / count;
            world.m_7106_(ParticleTypes.f_123812_, at.f_82479_ + Math.cos(angle) * spread * 0.5, at.f_82480_,
                    at.f_82481_ + Math.sin(angle) * spread * 0.5, Math.cos(angle) * 0.05, 0.05, Math.sin(angle) * 0.05);
        }
    }

    private static void line(Level world, Vec3 from, Vec3 to, int count) {
        // The inclusive bound gives count + 1 points, so both ends are drawn: 24 yields 25 points,
        // each 1/24 of the way apart.
        for (int i = 0; i <= count; i++) {
            Vec3 at = from.m_165921_(to, i / (double) count);
            world.m_7106_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
        }
    }

    private static void ring(Level world, Vec3 at, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Lifted 0.2 above the point, with a slight upward drift.
            world.m_7106_(ParticleTypes.f_123812_, at.f_82479_ + Math.cos(angle) * radius, at.f_82480_ + 0.2,
                    at.f_82481_ + Math.sin(angle) * radius, 0, 0.02, 0);
        }
    }
}
