// Stand-in for Minecraft's PathNavigation: only what this mod calls. There is no pathfinding: the mob walks straight at its goal.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private Entity chased;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /** moveTo(x, y, z, speed) */ public boolean m_26519_(double x, double y, double z, double speed) { goal = new Vec3(x, y, z); chased = null; this.speed = speed; return true; }
    /** moveTo(entity, speed) */ public boolean m_5624_(Entity entity, double speed) { chased = entity; goal = null; this.speed = speed; return true; }
    /** createPath: a straight path to the block */
    public net.minecraft.world.level.pathfinder.Path m_7864_(net.minecraft.core.BlockPos pos, int accuracy) { return new net.minecraft.world.level.pathfinder.Path(mob.m_20183_(), pos); }
    /** moveTo(path, speed) */
    public boolean m_26536_(net.minecraft.world.level.pathfinder.Path path, double speed) {
        if (path == null) return false;
        net.minecraft.core.BlockPos at = path.m_77406_();
        return m_26519_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, speed);
    }
    /** stop */ public void m_26573_() { goal = null; chased = null; }
    /** isDone */ public boolean m_26571_() { return goal == null && chased == null; }

    /** tick: one straight step toward the goal at the mob's speed */
    public void m_7638_() {
        Vec3 to = chased != null ? (chased.m_213877_() ? null : chased.m_20182_()) : goal;
        if (to == null) { m_26573_(); return; }
        Vec3 from = mob.m_20182_();
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        double distance = flat.m_82553_();
        double step = mob.m_21133_(Attributes.f_22279_) * speed;
        if (distance <= Math.max(step, 0.5)) {
            if (chased == null) { mob.m_6034_(to.f_82479_, from.f_82480_, to.f_82481_); m_26573_(); }
            return;
        }
        Vec3 next = from.m_82549_(flat.m_82490_(step / distance));
        mob.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        mob.m_146922_((float) (Math.atan2(flat.f_82481_, flat.f_82479_) * 180.0 / Math.PI) - 90F);
    }
}
