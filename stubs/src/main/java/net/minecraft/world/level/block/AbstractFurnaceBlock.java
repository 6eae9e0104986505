// Stand-in for Minecraft's AbstractFurnaceBlock: a furnace of any kind.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    protected AbstractFurnaceBlock() { super(false); }
}
