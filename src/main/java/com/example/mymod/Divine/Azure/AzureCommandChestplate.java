package com.example.mymod.Divine.Azure;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

/** The Azure Command chestplate (苍穹统御胸甲): it also grants the father's right to the thunder trident. One of the four godform pieces (see GodformHandler). */
public class AzureCommandChestplate extends ArmorItem {
    public AzureCommandChestplate(Item.Properties properties) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, properties);
    }
}
