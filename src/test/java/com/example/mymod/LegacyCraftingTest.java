/*
 * Checks that stacks tagged by LegacyChoices as legacy cannot stay in a crafting grid. One test
 * drives the player's own grid through the host "craft" action, and the other puts stacks straight
 * into a CraftingMenu table. In both tests the check runs during a single host tick, so every
 * assertion comes after tick(1), and ordinary stacks in the same grid are left where they are.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LegacyChoice.LegacyChoices;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LegacyCraftingTest {
    @Test
    void legacyStackInTheGridGoesBackToTheInventory() {
        List<String> out = new ArrayList<>();
        // Output lines are collected in out so that the chat key sent on refusal can be asserted
        // afterwards.
        Host host = Host.boot(out::add, true);
        var player = host.player();
        player.m_150109_().m_36054_(LegacyChoices.legacyStack(MyMod.PALADIN.get(), false));
        host.act("craft 0 3");
        host.tick(1);
        assertTrue(player.f_36095_.m_38853_(3).m_7993_().m_41619_());
        assertTrue(LegacyChoices.isLegacy(player.m_150109_().m_8020_(0)));
        assertTrue(out.contains("[chat] chat.fantasyweapons.legacy_cannot_craft"), out::toString);
    }

    @Test
    void craftingTableGridIsCheckedAndOrdinaryStacksStay() {
        Host host = Host.boot(line -> {}, true);
        var player = host.player();
        CraftingMenu table = new CraftingMenu(player.m_150109_());
        player.f_36096_ = table;
        ItemStack plain = new ItemStack(MyMod.PALADIN.get());
        // Slot 1 gets a plain stack and slot 9 a legacy one, so one tick shows that the check
        // tells the two apart.
        table.m_38853_(1).m_5852_(plain);
        table.m_38853_(9).m_5852_(LegacyChoices.legacyStack(MyMod.GUANLAN.get(), true));
        host.tick(1);
        assertEquals(plain, table.m_38853_(1).m_7993_());
        assertTrue(table.m_38853_(9).m_7993_().m_41619_());
    }
}
