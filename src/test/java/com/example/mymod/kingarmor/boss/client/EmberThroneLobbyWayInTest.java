package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** P1/P5: "/fwthrone" opens the lobby, whose buttons create a room, ready and start the raid. */
class EmberThroneLobbyWayInTest {
    /** Clicks the lobby's bottom row, this far along it, and lets the answer come back. */
    private static void press(Host host, int x) {
        host.act("click " + x + " " + (Minecraft.m_91087_().f_91080_.f_96544_ - 23));
        host.tick(2);
    }

    @Test
    void theLobbyStartsTheRaidOnceAndRefusesASecondStart() {
        Host host = Host.boot(line -> {}, false);
        Minecraft mc = Minecraft.m_91087_();
        host.act("/fwthrone");
        host.tick(2);
        assertInstanceOf(EmberThroneLobbyScreen.class, mc.f_91080_);
        press(host, 21);
        press(host, 21);
        int start = 20 + mc.f_91062_.m_92895_("[gui.fantasyweapons.ember_throne.lobby.action.toggle_ready]") + 8 + 1;
        press(host, start);
        assertEquals(NewKingArena.DIMENSION, host.player().m_9236_().m_46472_());
        assertTrue(NewKingEncounterManager.hasReservedParticipant(host.player().m_20148_()));
        // The king's address ends and the timer starts on the client.
        host.tick(160);
        assertTrue(EmberThroneTimerHud.runningWidth(mc.f_91062_) > 0);
        assertNotEquals(-1, NewKingBossHud.timerTop());
        press(host, start);
        assertEquals(1, host.player().m_9236_().m_45976_(NewKingBossEntity.class, new AABB(host.player().m_20182_(), host.player().m_20182_()).m_82400_(128)).size());
        mc.m_91152_(null);
    }
}
