// Stand-in for Minecraft's Tiers: the vanilla tool materials.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    NETHERITE(4.0F);

    private final float damage;

    Tiers(float damage) { this.damage = damage; }

    @Override public float m_6631_() { return damage; }
}
