// Stand-in for Minecraft's LookControl: only what this mod calls. The mob turns to face what it is told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    /** setLookAt(entity, yaw step, pitch step): turns at once toward the entity */
    public void m_24960_(Entity target, float maxYaw, float maxPitch) {
        m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
    }

    /** setLookAt(x, y, z): turns the head at once toward the point */
    public void m_24946_(double x, double y, double z) {
        float yaw = (float) (Math.atan2(z - mob.m_20189_(), x - mob.m_20185_()) * 180.0 / Math.PI) - 90.0F;
        mob.m_5616_(yaw);
    }
}
