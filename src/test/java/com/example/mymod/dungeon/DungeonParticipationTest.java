/*
 * Registers a test dungeon whose provider counts one UUID as inside, then checks that
 * DungeonParticipation reports that player busy for another dungeon id, not for their own, and not
 * a fresh UUID.
 */
package com.example.mymod.dungeon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DungeonParticipationTest {
    @Test
    void aPlayerInsideOneDungeonIsBusyForEveryOther() {
        UUID inside = UUID.randomUUID();
        DungeonAccess.register("test:crypt", new DungeonAccess.Provider(inside::equals, id -> Optional.empty()));
        assertTrue(DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", inside));
        assertFalse(DungeonParticipation.occupiedElsewhere("test:crypt", inside));
        assertFalse(DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", UUID.randomUUID()));
    }
}
