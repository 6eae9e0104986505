// Stand-in for Minecraft's Mob: only what this mod calls (vanilla AI is not simulated).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }


    private boolean noAi;
    /** isNoAi */ public boolean m_21525_() { return noAi; }
    /** setNoAi */ public void m_21557_(boolean noAi) { this.noAi = noAi; }
    /** isPersistenceRequired */ public boolean m_21532_() { return persistenceRequired; }
}
