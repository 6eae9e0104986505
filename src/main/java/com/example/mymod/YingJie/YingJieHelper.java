package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Shared checks for the Ying Jie (应劫) relic. */
public final class YingJieHelper {

    /** After the Yuhua (羽化) ascension the Ying Jie arts hit half again as hard. */
    private static final float YUHUA_MULTIPLIER = 1.5f;

    private YingJieHelper() {}

    public static boolean hasYingJieInInventory(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.YING_JIE.get())) return true;
        }
        return false;
    }

    public static float getYuhuaDamageMultiplier(Player player) {
        return YingJieAscension.isAscended(player) ? YUHUA_MULTIPLIER : 1.0f;
    }
}
