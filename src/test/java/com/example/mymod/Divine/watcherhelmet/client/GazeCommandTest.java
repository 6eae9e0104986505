/*
 * Drives the fwgaze command through the host and checks the client-side gaze pieces that respond:
 * GazeDirector's level, GazeSounds' echo, a cow's head override, permission refusal, turn tracking
 * across worlds, and GazeFigure's glimpse. Each test boots its own host, usually ticking once
 * before issuing commands.
 */
package com.example.mymod.Divine.watcherhelmet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class GazeCommandTest {
    @Test
    void anOperatorSetsTheLevelAndShowsAnEchoThatTheDirectorRunsToItsEnd() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.command("fwgaze level 30");
        host.tick(1);
        // The level set by the command reaches the client director after one tick.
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
        Host host = Host.boot(line -> {}, false);
        host.act("summon minecraft:cow 0.5 64 6.5");
        host.tick(1);
        // Takes the first cow found within 8 blocks of the player's bounding box, which is the one
        // just summoned.
        Cow cow = host.level().m_6443_(Cow.class, host.player().m_20191_().m_82400_(8), e -> true).get(0);
        host.command("fwgaze show stare");
        // Past the 30 ticks the gaze eases in over, the cow's head is drawn facing him, back along -z.
        host.tick(31);
        // The render event is posted directly so the head override runs without a real renderer.
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(cow, null, 0F, new PoseStack(), null, 0xF000F0));
        // The head yaw minus 180, wrapped into [-180, 180), must be within 1 degree of 0. For
        // example, a yaw of 179.5 gives -0.5.
        assertEquals(0F, Mth.m_14177_(cow.f_20885_ - 180F), 1F);
    }

    @Test
    void aPlayerWithoutPermissionIsRefused() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        host.tick(1);
        host.permission(0);
        // The refused command returns 0, and the director level stays at its starting 0.
        assertEquals(0, host.command("fwgaze level 50"));
        host.tick(1);
        assertEquals(0, GazeDirector.level());
    }

    @Test
    void aTurnInTheLastWorldIsNotCountedInTheNext() {
        Host host = Host.boot(line -> {}, false);
        host.player().m_146922_(90F);
        host.tick(20);
        // A second host is booted and ticked, and the 90-degree turn made in the first world must
        // not show up there.
        Host.boot(line -> {}, false).tick(1);
        assertEquals(0F, GazeDirector.turnedLately(), 1F);
    }

    @Test
    void aGlimpsedFigureStandsOnTheServersFloorAndVanishesWhenLookedAt() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        for (int x = -40; x <= 40; x++) {
            // Lays an 81 by 81 floor at y=63 so the figure has a server-side floor to stand on.
            for (int z = -40; z <= 40; z++) host.level().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        }
        host.tick(1);
        host.command("fwgaze show glimpse");
        host.tick(20);
        assertTrue(GazeFigure.shown(), "the figure stands aside, out of view");
        ServerPlayer player = host.player();
        Vec3 to = GazeFigure.head().m_82546_(player.m_146892_());
        // Yaw is atan2(-dx, dz) in degrees. For example, a head straight along +z gives 0, and one
        // along +x gives atan2(-1, 0) = -90.
        player.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
        // Pitch is the negated elevation angle, so a head above the eyes gives a negative pitch.
        player.m_146926_((float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_))));
        // Two ticks of looking straight at the figure make it vanish.
        host.tick(2);
        assertFalse(GazeFigure.shown());
    }
}
