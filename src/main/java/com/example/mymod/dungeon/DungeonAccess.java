package com.example.mymod.dungeon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/** The dungeons that hold players, each known by its id, and who is inside them. */
public final class DungeonAccess {
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    private DungeonAccess() {
    }

    /**
     * How a dungeon answers: whether a player is inside it, and the id of the encounter the player
     * is in there, if any.
     */
    public record Provider(Predicate<UUID> inside, Function<UUID, Optional<UUID>> encounterId) {
    }

    /** Registers (or replaces) the dungeon with this id. */
    public static void register(String dungeonId, Provider provider) {
        PROVIDERS.put(dungeonId, provider);
    }

    static Map<String, Provider> providers() {
        return PROVIDERS;
    }
}
