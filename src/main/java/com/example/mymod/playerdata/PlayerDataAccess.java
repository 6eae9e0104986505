package com.example.mymod.playerdata;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

/** Reads and changes a player's {@link PlayerData}, on either side. */
public final class PlayerDataAccess {
    /** Players whose data changed and must be sent to the clients. */
    private static final Set<UUID> PENDING_SYNC = new LinkedHashSet<>();

    private PlayerDataAccess() {
    }

    public static LazyOptional<PlayerData> get(Player player) {
        return player == null ? LazyOptional.empty() : player.getCapability(PlayerDataProvider.CAPABILITY);
    }

    /**
     * Applies a change; with {@code sync} a server player's data is sent to that player and to
     * everyone tracking them at the end of the tick.
     */
    public static void update(Player player, Consumer<PlayerData> change, boolean sync) {
        get(player).ifPresent(data -> {
            change.accept(data);
            if (sync && player instanceof ServerPlayer) {
                PENDING_SYNC.add(player.m_20148_());
            }
        });
    }

    /** Marks a player's data to be sent to the clients. */
    public static void requestSync(ServerPlayer player) {
        PENDING_SYNC.add(player.m_20148_());
    }

    /** Hands over the players waiting for a sync and forgets them. */
    public static Set<UUID> takePendingSync() {
        Set<UUID> taken = new LinkedHashSet<>(PENDING_SYNC);
        PENDING_SYNC.clear();
        return taken;
    }
}
