// Stand-in for Minecraft's TrapDoorBlock: a trap door.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock() { super(false); }
}
