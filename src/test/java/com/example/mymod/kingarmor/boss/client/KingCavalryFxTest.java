/*
 * Checks KingCavalryFx.cavalryMount on a horse wearing chest armour: a bare horse is not a mount,
 * and a plain stack of the barding's item is not either. Only the full stack built by
 * SkillBarding.armor() marks the horse as cavalry.
 */
package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.relic.SkillBarding;
import host.Host;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Only a horse in the skill's barding is a cavalry mount, whose rider takes the mounted pose. */
class KingCavalryFxTest {
    @Test
    void theSkillBardingMarksACavalryMount() {
        Host host = Host.boot(line -> {}, false);
        // A freshly made horse with nothing in its chest slot.
        Horse horse = EntityType.f_20457_.m_20615_(host.level());
        assertFalse(KingCavalryFx.cavalryMount(horse));
        // Same item as the skill barding, but a bare new stack without the rest of what
        // SkillBarding.armor() puts on it, so the item alone must not count.
        horse.m_8061_(EquipmentSlot.CHEST, new ItemStack(SkillBarding.armor().m_41720_()));
        assertFalse(KingCavalryFx.cavalryMount(horse));
        // The full stack from SkillBarding.armor() is what marks the mount.
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        assertTrue(KingCavalryFx.cavalryMount(horse));
    }
}
