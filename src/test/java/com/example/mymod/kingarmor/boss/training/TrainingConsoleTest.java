package com.example.mymod.kingarmor.boss.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyScreen;
import host.Host;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** After a clear the lobby leads to the throne room, whose console opens the court's dummy. */
class TrainingConsoleTest {
    @Test
    void theOwnCourtsConsoleOpensTheDummyAndAnotherCourtsRefuses() {
        Host host = Host.boot(line -> {}, false);
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer player = host.player();
        EmberThroneRunRecords.recordClear(player, 0, true);
        host.act("/fwthrone");
        host.tick(2);
        // The lobby's actions: create a room on the bottom row, visit the throne on the row above it.
        host.act("click 21 " + (mc.f_91080_.f_96544_ - 23 - 14));
        host.tick(2);
        assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
        host.key("ESCAPE");
        // The visitor stands 20 blocks south of the throne room's centre.
        BlockPos center = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_() - 20);
        BlockPos other = center.m_7918_(300, 0, 0);
        TrainingGroundManager.createCourt(player.m_284548_(), UUID.randomUUID(), other);
        host.useOn(TrainingGroundManager.consolePosition(other));
        host.tick(2);
        assertNull(mc.f_91080_);
        host.useOn(TrainingGroundManager.consolePosition(center));
        host.tick(2);
        assertInstanceOf(TrainingDummyScreen.class, mc.f_91080_);
        mc.m_91152_(null);
    }
}
