/*
 * Drives EmberThroneTimerHud through its timer packets. A START for a random run id, stamped with
 * the current game time, makes the running timer draw with a positive width. A FINISH carrying
 * another run's id leaves it running. A FINISH with the same id stops it, and the width drops to
 * 0. The same conditions record goes with each packet, so only the run id tells the two finishes
 * apart.
 */
package com.example.mymod.kingarmor.boss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.networking.EmberThroneTimerPacket;
import com.example.mymod.networking.ModMessages;
import host.Host;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The run timer starts from its packet, ignores other runs' packets, and stops on its own run's finish. */
class EmberThroneTimerHudTest {
    @Test
    void theTimerRunsFromStartToItsOwnFinish() {
        Host host = Host.boot(line -> {}, false);
        UUID run = UUID.randomUUID();
        EmberThroneRunRecords.Conditions conditions = new EmberThroneRunRecords.Conditions(false, 2, true, 1);
        // The start time is the level's current game time; the two other time fields are 0 for a
        // START.
        ModMessages.sendToPlayer(new EmberThroneTimerPacket(run, EmberThroneTimerPacket.Action.START,
                host.level().m_46467_(), 0L, 0L, false, conditions), host.player());
        // Twenty ticks give the client time to take the packet and the timer time to show.
        host.tick(20);
        assertTrue(EmberThroneTimerHud.runningWidth(Minecraft.m_91087_().f_91062_) > 0);
        // The run id is new, so this finish belongs to no running run and must be ignored.
        ModMessages.sendToPlayer(new EmberThroneTimerPacket(UUID.randomUUID(), EmberThroneTimerPacket.Action.FINISH,
                0L, 100L, 90L, true, conditions), host.player());
        host.tick(2);
        assertTrue(EmberThroneTimerHud.runningWidth(Minecraft.m_91087_().f_91062_) > 0);
        // Same id as the START, so this FINISH must stop the timer.
        ModMessages.sendToPlayer(new EmberThroneTimerPacket(run, EmberThroneTimerPacket.Action.FINISH,
                0L, 400L, 380L, false, conditions), host.player());
        host.tick(2);
        assertEquals(0, EmberThroneTimerHud.runningWidth(Minecraft.m_91087_().f_91062_));
    }
}
