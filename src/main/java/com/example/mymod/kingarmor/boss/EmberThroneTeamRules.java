package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Team rules of the Ember Throne: the players of one encounter, their summons, guards and
 * projectiles, and the expedition army that fights beside them are one side.
 */
public final class EmberThroneTeamRules {
    private EmberThroneTeamRules() {}

    /**
     * Whether two entities fight on the same side of a throne encounter. Anything resolves to the
     * player behind it (a projectile to its shooter, a guard or pet to its owner); two players are
     * allied when they are the same or take part in the same encounter. Expedition soldiers are
     * allied with the participants of their encounter. Outside an encounter nothing is allied.
     */
    public static boolean areAllied(Entity first, Entity second) {
        if (first == null || second == null) return false;
        if (first == second) return true;
        Optional<UUID> one = controller(first);
        Optional<UUID> two = controller(second);
        if (one.isPresent() && two.isPresent()) {
            if (one.get().equals(two.get())) return true;
            return NewKingEncounterManager.encounterOfParticipant(one.get())
                    .map(encounter -> !encounter.isSandbox() && encounter.participantIds().contains(two.get()))
                    .orElse(false);
        }
        Entity unit = one.isPresent() ? resolveSource(second) : resolveSource(first);
        Optional<UUID> player = one.isPresent() ? one : two;
        if (player.isPresent() && unit instanceof ExpeditionLegionEntity expedition && expedition.getEncounterId() != null) {
            return NewKingEncounterManager.encounter(expedition.getEncounterId())
                    .map(encounter -> encounter.participantIds().contains(player.get()))
                    .orElse(false);
        }
        return false;
    }

    /** The shooter of a projectile, followed through chains of projectiles. */
    private static Entity resolveSource(Entity entity) {
        Entity current = entity;
        for (int depth = 0; depth < 4 && current instanceof Projectile projectile && projectile.m_19749_() != null; depth++) {
            current = projectile.m_19749_();
        }
        return current;
    }

    /** The player an entity acts for: itself, its owner, or its guard's king. */
    private static Optional<UUID> controller(Entity entity) {
        Entity source = resolveSource(entity);
        if (source instanceof Player player) return Optional.of(player.m_20148_());
        if (source instanceof OwnableEntity ownable && ownable.m_21805_() != null) return Optional.of(ownable.m_21805_());
        return LegionRelations.ownerId(source);
    }
}
