// Stand-in for Mojang's RenderTarget: a frame buffer of the window's size (nothing is drawn into it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** width, height */ public int f_83915_, f_83916_;

    /** bindWrite: there is no frame buffer to bind */ public void m_83947_(boolean setViewport) {}
    /** destroyBuffers */ public void m_83930_() {}
    /** setClearColor */ public void m_83931_(float r, float g, float b, float a) {}
    /** blitToScreen */ public void m_83957_(int width, int height, boolean disableBlend) {}
    /** getDepthTextureId */ public int m_83980_() { return 0; }

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }
}
