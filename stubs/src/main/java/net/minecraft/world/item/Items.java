// Stand-in for Minecraft's Items: the vanilla items this mod names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike the game, the sword, shield, axe, trident, horse armour and banners are plain items with
 * no durability; the axe, trident, horse armour and banners stack to 64, and bow, crossbow and
 * armour take no damage.
 */
public class Items {
    /** AIR */ public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** ROTTEN_FLESH: eaten in 32 ticks for 4 food, with an 80 % chance of Hunger for 30 s */
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()) {
        @Override public int m_8105_(ItemStack stack) { return 32; }
        @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }
        @Override public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
            // Only the food level grows; the game also adds saturation and plays a sound.
            if (entity instanceof net.minecraft.world.entity.player.Player player) player.m_36324_().m_38705_(Math.min(20, player.m_36324_().m_38702_() + 4));
            if (!level.f_46443_ && level.m_213780_().m_188501_() < 0.8F) entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19612_, 600, 0));
            // The stack shrinks even for a player in creative mode, unlike the game.
            stack.m_41774_(1);
            return stack;
        }
    });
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
    /** IRON_HELMET */ public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    /** IRON_CHESTPLATE */ public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** IRON_LEGGINGS */ public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** IRON_BOOTS */ public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** NETHERITE_CHESTPLATE */ public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** NETHERITE_LEGGINGS */ public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** NETHERITE_BOOTS */ public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties()));
}
