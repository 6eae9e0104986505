package com.example.mymod.kingarmor.boss.training;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Names the source of the damage a player deals while a scope is open, and marks spawned
 * entities (such as lightning bolts) with the source they count under. TrainingDamageNames reads
 * both.
 */
public final class TrainingDamageContext {
    private static final String MARK = "fantasyweapons:training_source";
    private static final Map<UUID, Deque<String>> OPEN = new HashMap<>();

    private TrainingDamageContext() {}

    /** Opens a scope; nested scopes stack and the innermost names the damage. */
    public static Scope push(Player player, String sourceId) {
        if (player == null || sourceId == null || sourceId.isBlank()) {
            return () -> {};
        }
        UUID id = player.m_20148_();
        OPEN.computeIfAbsent(id, key -> new ArrayDeque<>()).push(sourceId);
        return () -> {
            Deque<String> stack = OPEN.get(id);
            if (stack == null) return;
            stack.poll();
            if (stack.isEmpty()) OPEN.remove(id);
        };
    }

    /** The innermost open source of this player, or "" when none is open. */
    public static String current(UUID playerId) {
        Deque<String> stack = OPEN.get(playerId);
        String top = stack == null ? null : stack.peek();
        return top == null ? "" : top;
    }

    public static void markEntity(Entity entity, String sourceId) {
        if (entity == null || sourceId == null) return;
        entity.getPersistentData().m_128359_(MARK, sourceId);
    }

    /** The mark set by markEntity, or "" for null or unmarked entities. */
    public static String markedEntitySource(Entity entity) {
        if (entity == null) return "";
        return entity.getPersistentData().m_128461_(MARK);
    }

    /** Closes a scope opened by push; closing never throws. */
    @FunctionalInterface
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
