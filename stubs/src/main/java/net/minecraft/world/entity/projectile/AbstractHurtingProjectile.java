// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile pushed each tick by its power.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    /** xPower, yPower, zPower */ public double f_36813_, f_36814_, f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    /** tick: the power adds to the motion, then it moves */
    @Override
    public void m_8119_() {
        m_20256_(m_20184_().m_82520_(f_36813_, f_36814_, f_36815_));
        super.m_8119_();
    }
}
