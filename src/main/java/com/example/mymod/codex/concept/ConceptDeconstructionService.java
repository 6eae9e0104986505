package com.example.mymod.codex.concept;

import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.entity.player.Player;

/**
 * Reads a player's concept attunements: each deconstructed entry has a level
 * (0 to 6), and each attunement up to that level can be switched on or off.
 * Works on both sides, as player data is synced to its client.
 */
public final class ConceptDeconstructionService {

    /** What the codex asks of an entry's concept. */
    public enum Action {
        /** Consumes one ingredient and raises the level by one. */
        FUSE,
        /** Switches one attunement on or off. */
        TOGGLE
    }

    private ConceptDeconstructionService() {
    }

    /** The entry's attunement level, 0 when never fused or without player data. */
    public static int level(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getConceptAttunementLevel(entryId))
                .orElse(0);
    }

    /** Whether attunement {@code attunement} of the entry is reached and switched on. */
    public static boolean active(Player player, String entryId, int attunement) {
        return attunement >= 1 && PlayerDataAccess.get(player).resolve()
                .map(data -> attunement <= data.getConceptAttunementLevel(entryId)
                        && data.isConceptAttunementEnabled(entryId, attunement))
                .orElse(false);
    }

    /** How many of attunements 1 to {@code upTo} are active. */
    public static int activeCount(Player player, String entryId, int upTo) {
        int count = 0;
        for (int attunement = 1; attunement <= upTo; attunement++) {
            if (active(player, entryId, attunement)) count++;
        }
        return count;
    }
}
