// Stand-in for Minecraft's ClientPacketListener: the client's list of online players and its advancements.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final ClientAdvancements advancements = new ClientAdvancements();

    /** Where the client's typed commands go; the host runs them. */
    public static java.util.function.Consumer<String> commands = command -> {};

    /** sendCommand: a command typed without its slash */ public void m_246623_(String command) { commands.accept(command); }

    public void addPlayer(PlayerInfo info) { players.put(info.getProfile().getId(), info); }
    public void removePlayer(UUID id) { players.remove(id); }

    public ClientAdvancements getAdvancements() { return advancements; }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
}
