package com.example.mymod.celestial;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Server side of the Celestia Downfall bow's obliteration on one target: a physical hit from the
 * bow's weapon damage, then a true hit of celestial judgment, each counted under its own training
 * id (celestial_downfall.obliteration.physical / .true) and the cast under
 * celestial_downfall.obliteration.
 */
public final class CelestialDownfallHandler {
    /** The physical hit is the bow's weapon damage times this. */
    private static final float PHYSICAL_MULTIPLIER = 4.0F;
    /** The true hit takes this share of the target's maximum health. */
    private static final float TRUE_SHARE = 0.10F;

    private CelestialDownfallHandler() {}

    public static void executeObliteration(ServerPlayer player, LivingEntity target, ItemStack bow) {
        if (target == null || !target.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        TrainingGroundManager.recordCast(player, "celestial_downfall.obliteration");
        float physical = PlayerAttackDamageService.calculateWeaponDamage(player, target, bow, PHYSICAL_MULTIPLIER).total();
        target.f_19802_ = 0;
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_downfall.obliteration.physical")) {
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, player.m_269291_().m_269075_(player), physical);
        }
        // A target killed by the physical hit takes no judgment.
        if (!target.m_6084_()) return;
        DamageSource judgment = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.CELESTIAL_JUDGMENT), player, player);
        target.f_19802_ = 0;
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "celestial_downfall.obliteration.true")) {
            TrueDamageService.deal(target, judgment, target.m_21233_() * TRUE_SHARE);
        }
    }
}
