/*
 * Runs the released stance once for each slot-2 option and checks that each gives its own HUD
 * style. Three slots are unlocked with seed 1. Each option of slot 2 is then saved in turn, given
 * one energy, held for five ticks, released and left forty ticks before hudStyle is read. The
 * five-tick hold is short of the thirteen-tick window that the timeline test calls perfect.
 */
package com.example.mymod.sword.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CelestialRiftHudTest {
    @Test
    void everyInstrumentLookDrawsItsGaugeStanceAndCast() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "custom_sword"), 1);
        ItemStack sword = host.player().m_21205_();
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(CustomSword.CONCEPT_ENTRY_ID).orElseThrow();
        RandomSource random = RandomSource.m_216335_(1L);
        WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
        while (data.unlockedCount() < 3) data.unlockNext(definition, random);
        List<Integer> drawn = new ArrayList<>();
        for (AppearanceOption option : definition.slot(2).options()) {
            data.setOption(2, option);
            data.save(sword);
            CustomSword.setRiftEnergy(sword, 1);
            host.tick(1);
            host.use();
            host.tick(5);
            host.act("release");
            host.tick(40);
            drawn.add(CelestialRiftAppearanceResolver.hudStyle(sword));
        }
        // Sorting removes the option order. The list must then be exactly 0 to 5, so slot 2 has
        // six options and no two of them share a style.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), drawn.stream().sorted().toList());
    }
}
