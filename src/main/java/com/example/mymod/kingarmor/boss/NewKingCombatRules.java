/*
 * Decides who belongs to the boss side and whom that side may hit. Faction membership and
 * encounter identity come from BossFactionEntity's encounter id. Players, golems and owned
 * creatures are judged against the encounter's participant ids. The second canBossHarm looks up
 * the encounter and delegates to the first.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;

public final class NewKingCombatRules {
    private NewKingCombatRules() {}

    public static boolean isBossFaction(Entity entity) {
        return entity instanceof BossFactionEntity;
    }

    /**
     * The boss, gentleman knights and statues, and champion legion units are immune. Ordinary
     * legion soldiers are not.
     */
    public static boolean isExecutionImmune(Entity entity) {
        return entity instanceof NewKingBossEntity
                || entity instanceof GentlemanKnightEntity
                || entity instanceof GentlemanStatueEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
    }

    /**
     * Both entities must be on the boss side and share an encounter id.
     */
    public static boolean sameEncounter(Entity first, Entity second) {
        return first instanceof BossFactionEntity one
                && second instanceof BossFactionEntity two
                && one.getEncounterId().equals(two.getEncounterId());
    }

    public static boolean canBossHarm(BossFactionEntity attacker, LivingEntity target, Set<UUID> participants) {
        if (!target.m_6084_()) return false;
        NewKingEncounter myEncounter = NewKingEncounterManager.encounter(attacker.getEncounterId()).orElse(null);
        // The sandbox check comes before the faction check, so in a sandbox isSandboxFoe alone
        // decides, even for boss-side entities.
        if (myEncounter != null && myEncounter.isSandbox()) return myEncounter.isSandboxFoe(target);
        if (target instanceof BossFactionEntity) return false;
        // Expedition legion units are fair game only while not retreating and only within the
        // attacker's own encounter.
        if (target instanceof ExpeditionLegionEntity enemy) {
            return !enemy.isRetreating() && enemy.getEncounterId().equals(attacker.getEncounterId());
        }
        if (target instanceof Player player) {
            return participants.contains(player.m_20148_())
                    && !player.m_5833_()
                    && !player.m_7500_();
        }
        if (target instanceof IronGolem ironGolem) return ironGolem.m_28876_();
        // Anything else is harmable only if its owner is a participant. Unowned mobs are left
        // alone.
        return ownerId(target).map(participants::contains).orElse(false);
    }

    public static boolean canBossHarm(BossFactionEntity attacker, LivingEntity target) {
        // An attacker that is not an Entity, or that has no registered encounter, can harm
        // nothing.
        if (!(attacker instanceof Entity entity)) return false;
        return NewKingEncounterManager.encounter(entity)
                .map(encounter -> canBossHarm(attacker, target, encounter.participantIds()))
                .orElse(false);
    }

    /**
     * Tamable ownership is checked first, then OwnableEntity, then LegionRelations. A null owner
     * falls through to the next check.
     */
    public static Optional<UUID> ownerId(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamable && tamable.m_21805_() != null)
            return Optional.of(tamable.m_21805_());
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null)
            return Optional.of(ownable.m_21805_());
        Optional<UUID> legionOwner = LegionRelations.ownerId(entity);
        if (legionOwner.isPresent()) return legionOwner;
        return Optional.empty();
    }

    /**
     * Uses the same player, golem and owner tests as canBossHarm, without its faction, expedition
     * or sandbox rules.
     */
    public static boolean isParticipantOrSummon(LivingEntity entity, Set<UUID> participants) {
        if (entity instanceof Player player) {
            return participants.contains(player.m_20148_())
                    && !player.m_5833_()
                    && !player.m_7500_();
        }
        if (entity instanceof IronGolem ironGolem) return ironGolem.m_28876_();
        return ownerId(entity).map(participants::contains).orElse(false);
    }
}
