// Stand-in for Minecraft's LevelChunk: a chunk, known by its position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    public LevelChunk(ChunkPos pos) { }

}
