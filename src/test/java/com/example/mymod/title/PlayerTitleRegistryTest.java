/*
 * Checks title conditions in PlayerTitleRegistry, and one set advancement, against a booted host's
 * player. The first test fills armour slots one at a time and raises a concept attunement level to
 * find where ember_monarch and beast_god start to match. It also checks that the author title is
 * hidden from an ordinary player but listed first for the Author profile, and that all() keeps
 * priority order. The second test checks the starlight_full advancement against the full starlight
 * set.
 */
package com.example.mymod.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerTitleRegistryTest {
    /**
     * With orElseThrow, an unregistered id fails the test instead of reading as a non-match.
     */
    private static boolean matches(ServerPlayer player, String id) {
        return PlayerTitleRegistry.get(id).orElseThrow().matches(player);
    }

    @Test
    void conditionsFollowTheKingSetAndConceptLevelsAndTheAuthorStaysHidden() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        assertFalse(matches(player, "ember_monarch"));
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        // Three of the four king pieces are not enough, and the boots complete the set.
        assertFalse(matches(player, "ember_monarch"));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        assertTrue(matches(player, "ember_monarch"));

        // Level 5 on the ochokochi concept falls short, and level 6 earns beast_god.
        PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel("fantasyweapons:ochokochi", 5), false);
        assertFalse(matches(player, "beast_god"));
        PlayerDataAccess.update(player, data -> data.setConceptAttunementLevel("fantasyweapons:ochokochi", 6), false);
        assertTrue(matches(player, "beast_god"));

        assertTrue(PlayerTitleRegistry.visibleTo(player).stream().noneMatch(t -> t.id().equals(PlayerTitleRegistry.AUTHOR_ID)));
        // A player built with this fixed UUID and the name Author must see the author title first
        // and must meet its condition.
        ServerPlayer author = new ServerPlayer(host.server(), host.level(),
                new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "Author"));
        assertEquals(PlayerTitleRegistry.AUTHOR_ID, PlayerTitleRegistry.visibleTo(author).get(0).id());
        assertTrue(matches(author, PlayerTitleRegistry.AUTHOR_ID));
        // Auto mode reads titles by priority: shatter_gods_crown (910) before high_god (900).
        var ids = PlayerTitleRegistry.all().stream().map(PlayerTitleDefinition::id).toList();
        assertTrue(ids.indexOf("shatter_gods_crown") < ids.indexOf("high_god"));
    }

    @Test
    void theFullStarlightSetEarnsItsAdvancement() {
        ServerPlayer player = Host.boot(line -> {}, false).player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STARLIGHT_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STARLIGHT_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STARLIGHT_LEGGINGS.get()));
        assertFalse(AdvancementHelper.hasAdvancement(player, "starlight_full"));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STARLIGHT_BOOTS.get()));
        assertTrue(AdvancementHelper.hasAdvancement(player, "starlight_full"));
    }
}
