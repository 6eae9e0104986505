/*
 * Builds banner item stacks whose block-entity tag holds a list of pattern layers, each a pattern
 * id with a dye colour. create picks the base banner and two layer colours for each legion, and
 * createExpeditionBanner builds one fixed banner.
 */
package com.example.mymod.kingarmor.legion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Banners worn on the head by legion leaders: one per legion in its colours, and the white
 * banner of the expedition's captains.
 */
public final class LegionBannerFactory {
    private LegionBannerFactory() {}

    public static ItemStack create(LegionType type) {
        // These switch expressions have no default and cover every LegionType, so adding a legion
        // without a case here stops the code from compiling.
        ItemStack banner = new ItemStack(switch (type) {
            case JINJUN -> Items.f_42664_;
            case YUESHEN -> Items.f_42671_;
            case HUGUAN -> Items.f_42660_;
        });
        // Layers are kept in list order, and the later pattern is drawn over the earlier one, so
        // swapping these calls changes the look.
        ListTag patterns = new ListTag();
        add(patterns, "gra", switch (type) {
            case JINJUN -> DyeColor.ORANGE;
            case YUESHEN -> DyeColor.LIGHT_BLUE;
            case HUGUAN -> DyeColor.BROWN;
        });
        add(patterns, "mc", switch (type) {
            case JINJUN -> DyeColor.RED;
            case YUESHEN -> DyeColor.WHITE;
            case HUGUAN -> DyeColor.BLACK;
        });
        // Patterns go under BlockEntityTag, the key that banner items carry their layers in.
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    /** The expedition's white banner with a gold cross. */
    public static ItemStack createExpeditionBanner() {
        ItemStack banner = new ItemStack(Items.f_42727_);
        ListTag patterns = new ListTag();
        add(patterns, "cr", DyeColor.YELLOW);
        add(patterns, "bo", DyeColor.LIGHT_GRAY);
        banner.m_41698_("BlockEntityTag").m_128365_("Patterns", patterns);
        return banner;
    }

    /**
     * Each layer is its own compound with a Pattern id and a Color value from the dye.
     */
    private static void add(ListTag patterns, String id, DyeColor color) {
        CompoundTag pattern = new CompoundTag();
        pattern.m_128359_("Pattern", id);
        pattern.m_128405_("Color", color.m_41060_());
        patterns.add(pattern);
    }
}
