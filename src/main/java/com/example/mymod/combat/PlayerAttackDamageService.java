package com.example.mymod.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Weapon damage of a player's scripted strikes, worked out the way a melee hit is. */
public final class PlayerAttackDamageService {
    /** The flat base bonus a weapon carries on its stack (the Rebirth Sword's pact bonus). */
    private static final String BASE_BONUS_KEY = "RebirthPactBonus";

    private PlayerAttackDamageService() {
    }

    /**
     * The player's attack damage attribute (which holds the weapon's own damage), the weapon's flat
     * base bonus and its enchantment bonus against this target, scaled by the multiplier in
     * {@link DamageBreakdown#total()}.
     */
    public static DamageBreakdown calculateWeaponDamage(ServerPlayer player, LivingEntity target,
                                                        ItemStack weapon, float multiplier) {
        float attributeBase = (float) player.m_21133_(Attributes.f_22281_);
        float flatBaseBonus = weapon.m_41782_() && weapon.m_41783_().m_128441_(BASE_BONUS_KEY)
                ? Math.max(0, weapon.m_41783_().m_128451_(BASE_BONUS_KEY)) : 0.0F;
        float enchantmentBonus = EnchantmentHelper.m_44833_(weapon, target.m_6336_());
        return new DamageBreakdown(attributeBase, flatBaseBonus, enchantmentBonus, multiplier);
    }

    /**
     * Hurts the target with an amount whose base bonuses are already included; a hit that lands
     * makes the target the player's last hurt mob, as a melee hit does.
     */
    public static boolean hurtWithResolvedBaseBonuses(ServerPlayer player, LivingEntity target,
                                                      DamageSource source, float amount) {
        if (amount <= 0.0F || !target.m_6084_()) {
            return false;
        }
        boolean hurt = target.m_6469_(source, amount);
        if (hurt) {
            player.m_21335_(target);
        }
        return hurt;
    }

    public record DamageBreakdown(float attributeBase, float flatBaseBonus, float enchantmentBonus,
                                  float multiplier) {
        public float total() {
            return (attributeBase + flatBaseBonus + enchantmentBonus) * multiplier;
        }
    }
}
