// Stand-in for Minecraft's Enchantments: the vanilla enchantments this mod names, by id.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    static final Map<ResourceLocation, Enchantment> BY_ID = new LinkedHashMap<>();

    /** SMITE */ public static final Enchantment f_44978_ = register("smite");

    private static Enchantment register(String path) {
        Enchantment enchantment = new Enchantment(new ResourceLocation(path));
        BY_ID.put(enchantment.id(), enchantment);
        return enchantment;
    }
}
