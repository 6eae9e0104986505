// Stand-in for Minecraft's Path: only what this mod calls. There is no pathfinding: a path runs straight to its target.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) { this.target = target; this.reached = reached; }

    /** getTarget */ public BlockPos m_77406_() { return target; }
    /** canReach */ public boolean m_77403_() { return reached; }
}
