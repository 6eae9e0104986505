// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * The server argument is dropped here; the game's PlayerList keeps it.
     */
    public PlayerList(MinecraftServer server) { }

    /** getPlayers */ public List<ServerPlayer> m_11314_() { return players; }
    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
    public void add(ServerPlayer p) { players.add(p); }
    public void remove(ServerPlayer p) { players.remove(p); }
}
