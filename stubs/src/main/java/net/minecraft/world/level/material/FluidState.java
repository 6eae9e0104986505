// Stand-in for Minecraft's FluidState: the stand-in's world holds no fluids.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    /** isEmpty */ public boolean m_76178_() { return true; }
}
