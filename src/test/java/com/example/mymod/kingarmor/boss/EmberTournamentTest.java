/*
 * Plays tournaments through the SERIES action. The first test picks a best of three with first
 * value 0. It records every stage change, sampled each 20 ticks, until the tournament ends, then
 * checks the stages passed, the hall history and a subtitles file. The second test picks a best of
 * five with first value 1 and decides each round with knockOut. knockOut waits for a BOUT, kills
 * every unit on the losing roster side and waits out the after-show.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaActionPacket.Action;
import com.example.mymod.networking.EmberTournamentPacket;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class EmberTournamentTest {
    @Test
    void aBestOfThreeRunsItsStagesToAChampionInTheHallAndItsBoutsAreCalled() throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        // The next fan number is read before the series, and the hall's third entry must equal it
        // afterwards.
        int before = EmberArenaFans.nextNumber(host.server());
        EmberArena.handle(owner, new EmberArenaActionPacket(Action.SERIES, 0, 1, net.minecraft.world.phys.Vec3.f_82478_, 0F, owner.m_20148_(), ""));
        assertTrue(EmberTournament.active());
        List<EmberArenaKinds.Stage> stages = new ArrayList<>();
        // The loop is capped at 40000 ticks, so a stuck tournament fails with the stages seen in
        // the message instead of hanging.
        for (int ticks = 0; EmberTournament.active() && ticks < 40000; ticks += 20) {
            EmberArenaKinds.Stage stage = EmberTournament.packet().stage();
            // A stage is appended only when it differs from the last one, so the list keeps the
            // order of changes.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) stages.add(stage);
            host.tick(20);
        }
        assertFalse(EmberTournament.active(), stages::toString);
        assertTrue(stages.containsAll(List.of(EmberArenaKinds.Stage.OPENING, EmberArenaKinds.Stage.DRAW, EmberArenaKinds.Stage.BOUT,
                EmberArenaKinds.Stage.AFTER, EmberArenaKinds.Stage.CLOSING)), stages::toString);
        int[] hall = EmberArenaFans.history(host.server());
        assertEquals(before, hall[2]);
        assertTrue(hall[0] == 0 || hall[0] == 1);
        // The broadcast's subtitles: each line said, under its speaker.
        java.nio.file.Path dir = java.nio.file.Path.of("run", "fantasyweapons-arena");
        // Reads the file whose path sorts last in the run/fantasyweapons-arena directory.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            String said = java.nio.file.Files.readString(files.max(java.util.Comparator.naturalOrder()).orElseThrow());
            assertTrue(said.contains("arena.fantasyweapons.cast.bout."), said);
        }
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }

    @Test
    void aBestOfFiveNeedsThreeWinsSoTwoAllPlaysOn() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        EmberArena.handle(owner, new EmberArenaActionPacket(Action.SERIES, 1, 1, net.minecraft.world.phys.Vec3.f_82478_, 0F, owner.m_20148_(), ""));
        assertEquals(3, EmberTournament.packet().winsNeeded());
        assertEquals(5, EmberTournament.packet().rules().size());
        // For winners 0, 1, 0, 1 the losers passed are 1, 0, 1, 0, which leaves two wins each.
        for (int winner : new int[] {0, 1, 0, 1}) knockOut(host, 1 - winner);
        // 2:2 is not decided: the fifth round is drawn.
        assertEquals(EmberArenaKinds.Stage.INTERMISSION, EmberTournament.packet().stage());
        // Knocking out side 1 gives side 0 its third win, so the series ends 3:2 with side 0 as
        // champion.
        knockOut(host, 1);
        EmberTournamentPacket decided = EmberTournament.packet();
        assertEquals(3, decided.winsLeft());
        assertEquals(2, decided.winsRight());
        assertEquals(0, decided.champion());
        assertTrue(decided.stage() == EmberArenaKinds.Stage.HIGHLIGHTS || decided.stage() == EmberArenaKinds.Stage.CLOSING, decided.stage()::toString);
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }

    /** Waits for the next bout, fells every unit of the losing side there and lets the round's after-show run. */
    private static void knockOut(Host host, int loser) {
        // Waits up to 4000 ticks for BOUT, then asserts it, so a bout that never comes fails here.
        for (int ticks = 0; EmberTournament.packet().stage() != EmberArenaKinds.Stage.BOUT && ticks < 4000; ticks++) host.tick(1);
        assertEquals(EmberArenaKinds.Stage.BOUT, EmberTournament.packet().stage());
        // Every entity from the arena level's m_8583_ is checked, and only those whose roster side
        // is the loser are killed.
        for (net.minecraft.world.entity.Entity unit : EmberArena.arenaLevel().m_8583_())
            if (EmberArena.rosterSide(unit.m_20148_()) == loser) unit.m_6074_();
        // Ticks until the stage leaves BOUT, for at most 400 ticks, then AFTER_TICKS more for the
        // after-show.
        for (int ticks = 0; EmberTournament.packet().stage() == EmberArenaKinds.Stage.BOUT && ticks < 400; ticks++) host.tick(1);
        host.tick(EmberTournament.AFTER_TICKS);
    }
}
