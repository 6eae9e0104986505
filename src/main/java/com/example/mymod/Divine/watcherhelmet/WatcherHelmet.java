package com.example.mymod.Divine.watcherhelmet;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

/** The Watcher helmet (守望者之冠): its powers live in WatcherHelmetHandler and WatcherGaze. One of the four godform pieces (see GodformHandler). */
public class WatcherHelmet extends ArmorItem {
    public WatcherHelmet(Item.Properties properties) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, properties);
    }
}
