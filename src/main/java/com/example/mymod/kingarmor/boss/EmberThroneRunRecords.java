package com.example.mymod.kingarmor.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Ember Throne records, kept in the player's persistent data: clears, the highest
 * malice cleared, solo clears, and the best combat time under each set of conditions.
 */
public final class EmberThroneRunRecords {
    private static final String KEY = "fantasyweapons:ember_throne_records";

    private EmberThroneRunRecords() {}

    /** What a run was fought under, fixed when its timer starts. */
    public record Conditions(boolean hardcore, int difficulty, boolean banner, int malice) {
        /** Runs are only compared with runs under the same conditions. */
        String key() {
            return "best_" + (hardcore ? "hc" : "d" + difficulty) + (banner ? "_banner" : "") + "_m" + malice;
        }
    }

    /** The time of a finished run, the best time under its conditions and whether it set it. */
    public record Result(long elapsedTicks, long bestTicks, boolean newRecord) {}

    private static CompoundTag records(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY)) data.m_128365_(KEY, new CompoundTag());
        return data.m_128469_(KEY);
    }

    /** Compares a finished run with the best one under the same conditions and keeps the faster. */
    public static Result finish(ServerPlayer player, Conditions conditions, long elapsedTicks) {
        CompoundTag records = records(player);
        String key = conditions.key();
        long previous = records.m_128441_(key) ? records.m_128454_(key) : -1L;
        boolean newRecord = previous < 0L || elapsedTicks < previous;
        if (newRecord) records.m_128356_(key, elapsedTicks);
        return new Result(elapsedTicks, newRecord ? elapsedTicks : previous, newRecord);
    }

    /** Counts a clear, the highest malice (0..3) it was won under, and whether it was solo. */
    public static void recordClear(ServerPlayer player, int malice, boolean solo) {
        CompoundTag records = records(player);
        records.m_128405_("clears", records.m_128451_("clears") + 1);
        records.m_128405_("best_malice", Math.max(records.m_128451_("best_malice"), Math.max(0, Math.min(3, malice))));
        if (solo) records.m_128405_("solo_clears", records.m_128451_("solo_clears") + 1);
    }

    public static int clears(ServerPlayer player) {
        return records(player).m_128451_("clears");
    }

    public static int bestMalice(ServerPlayer player) {
        return records(player).m_128451_("best_malice");
    }

    public static boolean soloCleared(ServerPlayer player) {
        return records(player).m_128451_("solo_clears") > 0;
    }
}
