package com.example.mymod.Divine.watcherhelmet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GazeCommandTest {
    @Test
    void anOperatorSetsTheLevelAndShowsAnEchoThatTheDirectorRunsToItsEnd() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.command("fwgaze level 30");
        host.tick(1);
        assertEquals(30, GazeDirector.level());
        host.command("fwgaze show echo");
        host.tick(1);
        assertTrue(GazeSounds.echoing, "the forced echo runs");
        // An echo with no step to repeat lasts under 500 ticks.
        host.tick(500);
        assertFalse(GazeSounds.echoing);
    }

    @Test
    void aShownStareTakesTheCowInView() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.act("summon minecraft:cow 0.5 64 6.5");
        host.tick(1);
        host.command("fwgaze show stare");
        host.tick(1);
        assertFalse(out.stream().anyMatch(line -> line.contains("cannot happen here")), "the cow is in his line of sight");
    }

    @Test
    void aPlayerWithoutPermissionIsRefused() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.permission(0);
        assertEquals(0, host.command("fwgaze level 50"));
        host.tick(1);
        assertEquals(0, GazeDirector.level());
    }

    @Test
    void aGlimpsedFigureStandsOnTheServersFloorAndVanishesWhenLookedAt() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) host.level().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        }
        host.tick(1);
        host.command("fwgaze show glimpse");
        host.tick(20);
        assertTrue(GazeFigure.shown(), "the figure stands aside, out of view");
        ServerPlayer player = host.player();
        Vec3 to = GazeFigure.head().m_82546_(player.m_146892_());
        player.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
        player.m_146926_((float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_))));
        host.tick(2);
        assertFalse(GazeFigure.shown());
    }
}
