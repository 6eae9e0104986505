// Stand-in for Minecraft's EnchantmentHelper: enchantments aren't modelled, so every level is 0 and the post-attack hooks do nothing.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EnchantmentHelper {
    /** getFireAspect */ public static int m_44914_(LivingEntity entity) { return 0; }
    /** getKnockbackBonus */ public static int m_44894_(LivingEntity entity) { return 0; }
    /** doPostHurtEffects */ public static void m_44823_(LivingEntity target, Entity attacker) {}
    /** doPostDamageEffects */ public static void m_44896_(LivingEntity attacker, Entity target) {}
}
