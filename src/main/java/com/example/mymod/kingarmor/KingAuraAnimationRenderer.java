package com.example.mymod.kingarmor;

import net.minecraft.world.entity.player.Player;

/** The lone king's aura is drawn on players who wear the King's full regalia. */
public final class KingAuraAnimationRenderer {
    private KingAuraAnimationRenderer() {}

    public static boolean hasFullSet(Player player) {
        return KingsFullSetBonusHandler.isWearingFullKingsSet(player);
    }
}
