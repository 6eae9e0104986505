// Stand-in for Minecraft's ServerChunkCache: chunks aren't simulated, so every chunk is there.
package net.minecraft.server.level;

public class ServerChunkCache {
    /** addRegionTicket: keeps the chunks around a position loaded (the stand-in loads everything anyway) */
    public <T> void m_8387_(TicketType<T> type, net.minecraft.world.level.ChunkPos pos, int radius, T value) { }
    /** hasChunk */ public boolean m_5563_(int chunkX, int chunkZ) { return true; }
}
