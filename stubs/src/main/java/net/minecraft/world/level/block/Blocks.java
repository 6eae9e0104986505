// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names.
package net.minecraft.world.level.block;

public class Blocks {
    /** AIR */ public static final Block f_50016_ = new Block(true);
    /** STONE */ public static final Block f_50069_ = new Block(false);
}
