// Stand-in for Minecraft's Monster: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob, not PathfinderMob as in Minecraft.
 */
public abstract class Monster extends Mob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    /** createMonsterAttributes */ public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() { return Mob.m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_); }
}
