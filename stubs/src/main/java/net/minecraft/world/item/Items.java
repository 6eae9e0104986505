// Stand-in for Minecraft's Items: the vanilla items this mod names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** AIR */ public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** IRON_SWORD */ public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41487_(1)));
    /** SHIELD */ public static final Item f_42740_ = register("shield", new Item(new Item.Properties().m_41487_(1)));

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(path), item);
        return item;
    }
}
