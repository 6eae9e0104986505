package com.example.mymod.doria;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Open grand judgment casts, from their start until the last blast that belongs to them.
 *
 * <p>A cast begun inside the sanctuary is refused as a whole: none of its blasts go off. Every
 * other blast, of a cast or of a plain enhanced trident (no cast id), is checked at its own point
 * against the sanctuary rules.
 */
public final class DoriaGrandJudgmentLedger {
    /** A cast lives at most 80 + 200 ticks and closes 12 after landing; older entries are stale. */
    private static final long MAX_AGE_TICKS = 1200L;
    private static final Map<UUID, Entry> CASTS = new HashMap<>();
    /** The cast begun last, which {@link #markCastInside} refers to. */
    private static UUID lastBegun;

    private DoriaGrandJudgmentLedger() {
    }

    public static void begin(UUID castId, long gameTime) {
        // Entries whose finish never came (a crash mid-cast, a stopped server) are dropped here.
        CASTS.values().removeIf(entry -> gameTime - entry.begunAt > MAX_AGE_TICKS);
        CASTS.put(castId, new Entry(gameTime));
        lastBegun = castId;
    }

    /** Marks the cast just begun as begun inside the sanctuary if its owner stands there. */
    public static void markCastInside(Player owner) {
        Entry entry = lastBegun == null ? null : CASTS.get(lastBegun);
        if (entry != null && DoriaSanctuaryRules.inside(owner)) {
            entry.inside = true;
        }
    }

    public static DoriaSanctuaryRules.Decision checkExplosion(UUID castId, Entity responsible,
                                                              Entity source, ServerLevel level,
                                                              Vec3 at) {
        Entry entry = castId == null ? null : CASTS.get(castId);
        if (entry != null && entry.inside) {
            return DoriaSanctuaryRules.Decision.REFUSE;
        }
        return DoriaSanctuaryRules.checkEntityFromPosition(responsible, level, at, null);
    }

    public static void finish(UUID castId) {
        if (castId != null) {
            CASTS.remove(castId);
        }
    }

    private static final class Entry {
        private final long begunAt;
        private boolean inside;

        private Entry(long begunAt) {
            this.begunAt = begunAt;
        }
    }
}
