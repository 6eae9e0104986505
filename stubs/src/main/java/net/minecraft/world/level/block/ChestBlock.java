// Stand-in for Minecraft's ChestBlock: a chest.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
    public ChestBlock() { super(false); }
}
