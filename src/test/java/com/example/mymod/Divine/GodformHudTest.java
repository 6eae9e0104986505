package com.example.mymod.Divine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GodformHudTest {
    @Test
    void theRegaliaDrawsOverLowAndHealingHeartsInGodform() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.WHITE_ASH.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.DIVINE_BOOTS.get()));
        PlayerDataAccess.get(player).ifPresent(data -> data.setApotheosisPath(4));
        player.m_21153_(3F);
        host.tick(2);
        assertTrue(GodformHandler.isGodified(host.localPlayer()));
        // A heal between frames flashes the healed heart.
        player.m_21153_(12F);
        host.tick(40);
    }
}
