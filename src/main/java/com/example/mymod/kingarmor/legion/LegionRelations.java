package com.example.mymod.kingarmor.legion;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Who a king's guards belong to and whom they may fight. A guard carries the "IsKingGuard" flag
 * and its king's "OwnerUUID" in its persistent data.
 */
public final class LegionRelations {
    private LegionRelations() {}

    /** The king a guard serves; empty for anything that is no owned guard. */
    public static Optional<UUID> ownerId(Entity entity) {
        if (entity == null) return Optional.empty();
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_("IsKingGuard") || !data.m_128403_("OwnerUUID")) return Optional.empty();
        return Optional.of(data.m_128342_("OwnerUUID"));
    }

    public static boolean isOwnedBy(Entity entity, UUID ownerId) {
        return ownerId != null && ownerId(entity).map(ownerId::equals).orElse(false);
    }

    /** Whether the target is one of this player's own guards. */
    public static boolean isOwnedLegionMember(Player player, Entity target) {
        return player != null && isOwnedBy(target, player.m_20148_());
    }

    /** Whether a king's legion arts may strike the target: never the king, his guards or a player. */
    public static boolean canTarget(UUID ownerId, LivingEntity target) {
        if (ownerId == null || target == null || !target.m_6084_() || target instanceof Player) return false;
        return !target.m_20148_().equals(ownerId) && !isOwnedBy(target, ownerId);
    }

    /**
     * A guard never turns on its king, on guards of the same king, or on players other than
     * those who attack it or its king; creative and spectator players are never targets. Other
     * guards and mobs may be fought.
     */
    public static boolean canTarget(LivingEntity leader, LivingEntity target) {
        if (leader == null || target == null || leader == target || !target.m_6084_()) return false;
        Optional<UUID> owner = ownerId(leader);
        if (owner.isPresent()) {
            if (target.m_20148_().equals(owner.get()) || isOwnedBy(target, owner.get())) return false;
        }
        if (target instanceof Player player) {
            if (player.m_5833_() || player.m_7500_()) return false;
            boolean attacker = leader.m_21188_() == player
                    || leader instanceof Mob mob && mob.m_5448_() == player;
            return owner.isEmpty() || attacker;
        }
        return true;
    }
}
