package com.example.mymod.HUD;

import net.minecraft.world.entity.player.Player;

/**
 * The flash shown when Mama's dry-food bag feeds its holder. The server says
 * when; the flash lasts two seconds from the player's tick count then.
 */
public final class MamasDryFoodBagHUD {
    /** Two seconds. */
    private static final int DURATION = 40;

    private static int shownUntil = -1;

    private MamasDryFoodBagHUD() {
    }

    public static void trigger(Player player) {
        shownUntil = player.f_19797_ + DURATION;
    }

    /** How much of the flash is left for this player, 1 at the start to 0 when over. */
    public static float strength(Player player) {
        return Math.max(0.0F, (shownUntil - player.f_19797_) / (float) DURATION);
    }
}
