package com.example.mymod.networking;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers the last value sent to each player on each named channel, so a sync is sent only when
 * it changes. A player's entries are dropped on logout, so the next login sends everything again.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PlayerSyncTracker {

    private static final Map<UUID, Map<String, Object>> LAST = new ConcurrentHashMap<>();

    private PlayerSyncTracker() {}

    /** True (and remembered) when value differs from the last one recorded for this player and channel. */
    public static boolean changed(UUID player, String channel, Object value) {
        Map<String, Object> channels = LAST.computeIfAbsent(player, ignored -> new HashMap<>());
        if (channels.containsKey(channel) && Objects.equals(channels.get(channel), value)) return false;
        channels.put(channel, value);
        return true;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // What was sent went to the clients of a server that is gone.
        LAST.clear();
    }
}
