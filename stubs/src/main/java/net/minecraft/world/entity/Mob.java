// Stand-in for Minecraft's Mob: only what this mod calls (vanilla AI is not simulated).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }
}
