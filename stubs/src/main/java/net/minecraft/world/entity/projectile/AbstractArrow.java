// Stand-in for Minecraft's AbstractArrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    /** setBaseDamage */ public void m_36781_(double damage) { baseDamage = damage; }
    /** getBaseDamage */ public double m_36789_() { return baseDamage; }

    protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
