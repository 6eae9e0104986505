package com.example.mymod.Divine;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/**
 * Godform (神化): a player is godified while the four divine pieces are worn together, the Watcher
 * helmet, the Azure Command chestplate, the White Ash leggings and the Divine boots. Both sides
 * read it from the worn armor, so the client sees the same state as the server.
 */
public final class GodformHandler {

    private GodformHandler() {}

    public static boolean isGodified(Player player) {
        if (player == null) return false;
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet
                && player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof AzureCommandChestplate
                && player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh
                && player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots;
    }
}
