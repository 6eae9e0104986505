// Stand-in for Minecraft's Tier: only what this mod calls.
package net.minecraft.world.item;

public interface Tier {
    /** getAttackDamageBonus */ float m_6631_();
}
