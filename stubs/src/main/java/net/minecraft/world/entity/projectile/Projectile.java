// Stand-in for Minecraft's Projectile: an entity with an owner that flies by its motion.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** getOwner */ public Entity m_19749_() { return owner; }
    /** setOwner */ public void m_5602_(Entity owner) { this.owner = owner; }

    /** tick: moves by its motion */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_146884_(m_20182_().m_82549_(m_20184_()));
    }
}
