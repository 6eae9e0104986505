// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final boolean air;

    public Block(boolean air) { this.air = air; }

    private static final java.util.List<BlockState> IDS = new java.util.ArrayList<>();
    /** getId: a state's number, handed out as states are first asked for */
    public static synchronized int m_49956_(BlockState state) {
        int id = IDS.indexOf(state);
        if (id < 0) { IDS.add(state); id = IDS.size() - 1; }
        return id;
    }
    /** defaultBlockState */ public BlockState m_49966_() { return defaultState; }
    public boolean isAir() { return air; }
}
