package com.example.mymod.victory.appearance;

import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.victory.VictoryItem;

import net.minecraft.world.item.ItemStack;

/**
 * Reads the Victory greatsword's chosen appearance from a stack. A foreign item, a locked slot or
 * an unknown id gives no trace ("") and the gold core.
 */
public final class VictoryAppearanceResolver {

    /** The same id as VictoryAppearanceDefinition.ENTRY_ID. */
    private static final String ENTRY = "fantasyweapons:victory";
    private static final int GOLD = 0xFFB443;

    private VictoryAppearanceResolver() {
    }

    /** The blade trace key of slot 0, such as "heavy_edge", or "" when none is chosen. */
    public static String bladeTrace(ItemStack stack) {
        return key(stack, 0);
    }

    /** The core colour of slot 1. */
    public static int coreColor(ItemStack stack) {
        return switch (key(stack, 1)) {
            case "ivory" -> 0xFFF1CC;
            case "azure" -> 0xCFE3FF;
            case "crimson" -> 0xFF5A3C;
            case "ember" -> 0xE0561B;
            default -> GOLD;
        };
    }

    private static String key(ItemStack stack, int slot) {
        if (!(stack.m_41720_() instanceof VictoryItem) || WeaponAppearanceData.readUnlockedCount(stack, ENTRY) <= slot) {
            return "";
        }
        String id = WeaponAppearanceData.readOptionId(stack, ENTRY, slot);
        String prefix = ENTRY + "/" + (slot == 0 ? "blade_trace" : "core") + "/";
        return id.startsWith(prefix) ? id.substring(prefix.length()) : "";
    }
}
