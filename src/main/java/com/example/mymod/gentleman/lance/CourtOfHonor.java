package com.example.mymod.gentleman.lance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Court of Honor: a bearer of the lance stands on a raised dais until the court ends. Each
 * court holds its dais (by the dais's UUID) in the world for as long as it lasts.
 */
public final class CourtOfHonor {

    /** Open courts: the bearer's UUID to the dais it holds. */
    private static final Map<UUID, UUID> COURTS = new ConcurrentHashMap<>();

    private CourtOfHonor() {}

    static void open(UUID bearer, UUID dais) {
        COURTS.put(bearer, dais);
    }

    static void close(UUID bearer) {
        COURTS.remove(bearer);
    }

    static boolean inCourt(UUID bearer) {
        return COURTS.containsKey(bearer);
    }

    /** Whether an open court holds this dais. */
    public static boolean held(UUID dais) {
        return COURTS.containsValue(dais);
    }
}
