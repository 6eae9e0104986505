// Stand-in for Minecraft's Mob: AI on or off, and whether it may despawn.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(net.minecraft.world.entity.EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** isNoAi */ public boolean m_21525_() { return noAi; }
    /** setNoAi */ public void m_21557_(boolean noAi) { this.noAi = noAi; }
    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }
    /** isPersistenceRequired */ public boolean m_21532_() { return persistenceRequired; }
}
