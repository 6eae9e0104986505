// Stand-in for Minecraft's DoorBlock: a door, two blocks high.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    /** HALF */ public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;
    public static final EnumProperty<DoubleBlockHalf> HALF = f_52730_;
    /**
     * Any direction is accepted here, while Minecraft's door facing allows only the four
     * horizontal ones.
     */
    public static final EnumProperty<net.minecraft.core.Direction> FACING = new EnumProperty<>("facing", net.minecraft.core.Direction.NORTH);

    public DoorBlock() { super(false); }
}
