// Stand-in for Minecraft's EnchantmentHelper: enchantments aren't modelled, so every level is 0 and the post-attack hooks do nothing.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EnchantmentHelper {
    /** getEnchantments: read from the stack's "Enchantments" list ({id, lvl}) */
    public static java.util.Map<Enchantment, Integer> m_44831_(net.minecraft.world.item.ItemStack stack) {
        java.util.Map<Enchantment, Integer> out = new java.util.LinkedHashMap<>();
        if (!stack.m_41782_()) return out;
        net.minecraft.nbt.ListTag list = stack.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = Enchantments.BY_ID.get(new net.minecraft.resources.ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) out.put(enchantment, entry.m_128451_("lvl"));
        }
        return out;
    }
    /** getFireAspect */ public static int m_44914_(LivingEntity entity) { return 0; }
    /** getKnockbackBonus */ public static int m_44894_(LivingEntity entity) { return 0; }
    /** doPostHurtEffects */ public static void m_44823_(LivingEntity target, Entity attacker) {}
    /** doPostDamageEffects */ public static void m_44896_(LivingEntity attacker, Entity target) {}
}
