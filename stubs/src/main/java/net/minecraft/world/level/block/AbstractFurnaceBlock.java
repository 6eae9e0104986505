// Stand-in for Minecraft's AbstractFurnaceBlock: a furnace of any kind.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = new net.minecraft.world.level.block.state.properties.EnumProperty<>("facing", net.minecraft.core.Direction.NORTH);
    protected AbstractFurnaceBlock() { super(false); }
}
