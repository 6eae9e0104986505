/*
 * Describes what a meteor fall needs from its surroundings: an id and level, an anchor center and
 * limit, harm and target rules, block clearing, mount tagging and a damage source.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

public interface MeteorFallContext {
  UUID id();

  ServerLevel level();

  Vec3 anchorCenter();

  double anchorLimit();

  default boolean loneRoyal() {
    return false;
  }

  default boolean leadsAim() {
    return false;
  }

  boolean canHarm(LivingEntity attacker, LivingEntity victim);

  /**
   * By default no targets are offered, so an implementation must override this to supply any.
   */
  default List<LivingEntity> validTargets(Vec3 around, double radius) {
    return List.of();
  }

  void destroyPlayerPlacedBlocks(Vec3 center, double radius, double heightChance);

  /**
   * By default every reservation is granted, and release does nothing.
   */
  default boolean reserve(LivingEntity actor, int ticks) {
    return true;
  }

  default void release(UUID actorId) {
  }

  default void warn(int level) {
  }

  /**
   * Defaults to RoyalDamage's magic source for the actor.
   */
  default DamageSource magicSource(LivingEntity actor) {
    return RoyalDamage.magicSource(actor);
  }

  void tagMount(Horse mount);
}
