package com.example.mymod.combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** Hands an entity's hits over to a player, so they count as that player's attacks. */
public final class CombatOwner {
    /** The UUID of the player an entity fights for, kept in the entity's persistent data. */
    public static final String OWNER_KEY = "fantasyweapons:combat_owner";

    private CombatOwner() {
    }

    public static void assign(Entity entity, ServerPlayer player) {
        if (entity == null || player == null) {
            return;
        }
        if (entity instanceof Projectile projectile) {
            projectile.m_5602_(player);
        }
        entity.getPersistentData().m_128362_(OWNER_KEY, player.m_20148_());
    }
}
