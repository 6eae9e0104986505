// Stand-in for Minecraft's SwordItem: a single item whose attack damage is the tier's bonus plus its own.
package net.minecraft.world.item;

public class SwordItem extends Item {
    private final Tier tier;
    private final float attackDamage;
    private final float attackSpeed;

    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(properties.m_41487_(1));
        this.tier = tier;
        this.attackDamage = attackDamage + tier.m_6631_();
        this.attackSpeed = attackSpeed;
    }

    /** getTier */ public Tier m_43314_() { return tier; }
    /** getDamage */ public float m_43299_() { return attackDamage; }
    public float attackSpeed() { return attackSpeed; }
}
