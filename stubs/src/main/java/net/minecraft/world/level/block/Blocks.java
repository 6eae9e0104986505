// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names.
package net.minecraft.world.level.block;

public class Blocks {
    /** AIR */ public static final Block f_50016_ = new Block(true);
    /** STONE */ public static final Block f_50069_ = new Block(false);

    // Blocks the arena palettes and previews name, known here by their field names.
    public static final Block f_152555_ = new Block(false);
    public static final Block f_152559_ = new Block(false);
    public static final Block f_220833_ = new Block(false);
    public static final Block f_50096_ = new Block(false);
    public static final Block f_50097_ = new Block(false);
    public static final Block f_50098_ = new Block(false);
    public static final Block f_50103_ = new Block(false);
    public static final Block f_50104_ = new Block(false);
    public static final Block f_50105_ = new Block(false);
    public static final Block f_50108_ = new Block(false);
    public static final Block f_50138_ = new Block(false);
    public static final Block f_50197_ = new Block(false);
    public static final Block f_50222_ = new Block(false);
    public static final Block f_50225_ = new Block(false);
    public static final Block f_50291_ = new Block(false);
    public static final Block f_50298_ = new Block(false);
    public static final Block f_50301_ = new Block(false);
    public static final Block f_50377_ = new Block(false);
    public static final Block f_50378_ = new Block(false);
    public static final Block f_50379_ = new Block(false);
    public static final Block f_50384_ = new Block(false);
    public static final Block f_50385_ = new Block(false);
    public static final Block f_50386_ = new Block(false);
    public static final Block f_50387_ = new Block(false);
    public static final Block f_50399_ = new Block(false);
    public static final Block f_50411_ = new Block(false);
    public static final Block f_50412_ = new Block(false);
    public static final Block f_50441_ = new Block(false);
    public static final Block f_50443_ = new Block(false);
    public static final Block f_50451_ = new Block(false);
    public static final Block f_50452_ = new Block(false);
    public static final Block f_50469_ = new Block(false);
    public static final Block f_50470_ = new Block(false);
    public static final Block f_50471_ = new Block(false);
    public static final Block f_50489_ = new Block(false);
    public static final Block f_50492_ = new Block(false);
    public static final Block f_50501_ = new Block(false);
    public static final Block f_50504_ = new Block(false);
    public static final Block f_50584_ = new Block(false);
    public static final Block f_50587_ = new Block(false);
    public static final Block f_50648_ = new Block(false);
    public static final Block f_50655_ = new Block(false);
    public static final Block f_50656_ = new Block(false);
    public static final Block f_50681_ = new Block(false);
    public static final Block f_50682_ = new Block(false);
    public static final Block f_50683_ = new Block(false);
    public static final Block f_50684_ = new Block(false);
    public static final Block f_50692_ = new Block(false);
    public static final Block f_50706_ = new Block(false);
    public static final Block f_50708_ = new Block(false);
    public static final Block f_50711_ = new Block(false);
    public static final Block f_50712_ = new Block(false);
    public static final Block f_50730_ = new Block(false);
    public static final Block f_50734_ = new Block(false);
    public static final Block f_50735_ = new Block(false);
    public static final Block f_50741_ = new Block(false);
    public static final Block f_50742_ = new Block(false);
    public static final Block f_50745_ = new Block(false);
}
