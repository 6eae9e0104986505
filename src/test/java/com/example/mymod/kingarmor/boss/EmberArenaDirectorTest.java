/*
 * Checks the arena's director actions. Saving to preset slot 1 and loading it after CLEAR restores
 * both the roster and the replay option. An invitation decides whether another player may join:
 * the WATCHER role allows entry but no placement, and REVOKE removes both the guest's presence and
 * the invite.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaActionPacket.Action;
import com.mojang.authlib.GameProfile;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EmberArenaDirectorTest {
    @Test
    void aSavedPresetBringsBackTheRosterAndOptionsAfterAClear() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer owner = host.player();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        Vec3 at = owner.m_20182_();
        EmberArena.handle(owner, EmberArenaActionPacket.place(0, 0, at.m_82520_(-4, 0, 0), 0F));
        EmberArena.handle(owner, EmberArenaActionPacket.place(1, 0, at.m_82520_(4, 0, 0), 0F));
        // Saving the opposite of the current replay setting keeps the check after LOAD independent
        // of the default.
        boolean replays = EmberArena.replaysOn();
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.OPTION, EmberArenaKinds.Option.REPLAY.ordinal(), replays ? 0 : 1));
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.SAVE, 1, 0));
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.CLEAR));
        // Flipping the option back after CLEAR means only the preset can make it equal !replays
        // again.
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.OPTION, EmberArenaKinds.Option.REPLAY.ordinal(), replays ? 1 : 0));
        assertEquals(0, EmberArena.fighters(EmberArenaKinds.Side.LEFT, true).size());
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LOAD, 1, 0));
        // On failure the message prints every output line.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("ember_arena.loaded")), lines::toString);
        assertEquals(!replays, EmberArena.replaysOn());
        assertEquals(1, EmberArena.fighters(EmberArenaKinds.Side.LEFT, true).size());
        assertEquals(1, EmberArena.fighters(EmberArenaKinds.Side.RIGHT, true).size());
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }

    @Test
    void anInvitedGuestWalksInAndARevokeSendsHimOut() {
        List<String> lines = new ArrayList<>();
        Host host = Host.boot(lines::add, false);
        ServerPlayer owner = host.player();
        // The guest is built by hand, added to the level and added to the server's m_6846_ list,
        // so that joins and commands can see him.
        ServerPlayer guest = new ServerPlayer(host.server(), host.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        host.level().m_7967_(guest);
        host.server().m_6846_().add(guest);
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.REQUEST));
        assertFalse(EmberArena.join(guest));
        // Without an invite, the join command yields 0 and the output carries the not_invited key.
        assertEquals(0, host.command("fwarena join"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("ember_arena.not_invited")), lines::toString);
        EmberArena.handle(owner, EmberArenaActionPacket.subject(Action.INVITE, guest.m_20148_(), EmberArenaKinds.Role.WATCHER.ordinal()));
        assertTrue(EmberArena.isInvited(guest.m_20148_()));
        assertTrue(lines.stream().anyMatch(l -> l.contains("ember_arena.invite.watcher")), lines::toString);
        assertTrue(EmberArena.join(guest));
        assertTrue(EmberArena.isPresent(guest.m_20148_()));
        // a watcher directs nothing
        EmberArena.handle(guest, EmberArenaActionPacket.place(0, 0, guest.m_20182_(), 0F));
        assertEquals(0, EmberArena.fighters(EmberArenaKinds.Side.LEFT, true).size());
        // REVOKE both sends the guest out and clears his invite.
        EmberArena.handle(owner, EmberArenaActionPacket.subject(Action.REVOKE, guest.m_20148_(), 0));
        assertFalse(EmberArena.isPresent(guest.m_20148_()));
        assertFalse(EmberArena.isInvited(guest.m_20148_()));
        EmberArena.handle(owner, EmberArenaActionPacket.of(Action.LEAVE));
        host.tick(2);
    }
}
