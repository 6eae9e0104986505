// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names.
package net.minecraft.world.level.block;

public class Blocks {
    /** AIR */ public static final Block f_50016_ = new Block(true);
    /** STONE */ public static final Block f_50069_ = new Block(false);
    // The natural blocks the Watcher erodes and what they erode to, and the fires and lava White Ash puts out,
    // named by their fields.
    public static final Block f_50440_ = new Block(false);
    public static final Block f_50493_ = new Block(false);
    public static final Block f_50334_ = new Block(false);
    public static final Block f_50228_ = new Block(false);
    public static final Block f_49992_ = new Block(false);
    public static final Block f_49994_ = new Block(false);
    public static final Block f_50062_ = new Block(false);
    public static final Block f_50122_ = new Block(false);
    public static final Block f_220855_ = new Block(false);
    public static final Block f_220857_ = new Block(false);
    public static final Block f_50083_ = new Block(false);
    public static final Block f_50084_ = new Block(false);
    public static final Block f_49991_ = new Block(false);
}
