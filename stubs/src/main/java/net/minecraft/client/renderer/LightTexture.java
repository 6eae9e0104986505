// Stand-in for Minecraft's LightTexture: packing block and sky light into one value.
package net.minecraft.client.renderer;

public class LightTexture {
    private LightTexture() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
