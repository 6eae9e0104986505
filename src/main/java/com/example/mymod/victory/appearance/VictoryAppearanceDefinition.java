/*
 * Builds the Victory greatsword's appearance catalogue. create pairs a predicate matching stacks
 * of MyMod.VICTORY with three slots, built through the slot and option helpers, in a fixed order:
 * blade_trace, core, sigil. VictoryAppearanceResolver reads the first two slots by index 0 and 1
 * and checks their id prefix, so reordering or renaming those slots changes what it reads.
 */
package com.example.mymod.victory.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

/**
 * Appearance of the Victory greatsword: the blade trace its strikes leave (read by VictoryAppearanceResolver), the core's colour and the rank sigil. Option ids are "fantasyweapons:victory/<slot>/<key>"; each option carries its key
 * as the appearance_key property. Weights follow the rarity: MING 40, YAO 12, JI 3.
 */
public final class VictoryAppearanceDefinition {

    /**
     * VictoryAppearanceResolver.ENTRY repeats this string and must stay equal to it. It also
     * prefixes every option id.
     */
    public static final String ENTRY_ID = "fantasyweapons:victory";

    private VictoryAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.victory.title",
                stack -> stack.m_150930_(MyMod.VICTORY.get()),
                List.of(
                        slot("blade_trace",
                                option("blade_trace", "heavy_edge", AppearanceRarity.MING),
                                option("blade_trace", "level_sever", AppearanceRarity.MING),
                                option("blade_trace", "sun_splitter", AppearanceRarity.MING),
                                option("blade_trace", "falling_petals", AppearanceRarity.YAO),
                                option("blade_trace", "thunder_strike", AppearanceRarity.YAO),
                                option("blade_trace", "frost", AppearanceRarity.YAO),
                                option("blade_trace", "heaven_sunder", AppearanceRarity.JI),
                                option("blade_trace", "legion", AppearanceRarity.JI)),
                        slot("core",
                                option("core", "gold", AppearanceRarity.MING),
                                option("core", "ivory", AppearanceRarity.MING),
                                option("core", "azure", AppearanceRarity.YAO),
                                option("core", "crimson", AppearanceRarity.YAO),
                                option("core", "ember", AppearanceRarity.JI)),
                        slot("sigil",
                                option("sigil", "laurel", AppearanceRarity.MING),
                                option("sigil", "crown", AppearanceRarity.YAO),
                                option("sigil", "sun", AppearanceRarity.JI))));
    }

    private static AppearanceSlotDefinition slot(String slotId, AppearanceOption... options) {
        // Slot label keys follow the slot id, e.g. appearance.fantasyweapons.victory.slot.core.
        return new AppearanceSlotDefinition(slotId, "appearance.fantasyweapons.victory.slot." + slotId, List.of(options));
    }

    private static AppearanceOption option(String slotId, String key, AppearanceRarity rarity) {
        // Any rarity other than MING or YAO weighs 3. The blade_trace slot totals 3×40 + 3×12 +
        // 2×3 = 162.
        int weight = rarity == AppearanceRarity.MING ? 40 : rarity == AppearanceRarity.YAO ? 12 : 3;
        // The translation key uses only the key, not the slot, so keys must stay distinct across
        // slots or two options share one label. For core/ember the id is
        // fantasyweapons:victory/core/ember and the label key ends in option.ember.
        return new AppearanceOption(ENTRY_ID + "/" + slotId + "/" + key, rarity, weight,
                "appearance.fantasyweapons.victory.option." + key, Map.of("appearance_key", key));
    }
}
