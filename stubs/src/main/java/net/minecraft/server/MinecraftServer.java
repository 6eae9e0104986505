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
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private final net.minecraft.server.packs.resources.ResourceManager resources = new net.minecraft.server.packs.resources.ResourceManager("data");
    /** getCommands */ public net.minecraft.commands.Commands m_129892_() { return commands; }
    /** getResourceManager */ public net.minecraft.server.packs.resources.ResourceManager m_177941_() { return resources; }
    /** getPlayerList */ public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }
    /** getTickCount */ public int m_129921_() { return tickCount; }
    /** getAdvancements */ public ServerAdvancementManager m_129889_() { return advancements; }
    /** isHardcore */ public boolean m_7035_() { return hardcore; }
    /** setDifficulty */ public void m_129827_(net.minecraft.world.Difficulty d, boolean forced) { }
    /**
     * Both setDifficulty methods do nothing here, while Minecraft stores the difficulty in the
     * level data and sends it to players.
     */
    public void setDifficulty(net.minecraft.world.Difficulty d, boolean forced) { m_129827_(d, forced); }
    public void countTick() { tickCount++; }

    private boolean pvp = true;
    /** isPvpAllowed */ public boolean m_129799_() { return pvp; }
    /** setPvpAllowed */ public void m_129997_(boolean allowed) { pvp = allowed; }

    /** Operators and their permission levels, as the ops list holds them. */
    private final Map<java.util.UUID, Integer> ops = new java.util.HashMap<>();
    public void op(com.mojang.authlib.GameProfile profile, int level) { if (level > 0) ops.put(profile.getId(), level); else ops.remove(profile.getId()); }
    /** getProfilePermissions */ public int m_129944_(com.mojang.authlib.GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    /** 0 turns spawn protection off, as on an integrated server; a dedicated server reads spawn-protection. */
    private int spawnProtection;
    public void setSpawnProtection(int radius) { spawnProtection = radius; }
    /** getSpawnProtectionRadius */ public int m_6396_() { return spawnProtection; }
    /** isUnderSpawnProtection: the overworld's spawn square, for players who aren't operators */
    public boolean m_7762_(ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // Minecraft's dedicated server also gives no protection while the ops list is empty, and
        // exempts operators of any level, not just level 2.
        if (!level.m_46472_().equals(Level.f_46428_) || m_6396_() <= 0 || player.m_20310_(2)) return false;
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        return Math.max(Math.abs(pos.m_123341_() - spawn.m_123341_()), Math.abs(pos.m_123343_() - spawn.m_123343_())) <= m_6396_();
    }
}
