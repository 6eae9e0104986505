// Stand-in for Mojang's NativeImage: a blank image of a size that writes itself as a PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(0, width * height)];
    }

    /**
     * Format is ignored here, unlike Mojang's, which sizes pixels by it.
     */
    public NativeImage(Format format, int width, int height, boolean clear) { this(width, height, clear); }

    /** getWidth */ public int m_84982_() { return width; }

    /** setPixelRGBA (ABGR) */ public void m_84988_(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /** writeToFile */
    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                out.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF));
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }
    public void writeToFile(Path path) throws IOException { m_85066_(path); }

    /**
     * Frees nothing here; Mojang's NativeImage releases off-heap pixel memory.
     */
    @Override public void close() {}
}
