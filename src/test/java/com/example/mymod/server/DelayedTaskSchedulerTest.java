package com.example.mymod.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DelayedTaskSchedulerTest {
    @Test
    void taskRunsOnTheServerTickItIsDueAndAClosedScopeDropsItsTasks() {
        Host host = Host.boot(line -> {}, false);
        List<String> ran = new ArrayList<>();
        UUID encounter = UUID.randomUUID();
        DelayedTaskScheduler.scheduleTask(3L, () -> ran.add("plain"));
        DelayedTaskScheduler.scheduleTask(encounter, 2L, () -> ran.add("scoped"));
        host.tick(1);
        DelayedTaskScheduler.closeScope(encounter);
        host.tick(1);
        assertEquals(List.of(), ran);
        host.tick(1);
        assertEquals(List.of("plain"), ran);
    }
}
