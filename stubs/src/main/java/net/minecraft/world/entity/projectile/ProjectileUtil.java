// Stand-in for Minecraft's ProjectileUtil: the nearest entity a segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getEntityHitResult(level, except, from, to, box, filter, inflate) */
    public static EntityHitResult m_150175_(Level level, Entity except, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.m_6249_(except, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(inflate).m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) { best = d; hit = e; at = clip.get(); }
            }
        }
        // Minecraft's result carries the entity's own position, not this clip point.
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    /** getEntityHitResult(level, projectile, from, to, box, filter) */
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, box, filter, 0.3F);
    }


    /** getEntityHitResult(shooter, ...): the nearest entity in the box whose bounds the segment passes through */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSqr;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            // Minecraft inflates by each entity's pick radius and takes a box holding the start
            // point at distance zero; this stub does neither.
            var hit = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = from.m_82557_(hit.get());
            if (d < bestDistance) { best = new EntityHitResult(e, hit.get()); bestDistance = d; }
        }
        return best;
    }
}
