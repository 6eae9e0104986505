/*
 * Drives WeaponAppearanceService only through WeaponAppearanceActionPacket. act sends one action
 * and ticks twice so the server has handled it. data reads the appearance data of the first
 * inventory stack the entry's definition accepts. The tests check that OPEN shows CodexScreen,
 * that a reforge with every open slot locked charges nothing, and that CONFIRM_REFORGE charges and
 * adds progress. A plain REFORGE on a ji result waits for confirmation. Each test ends by passing
 * null to m_91152_ to clear the screen.
 */
package com.example.mymod.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.codex.client.CodexScreen;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WeaponAppearanceActionPacket;
import host.Host;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WeaponAppearanceServiceTest {
    private static void act(Host host, String entry, WeaponAppearanceService.Action action, UUID id, int slot) {
        ModMessages.sendToServer(new WeaponAppearanceActionPacket(entry, action, id, slot));
        host.tick(2);
    }

    private static WeaponAppearanceData data(ServerPlayer player, String entry) {
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(entry).orElseThrow();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // orElseThrow fails the test if the accepted stack has no appearance data yet.
            if (definition.accepts(stack)) return WeaponAppearanceData.read(stack, definition).orElseThrow();
        }
        // Reached only when no slot holds a stack that the definition accepts.
        throw new AssertionError("no " + entry);
    }

    @Test
    void openingListsTheWeaponsAndAReforgeCostsLevelsAndSparesLockedSlots() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        host.give(new ResourceLocation("fantasyweapons", "victory"), 1);
        // Ten levels, set through a command here and directly on f_36078_ in the other test, give
        // a known start for the cost checks.
        host.act("/xp add Dev 10 levels");
        act(host, "", WeaponAppearanceService.Action.OPEN, null, -1);
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof CodexScreen);

        String victory = "fantasyweapons:victory";
        UUID id = data(player, victory).instanceId();
        act(host, victory, WeaponAppearanceService.Action.TOGGLE_LOCK, id, 0);
        assertTrue(data(player, victory).isLocked(0));
        // With its only open slot locked there is nothing to redraw, and nothing is charged.
        act(host, victory, WeaponAppearanceService.Action.REFORGE, id, -1);
        assertEquals(10, player.f_36078_);
        assertEquals(0, data(player, victory).progress());

        act(host, victory, WeaponAppearanceService.Action.TOGGLE_LOCK, id, 0);
        // Confirmed, so a ji look drawn at random earlier doesn't stop the redraw to ask.
        act(host, victory, WeaponAppearanceService.Action.CONFIRM_REFORGE, id, -1);
        // From 10 to 9, so this confirmed reforge cost one level.
        assertEquals(9, player.f_36078_);
        assertTrue(data(player, victory).progress() >= WeaponAppearanceService.PROGRESS_PER_REFORGE);
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void redrawingAJiResultWaitsForConfirmation() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        host.give(new ResourceLocation("fantasyweapons", "thunder_trident"), 1);
        player.f_36078_ = 10;
        act(host, "", WeaponAppearanceService.Action.OPEN, null, -1);
        String trident = "fantasyweapons:thunder_trident";
        WeaponAppearanceData before = data(player, trident);
        // The test relies on the trident's first slot being ji from the start.
        assertEquals(AppearanceRarity.JI, before.rarity(0));

        act(host, trident, WeaponAppearanceService.Action.REFORGE, before.instanceId(), -1);
        // A plain REFORGE on a ji slot changes neither the levels nor the option; the redraw
        // waits.
        assertEquals(10, player.f_36078_);
        assertEquals(before.optionId(0), data(player, trident).optionId(0));

        act(host, trident, WeaponAppearanceService.Action.CONFIRM_REFORGE, before.instanceId(), -1);
        // The charge is cost(before), worked out from the data as it stood before the redraw.
        assertEquals(10 - WeaponAppearanceService.cost(before), player.f_36078_);
        // A redraw never lands on the option it replaces.
        assertNotEquals(before.optionId(0), data(player, trident).optionId(0));
        Minecraft.m_91087_().m_91152_(null);
    }
}
