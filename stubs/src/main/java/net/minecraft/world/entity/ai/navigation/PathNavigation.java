// Stand-in for Minecraft's PathNavigation: where a mob is heading; it walks straight there (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /** moveTo */ public boolean m_26519_(double x, double y, double z, double speed) { this.target = new Vec3(x, y, z); this.speed = speed; return true; }
    /** stop */ public void m_26573_() { target = null; }
    /** isDone */ public boolean m_26571_() { return target == null; }

    /** One step straight toward the target at the mob's movement speed times the given speed. */
    public void tick() {
        if (target == null) return;
        Vec3 to = target.m_82546_(mob.m_20182_());
        double step = mob.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) * speed;
        if (to.m_82553_() <= Math.max(step, 0.1)) { mob.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_); target = null; return; }
        Vec3 at = mob.m_20182_().m_82549_(to.m_82541_().m_82490_(step));
        mob.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }
}
