package com.example.mymod.Divine.WhiteAsh;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;

/** The White Ash leggings (白烬): their powers live in WhiteAshHandler. One of the four godform pieces (see GodformHandler). */
public class WhiteAsh extends ArmorItem {
    public WhiteAsh(Item.Properties properties) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, properties);
    }
}
