// Stand-in for Minecraft's DynamicTexture: a texture holding an image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) { this.pixels = image; }

    /** getPixels */ public NativeImage m_117991_() { return pixels; }

}
