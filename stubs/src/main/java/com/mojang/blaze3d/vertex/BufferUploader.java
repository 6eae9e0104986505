// Stand-in for Mojang's BufferUploader: only what this mod calls; drawing is a no-op.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** drawWithShader */ public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
