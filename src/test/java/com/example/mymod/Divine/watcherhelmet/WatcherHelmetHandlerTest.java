package com.example.mymod.Divine.watcherhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.example.mymod.MyMod;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import org.junit.jupiter.api.Test;

class WatcherHelmetHandlerTest {
    @Test
    void theWearerSeesAtNightAndCannotSleep() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        host.level().m_8615_(14000L);
        host.tick(1);
        assertNotNull(player.m_21124_(MobEffects.f_19611_));
        PlayerSleepInBedEvent sleep = new PlayerSleepInBedEvent(player, player.m_20183_());
        MinecraftForge.EVENT_BUS.post(sleep);
        assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, sleep.getResultStatus());
    }
}
