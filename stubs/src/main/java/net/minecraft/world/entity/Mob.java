// Stand-in for Minecraft's Mob: only what this mod calls (vanilla AI is not simulated).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    private LivingEntity target;
    /** getTarget */ public LivingEntity m_5448_() { return target; }
    /** setTarget: LivingChangeTargetEvent may change or cancel the new target */
    public void m_6710_(LivingEntity newTarget) {
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event = new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, newTarget);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }
    /** setPersistenceRequired */ public void m_21530_() { persistenceRequired = true; }
}
