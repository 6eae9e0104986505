package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Ember Arena's gate and its saved presets. Operators are let in on request. Everyone else
 * is asked for a password; no password is defined, so every attempt is refused and counts toward
 * a lock-out.
 */
public final class EmberArenaAccess extends SavedData {
    private static final String DATA_NAME = "fantasyweapons_ember_arena_presets";
    /** Refused attempts before a player is locked out, and how long the lock-out lasts. */
    static final int MAX_ATTEMPTS = 5;
    static final long LOCKOUT_MILLIS = 10L * 60L * 1000L;
    static final int PRESET_SLOTS = 3;

    private static final Map<UUID, Attempts> ATTEMPTS = new HashMap<>();
    private final CompoundTag[] presets = new CompoundTag[PRESET_SLOTS];

    private static final class Attempts {
        int failures;
        long lockedUntil;
    }

    /** Operators (level 2). */
    public static boolean allowed(ServerPlayer player) {
        return player.m_20310_(2);
    }

    public static boolean locked(ServerPlayer player) {
        Attempts attempts = ATTEMPTS.get(player.m_20148_());
        if (attempts == null || attempts.lockedUntil == 0L) return false;
        if (System.currentTimeMillis() < attempts.lockedUntil) return true;
        // the lock-out has run out: the count starts over
        ATTEMPTS.remove(player.m_20148_());
        return false;
    }

    /**
     * Checks a password. There is none, so this never unlocks: the attempt is counted and the
     * player is locked out after MAX_ATTEMPTS refusals.
     */
    public static boolean tryUnlock(ServerPlayer player, String text) {
        if (locked(player)) return false;
        Attempts attempts = ATTEMPTS.computeIfAbsent(player.m_20148_(), id -> new Attempts());
        attempts.failures++;
        if (attempts.failures >= MAX_ATTEMPTS) {
            attempts.lockedUntil = System.currentTimeMillis() + LOCKOUT_MILLIS;
        }
        return false;
    }

    // ===== Presets ================================================================

    private static EmberArenaAccess get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(EmberArenaAccess::load, EmberArenaAccess::new, DATA_NAME);
    }

    private static EmberArenaAccess load(CompoundTag tag) {
        EmberArenaAccess data = new EmberArenaAccess();
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            if (tag.m_128441_("slot" + slot)) data.presets[slot] = tag.m_128469_("slot" + slot).m_6426_();
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            if (presets[slot] != null) tag.m_128365_("slot" + slot, presets[slot].m_6426_());
        }
        return tag;
    }

    public static void savePreset(MinecraftServer server, int slot, CompoundTag preset) {
        if (slot < 0 || slot >= PRESET_SLOTS || preset == null) return;
        EmberArenaAccess data = get(server);
        data.presets[slot] = preset.m_6426_();
        data.m_77762_();
    }

    /** A copy of the preset in a slot, or null when the slot is empty. */
    public static CompoundTag preset(MinecraftServer server, int slot) {
        if (slot < 0 || slot >= PRESET_SLOTS) return null;
        CompoundTag preset = get(server).presets[slot];
        return preset == null ? null : preset.m_6426_();
    }

    /** Bit n is set when slot n holds a preset. */
    public static int presetMask(MinecraftServer server) {
        EmberArenaAccess data = get(server);
        int mask = 0;
        for (int slot = 0; slot < PRESET_SLOTS; slot++) {
            if (data.presets[slot] != null) mask |= 1 << slot;
        }
        return mask;
    }
}
