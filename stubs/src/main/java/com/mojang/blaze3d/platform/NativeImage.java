// Stand-in for Mojang's NativeImage: a blank image of a size that writes itself as a PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
    }

    /** writeToFile */
    public void m_85066_(Path path) throws IOException {
        ImageIO.write(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB), "png", path.toFile());
    }

    @Override public void close() {}
}
