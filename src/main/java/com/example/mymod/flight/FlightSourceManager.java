package com.example.mymod.flight;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Decides a player's may-fly from the flight sources that hold for them. Flight the manager gave
 * is taken back when no source grants it any more, unless the game mode allows flight anyway;
 * flight it did not give is left alone.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlightSourceManager {
    private static final Map<UUID, Map<String, FlightSource>> SOURCES = new HashMap<>();
    /**
     * Set on a player whose may-fly this manager switched on; kept with the player, so a grant
     * outlives a relog or a restart and is taken back at the next tick.
     */
    private static final String GRANTED = "fantasyweapons:flight_granted";

    private FlightSourceManager() {
    }

    public static void register(ServerPlayer player, FlightSource source) {
        SOURCES.computeIfAbsent(player.m_20148_(), id -> new LinkedHashMap<>()).put(source.id(), source);
    }

    public static void remove(ServerPlayer player, String sourceId) {
        Map<String, FlightSource> sources = SOURCES.get(player.m_20148_());
        if (sources != null) {
            sources.remove(sourceId);
            if (sources.isEmpty()) {
                SOURCES.remove(player.m_20148_());
            }
        }
    }

    /** Drops the sources that no longer hold, then grants or takes back flight. */
    public static void reconcile(ServerPlayer player) {
        UUID id = player.m_20148_();
        Map<String, FlightSource> sources = SOURCES.get(id);
        boolean grants = false;
        if (sources != null) {
            sources.values().removeIf(source -> !source.isStillValid(player));
            grants = sources.values().stream().anyMatch(FlightSource::grantsMayfly);
            if (sources.isEmpty()) {
                SOURCES.remove(id);
            }
        }
        if (grants) {
            if (!player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.getPersistentData().m_128379_(GRANTED, true);
                player.m_6885_();
            }
            return;
        }
        if (player.getPersistentData().m_128471_(GRANTED) && !player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
        player.getPersistentData().m_128473_(GRANTED);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && (SOURCES.containsKey(player.m_20148_()) || player.getPersistentData().m_128471_(GRANTED))) {
            reconcile(player);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SOURCES.remove(event.getEntity().m_20148_());
    }
}
