// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, LevelData data, RegistryAccess registries) {
        super(dimension, data, true, registries);
    }

    @Override public List<Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }
    /** entitiesForRendering */ public Iterable<Entity> m_104735_() { return allEntities(); }
    /** getHeight: the first air above the highest block in the column, or the bottom of the world */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = 319; y >= -64; y--) if (!m_8055_(new net.minecraft.core.BlockPos(x, y, z)).m_60795_()) return y + 1;
        return -64;
    }
    /** Sets the clock the client shows; the host keeps it with the server's. */
    public void setGameTime(long time) { gameTime = time; }
}
