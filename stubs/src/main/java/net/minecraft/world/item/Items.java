// Stand-in for Minecraft's Items: the vanilla items this mod names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** AIR */ public static final Item f_41852_ = register("air", new Item(new Item.Properties()));

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(path), item);
        return item;
    }
}
