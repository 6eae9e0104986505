// Stand-in for Mojang's NativeImage: pixels in memory; written out as a PNG of its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean calloc) { this(Format.RGBA, width, height, calloc); }

    /** getWidth */ public int m_84982_() { return width; }
    /** getHeight */ public int m_85084_() { return height; }
    /** getPixelRGBA */ public int m_84985_(int x, int y) { return pixels[y * width + x]; }
    /** setPixelRGBA */ public void m_84988_(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /** writeToFile */
    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                int argb = (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
                out.setRGB(x, y, argb);
            }
        }
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        ImageIO.write(out, "png", path.toFile());
    }

    @Override public void close() {}
}
