/*
 * Builds the appearance definition of the Superlight bow: a single light slot with five options.
 * create() assembles it from slot() and option(), which add the keys and turn each rarity into a
 * draw weight.
 */
package com.example.mymod.Superlight.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/**
 * Appearance of the Superlight bow, one slot. Option ids are "fantasyweapons:super_light_bow/<slot>/<key>"; each option carries its key
 * as the appearance_key property. Weights follow the rarity: MING 40, YAO 12, JI 3.
 */
public final class SuperlightAppearanceDefinition {

    /**
     * The entry id, and the prefix of all five option ids.
     */
    public static final String ENTRY_ID = "fantasyweapons:super_light_bow";

    private SuperlightAppearanceDefinition() {
    }

    /**
     * Only stacks of the MyMod.SUPER_LIGHT item match. The weights sum to 107; reforging away from
     * dawn leaves 67, where nova has chance 3/67.
     */
    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.super_light_bow.title",
                stack -> stack.m_150930_(MyMod.SUPER_LIGHT.get()),
                List.of(
                        slot("light",
                                option("light", "dawn", AppearanceRarity.MING),
                                option("light", "noon", AppearanceRarity.MING),
                                option("light", "prism", AppearanceRarity.YAO),
                                option("light", "aurora", AppearanceRarity.YAO),
                                option("light", "nova", AppearanceRarity.JI))));
    }

    /**
     * With five options the slot is reforgeable; an empty list would throw.
     */
    private static AppearanceSlotDefinition slot(String slotId, AppearanceOption... options) {
        return new AppearanceSlotDefinition(slotId, "appearance.fantasyweapons.super_light_bow.slot." + slotId, List.of(options));
    }

    private static AppearanceOption option(String slotId, String key, AppearanceRarity rarity) {
        // JI is the only rarity that falls through to 3.
        int weight = rarity == AppearanceRarity.MING ? 40 : rarity == AppearanceRarity.YAO ? 12 : 3;
        return new AppearanceOption(ENTRY_ID + "/" + slotId + "/" + key, rarity, weight,
                "appearance.fantasyweapons.super_light_bow.option." + key, Map.of("appearance_key", key));
    }
}
