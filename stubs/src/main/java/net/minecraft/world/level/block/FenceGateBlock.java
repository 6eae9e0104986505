// Stand-in for Minecraft's FenceGateBlock: a fence gate.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock() { super(false); }
}
