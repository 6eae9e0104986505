// Stand-in for Minecraft's BlockStateProperties: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** LIT */ public static final BooleanProperty f_61443_ = new BooleanProperty("lit");
    /** OPEN */ public static final BooleanProperty f_61446_ = new BooleanProperty("open");
    /** DOUBLE_BLOCK_HALF */ public static final EnumProperty<DoubleBlockHalf> f_61401_ = new EnumProperty<>("half", DoubleBlockHalf.LOWER);
    /** BED_PART */ public static final EnumProperty<BedPart> f_61391_ = new EnumProperty<>("part", BedPart.FOOT);
}
