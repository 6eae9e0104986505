/*
 * Checks the Watcher erosion level on the server and its mirror in the client GazeDirector. It
 * covers the rise while worn, the jump on entering the nether, the easing once removed, and how
 * godform overrides it.
 */
package com.example.mymod.Divine.watcherhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import com.example.mymod.Divine.watcherhelmet.client.GazeDirector;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class WatcherGazeTest {
    @Test
    void erosionRisesWithTheHelmetOnAndOnEnteringTheNetherAndReachesTheClient() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        // In daylight the helmet erodes by one every 4800 ticks.
        host.tick(4800);
        // The server level and the client director must agree after the same tick.
        assertEquals(1, WatcherGaze.level(player));
        assertEquals(1, GazeDirector.level());
        // A nether level is built and added to the server so the player can be teleported into it.
        ServerLevel nether = new ServerLevel(host.server(), Level.f_46429_, new LevelData(false), new RegistryAccess());
        host.server().addLevel(nether);
        player.m_8999_(nether, 0.5, 64, 0.5, 0F, 0F);
        host.tick(1);
        // One tick in the nether takes the level from 1 to 4, so entering adds 3 at once.
        assertEquals(4, WatcherGaze.level(player));
        assertEquals(4, GazeDirector.level());
        // Taken off, it eases by one every 600 ticks.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        host.tick(600);
        // Only the client mirror is checked here: 4 eases to 3 after 600 ticks with the helmet
        // off.
        assertEquals(3, GazeDirector.level());
    }

    @Test
    void godformPinsTheErosionToZero() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        // The level is set far above zero first, so the test shows godform forcing it down rather
        // than preventing a rise.
        WatcherGaze.set(player, 50);
        Gear.wearGodform(player);
        host.tick(1);
        assertEquals(0, WatcherGaze.level(player));
    }
}
