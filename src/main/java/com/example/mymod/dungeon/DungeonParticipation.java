package com.example.mymod.dungeon;

import java.util.Map;
import java.util.UUID;

/** Keeps a player in one dungeon at a time. */
public final class DungeonParticipation {
    private DungeonParticipation() {
    }

    /** Whether the player is inside any registered dungeon other than {@code dungeonId}. */
    public static boolean occupiedElsewhere(String dungeonId, UUID playerId) {
        for (Map.Entry<String, DungeonAccess.Provider> entry : DungeonAccess.providers().entrySet()) {
            if (!entry.getKey().equals(dungeonId) && entry.getValue().inside().test(playerId)) {
                return true;
            }
        }
        return false;
    }
}
