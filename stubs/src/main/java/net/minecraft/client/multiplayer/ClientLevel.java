// Stand-in for Minecraft's ClientLevel: the client's copy of a level, with its own entities and blocks.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, LevelData data, RegistryAccess access) {
        super(dimension, data, true, access);
    }

    @Override public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    /** entitiesForRendering */ public Iterable<Entity> m_104735_() { return allEntities(); }
    /** putNonPlayerEntity: the entity joins this client level under the id */
    public void m_104627_(int id, Entity entity) {
        entity.m_20234_(id);
        entity.setLevel(this);
        entities.put(id, entity);
    }
    /** disconnect: the client lets go of the level */
    public void m_7462_() { entities.clear(); }
    /** setGameTime */ public void m_104637_(long time) { gameTime = time; }
}
