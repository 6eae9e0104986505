package com.example.mymod.trident.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.trident.ThunderTrident;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Appearance declaration for the Thunder Trident -- three independent slots, each holding one
 * of four {@link JudgmentLook} families.
 *
 * <p>The prefix {@value #ENTRY_ID} starts every option id. There is exactly one option per
 * family per slot.
 */
public final class JudgmentAppearanceDefinition {

    /**
     * Prefix of every option id, and also the registry key that stack() looks up by its literal
     * value; the two must stay equal.
     */
    public static final String ENTRY_ID = "fantasyweapons:thunder_trident";

    /** Slot ids, in {@link JudgmentLook} slot order. */
    public static final String[] SLOTS = {"spear", "verdict", "judgment"};

    /** Uniform option weight. */
    private static final int WEIGHT = 1;

    private JudgmentAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        List<AppearanceSlotDefinition> slots = new ArrayList<>();
        for (String slot : SLOTS) {
            slots.add(slot(slot));
        }
        return new WeaponAppearanceDefinition(
                ENTRY_ID,
                "appearance.fantasyweapons.thunder_trident.title",
                item -> item.m_41720_() instanceof ThunderTrident,
                slots,
                // Default option: the first family in the first slot.
                id(SLOTS[0], JudgmentLook.KEYS[JudgmentLook.HAOTIAN]));
    }

    private static AppearanceSlotDefinition slot(String slot) {
        List<AppearanceOption> options = new ArrayList<>();
        // The family index is also the option's position, so each slot lists options in KEYS
        // order; index 2 gives key "starfall" and visual_family "2".
        for (int family = 0; family < JudgmentLook.KEYS.length; family++) {
            String key = JudgmentLook.KEYS[family];
            options.add(new AppearanceOption(
                    id(slot, key),
                    AppearanceRarity.JI,
                    WEIGHT,
                    "appearance.fantasyweapons.thunder_trident.option." + key,
                    // The family's key and its index, exposed as option properties.
                    Map.of("appearance_key", key, "visual_family", Integer.toString(family))));
        }
        return new AppearanceSlotDefinition(
                slot,
                "appearance.fantasyweapons.thunder_trident.slot." + slot,
                options);
    }

    /**
     * A trident with all three slots unlocked and set to the given families (clamped to the
     * valid range).
     */
    public static ItemStack stack(int spear, int verdict, int judgment) {
        ItemStack stack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get("fantasyweapons:thunder_trident")
                .orElseThrow();
        // Every slot's option is replaced below, so whatever the random decides during create and
        // unlock does not reach the returned stack.
        RandomSource random = RandomSource.m_216335_(1L);
        WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
        // Loops until every slot reports unlocked, as the doc above promises.
        while (!data.allSlotsUnlocked()) {
            data.unlockNext(definition, random);
        }
        int[] families = {spear, verdict, judgment};
        for (int slot = 0; slot < SLOTS.length; slot++) {
            // Clamping keeps the key inside KEYS, and slot() built one option per key for every
            // slot, so this lookup finds a match for any int input.
            data.setOption(slot, definition.slot(slot)
                    .option(id(SLOTS[slot], JudgmentLook.KEYS[JudgmentLook.clamp(families[slot])]))
                    .orElseThrow());
        }
        data.save(stack);
        return stack;
    }

    /** "fantasyweapons:thunder_trident/spear/firmament" */
    static String id(String slot, String family) {
        // Slot ids and keys contain no '/', which lets JudgmentLook.family split the key off after
        // the last one.
        return ENTRY_ID + "/" + slot + "/" + family;
    }
}
