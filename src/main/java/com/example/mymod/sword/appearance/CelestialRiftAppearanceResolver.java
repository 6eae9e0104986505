/*
 * Reads the options stored on a custom sword and turns them into a form key, a form variant number
 * and four family indices. Each falls back to a default when the stack, the unlock count or the
 * stored option does not qualify. Stored ids are looked up in a flat index built once from the
 * registered definition. The int overloads pack the four families into one profile of 3-bit fields
 * and decode or validate it.
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.sword.CustomSword;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class CelestialRiftAppearanceResolver {
    public static final int CLEAR_BOUNDARY = 0;
    public static final int RIVEN_SILK = 1;
    public static final int PRISMATIC_FAULT = 2;
    public static final int ASTRAL_VEIN = 3;
    public static final int HEAVENLY_DISJUNCTION = 4;
    public static final int ABYSSAL_DESCENT = 5;

    /**
     * Families run from 0 to 5. That fits in 3 bits (mask 7), which leaves 6 and 7 unused.
     */
    private static final int LAST_FAMILY = 5;
    private static final int FAMILY_BITS = 3;
    private static final int FAMILY_MASK = 0b111;
    /**
     * DEFINITION must be initialised before OPTIONS, because the builder reads it. orElseThrow
     * makes class initialisation fail if nothing was registered under this id first.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
            WeaponAppearanceRegistry.get("fantasyweapons:custom_sword").orElseThrow();
    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private CelestialRiftAppearanceResolver() {
    }

    /**
     * Reads slot 0, the weapon form. An unlock count of 0, an unknown stored id or a blank key all
     * give original_rift.
     */
    public static String appearanceKey(ItemStack stack) {
        if (!(stack.m_41720_() instanceof CustomSword)) {
            return "original_rift";
        }
        if (WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") == 0) {
            return "original_rift";
        }
        AppearanceOption option = OPTIONS.get(WeaponAppearanceData.readOptionId(stack, "fantasyweapons:custom_sword", 0));
        if (option == null) {
            return "original_rift";
        }
        String key = option.property("appearance_key");
        return key.isBlank() ? "original_rift" : key;
    }

    public static float appearanceVariant(ItemStack stack) {
        // The switch is keyed on the option key, not the appearance_variant property, so these
        // numbers must match the definition's order.
        return switch (appearanceKey(stack)) {
            case "frost_realm" -> 1.0F;
            case "twilight_realm" -> 2.0F;
            case "star_judgement" -> 3.0F;
            case "eclipsed_moon" -> 4.0F;
            case "heaven_gate" -> 5.0F;
            case "dragon_abyss" -> 6.0F;
            default -> 0.0F;
        };
    }

    /**
     * Slots 1 to 4 follow the definition's order: rift_style, boundary_instrument, void_echo,
     * sever_space.
     */
    public static int riftStyle(ItemStack stack) {
        return style(stack, 1);
    }

    public static int hudStyle(ItemStack stack) {
        return style(stack, 2);
    }

    public static int echoStyle(ItemStack stack) {
        return style(stack, 3);
    }

    /**
     * This needs a count of at least 4, the same threshold style() applies to slot 3, so echoStyle
     * returns CLEAR_BOUNDARY whenever this is false.
     */
    public static boolean echoUnlocked(ItemStack stack) {
        return stack.m_41720_() instanceof CustomSword
                && WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") > 3;
    }

    public static int severStyle(ItemStack stack) {
        return style(stack, 4);
    }

    public static int visualProfile(ItemStack stack) {
        return pack(riftStyle(stack), hudStyle(stack), echoStyle(stack), severStyle(stack));
    }

    // Packs the four family indices into consecutive 3-bit fields.
    public static int pack(int rift, int hud, int echo, int sever) {
        // For example, rift 2, hud 1, echo 0 and sever 5 give 2 | 8 | 0 | 2560 = 2570.
        return clampFamily(rift)
                | clampFamily(hud) << FAMILY_BITS
                | clampFamily(echo) << (FAMILY_BITS * 2)
                | clampFamily(sever) << (FAMILY_BITS * 3);
    }

    public static int riftStyle(int profile) {
        return profile & FAMILY_MASK;
    }

    public static int hudStyle(int profile) {
        // A shift binds tighter than &, so this is (profile >> 3) & 7. For 2570 that gives 321 & 7
        // = 1.
        return profile >> FAMILY_BITS & FAMILY_MASK;
    }

    public static int echoStyle(int profile) {
        return profile >> (FAMILY_BITS * 2) & FAMILY_MASK;
    }

    public static int severStyle(int profile) {
        return profile >> (FAMILY_BITS * 3) & FAMILY_MASK;
    }

    /**
     * Rejects negative values, any value of 4096 or more, and any field holding 6 or 7.
     */
    public static boolean validProfile(int profile) {
        return profile >= 0
                && profile < (1 << (FAMILY_BITS * 4))
                && riftStyle(profile) <= LAST_FAMILY
                && hudStyle(profile) <= LAST_FAMILY
                && echoStyle(profile) <= LAST_FAMILY
                && severStyle(profile) <= LAST_FAMILY;
    }

    private static int style(ItemStack stack, int slot) {
        if (!(stack.m_41720_() instanceof CustomSword)) {
            return CLEAR_BOUNDARY;
        }
        // A slot is read only when the unlock count exceeds its index, so slot 4 needs at least 5
        // unlocked.
        if (WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:custom_sword") <= slot) {
            return CLEAR_BOUNDARY;
        }
        String optionId = WeaponAppearanceData.readOptionId(stack, "fantasyweapons:custom_sword", slot);
        AppearanceOption option = OPTIONS.get(optionId);
        if (option == null) {
            return CLEAR_BOUNDARY;
        }
        try {
            return clampFamily(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException ignored) {
            return CLEAR_BOUNDARY;
        }
    }

    private static int clampFamily(int family) {
        return Mth.m_14045_(family, CLEAR_BOUNDARY, LAST_FAMILY);
    }

    /**
     * Option ids include the slot id, so entries from the five slots do not collide in this one
     * map.
     */
    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}
