// Stand-in for Minecraft's Tier: a tool material's damage bonus and uses.
package net.minecraft.world.item;

public interface Tier {
    /** getAttackDamageBonus */ float m_6631_();
    /** getUses */ int m_6609_();
}
