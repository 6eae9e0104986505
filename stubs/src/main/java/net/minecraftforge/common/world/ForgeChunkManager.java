// Stand-in for Forge's ForgeChunkManager: keeps the set of force-loaded chunks per level and owner (chunks aren't simulated).
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class ForgeChunkManager {
    private static final Map<ServerLevel, Map<UUID, Set<ChunkPos>>> FORCED = new HashMap<>();

    private ForgeChunkManager() {}

    /**
     * The modId and ticking arguments are ignored, so entries are keyed only by level and owner
     * UUID.
     */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Set<ChunkPos> chunks = FORCED.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(owner.m_20148_(), u -> new HashSet<>());
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        return add ? chunks.add(pos) : chunks.remove(pos);
    }

}
