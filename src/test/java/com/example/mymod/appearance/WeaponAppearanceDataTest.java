/*
 * Tests WeaponAppearanceData against a fixed three-slot definition. Creating it with a seeded
 * RandomSource fixes the first slot and unlocks the second. The option, lock state and ji misses
 * survive a save to an ItemStack and a read back. repair moves a legacy option to the option that
 * shares its appearance_key and redraws an option the slot doesn't know. A second repair call with
 * nothing left to change returns false.
 */
package com.example.mymod.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.List;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WeaponAppearanceDataTest {
    /**
     * Builds an option whose translation key is its id under appearance.test.
     */
    private static AppearanceOption option(String id, AppearanceRarity rarity, int weight, Map<String, String> properties) {
        return new AppearanceOption(id, rarity, weight, "appearance.test." + id, properties);
    }

    /**
     * A form slot with a single option, a glow slot with a heavy legacy option and two keyed ones,
     * and a trail slot with two options.
     */
    private static final WeaponAppearanceDefinition DEFINITION = new WeaponAppearanceDefinition(
            "fantasyweapons:test", "appearance.test.title", stack -> true,
            List.of(
                    new AppearanceSlotDefinition("form", "slot.form", List.of(option("form/only", AppearanceRarity.MING, 1, Map.of()))),
                    new AppearanceSlotDefinition("glow", "slot.glow", List.of(
                            option("glow/old", AppearanceRarity.JI, 50, Map.of("legacy", "true", "appearance_key", "ember")),
                            option("glow/ember", AppearanceRarity.YAO, 1, Map.of("appearance_key", "ember")),
                            option("glow/frost", AppearanceRarity.MING, 1, Map.of("appearance_key", "frost")))),
                    new AppearanceSlotDefinition("trail", "slot.trail", List.of(
                            option("trail/a", AppearanceRarity.MING, 1, Map.of()),
                            option("trail/b", AppearanceRarity.JI, 1, Map.of())))));

    @Test
    void fixedFirstSlotOpensTheNextAndTheStackRoundTrips() {
        Host.boot(line -> {}, false);
        // A seeded source makes each draw repeatable for that seed.
        RandomSource random = RandomSource.m_216335_(7L);
        WeaponAppearanceData data = WeaponAppearanceData.create(DEFINITION, random);
        assertEquals(2, data.unlockedCount());
        assertEquals("form/only", data.optionId(0));
        // A legacy option is never drawn, however heavy its weight.
        assertNotEquals("glow/old", data.optionId(1));
        data.setLocked(1, true);
        data.incrementJiMisses(1);

        ItemStack stack = new ItemStack(MyMod.VICTORY.get());
        data.save(stack);
        WeaponAppearanceData read = WeaponAppearanceData.read(stack, DEFINITION).orElseThrow();
        assertEquals(data.instanceId(), read.instanceId());
        assertEquals(data.optionId(1), read.optionId(1));
        assertEquals(data.rarity(1), read.rarity(1));
        assertTrue(read.isLocked(1));
        assertEquals(1, read.jiMisses(1));
        assertEquals(2, WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:test"));
    }

    @Test
    void repairMovesALegacyOptionToItsKeyAndRedrawsUnknownOnes() {
        Host.boot(line -> {}, false);
        RandomSource random = RandomSource.m_216335_(3L);
        WeaponAppearanceData data = WeaponAppearanceData.create(DEFINITION, random);
        data.setOption(1, DEFINITION.slot(1).option("glow/old").orElseThrow());
        // unlockNext is expected to return 2 here, and slot 2 is then set to trail/gone, an option
        // the trail slot lacks.
        assertEquals(2, data.unlockNext(DEFINITION, random));
        data.setOption(2, option("trail/gone", AppearanceRarity.MING, 1, Map.of()));
        assertTrue(data.repair(DEFINITION, random));
        // ember is the only glow option that shares old's key, so repair lands there with YAO
        // rarity.
        assertEquals("glow/ember", data.optionId(1));
        assertEquals(AppearanceRarity.YAO, data.rarity(1));
        assertTrue(DEFINITION.slot(2).option(data.optionId(2)).isPresent());
        assertFalse(data.repair(DEFINITION, random));
    }
}
