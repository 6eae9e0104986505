// Stand-in for Minecraft's ServerChunkCache: chunks aren't simulated, so every chunk is there.
package net.minecraft.server.level;

public class ServerChunkCache {
    /** hasChunk */ public boolean m_5563_(int chunkX, int chunkZ) { return true; }
}
