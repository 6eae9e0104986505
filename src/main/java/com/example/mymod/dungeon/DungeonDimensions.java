package com.example.mymod.dungeon;

import net.minecraft.world.level.Level;

/** The mod's own dimensions (the Ember Throne arena, the gentleman's court) are dungeons. */
public final class DungeonDimensions {
    private static final String NAMESPACE = "fantasyweapons";

    private DungeonDimensions() {
    }

    public static boolean isDungeon(Level level) {
        return level != null && NAMESPACE.equals(level.m_46472_().m_135782_().m_135827_());
    }
}
