// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final boolean air;

    public Block(boolean air) { this.air = air; }

    /** defaultBlockState */ public BlockState m_49966_() { return defaultState; }
    public BlockState defaultBlockState() { return m_49966_(); }
    public boolean isAir() { return air; }
    private static final java.util.Map<BlockState, Integer> IDS = new java.util.HashMap<>();
    /** getId: a number for the state, the same each time */
    public static synchronized int m_49956_(BlockState state) { return IDS.computeIfAbsent(state, s -> IDS.size()); }
}
