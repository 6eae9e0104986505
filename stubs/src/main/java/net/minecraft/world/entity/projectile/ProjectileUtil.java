// Stand-in for Minecraft's ProjectileUtil: the entity a segment meets first.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getEntityHitResult: the nearest entity in the box whose bounds the segment passes through */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSqr;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            var hit = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = from.m_82557_(hit.get());
            if (d < bestDistance) { best = new EntityHitResult(e, hit.get()); bestDistance = d; }
        }
        return best;
    }
}
