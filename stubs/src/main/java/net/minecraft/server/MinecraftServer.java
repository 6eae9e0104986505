// Stand-in for Minecraft's MinecraftServer: its levels, players and tick count.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final boolean hardcore;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;

    public MinecraftServer(boolean hardcore) { this.hardcore = hardcore; }

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }
    /** overworld */ public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    /** getLevel */ public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /** getAllLevels */ public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** getPlayerList */ public PlayerList m_6846_() { return playerList; }
    /** getTickCount */ public int m_129921_() { return tickCount; }
    /** getAdvancements */ public ServerAdvancementManager m_129889_() { return advancements; }
    /** isHardcore */ public boolean m_7035_() { return hardcore; }
    public void countTick() { tickCount++; }
}
