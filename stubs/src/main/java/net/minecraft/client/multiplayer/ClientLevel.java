// Stand-in for Minecraft's ClientLevel: the client's copy of the world and its players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, LevelData levelData, RegistryAccess registryAccess) {
        super(dimension, levelData, true, registryAccess);
    }

    /** The host adds the players the client sees. */
    public void addPlayer(Player player) { players.add(player); }

    /** players */ @Override public List<? extends Player> m_6907_() { return players; }
}
