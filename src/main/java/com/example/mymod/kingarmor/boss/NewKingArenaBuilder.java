package com.example.mymod.kingarmor.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lays the stone of an arena: a round floor below the centre and the throne on it (the same 34
 * blocks ThroneCollapse brings down). The sandbox gets a smaller floor ringed by a wall.
 */
public final class NewKingArenaBuilder {
    /** The floor reaches just past the 94-block boundary the encounter enforces. */
    static final int FLOOR_RADIUS = 96;
    static final int SANDBOX_RADIUS = 44;
    static final int SANDBOX_WALL_HEIGHT = 4;
    // EmberArena.WALL_RADIUS: the bouts are fought inside this ring
    static final double SANDBOX_WALL_RADIUS = 42.0;

    private NewKingArenaBuilder() {}

    public static void prepare(ServerLevel level, BlockPos center) {
        floor(level, center, FLOOR_RADIUS);
        throne(level, center);
    }

    public static void prepareSandbox(ServerLevel level, BlockPos center) {
        floor(level, center, SANDBOX_RADIUS);
        BlockState wall = Blocks.f_50735_.m_49966_();
        double inner = SANDBOX_WALL_RADIUS;
        for (int x = -SANDBOX_RADIUS; x <= SANDBOX_RADIUS; x++) {
            for (int z = -SANDBOX_RADIUS; z <= SANDBOX_RADIUS; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance < inner || distance > inner + 1.5) continue;
                for (int y = 0; y < SANDBOX_WALL_HEIGHT; y++) {
                    level.m_7731_(center.m_7918_(x, y, z), wall, 3);
                }
            }
        }
    }

    private static void floor(ServerLevel level, BlockPos center, int radius) {
        BlockState stone = Blocks.f_50735_.m_49966_();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius) continue;
                level.m_7731_(center.m_7918_(x, -1, z), stone, 3);
            }
        }
    }

    /** The throne: a 5x5 dais, a back row, arms and crest, and a gold seat. */
    private static void throne(ServerLevel level, BlockPos center) {
        BlockState stone = Blocks.f_50735_.m_49966_();
        for (BlockPos pos : ThroneCollapse.blocks(center)) {
            level.m_7731_(pos, stone, 3);
        }
        level.m_7731_(center.m_7918_(0, 1, 0), Blocks.f_50074_.m_49966_(), 3);
    }
}
