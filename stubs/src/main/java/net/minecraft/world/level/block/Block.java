// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final boolean air;

    public Block(boolean air) { this.air = air; }

    /** defaultBlockState */ public BlockState m_49966_() { return defaultState; }
    public boolean isAir() { return air; }
}
