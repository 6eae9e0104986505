/*
 * Tests the Watcher helmet's effects on time and sleep. Each test boots a host and drives the
 * level's day time with m_8615_ and m_46468_. The tests cover an effect and refused sleep at time
 * 14000, dawn rewinds leading to the endless_nightfall advancement, and no rewinds in godform.
 */
package com.example.mymod.Divine.watcherhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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
        // The time is set before the tick so the handler sees it on that tick.
        host.level().m_8615_(14000L);
        host.tick(1);
        assertNotNull(player.m_21124_(MobEffects.f_19611_));
        PlayerSleepInBedEvent sleep = new PlayerSleepInBedEvent(player, player.m_20183_());
        MinecraftForge.EVENT_BUS.post(sleep);
        // The sleep attempt is refused with the generic OTHER_PROBLEM result.
        assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, sleep.getResultStatus());
    }

    @Test
    void dawnRewindsToMidnightAndThreeInARowAwardEndlessNightfall() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        ServerLevel level = host.level();
        Advancement nightfall = host.server().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/endless_nightfall"));
        assertNotNull(nightfall);
        int rewinds = 0;
        // Runs until the advancement is done, with a 300-day cap so a missing award cannot loop
        // forever.
        for (long day = 0; day < 300 && !player.m_8960_().m_135996_(nightfall).m_8193_(); day++) {
            // Each day starts one tick before its 23000 mark. For example, on day 2 the time is
            // set to 70999, and after one tick it reads 66000 (a rewind) or 71000 (normal).
            level.m_8615_(day * 24000 + 22999);
            host.tick(1);
            if (level.m_46468_() == day * 24000 + 18000) rewinds++;
            else assertEquals(day * 24000 + 23000, level.m_46468_());
        }
        // At least three rewinds happened before the advancement was granted.
        assertTrue(rewinds >= 3);
        assertTrue(player.m_8960_().m_135996_(nightfall).m_8193_());
    }

    @Test
    void aWearerInGodformGetsNoRoll() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        Gear.wearGodform(player);
        for (long day = 0; day < 20; day++) {
            host.level().m_8615_(day * 24000 + 22999);
            host.tick(1);
            // In godform, every one of the 20 days must advance normally to the 23000 mark.
            assertEquals(day * 24000 + 23000, host.level().m_46468_());
        }
    }
}
