package com.example.mymod.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Runs server-side work a number of server ticks later, at the end of that tick.
 *
 * <p>A delay of 1 runs at the end of the next server tick; a delay of 0 or less is treated as 1.
 * Tasks due on the same tick run in the order they were scheduled. A task scheduled under a scope
 * (an encounter id) is dropped when that scope is closed. Pending tasks do not survive a server
 * stop.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Insertion order, so tasks due on the same tick keep their scheduling order. */
    private static final List<Task> TASKS = new ArrayList<>();
    /** The tasks of the pass that is running, so closing a scope reaches them too. */
    private static final List<Task> RUNNING = new ArrayList<>();
    /** Server ticks counted since the scheduler was loaded. */
    private static long tick;

    private DelayedTaskScheduler() {
    }

    public static void scheduleTask(long delayTicks, Runnable task) {
        scheduleTask(null, delayTicks, task);
    }

    /** Schedules a task that {@link #closeScope} drops if it has not run yet. */
    public static void scheduleTask(UUID scope, long delayTicks, Runnable task) {
        TASKS.add(new Task(scope, tick + Math.max(1L, delayTicks), task));
    }

    /** Drops every pending task of this scope. */
    public static void closeScope(UUID scope) {
        if (scope == null) {
            return;
        }
        for (Task task : RUNNING) {
            if (scope.equals(task.scope)) {
                task.cancelled = true;
            }
        }
        TASKS.removeIf(task -> scope.equals(task.scope));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick++;
        // The due tasks are picked before any runs, so a task scheduled by another never runs in
        // the same pass.
        RUNNING.clear();
        for (Task task : TASKS) {
            if (task.dueAt <= tick) {
                RUNNING.add(task);
            }
        }
        TASKS.removeAll(RUNNING);
        for (Task task : List.copyOf(RUNNING)) {
            // A scope closed by an earlier task of this pass drops the rest of its tasks.
            if (task.cancelled) {
                continue;
            }
            try {
                task.work.run();
            } catch (RuntimeException e) {
                // One failing task must not stop the others due on this tick.
                LOGGER.error("Delayed task failed", e);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
    }

    private static final class Task {
        private final UUID scope;
        private final long dueAt;
        private final Runnable work;
        private boolean cancelled;

        private Task(UUID scope, long dueAt, Runnable work) {
            this.scope = scope;
            this.dueAt = dueAt;
            this.work = work;
        }
    }
}
