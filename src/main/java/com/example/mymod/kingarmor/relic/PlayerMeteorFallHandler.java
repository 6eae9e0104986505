package com.example.mymod.kingarmor.relic;

import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;

import net.minecraft.server.level.ServerPlayer;

/**
 * A player's own meteor fall (the mounted meteor cast, run for the player): while it runs, the
 * player rides the meteor's path, which the King answers with his war stomp.
 */
public final class PlayerMeteorFallHandler {
    private PlayerMeteorFallHandler() {}

    public static boolean isActive(ServerPlayer player) {
        return DungeonMeteorFallAbility.isActive(player);
    }
}
