/*
 * Checks that CelestialRiftAppearanceResolver reads a saved appearance only when the stack is the
 * Celestial Rift sword and each chosen option id is known. A seeded appearance record is fully
 * unlocked, with slot 0 set to heaven_gate and slot 2 set to abyssal_descent. The resolver must
 * report these as the look key and the HUD style. The same tag on another item must fall back to
 * original_rift and CLEAR_BOUNDARY, and so must the sword once its saved option ids are
 * overwritten.
 */
package com.example.mymod.sword;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CelestialRiftAppearanceFallbackTest {
    @Test
    void anUnknownOptionIdOrAForeignItemFallsBackToTheOriginalRift() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "custom_sword"), 1);
        ItemStack sword = host.player().m_21205_();
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(CustomSword.CONCEPT_ENTRY_ID).orElseThrow();
        RandomSource random = RandomSource.m_216335_(1L);
        WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
        while (data.unlockedCount() < definition.slotCount()) data.unlockNext(definition, random);
        data.setOption(0, definition.slot(0).options().stream()
                .filter(option -> option.id().endsWith("heaven_gate")).findFirst().orElseThrow());
        data.setOption(2, definition.slot(2).options().stream()
                .filter(option -> option.id().endsWith("abyssal_descent")).findFirst().orElseThrow());
        data.save(sword);
        assertEquals("heaven_gate", CelestialRiftAppearanceResolver.appearanceKey(sword));
        assertEquals(CelestialRiftAppearanceResolver.ABYSSAL_DESCENT, CelestialRiftAppearanceResolver.hudStyle(sword));
        ItemStack foreign = new ItemStack(Items.f_42383_);
        // The foreign stack gets a copy of the sword's tag, so the item is the only difference
        // between the two checks.
        foreign.m_41751_(sword.m_41783_().m_6426_());
        assertEquals("original_rift", CelestialRiftAppearanceResolver.appearanceKey(foreign));
        assertEquals(CelestialRiftAppearanceResolver.CLEAR_BOUNDARY, CelestialRiftAppearanceResolver.hudStyle(foreign));
        // Type 10 asks for the compound entries of the saved Results list. The edits that follow
        // are made without another save, and the last two asserts expect them to reach the sword.
        ListTag results = sword.m_41783_().m_128469_(WeaponAppearanceData.ROOT_KEY).m_128437_("Results", 10);
        results.m_128728_(0).m_128359_("Option", "unknown");
        results.m_128728_(2).m_128359_("Option", "unknown");
        assertEquals("original_rift", CelestialRiftAppearanceResolver.appearanceKey(sword));
        assertEquals(CelestialRiftAppearanceResolver.CLEAR_BOUNDARY, CelestialRiftAppearanceResolver.hudStyle(sword));
    }
}
