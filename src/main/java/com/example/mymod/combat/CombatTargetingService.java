package com.example.mymod.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/** Whom a player's area attacks may hurt. Line of sight and reach are left to the callers. */
public final class CombatTargetingService {
    private CombatTargetingService() {
    }

    /**
     * Not the player, alive, attackable, not on the player's team, not the player's own pet, and
     * for players only where player-versus-player damage is allowed.
     */
    public static boolean canHarm(ServerPlayer player, LivingEntity target) {
        if (target == null || target == player || !target.m_6084_() || !target.m_6097_()) {
            return false;
        }
        if (target.m_7307_(player) || player.m_7307_(target)) {
            return false;
        }
        if (target instanceof TamableAnimal tame && tame.m_21824_()
                && player.m_20148_().equals(tame.m_21805_())) {
            return false;
        }
        return !(target instanceof Player other) || canHarmPlayer(player, other);
    }

    /** The server's PvP setting and the teams' friendly fire decide; spectators are never hit. */
    public static boolean canHarmPlayer(ServerPlayer player, Player other) {
        return other != player && !other.m_5833_() && player.m_7099_(other);
    }
}
