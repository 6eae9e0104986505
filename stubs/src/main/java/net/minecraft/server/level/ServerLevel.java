// Stand-in for Minecraft's ServerLevel: the server's side of a dimension.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelData data, RegistryAccess registries) {
        super(dimension, data, false, registries);
        this.server = server;
    }

    private long dayTime;

    @Override public MinecraftServer m_7654_() { return server; }
    public MinecraftServer getServer() { return m_7654_(); }
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    /** sendParticles(to one player): nothing is drawn */
    public boolean m_8624_(ServerPlayer player, net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return true; }
    /** getChunkSource */ public ServerChunkCache m_7726_() { return chunkSource; }
    /** isLoaded: chunks aren't simulated, so every position is loaded */ public boolean m_46749_(net.minecraft.core.BlockPos pos) { return true; }
    /** getChunk: loading is not simulated */ public void m_6325_(int chunkX, int chunkZ) {}
    /** sendParticles: drawing is a no-op; hands back how many were sent */
    public int m_8767_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }
    /** setDayTime */ public void m_8615_(long time) { dayTime = time; }
    public void setDayTime(long time) { m_8615_(time); }
    /** getDayTime */ public long m_46468_() { return dayTime; }
    /** The level's tick: the day time moves on by one while the daylight cycle runs, then the game time and the entities. */
    @Override public void tickEntities() {
        if (m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_).m_46223_()) dayTime++;
        super.tickEntities();
    }

    private net.minecraft.core.BlockPos sharedSpawn = new net.minecraft.core.BlockPos(0, 64, 0);
    /** getSharedSpawnPos */ public net.minecraft.core.BlockPos m_220360_() { return sharedSpawn; }
    /** getDataStorage */ public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() { return dataStorage; }
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }
    /** removePlayerImmediately: the player leaves this level (for another dimension) without being removed */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { entities.remove(player.m_19879_()); }
    /** getAllEntities */ public Iterable<Entity> m_8583_() { return allEntities(); }
    /** getPlayers(filter) */ public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) { return m_6907_().stream().filter(filter).toList(); }
    /** getEntity(uuid) */
    public Entity m_8791_(UUID id) {
        for (Entity e : entities.values()) if (e.m_20148_().equals(id)) return e;
        return null;
    }
}
