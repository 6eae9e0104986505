// Stand-in for Minecraft's Path: the stand-in's paths run straight to their target.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos start, target;

    public Path(BlockPos start, BlockPos target) { this.start = start; this.target = target; }

    /** getNodeCount: one node a block of the straight line */ public int m_77398_() { return (int) Math.ceil(Math.sqrt(start.m_123331_(target))) + 1; }
    /** getTarget */ public BlockPos m_77406_() { return target; }
    /** canReach: straight paths always arrive */ public boolean m_77403_() { return true; }
}
