// Stand-in for Minecraft's WorldOptions: a seed and whether structures and a bonus chest are made.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    /** seed */ public long m_247394_() { return seed; }
}
