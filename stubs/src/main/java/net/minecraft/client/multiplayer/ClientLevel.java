// Stand-in for Minecraft's ClientLevel: the client's side of a dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ClientLevel extends Level {
    private boolean disconnected;

    public ClientLevel(ResourceKey<Level> dimension, LevelData data, RegistryAccess registries) {
        super(dimension, data, true, registries);
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    /** putNonPlayerEntity: the entity joins under the given id */
    public void m_104627_(int id, Entity entity) {
        Entity old = entities.remove(id);
        if (old != null && old != entity) old.m_142687_(Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        entity.setLevel(this);
        entities.put(id, entity);
    }

    /** playLocalSound: heard by this client only */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        m_6263_(null, x, y, z, sound, source, volume, pitch);
    }

    /** disconnect */ public void m_7462_() { disconnected = true; }
}
