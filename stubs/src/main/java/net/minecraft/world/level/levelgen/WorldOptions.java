// Stand-in for Minecraft's WorldOptions: seed, structures and bonus chest.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;
    private final boolean generateStructures, bonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean bonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.bonusChest = bonusChest;
    }

}
