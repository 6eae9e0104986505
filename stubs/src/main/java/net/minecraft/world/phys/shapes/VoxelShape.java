// Stand-in for Minecraft's VoxelShape: a block's shape is whole or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    /** isEmpty */ public boolean m_83281_() { return empty; }
}
