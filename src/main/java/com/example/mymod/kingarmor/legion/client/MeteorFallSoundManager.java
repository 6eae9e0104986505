package com.example.mymod.kingarmor.legion.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * The falling-blade sound of each meteor cast: it starts when a cast reports active and follows
 * the blade (its entity, else the last reported position) until the cast reports it stopped.
 */
public final class MeteorFallSoundManager {
    /** A sounding cast: the entity its sound follows and where it was last heard. */
    public record Voice(int fallingBladeId, Vec3 at) {}

    private static final Map<UUID, Voice> ACTIVE = new HashMap<>();

    private MeteorFallSoundManager() {}

    public static void update(UUID castId, int fallingBladeId, boolean active, double x, double y, double z) {
        if (active) ACTIVE.put(castId, new Voice(fallingBladeId, new Vec3(x, y, z)));
        else ACTIVE.remove(castId);
    }

    public static Map<UUID, Voice> active() {
        return ACTIVE;
    }
}
