package com.example.mymod.trident;

import com.example.mymod.combat.CombatTargetingService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Applies a Judgmentfall family's mark to the combatants around a point.
 */
public final class JudgmentfallMarks {

    /** Reach of a mark, blocks. */
    public static final double RADIUS = 24.0;

    private JudgmentfallMarks() {
    }

    /**
     * Every living entity within {@link #RADIUS} that the owner may harm is
     * marked: family 1 strips its beneficial effects, family 2 sets it on fire.
     * Other families do nothing.
     */
    public static void afflict(ServerLevel level, Player owner, Vec3 at, int family) {
        // Families other than 1 and 2 return before the entity search runs.
        if (family != 1 && family != 2) {
            return;
        }
        double r = RADIUS;
        // The box is a cube, and the squared-distance test trims its corners to a sphere of
        // RADIUS.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                new AABB(at, at).m_82400_(r),
                candidate -> candidate.m_6084_() && candidate != owner
                        && !(candidate instanceof ArmorStand)
                        && candidate.m_20238_(at) <= r * r);
        for (LivingEntity t : targets) {
            // Owners that are not ServerPlayers skip the harm check, so every candidate is marked.
            if (!(owner instanceof ServerPlayer sp)
                    || CombatTargetingService.canHarm(sp, t)) {
                switch (family) {
                    case 1 -> deny(t);
                    // Only family 2 reaches this branch, because of the guard at the top.
                    default -> t.m_20254_(8);
                }
            }
        }
    }

    /** Strips every beneficial effect from the target. */
    public static void deny(LivingEntity target) {
        // Effects are collected first and removed in a second loop, so the collection being
        // iterated is not changed during the walk.
        List<MobEffectInstance> blessings = new ArrayList<>();
        for (MobEffectInstance effect : target.m_21220_()) {
            if (effect.m_19544_().m_19483_()
                    == MobEffectCategory.BENEFICIAL) {
                blessings.add(effect);
            }
        }
        for (MobEffectInstance effect : blessings) {
            target.m_21195_(effect.m_19544_());
        }
    }
}
