// Stand-in for Minecraft's LevelRenderer: nothing is drawn; a mixin targets it.
package net.minecraft.client.renderer;

public class LevelRenderer {
    /** getLightColor: the stand-in's world is lit full */
    public static int m_109541_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return 0xF000F0; }
}
