/*
 * Builds the sword's appearance definition from one weapon-form slot and four slots that share six
 * visual families. The resolver reads these slots back by index, so the form slot must stay first
 * and rift_style, boundary_instrument, void_echo and sever_space must stay at 1 to 4. Every option
 * id is built through id().
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.sword.CustomSword;

import java.util.List;
import java.util.Map;

public final class CelestialRiftAppearanceDefinition {
    /**
     * Form weights by rarity: three MING, two YAO and two JI forms add up to 120 + 24 + 6 = 150
     * for the slot.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;
    /**
     * Family weights are kept apart from form weights. Each family slot has two options per
     * rarity, adding up to 160 + 48 + 6 = 214.
     */
    private static final int FAMILY_MING_WEIGHT = 80;
    private static final int FAMILY_YAO_WEIGHT = 24;
    private static final int FAMILY_JI_WEIGHT = 3;

    private CelestialRiftAppearanceDefinition() {
    }

    /**
     * The predicate accepts a stack only when its item is a CustomSword. The last argument builds
     * its id through id() with the same path as the first form option, so the two must be changed
     * together.
     */
    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                "fantasyweapons:custom_sword",
                "appearance.fantasyweapons.celestial_rift.title",
                stack -> stack.m_41720_() instanceof CustomSword,
                List.of(
                        weaponForms(),
                        familySlot("rift_style"),
                        familySlot("boundary_instrument"),
                        familySlot("void_echo"),
                        familySlot("sever_space")
                ),
                id("form/original_rift")
        );
    }

    /**
     * The last number of each option becomes its appearance_variant property, running 0 to 6 in
     * list order. The resolver's own switch maps the same keys to the same numbers, so adding or
     * renaming a form means editing both.
     */
    private static AppearanceSlotDefinition weaponForms() {
        return new AppearanceSlotDefinition(
                "weapon_form",
                "appearance.fantasyweapons.celestial_rift.slot.weapon_form",
                List.of(
                        option("form/original_rift", AppearanceRarity.MING, MING_WEIGHT, "original_rift", 0),
                        option("form/frost_realm", AppearanceRarity.MING, MING_WEIGHT, "frost_realm", 1),
                        option("form/twilight_realm", AppearanceRarity.MING, MING_WEIGHT, "twilight_realm", 2),
                        option("form/star_judgement", AppearanceRarity.YAO, YAO_WEIGHT, "star_judgement", 3),
                        option("form/eclipsed_moon", AppearanceRarity.YAO, YAO_WEIGHT, "eclipsed_moon", 4),
                        option("form/heaven_gate", AppearanceRarity.JI, JI_WEIGHT, "heaven_gate", 5),
                        option("form/dragon_abyss", AppearanceRarity.JI, JI_WEIGHT, "dragon_abyss", 6)
                )
        );
    }

    /**
     * The slot id goes into every option id, so the same family gets a distinct id in each slot,
     * for example rift_style/astral_vein versus void_echo/astral_vein.
     */
    private static AppearanceSlotDefinition familySlot(String slotId) {
        return new AppearanceSlotDefinition(
                slotId,
                "appearance.fantasyweapons.celestial_rift.slot." + slotId,
                List.of(
                        familyOption(slotId, "clear_boundary", AppearanceRarity.MING, FAMILY_MING_WEIGHT, CelestialRiftAppearanceResolver.CLEAR_BOUNDARY),
                        familyOption(slotId, "riven_silk", AppearanceRarity.MING, FAMILY_MING_WEIGHT, CelestialRiftAppearanceResolver.RIVEN_SILK),
                        familyOption(slotId, "prismatic_fault", AppearanceRarity.YAO, FAMILY_YAO_WEIGHT, CelestialRiftAppearanceResolver.PRISMATIC_FAULT),
                        familyOption(slotId, "astral_vein", AppearanceRarity.YAO, FAMILY_YAO_WEIGHT, CelestialRiftAppearanceResolver.ASTRAL_VEIN),
                        familyOption(slotId, "heavenly_disjunction", AppearanceRarity.JI, FAMILY_JI_WEIGHT, CelestialRiftAppearanceResolver.HEAVENLY_DISJUNCTION),
                        familyOption(slotId, "abyssal_descent", AppearanceRarity.JI, FAMILY_JI_WEIGHT, CelestialRiftAppearanceResolver.ABYSSAL_DESCENT)
                )
        );
    }

    /**
     * visual_family holds the resolver's family constant as a decimal string, which the resolver
     * parses back with Integer.parseInt.
     */
    private static AppearanceOption familyOption(String slotId, String family, AppearanceRarity rarity, int weight, int variant) {
        return new AppearanceOption(
                id(slotId + "/" + family),
                rarity,
                weight,
                "appearance.fantasyweapons.celestial_rift.option." + family,
                Map.of("appearance_key", family, "visual_family", Integer.toString(variant))
        );
    }

    private static AppearanceOption option(String path, AppearanceRarity rarity, int weight, String key, int variant) {
        return new AppearanceOption(
                id(path),
                rarity,
                weight,
                "appearance.fantasyweapons.celestial_rift.option." + key,
                Map.of("appearance_key", key, "appearance_variant", Integer.toString(variant))
        );
    }

    /**
     * For example, form/frost_realm becomes fantasyweapons:celestial_rift/form/frost_realm, the id
     * the resolver uses for lookups.
     */
    private static String id(String path) {
        return "fantasyweapons:celestial_rift/" + path;
    }
}
