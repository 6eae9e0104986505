/*
 * Builds the appearance definition of the Ying Jie relic: a blade slot and a field slot, each
 * offering jade, frost, azure, void and golden. create() assembles it from slot() and option(),
 * which derive the keys and map each rarity to a draw weight.
 */
package com.example.mymod.YingJie.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/**
 * Appearance of Ying Jie, two slots. Option ids are "fantasyweapons:ying_jie/<slot>/<key>"; each option carries its key
 * as the appearance_key property. Weights follow the rarity: MING 40, YAO 12, JI 3.
 */
public final class YingJieAppearanceDefinition {

    /**
     * The entry id, and the prefix of all ten option ids.
     */
    public static final String ENTRY_ID = "fantasyweapons:ying_jie";

    private YingJieAppearanceDefinition() {
    }

    /**
     * Only stacks of the MyMod.YING_JIE item match. Each slot's weights sum to 107, and golden is
     * its only ji option, so a pity draw restricted to JI always lands on golden unless golden is
     * the excluded current option.
     */
    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.ying_jie.title",
                stack -> stack.m_150930_(MyMod.YING_JIE.get()),
                List.of(
                        slot("blade",
                                option("blade", "jade", AppearanceRarity.MING),
                                option("blade", "frost", AppearanceRarity.MING),
                                option("blade", "azure", AppearanceRarity.YAO),
                                option("blade", "void", AppearanceRarity.YAO),
                                option("blade", "golden", AppearanceRarity.JI)),
                        slot("field",
                                option("field", "jade", AppearanceRarity.MING),
                                option("field", "frost", AppearanceRarity.MING),
                                option("field", "azure", AppearanceRarity.YAO),
                                option("field", "void", AppearanceRarity.YAO),
                                option("field", "golden", AppearanceRarity.JI))));
    }

    private static AppearanceSlotDefinition slot(String slotId, AppearanceOption... options) {
        return new AppearanceSlotDefinition(slotId, "appearance.fantasyweapons.ying_jie.slot." + slotId, List.of(options));
    }

    /**
     * Both slots share the name key of a key, as in
     * appearance.fantasyweapons.ying_jie.option.jade, while the ids stay distinct through the slot
     * part.
     */
    private static AppearanceOption option(String slotId, String key, AppearanceRarity rarity) {
        // MING gives 40 and YAO gives 12; JI falls through to 3.
        int weight = rarity == AppearanceRarity.MING ? 40 : rarity == AppearanceRarity.YAO ? 12 : 3;
        return new AppearanceOption(ENTRY_ID + "/" + slotId + "/" + key, rarity, weight,
                "appearance.fantasyweapons.ying_jie.option." + key, Map.of("appearance_key", key));
    }
}
