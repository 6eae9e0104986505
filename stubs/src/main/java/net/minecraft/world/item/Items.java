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

    /** CROSSBOW */ public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41487_(1)));
    /** BOW */ public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41487_(1)));
    // Other vanilla items the legions wear and carry, known here by their field names.
    public static final Item f_42430_ = register("f_42430_", new Item(new Item.Properties()));
    public static final Item f_42468_ = register("f_42468_", new Item(new Item.Properties()));
    public static final Item f_42469_ = register("f_42469_", new Item(new Item.Properties()));
    public static final Item f_42470_ = register("f_42470_", new Item(new Item.Properties()));
    public static final Item f_42471_ = register("f_42471_", new Item(new Item.Properties()));
    public static final Item f_42481_ = register("f_42481_", new Item(new Item.Properties()));
    public static final Item f_42482_ = register("f_42482_", new Item(new Item.Properties()));
    public static final Item f_42483_ = register("f_42483_", new Item(new Item.Properties()));
}
