package com.example.mymod.Divine.DivineBoots;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

/** The Divine boots. One of the four godform pieces (see GodformHandler). */
public class DivineBoots extends ArmorItem {
    public DivineBoots(Item.Properties properties) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, properties);
    }
}
