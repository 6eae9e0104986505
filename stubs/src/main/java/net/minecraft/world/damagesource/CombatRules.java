// Stand-in for Minecraft's CombatRules: the armour formula.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;

public final class CombatRules {
    private CombatRules() {}

    /** getDamageAfterAbsorb: armour soaks up to 80%, less against heavy blows, more with toughness */
    public static float m_19272_(float damage, float armor, float toughness) {
        float hardness = 2.0F + toughness / 4.0F;
        float soaked = Mth.m_14036_(armor - damage / hardness, armor * 0.2F, 20.0F);
        return damage * (1.0F - soaked / 25.0F);
    }
}
