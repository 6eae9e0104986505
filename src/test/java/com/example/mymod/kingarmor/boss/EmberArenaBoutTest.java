/*
 * Runs whole arena bouts through EmberArena.handle, sending action packets in the order the arena
 * expects: REQUEST first, then placements, settings and START, and finally LEAVE followed by two
 * ticks. The first test pits a king against a soldier with slow motion and replay on, and it
 * samples EmberArenaTime each tick. The second freezes both sides with an ArenaTimeStop hold. The
 * third stages a timed bout and has it decided by the health left on each side.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaActionPacket.Action;
import com.example.mymod.networking.EmberArenaStatsPacket;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EmberArenaBoutTest {
    @Test
    void aKnockoutFeedsTheStatsSlowsTheFallAndFreezesForItsReplay() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        Vec3 at = owner.m_20182_();
        EmberArena.handle(owner, EmberArenaActionPacket.place(0, EmberArenaKinds.Unit.KING.ordinal(), at.m_82520_(-3, 0, 0), 0F));
        EmberArena.handle(owner, EmberArenaActionPacket.place(1, EmberArenaKinds.Unit.YUESHEN_SOLDIER.ordinal(), at.m_82520_(3, 0, 0), 0F));
        // INTENSITY.length - 1 selects the last entry of the intensity table.
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.INTENSITY, EmberArenaKinds.INTENSITY.length - 1, 0));
        for (EmberArenaKinds.Option option : List.of(EmberArenaKinds.Option.SLOW_MOTION, EmberArenaKinds.Option.REPLAY))
            EmberArena.handle(owner, EmberArenaActionPacket.of(Action.OPTION, option.ordinal(), 1));
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.START));
        // slowest keeps the longest simulated tick seen while EmberArenaTime is active, and frozen
        // keeps the longest seen while it is not. A plain tick is 50 ms, so a slowest value above
        // 50 shows that slow motion happened.
        long slowest = 0, frozen = 0;
        int ticks = 0;
        boolean fought = false;
        // The loop runs until the bout has both started and stopped. It is capped at 3000 ticks,
        // so a bout that never ends fails on the assertion below instead of hanging.
        while (ticks < 3000 && !(fought && !EmberArena.fighting())) {
            host.tick(1);
            ticks++;
            fought |= EmberArena.fighting();
            long ms = EmberArenaTime.tickMillis(50);
            if (EmberArenaTime.active()) slowest = Math.max(slowest, ms);
            else frozen = Math.max(frozen, ms);
        }
        assertTrue(fought && !EmberArena.fighting(), "the bout never ended");
        // Side 0 is where the king was placed, so its row carries the king's kill, damage and
        // skills.
        EmberArenaStatsPacket.RowView king = EmberArenaStats.packet().rows().stream().filter(row -> row.side() == 0).findFirst().orElseThrow();
        assertEquals(1, king.kills());
        assertTrue(king.dealt() > 0F && !king.skills().isEmpty(), king::toString);
        assertTrue(EmberArenaFeed.hasBest());
        assertTrue(slowest > 50, "no slow motion at the fall");
        // The freeze outside active time must last longer than twice EmberArenaReplay.STING.
        assertTrue(frozen > 2 * EmberArenaReplay.STING, "no freeze for the replay");
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }

    @Test
    void aHoldOfAllSidesFreezesTheFightersUntilItRunsOut() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        Vec3 at = owner.m_20182_();
        EmberArena.handle(owner, EmberArenaActionPacket.place(0, EmberArenaKinds.Unit.KING.ordinal(), at.m_82520_(-6, 0, 0), 0F));
        EmberArena.handle(owner, EmberArenaActionPacket.place(1, EmberArenaKinds.Unit.KING.ordinal(), at.m_82520_(6, 0, 0), 0F));
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.START));
        // Waits at most 400 ticks for the countdown to turn into fighting, then ten more ticks
        // before the fighters are collected.
        for (int i = 0; i < 400 && !EmberArena.fighting(); i++) host.tick(1);
        host.tick(10);
        List<LivingEntity> fighters = new ArrayList<>(EmberArena.fighters(EmberArenaKinds.Side.LEFT, true));
        fighters.addAll(EmberArena.fighters(EmberArenaKinds.Side.RIGHT, true));
        // The hold lasts 30 ticks over all sides. The 200-tick effect is added after the hold
        // starts, so a fighter that went on ticking would lose some of it within the next 20
        // ticks.
        ArenaTimeStop.hold(EmberArena.arenaLevel(), EmberArena.fieldMiddle(), ArenaTimeStop.ALL, 30);
        for (LivingEntity fighter : fighters) fighter.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200));
        int clock = EmberArena.boutClock();
        host.tick(20);
        for (LivingEntity fighter : fighters) assertEquals(200, fighter.m_21124_(MobEffects.f_19597_).m_19557_(), "a held fighter ticked");
        assertTrue(ArenaTimeStop.any());
        // These 15 ticks bring the total to 35, past the 30-tick hold. The effect must now run
        // down, and the bout clock must have moved past its value at the hold.
        host.tick(15);
        assertFalse(ArenaTimeStop.any());
        assertTrue(fighters.get(0).m_21124_(MobEffects.f_19597_).m_19557_() < 200);
        assertTrue(EmberArena.boutClock() > clock);
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }

    @Test
    void aTimedBoutCountsAFallenFighterWhoseBodyIsGoneAsEmpty() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        EmberArenaKinds.Unit soldier = EmberArenaKinds.Unit.JINJUN_SOLDIER;
        // Two soldiers on the left face one on the right. stageBout returns true once the bout is
        // staged.
        assertTrue(EmberArena.stageBout(List.of(soldier, soldier), List.of(new Vec3(-20, 0, -2), new Vec3(-20, 0, 2)),
                List.of(soldier), List.of(new Vec3(20, 0, 0)), 0, 40, true));
        for (int i = 0; i < 400 && !EmberArena.fighting(); i++) host.tick(1);
        // One left soldier is killed outright. Its missing body must count as an empty fighter,
        // not as a full one.
        EmberArena.fighters(EmberArenaKinds.Side.LEFT, true).get(0).m_6074_();
        LivingEntity right = EmberArena.fighters(EmberArenaKinds.Side.RIGHT, true).get(0);
        // At 70 percent of its maximum, the right side beats the left's half: one soldier at full
        // health and one at none.
        right.m_21153_(right.m_21233_() * 0.7F);
        for (int i = 0; i < 400 && EmberArena.fighting(); i++) host.tick(1);
        // Left has half its health left, one of two fighters, so right wins on time.
        assertEquals(EmberArenaKinds.Side.RIGHT.ordinal(), EmberArenaClient.state().winner());
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }
}
