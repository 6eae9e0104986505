// Stand-in for Minecraft's Items: the vanilla items this mod names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** AIR */ public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** IRON_SWORD */ public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41487_(1)));
    /** SHIELD */ public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41487_(1)));
    /** IRON_AXE */ public static final Item f_42386_ = register("iron_axe", new Item(new Item.Properties()));
    /** TRIDENT */ public static final Item f_42713_ = register("trident", new Item(new Item.Properties()));
    /** GOLDEN_HORSE_ARMOR */ public static final Item f_42652_ = register("golden_horse_armor", new Item(new Item.Properties()));
    /** WHITE_BANNER */ public static final Item f_42727_ = register("white_banner", new Item(new Item.Properties()));
    /** ORANGE_BANNER */ public static final Item f_42664_ = register("orange_banner", new Item(new Item.Properties()));
    /** LIGHT_BLUE_BANNER */ public static final Item f_42671_ = register("light_blue_banner", new Item(new Item.Properties()));
    /** BROWN_BANNER */ public static final Item f_42660_ = register("brown_banner", new Item(new Item.Properties()));

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(path), item);
        return item;
    }
}
