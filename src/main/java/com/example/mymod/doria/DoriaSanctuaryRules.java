package com.example.mymod.doria;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The sanctuary is the server's protected spawn area. A player's powers may not hurt anything
 * there, strike from there, or change its blocks; those the server exempts from spawn protection
 * (operators) are not held back. Harm that no player answers for is not restricted.
 */
public final class DoriaSanctuaryRules {
    private DoriaSanctuaryRules() {
    }

    public record Decision(boolean allowed) {
        public static final Decision ALLOW = new Decision(true);
        public static final Decision REFUSE = new Decision(false);
    }

    /** Harm from {@code responsible}, delivered by {@code source}, to {@code target}. */
    public static Decision checkEntities(Entity responsible, Entity source, Entity target) {
        Entity from = source != null ? source : responsible;
        if (from == null) {
            return Decision.ALLOW;
        }
        return checkEntityFromPosition(responsible, from.m_9236_(), from.m_20182_(), target);
    }

    /** Harm from {@code responsible} that starts at {@code origin} and reaches {@code target}. */
    public static Decision checkEntityFromPosition(Entity responsible, Level level, Vec3 origin,
                                                   Entity target) {
        Player player = answeringPlayer(responsible);
        if (player == null) {
            return Decision.ALLOW;
        }
        if (protectedAt(player, level, BlockPos.m_274446_(origin))
                || (target != null && protectedAt(player, target.m_9236_(), target.m_20183_()))) {
            return Decision.REFUSE;
        }
        return Decision.ALLOW;
    }

    /** A block change that destroys or spoils the block at {@code pos}. */
    public static Decision checkHarmfulBlock(Entity responsible, Entity source, ServerLevel level,
                                             BlockPos pos) {
        Player player = answeringPlayer(responsible);
        return player != null && protectedAt(player, level, pos) ? Decision.REFUSE : Decision.ALLOW;
    }

    /** Who answers for an actor's harm: a projectile's shooter, a pet's owner, or the actor. */
    public static Entity responsibleEntity(Entity actor) {
        if (actor instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_();
        }
        if (actor instanceof OwnableEntity ownable && ownable.m_21805_() != null
                && actor.m_9236_().m_46003_(ownable.m_21805_()) != null) {
            return actor.m_9236_().m_46003_(ownable.m_21805_());
        }
        return actor;
    }

    /** Whether a player standing at this position would be inside the sanctuary. */
    static boolean inside(Player player) {
        return protectedAt(player, player.m_9236_(), player.m_20183_());
    }

    private static Player answeringPlayer(Entity responsible) {
        return responsibleEntity(responsible) instanceof Player player ? player : null;
    }

    private static boolean protectedAt(Player player, Level level, BlockPos pos) {
        return level instanceof ServerLevel serverLevel
                && serverLevel.m_7654_().m_7762_(serverLevel, pos, player);
    }
}
