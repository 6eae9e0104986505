// Stand-in for Minecraft's BlockState: the block, with no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    /** getBlock */ public Block m_60734_() { return block; }
    /** is(block) */ public boolean m_60713_(Block b) { return block == b; }
    /** isAir */ public boolean m_60795_() { return block.isAir(); }
}
