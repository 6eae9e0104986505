// Stand-in for Minecraft's AbstractArrow: a projectile with base damage and a pickup rule.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    /** pickup */ public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /** getPickupItem */ protected abstract ItemStack m_7941_();
    /** getBaseDamage */ public double m_36789_() { return baseDamage; }
    /** setBaseDamage */ public void m_36781_(double damage) { baseDamage = damage; }
}
