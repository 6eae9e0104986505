// Stand-in for Minecraft's Attributes: the vanilla attributes this mod reads.
package net.minecraft.world.entity.ai.attributes;

/**
 * Unlike vanilla, these are plain attributes with no minimum or maximum, and none is registered.
 */
public class Attributes {
    /** MAX_HEALTH */ public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    public static final Attribute MAX_HEALTH = f_22276_;
    /** MOVEMENT_SPEED */ public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7);
    /** ATTACK_SPEED */ public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0);
    /** ATTACK_DAMAGE */ public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);
    /** ARMOR_TOUGHNESS */ public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0);
    /** ARMOR */ public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0);
    /** FOLLOW_RANGE */ public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0);
    /** KNOCKBACK_RESISTANCE */ public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0);
}
