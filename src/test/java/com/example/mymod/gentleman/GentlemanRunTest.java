/*
 * Plays the Gentleman run through the /fwgentleman command on a test host, reading the phase from
 * GentlemanHud's state and the music from the host's output lines. The out list collects every
 * host line, and heard looks for one track's sound line and then empties the list, so each call
 * sees only what came since the previous one. Tick counts follow the run's schedule, with the
 * battle track 1600 ticks into the defense and the response due by 3530. Further checks cover
 * leaving outside his arena, entry refused during an Ember Throne run, and where leave puts the
 * player.
 */
package com.example.mymod.gentleman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.client.GentlemanHud;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GentlemanRunTest {

    private final List<String> out = new ArrayList<>();

    /** Whether the track started (or, with " stops", stopped) since the last look. */
    private boolean heard(String track) {
        // List.contains compares whole lines, so asking for battle does not match a line for
        // battle stops.
        boolean heard = out.contains("[sound] fantasyweapons:gentleman.music." + track);
        // Emptied even when nothing matched, so asking again for the same track is false until it
        // plays again.
        out.clear();
        return heard;
    }

    private static GentlemanRun.Phase phase() {
        return GentlemanHud.state().phaseValue();
    }

    @Test
    void aRunGoesFromTheDefenseThroughHisCourtAndDuelToHisFall() {
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        host.act("/fwgentleman");
        // 1610 ticks is 10 past the battle cue at 1600, still inside the defense.
        host.tick(1610);
        assertEquals(GentlemanRun.Phase.DEFENSE, phase());
        assertTrue(heard("battle"), "the battle track starts 1600 ticks into the defense");
        // 3530 - 1610 + 50 = 1970 more ticks, ending at tick 3580, 50 past the 3530 mark.
        host.tick(3530 - 1610 + 50);
        assertEquals(GentlemanRun.Phase.RESPONSE, phase());
        assertTrue(heard("answer"));
        GentlemanKnightEntity knight = player.m_284548_().m_6443_(GentlemanKnightEntity.class, new AABB(player.m_20183_()).m_82400_(20), k -> true).get(0);
        // The leap takes 24 ticks and the first sweep strikes at 40: once, for 0.8 of his 20 health.
        assertEquals(4F, player.m_21223_(), 1.0E-4);
        // Two blocks up clears the blade of the later sweeps.
        player.m_6034_(player.m_20185_(), player.m_20186_() + 2, player.m_20189_());
        player.m_21153_(20F);
        // One tick at a time, at most 300, so the loop stops on the first tick the phase leaves
        // RESPONSE.
        for (int i = 0; i < 300 && phase() == GentlemanRun.Phase.RESPONSE; i++) host.tick(1);
        assertEquals(GentlemanRun.Phase.DUEL, phase());
        assertTrue(heard("duel"));
        // 100000 far exceeds his 20 health, so one hit ends the duel and the victory follows on
        // the next tick.
        knight.m_6469_(player.m_269291_().m_269075_(player), 100000F);
        host.tick(1);
        assertEquals(GentlemanRun.Phase.VICTORY, phase());
        assertTrue(AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear"));
        host.tick(400);
        // 400 ticks after the victory the HUD state must no longer be active.
        assertFalse(GentlemanHud.state().active(), "the run ends once the victory's music has faded");
        assertTrue(heard("duel stops"));
    }

    @Test
    void leavingFadesTheMusicAndASecondEntryJoinsTheRun() {
        Host host = Host.boot(out::add, false);
        host.act("/fwgentleman");
        host.tick(1610);
        host.act("/fwgentleman leave");
        host.tick(100);
        assertTrue(heard("battle stops"));
        host.act("/fwgentleman");
        host.tick(1);
        // Joined, not started again: the battle track is already due.
        assertTrue(heard("battle"));
    }

    @Test
    void leaveActsOnlyInHisArenaTheEmberThroneIsNoWayInAndNoCourtHoldsHisResponse() {
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        // Away from his arena, leave must not move the player: x stays at 40.
        host.act("tp 40 64 40");
        host.act("/fwgentleman leave");
        assertEquals(40, player.m_20185_(), 1.0E-6);
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.CREATE, null);
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.TOGGLE_READY, null);
        // Create, ready and start an Ember Throne run so the player is inside that dungeon for the
        // next two commands.
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.START, null);
        host.tick(20);
        host.act("/fwgentleman leave");
        host.act("/fwgentleman");
        // Neither command moved the player out of the Ember Throne dimension; each was answered in
        // chat instead.
        assertEquals(NewKingArena.DIMENSION, player.m_9236_().m_46472_());
        assertTrue(out.contains("[chat] message.fantasyweapons.gentleman.not_in_arena") && out.contains("[chat] message.fantasyweapons.gentleman.busy"), out::toString);
        EmberThroneRoomManager.handle(player, EmberThroneRoomAction.WITHDRAW, null);
        host.act("/fwgentleman");
        // With no one within his court's call, he holds none, and his response waits for it.
        host.act("tp 40 64 40");
        // DEFENSE_TICKS + 20 passes the defense with the player away from his court, and the phase
        // must read RESPONSE.
        host.tick(GentlemanRun.DEFENSE_TICKS + 20);
        assertEquals(GentlemanRun.Phase.RESPONSE, phase());
        host.act("/fwgentleman leave");
        // Leaving from his run puts the player at the point built from host.level().m_220360_().
        assertEquals(Vec3.m_82539_(host.level().m_220360_()), player.m_20182_());
    }
}
