package com.example.mymod.kingarmor.relic.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The spirit foxes' ambush: each fox a streak of fire leaping from behind onto the mark. */
public final class SpiritFoxAmbushRenderer {
    private SpiritFoxAmbushRenderer() {}

    public static void add(Vec3 from, Vec3 to, int foxes) {
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return;
        Vec3 path = to.m_82546_(from);
        Vec3 side = new Vec3(-path.f_82481_, 0, path.f_82479_);
        side = side.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        int count = Math.max(1, foxes);
        for (int fox = 0; fox < count; fox++) {
            double offset = (fox - (count - 1) / 2.0) * 0.9;
            for (int step = 0; step <= 20; step++) {
                double t = step / 20.0;
                // each fox arcs in from its own side and meets the others on the mark
                Vec3 at = from.m_165921_(to, t).m_82549_(side.m_82490_(offset * (1.0 - t)))
                        .m_82520_(0, Math.sin(t * Math.PI) * 0.8, 0);
                world.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
            }
        }
    }
}
