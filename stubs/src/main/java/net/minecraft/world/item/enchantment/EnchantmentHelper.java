// Stand-in for Minecraft's EnchantmentHelper: only what this mod calls; enchantments are read from the stack's "Enchantments" list.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getDamageBonus: sharpness, smite against the undead, bane of arthropods against arthropods */
    public static float m_44833_(ItemStack stack, MobType target) {
        float bonus = 0F;
        if (stack.m_41619_() || !stack.m_41782_()) return bonus;
        ListTag list = stack.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int level = entry.m_128451_("lvl");
            if (level <= 0) continue;
            switch (entry.m_128461_("id")) {
                case "minecraft:sharpness" -> bonus += 1.0F + Math.max(0, level - 1) * 0.5F;
                case "minecraft:smite" -> { if (target == MobType.f_21641_) bonus += level * 2.5F; }
                case "minecraft:bane_of_arthropods" -> { if (target == MobType.f_21642_) bonus += level * 2.5F; }
                default -> { }
            }
        }
        return bonus;
    }

    /** getEnchantments: read from the stack's "Enchantments" list ({id, lvl}) */
    public static java.util.Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        java.util.Map<Enchantment, Integer> out = new java.util.LinkedHashMap<>();
        if (stack.m_41619_() || !stack.m_41782_()) return out;
        ListTag list = stack.m_41783_().m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = Enchantments.BY_ID.get(new net.minecraft.resources.ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) out.put(enchantment, entry.m_128451_("lvl"));
        }
        return out;
    }
    /** getFireAspect: fire aspect isn't modelled */ public static int m_44914_(net.minecraft.world.entity.LivingEntity entity) { return 0; }
    /** getKnockbackBonus: knockback isn't modelled */ public static int m_44894_(net.minecraft.world.entity.LivingEntity entity) { return 0; }
    /** doPostHurtEffects: thorns and the like aren't modelled */ public static void m_44823_(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.Entity attacker) {}
    /** doPostDamageEffects: bane of arthropods' slowness isn't modelled */ public static void m_44896_(net.minecraft.world.entity.LivingEntity attacker, net.minecraft.world.entity.Entity target) {}
}
