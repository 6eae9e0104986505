package com.example.mymod.YingJie.ascension;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The Ying Jie ascension (大罗). ASCENDED is set once the player has ascended. While the ascension
 * rite runs (until the game time in RITE_UNTIL) the Ying Jie arts are sealed.
 */
public final class YingJieAscension {

    public static final String ASCENDED = "mymod:ying_jie_ascended";
    public static final String RITE_UNTIL = "mymod:ying_jie_ascension_until";

    private YingJieAscension() {}

    public static boolean isAscended(Player player) {
        return player != null && player.getPersistentData().m_128471_(ASCENDED);
    }

    public static boolean canUseAbilities(Player player) {
        if (player == null || !player.m_6084_()) return false;
        CompoundTag data = player.getPersistentData();
        return !data.m_128441_(RITE_UNTIL) || player.m_9236_().m_46467_() >= data.m_128454_(RITE_UNTIL);
    }
}
