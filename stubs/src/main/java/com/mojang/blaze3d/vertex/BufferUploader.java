// Stand-in for Mojang's BufferUploader: a batch is handed over and dropped; there is no GPU.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** drawWithShader */ public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
