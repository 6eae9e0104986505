/*
 * Covers arena entry and exit. The /fwarena command takes the owner into the level added under
 * NewKingArena.DIMENSION. LEAVE or a relog returns him to the Level.f_46428_ dimension at the
 * coordinate he left from, and after a relog the two ability flags are cleared on both the server
 * player and the local player. A fresh Host.boot clears the client's arena state. A guest joins by
 * command only while invited. Repeated wrong passwords end in a lockout, and START needs fighters
 * on both sides.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class EmberArenaTest {
    @Test
    void theOwnerWalksInOnRequestAndLeavesBackToWhereHeStood() {
        Host host = Host.boot(line -> {}, false);
        // The arena level is created and added by hand before /fwarena, so the owner's level can
        // be compared with it.
        ServerLevel arena = new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess());
        host.server().addLevel(arena);
        ServerPlayer owner = host.player();
        // The value of m_20185_ is recorded before entering and must match to within 1e-6 after
        // leaving.
        double x = owner.m_20185_();
        host.act("/fwarena");
        assertTrue(EmberArena.isPresent(owner.m_20148_()));
        assertEquals(arena, owner.m_9236_());
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LEAVE));
        assertFalse(EmberArena.isPresent(owner.m_20148_()));
        assertEquals(Level.f_46428_, owner.m_9236_().m_46472_());
        assertEquals(x, owner.m_20185_(), 1.0e-6);
    }

    @Test
    void loggingOutInsideBringsTheOwnerBackToWhereHeStoodAtTheNextLoginWithNoArenaFlight() {
        Host host = Host.boot(line -> {}, false);
        host.server().addLevel(new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess()));
        ServerPlayer owner = host.player();
        double x = owner.m_20185_();
        host.act("/fwarena");
        // Inside the arena the first ability flag is set. After the relog, both flags must be
        // clear on the server player and on the local client's player.
        assertTrue(owner.m_150110_().f_35936_);
        host.act("relog");
        assertFalse(EmberArena.isPresent(owner.m_20148_()));
        assertEquals(Level.f_46428_, owner.m_9236_().m_46472_());
        assertEquals(x, owner.m_20185_(), 1.0e-6);
        assertFalse(owner.m_150110_().f_35936_ || owner.m_150110_().f_35935_);
        assertFalse(host.localPlayer().m_150110_().f_35936_ || host.localPlayer().m_150110_().f_35935_);
    }

    @Test
    void quittingTheWorldInsideLeavesTheClientOutsideTheArenaInTheNext() {
        Host host = Host.boot(line -> {}, false);
        host.act("/fwarena");
        host.tick(2);
        assertNotNull(EmberArenaClient.state());
        // After a second boot, the client must begin with no arena state.
        Host.boot(line -> {}, false);
        assertNull(EmberArenaClient.state());
    }

    @Test
    void anInvitedPlayerWalksInByCommandUntilTheInviteIsRevoked() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        host.server().addLevel(new ServerLevel(host.server(), NewKingArena.DIMENSION, new LevelData(false), new RegistryAccess()));
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
        ServerPlayer guest = host.join("Alex");
        EmberArena.handle(owner, EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.INVITE, guest.m_20148_(), EmberArenaKinds.Role.WATCHER.ordinal()));
        // The invite shows in the guest's own chat, prefixed with his name and carrying the
        // watcher key.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[Alex] [chat] message.fantasyweapons.ember_arena.invite.watcher")), lines::toString);
        host.act("as Alex /fwarena join");
        assertTrue(EmberArena.isPresent(guest.m_20148_()));

        EmberArena.handle(owner, EmberArenaActionPacket.subject(EmberArenaActionPacket.Action.REVOKE, guest.m_20148_(), 0));
        assertFalse(EmberArena.isPresent(guest.m_20148_()));
        // After the revoke, the same command is refused with not_invited.
        host.act("as Alex /fwarena join");
        assertTrue(lines.contains("[Alex] [chat] message.fantasyweapons.ember_arena.not_invited"), lines::toString);
    }

    @Test
    void aGuestIsRefusedEveryPasswordUntilLockedOutAndStaysOutside() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer guest = new ServerPlayer(host.server(), host.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        host.level().m_7967_(guest);
        host.server().m_6846_().add(guest);
        // Each of the MAX_ATTEMPTS guesses but the last is answered wrong, and the last is already
        // answered locked. The REQUEST that follows is also locked, giving MAX_ATTEMPTS + 1
        // messages. If MAX_ATTEMPTS were 3, the messages would be wrong, wrong, locked, locked.
        for (int attempt = 0; attempt < EmberArenaAccess.MAX_ATTEMPTS; attempt++) {
            EmberArena.handle(guest, EmberArenaActionPacket.unlock("guess" + attempt));
        }
        EmberArena.handle(guest, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
        // Only arena message keys are kept, so other output cannot shift the indices checked
        // below.
        List<String> told = lines.stream().filter(line -> line.contains("message.fantasyweapons.ember_arena.")).toList();
        assertEquals(EmberArenaAccess.MAX_ATTEMPTS + 1, told.size());
        for (int i = 0; i < EmberArenaAccess.MAX_ATTEMPTS - 1; i++) assertTrue(told.get(i).endsWith("ember_arena.wrong"), told.get(i));
        assertTrue(told.get(EmberArenaAccess.MAX_ATTEMPTS - 1).endsWith("ember_arena.locked"));
        assertTrue(told.get(EmberArenaAccess.MAX_ATTEMPTS).endsWith("ember_arena.locked"));
        assertFalse(EmberArena.isPresent(guest.m_20148_()));
    }

    @Test
    void aBoutStartsOnlyWithBothSidesAndLeavesItsCountdownToFight() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REQUEST));
        net.minecraft.world.phys.Vec3 at = owner.m_20182_();
        EmberArena.handle(owner, EmberArenaActionPacket.place(0, 0, at.m_82520_(-4, 0, 0), 0F));
        // With only the left side placed, START is refused with need_both.
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("ember_arena.need_both")), lines::toString);
        EmberArena.handle(owner, EmberArenaActionPacket.place(1, 0, at.m_82520_(4, 0, 0), 0F));
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.START));
        // 400 ticks cover the countdown and leave the fighters time to meet. Any hurt or death
        // line in the output passes the check.
        host.tick(400);
        assertTrue(lines.stream().anyMatch(l -> l.contains("[hurt]") || l.contains("[death]")), "the fighters never met");
        EmberArena.handle(owner, EmberArenaActionPacket.of(EmberArenaActionPacket.Action.LEAVE));
        host.tick(2);
    }
}
