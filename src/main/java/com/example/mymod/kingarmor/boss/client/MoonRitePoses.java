package com.example.mymod.kingarmor.boss.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The moon rite's casting pose: a body standing where a rite charge was shown raises its weapon
 * to the sky, higher with each charge level, then lowers it again.
 */
public final class MoonRitePoses {

    private MoonRitePoses() {}

    private record Charge(Vec3 at, int level, long tick) {}

    private static final List<Charge> CHARGES = new ArrayList<>();

    /** How long a charge holds a body, in ticks, and how near the body must stand. */
    private static final int HOLD = 40;
    private static final double NEAR = 2.5;

    private static final KingChoreo.Pose REST =
            KingChoreo.p(6, -9, 3, 165, -35, 0).body(-6, 2).legs(8, 9);
    private static final KingChoreo.Pose RAISED =
            KingChoreo.p(3, 13, 2, 0, 88, 0).left(-4, 12, 3).body(0, -12).legs(10, 12).nod(-24);

    public static void charge(Vec3 at, int level) {
        long now = now();
        CHARGES.removeIf(c -> now - c.tick > HOLD || c.at.m_82557_(at) < 0.25);
        CHARGES.add(new Charge(at, Mth.m_14045_(level, 1, 3), now));
    }

    static KingChoreo.Pose sample(LivingEntity entity, float partial) {
        if (CHARGES.isEmpty()) return null;
        double now = now() + partial;
        Charge best = null;
        double bestDistance = NEAR * NEAR;
        for (Charge c : CHARGES) {
            double age = now - c.tick;
            if (age < 0 || age > HOLD) continue;
            double d = entity.m_20182_().m_82557_(c.at);
            if (d <= bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        if (best == null) return null;
        double age = now - best.tick;
        // Up over 6 ticks, held, then down over the last 10; each level lifts a third of the way.
        float up = (float) Mth.m_14008_(age / 6.0, 0.0, 1.0);
        float down = (float) Mth.m_14008_((HOLD - age) / 10.0, 0.0, 1.0);
        float reach = best.level / 3f;
        return REST.lerp(RAISED, up * down * reach);
    }

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    }
}
