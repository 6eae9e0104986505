package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** P1/P5: "/fwthrone" opens the lobby, whose buttons create a room, ready and start the raid. */
class EmberThroneLobbyWayInTest {
    /** Clicks the lobby's actions, this far along a row (0 the bottom one, each next above), and lets the answer come back. */
    private static void press(Host host, int x, int row) {
        host.act("click " + x + " " + (Minecraft.m_91087_().f_91080_.f_96544_ - 23 - 14 * row));
        host.tick(2);
    }

    @Test
    void theLobbyStartsTheRaidOnceAndRefusesASecondStart() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        Minecraft mc = Minecraft.m_91087_();
        host.act("/fwthrone");
        host.tick(2);
        assertInstanceOf(EmberThroneLobbyScreen.class, mc.f_91080_);
        // Create, leave (the owner's top row, the seventh), create again, ready and start: each inside the window.
        press(host, 21, 0);
        press(host, 21, 6);
        press(host, 21, 0);
        press(host, 21, 0);
        press(host, 21, 1);
        assertEquals(NewKingArena.DIMENSION, host.player().m_9236_().m_46472_());
        assertTrue(NewKingEncounterManager.hasReservedParticipant(host.player().m_20148_()));
        // The king's address ends and the timer starts on the client.
        host.tick(160);
        assertTrue(EmberThroneTimerHud.runningWidth(mc.f_91062_) > 0);
        assertNotEquals(-1, NewKingBossHud.timerTop());
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[title] message.fantasyweapons.new_king.address.")), out::toString);
        press(host, 21, 1);
        assertEquals(1, host.player().m_9236_().m_45976_(NewKingBossEntity.class, new AABB(host.player().m_20182_(), host.player().m_20182_()).m_82400_(128)).size());
        mc.m_91152_(null);
    }
}
