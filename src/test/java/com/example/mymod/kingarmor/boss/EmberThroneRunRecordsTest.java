package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class EmberThroneRunRecordsTest {
    @Test
    void aRunIsComparedOnlyWithRunsUnderTheSameConditions() {
        ServerPlayer player = Host.boot(line -> {}, false).player();
        EmberThroneRunRecords.Conditions normal = new EmberThroneRunRecords.Conditions(false, 2, false, 0);
        EmberThroneRunRecords.Conditions banner = new EmberThroneRunRecords.Conditions(false, 2, true, 0);
        assertTrue(EmberThroneRunRecords.finish(player, normal, 1200L).newRecord());
        EmberThroneRunRecords.Result slower = EmberThroneRunRecords.finish(player, normal, 1500L);
        assertFalse(slower.newRecord());
        assertEquals(1200L, slower.bestTicks());
        EmberThroneRunRecords.Result other = EmberThroneRunRecords.finish(player, banner, 1500L);
        assertTrue(other.newRecord());
        assertEquals(1500L, other.bestTicks());
        assertTrue(EmberThroneRunRecords.finish(player, normal, 900L).newRecord());
    }
}
