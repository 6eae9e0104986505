/*
 * Builds the appearance definition of the Ochokochi weapon: five slots, each with the same five
 * keys, two of them ming, two yao and one ji. create() assembles it from slot() and option(),
 * which add the title and name keys and turn each rarity into a draw weight. Each call of create()
 * builds new objects.
 */
package com.example.mymod.Ochokochi.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/**
 * Appearance of Ochokochi, five slots. Option ids are "fantasyweapons:ochokochi/<slot>/<key>"; each option carries its key
 * as the appearance_key property. Weights follow the rarity: MING 40, YAO 12, JI 3.
 */
public final class OchokochiAppearanceDefinition {

    /**
     * Passed as the definition's entry id and used as the prefix of every option id, so changing
     * it renames all twenty-five options.
     */
    public static final String ENTRY_ID = "fantasyweapons:ochokochi";

    private OchokochiAppearanceDefinition() {
    }

    /**
     * The stack test matches only stacks of the MyMod.Ochokochi item. In each slot the weights sum
     * to 40+40+12+12+3 = 107, so an unrestricted draw picks divine with chance 3/107. A reforge
     * leaves out the current option, so from plain it is 3/67.
     */
    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.ochokochi.title",
                stack -> stack.m_150930_(MyMod.Ochokochi.get()),
                List.of(
                        slot("body",
                                option("body", "plain", AppearanceRarity.MING),
                                option("body", "worn", AppearanceRarity.MING),
                                option("body", "gilded", AppearanceRarity.YAO),
                                option("body", "bloodied", AppearanceRarity.YAO),
                                option("body", "divine", AppearanceRarity.JI)),
                        slot("edge",
                                option("edge", "plain", AppearanceRarity.MING),
                                option("edge", "worn", AppearanceRarity.MING),
                                option("edge", "gilded", AppearanceRarity.YAO),
                                option("edge", "bloodied", AppearanceRarity.YAO),
                                option("edge", "divine", AppearanceRarity.JI)),
                        slot("hilt",
                                option("hilt", "plain", AppearanceRarity.MING),
                                option("hilt", "worn", AppearanceRarity.MING),
                                option("hilt", "gilded", AppearanceRarity.YAO),
                                option("hilt", "bloodied", AppearanceRarity.YAO),
                                option("hilt", "divine", AppearanceRarity.JI)),
                        slot("mark",
                                option("mark", "plain", AppearanceRarity.MING),
                                option("mark", "worn", AppearanceRarity.MING),
                                option("mark", "gilded", AppearanceRarity.YAO),
                                option("mark", "bloodied", AppearanceRarity.YAO),
                                option("mark", "divine", AppearanceRarity.JI)),
                        slot("aura",
                                option("aura", "plain", AppearanceRarity.MING),
                                option("aura", "worn", AppearanceRarity.MING),
                                option("aura", "gilded", AppearanceRarity.YAO),
                                option("aura", "bloodied", AppearanceRarity.YAO),
                                option("aura", "divine", AppearanceRarity.JI))));
    }

    /**
     * The title key is the fixed prefix plus the slot id, as in
     * appearance.fantasyweapons.ochokochi.slot.body. AppearanceSlotDefinition rejects an empty
     * list, and with five options every slot here is reforgeable.
     */
    private static AppearanceSlotDefinition slot(String slotId, AppearanceOption... options) {
        return new AppearanceSlotDefinition(slotId, "appearance.fantasyweapons.ochokochi.slot." + slotId, List.of(options));
    }

    /**
     * The name key uses only the key, so plain in body and plain in edge share one name key. Their
     * ids still differ through the slot part, which the draw's exclusion and option lookup
     * compare.
     */
    private static AppearanceOption option(String slotId, String key, AppearanceRarity rarity) {
        // Any rarity other than MING or YAO gets 3, and with three enum values that means JI.
        int weight = rarity == AppearanceRarity.MING ? 40 : rarity == AppearanceRarity.YAO ? 12 : 3;
        return new AppearanceOption(ENTRY_ID + "/" + slotId + "/" + key, rarity, weight,
                "appearance.fantasyweapons.ochokochi.option." + key, Map.of("appearance_key", key));
    }
}
