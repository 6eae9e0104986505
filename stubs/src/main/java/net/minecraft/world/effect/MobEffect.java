// Stand-in for Minecraft's MobEffect: its category, and the per-tick hook.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    /** getCategory */ public MobEffectCategory m_19483_() { return category; }
    /** getDescriptionId */ public String m_19481_() { return "effect"; }
    /** applyEffectTick */ public void m_6742_(LivingEntity entity, int amplifier) {}
    /** isDurationEffectTick */ public boolean m_6584_(int duration, int amplifier) { return false; }
}
