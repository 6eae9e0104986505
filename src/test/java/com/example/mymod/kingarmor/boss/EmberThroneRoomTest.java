/*
 * Walks an EmberThroneRoom through its access settings, its state and its member limit using bare
 * UUIDs, with no host booted.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class EmberThroneRoomTest {
    @Test
    void accessDecidesWhoMayJoinAndOnlyAGatheringRoomWithSpaceTakesMembers() {
        UUID owner = UUID.randomUUID();
        UUID invited = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        EmberThroneRoom room = new EmberThroneRoom(UUID.randomUUID(), owner, "Owner", 0L);
        room.invitedPlayers.add(invited);
        assertTrue(room.canJoin(stranger));
        // Each next() moves access on one setting. After the first, a stranger is refused but the
        // invited player is not. After the second, the invited player is refused too.
        room.access = room.access.next();
        assertFalse(room.canJoin(stranger));
        assertTrue(room.canJoin(invited));
        room.access = room.access.next();
        assertFalse(room.canJoin(invited));
        room.access = room.access.next();
        // A room IN_BATTLE refuses joins, whatever its access.
        room.state = EmberThroneRoomState.IN_BATTLE;
        assertFalse(room.canJoin(stranger));
        room.state = EmberThroneRoomState.PREPARING;
        // Adds MAX_MEMBERS - 1 members to a PREPARING room, which the test expects to leave no
        // space for the stranger.
        for (int i = 1; i < EmberThroneRoom.MAX_MEMBERS; i++) {
            UUID member = UUID.randomUUID();
            room.members.put(member, new EmberThroneRoom.Member(member, "m" + i, false, true));
        }
        assertFalse(room.canJoin(stranger));
    }
}
