package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where a champion's art plays out - either the throne arena of a New King
 * encounter or the ground of a legion owner. A move uses it to find what it
 * may touch, to strike, and to learn whether the place still exists.
 */
interface ArtStage {
    /** The encounter's id or the legion owner's id. */
    UUID id();

    ServerLevel level();

    /** Whether the stage still exists. */
    boolean valid();

    /** Things here that might be struck. */
    List<LivingEntity> foes(Vec3 around, double radius);

    /** Things here on the actor's side. */
    List<LivingEntity> allies(LivingEntity actor, Vec3 around, double radius);

    /** Deal a champion's blow - the arena's strike, or ordinary damage sources for a legion. */
    boolean strike(LivingEntity actor, LivingEntity target, float physical, float magic);

    /**
     * The arena scales a champion's damage. A legion leaves it unchanged.
     */
    float scale(float damage);

    /**
     * The arena pulls a point into its bounds. A legion returns it unchanged.
     */
    Vec3 clamp(Vec3 at);

    /** Release any major move the actor holds. */
    default void release(UUID actorId) {}

    /** Warn of a coming blast before it lands. */
    default void announce(LivingEntity actor, Vec3 at, double radius, int inTicks) {}

    /** Report where a blast landed. */
    default void landed(LivingEntity actor, Vec3 at, double radius) {}

    /** The foe to turn to from here. */
    default LivingEntity nearest(LivingEntity actor, double radius) {
        // Picks the foe at the smallest squared distance from the actor, or null when there is
        // none.
        return foes(actor.m_20182_(), radius).stream()
                .min(Comparator.comparingDouble(actor::m_20280_))
                .orElse(null);
    }

    static ArtStage of(NewKingEncounter encounter) {
        return new Throne(encounter);
    }

    /** The arena duel, delegating to the encounter. */
    record Throne(NewKingEncounter encounter) implements ArtStage {
        public UUID id() { return encounter.id(); }
        public ServerLevel level() { return encounter.level(); }
        /**
         * Valid only while the manager still holds an encounter under this id.
         */
        public boolean valid() { return NewKingEncounterManager.encounter(encounter.id()).isPresent(); }

        public List<LivingEntity> foes(Vec3 around, double radius) {
            return encounter.validTargets(around, radius);
        }

        public List<LivingEntity> allies(LivingEntity actor, Vec3 around, double radius) {
            List<LivingEntity> side = new ArrayList<>();
            // Distance is horizontal only, so height is ignored. Sandbox side units are taken
            // without the m_6084_() check the other branch applies.
            if (encounter.isSandbox()) {
                for (LivingEntity unit : encounter.sideUnits()) {
                    if (ChampionArts.horizontalDistance(unit.m_20182_(), around) <= radius) side.add(unit);
                }
            } else {
                for (LivingEntity unit : encounter.factionLegionEntities()) {
                    if (unit.m_6084_() && ChampionArts.horizontalDistance(unit.m_20182_(), around) <= radius) side.add(unit);
                }
                NewKingBossEntity boss = encounter.boss();
                if (boss != null && boss.m_6084_() && ChampionArts.horizontalDistance(boss.m_20182_(), around) <= radius) side.add(boss);
            }
            return side;
        }

        public boolean strike(LivingEntity actor, LivingEntity target, float physical, float magic) {
            return ChampionArts.strike(encounter, actor, target, physical, magic);
        }

        public float scale(float damage) {
            return ChampionArts.scaled(encounter, damage);
        }

        public Vec3 clamp(Vec3 at) {
            return NewKingChampionAbilityRuntime.clampToArena(encounter, at);
        }

        public void release(UUID actorId) { encounter.releaseMajor(actorId); }

        public LivingEntity nearest(LivingEntity actor, double radius) {
            // The arena lets its combat AI choose, instead of the plain nearest foe.
            return NewKingCombatAi.selectTarget(encounter, actor.m_20182_(), radius, null);
        }
    }

    static ArtStage legion(UUID ownerId, ServerLevel level) {
        return new Legion(ownerId, level);
    }

    /**
     * A legion owner's ground: foes are whatever {@link LegionRelations} lets
     * the owner target, allies are the owner's guards, and the stage stays
     * valid as there is no encounter to end.
     */
    record Legion(UUID ownerId, ServerLevel level) implements ArtStage {
        public UUID id() { return ownerId; }
        /**
         * Nothing here can end, so the stage is always valid.
         */
        public boolean valid() { return true; }

        public List<LivingEntity> foes(Vec3 around, double radius) {
            // Reaches 8 up and down but radius sideways. Players are skipped when m_5833_() or
            // m_7500_() holds, and everything else must pass LegionRelations.canTarget.
            return level.m_6443_(LivingEntity.class,
                    new AABB(around, around).m_82377_(radius, 8.0, radius),
                    e -> e.m_6084_()
                            && !(e instanceof Player p && (p.m_5833_() || p.m_7500_()))
                            && LegionRelations.canTarget(ownerId, e));
        }

        public List<LivingEntity> allies(LivingEntity actor, Vec3 around, double radius) {
            List<LivingEntity> side = new ArrayList<>();
            // Only guards in this very level count, measured horizontally.
            for (LivingEntity guard : KingGuardTracker.ownedGuards(ownerId)) {
                if (guard.m_6084_() && guard.m_9236_() == level
                        && ChampionArts.horizontalDistance(guard.m_20182_(), around) <= radius) side.add(guard);
            }
            return side;
        }

        public boolean strike(LivingEntity actor, LivingEntity target, float physical, float magic) {
            // Targets are checked again here, since a caller may pass any entity. A refused target
            // takes no damage and the strike returns false.
            if (!LegionRelations.canTarget(ownerId, target)) return false;
            boolean hit = false;
            if (physical > 0) {
                target.f_19802_ = 0;  // clear the hurt cooldown so each part lands
                hit = target.m_6469_(actor.m_269291_().m_269333_(actor), physical);
            }
            // The magic part lands only if the target still passes m_6084_() after the physical
            // part. The result is true if either part landed.
            if (magic > 0 && target.m_6084_()) {
                target.f_19802_ = 0;
                hit = target.m_6469_(actor.m_269291_().m_269104_(actor, actor), magic) | hit;
            }
            return hit;
        }

        public float scale(float damage) { return damage; }
        public Vec3 clamp(Vec3 at) { return at; }
        public void announce(LivingEntity actor, Vec3 at, double radius, int inTicks) {
            LegionWarCouncil.warn(ownerId, level, actor.m_20148_(), at, radius, inTicks);
        }
        public void landed(LivingEntity actor, Vec3 at, double radius) {
            LegionWarCouncil.landed(ownerId, level, actor.m_20148_(), at, radius);
        }
    }
}
