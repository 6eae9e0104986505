// Stand-in for Minecraft's BarrelBlock: a barrel.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {
    public BarrelBlock() { super(false); }
}
