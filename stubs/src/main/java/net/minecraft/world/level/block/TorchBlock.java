// Stand-in for Minecraft's TorchBlock: a torch.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock() { super(false); }
}
