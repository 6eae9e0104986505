// Stand-in for Minecraft's Raid: only what this mod calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    /** getLeaderBannerInstance: the ominous banner */
    public static ItemStack m_37779_() {
        return new ItemStack(Items.f_42660_);
    }
}
