package com.example.mymod.kingarmor.legion.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Which legion each guard on the client belongs to, by entity id, as the server reports it. */
public final class ClientLegionIdentityRegistry {
    private static final Map<Integer, UUID> LEGIONS = new HashMap<>();

    private ClientLegionIdentityRegistry() {}

    public static void update(int entityId, UUID legionId, boolean removed) {
        if (removed || legionId == null) LEGIONS.remove(entityId);
        else LEGIONS.put(entityId, legionId);
    }

    /** The legion of an entity, or null. */
    public static UUID legionOf(int entityId) {
        return LEGIONS.get(entityId);
    }
}
