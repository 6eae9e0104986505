// Stand-in for Minecraft's TargetingConditions: only what this mod calls.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean combat;

    private TargetingConditions(boolean combat) { this.combat = combat; }

    /** forNonCombat */ public static TargetingConditions m_148353_() { return new TargetingConditions(false); }

    /** test */
    public boolean m_26885_(LivingEntity looker, LivingEntity target) {
        // Unlike vanilla, a mob looker's line of sight goes unchecked.
        if (looker == target || !target.m_6084_()) return false;
        return !combat || !target.m_5833_();
    }
}
