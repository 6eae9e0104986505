// Stand-in for Minecraft's ChestBlock: a chest.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
    /**
     * Any direction is accepted here, while Minecraft's chest facing allows only horizontal ones.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING = new net.minecraft.world.level.block.state.properties.EnumProperty<>("facing", net.minecraft.core.Direction.NORTH);
    public ChestBlock() { super(false); }
}
