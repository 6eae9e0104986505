package com.example.mymod.baoshi;

import net.minecraft.world.entity.player.Player;

/**
 * Runtime state of the Baoshi (宝石) gem. While the gem rewrites a player's life it keeps the
 * player's own maximum health under ORIGINAL_HEALTH; otherwise the current maximum is the original.
 */
public final class BaoshiRuntime {

    public static final String ORIGINAL_HEALTH = "mymod:baoshi_original_health";

    private BaoshiRuntime() {}

    public static float originalHealth(Player player) {
        var data = player.getPersistentData();
        return data.m_128441_(ORIGINAL_HEALTH) ? data.m_128457_(ORIGINAL_HEALTH) : player.m_21233_();
    }
}
